/*
 * Serializes the e-mail address of a temporary password request into a JSON object string; with no
 * e-mail set, queryString returns "{}".
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class TemporaryPasswordQuery implements IQuery {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String queryString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
