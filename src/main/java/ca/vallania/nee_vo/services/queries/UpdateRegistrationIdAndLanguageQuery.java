/*
 * Carries the push registration id, system language, app name and version name, and queryString
 * writes them into a JSON object string under keys named after the fields.
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRegistrationIdAndLanguageQuery implements IQuery {
    private String registrationId;
    private String systemLanguage;
    private String appName;
    private String versionName;

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setSystemLanguage(String systemLanguage) {
        this.systemLanguage = systemLanguage;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String queryString() {
        // Each field left null is skipped by put, so only the values that were set reach the
        // server, and an untouched query gives "{}".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("RegistrationId", registrationId);
            jsonObject.put("SystemLanguage", systemLanguage);
            jsonObject.put("AppName", appName);
            jsonObject.put("VersionName", versionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
