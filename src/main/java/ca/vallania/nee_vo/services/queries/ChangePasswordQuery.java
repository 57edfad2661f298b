/*
 * Builds the JSON body for a password change, holding both passwords only in Base64 form from the
 * moment they are set. The setters encode the text and the getters decode it again, while
 * queryString sends the encoded values under "OldPassword" and "Password".
 */
package ca.vallania.nee_vo.services.queries;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordQuery implements IQuery {
    private String oldPassword;
    private String newPassword;

    public ChangePasswordQuery() {
    }

    public ChangePasswordQuery(String oldPassword, String newPassword) {
        setOldPassword(oldPassword);
        setNewPassword(newPassword);
    }

    /**
     * Decodes the stored Base64 and trims the result; this throws NullPointerException if no
     * password was set, as with the no-argument constructor.
     */
    public String getOldPassword() {
        byte[] oldPasswordWrapper = Base64.decode(oldPassword.getBytes(), Base64.DEFAULT);
        return (new String(oldPasswordWrapper)).trim();
    }

    public void setOldPassword(String oldPassword) {
        // Base64.DEFAULT ends its output with a line break, and trim removes it before the value
        // is stored or sent.
        this.oldPassword = Base64.encodeToString(oldPassword.getBytes(), Base64.DEFAULT).trim();
    }

    public String getNewPassword() {
        byte[] newPasswordWrapper = Base64.decode(newPassword.getBytes(), Base64.DEFAULT);
        return (new String(newPasswordWrapper)).trim();
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = Base64.encodeToString(newPassword.getBytes(), Base64.DEFAULT).trim();
    }

    @Override
    public String queryString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OldPassword", oldPassword);
            jsonObject.put("Password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
