package ca.vallania.nee_vo.services.queries;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials of a login. The password is kept Base64-encoded, as ChangePasswordQuery keeps its
 * passwords: the setter encodes, the getter decodes, and queryString sends the encoded form.
 * WebProxy sends queryString as URL parameters.
 */
public class LoginQuery implements IQuery {
    private String login;
    private String password;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        // Reverses setPassword; throws NullPointerException when no password was set.
        byte[] passwordWrapper = Base64.decode(password.getBytes(), Base64.DEFAULT);
        return (new String(passwordWrapper)).trim();
    }

    public void setPassword(String password) {
        // Same encoding as AccountQuery: "abc" is held as "YWJj", with the trailing line break
        // trimmed off.
        byte[] passwordWrapper = Base64.encodeToString(password.getBytes(), Base64.DEFAULT).getBytes();
        this.password = (new String(passwordWrapper)).trim();
    }

    @Override
    public String queryString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Login", login);
            jsonObject.put("Password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
