/*
 * Serializes a single authorization code into a JSON object string for the propane device
 * registration call.
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPropaneDeviceRequestQuery implements IQuery {
    private String authorizationCode;

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    @Override
    public String queryString() {
        // Left unset, the code yields "{}", since a null value puts no key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AuthorizationCode", authorizationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
