/*
 * Collects the fields of a new account through setters, encoding the password on the way in, and
 * queryString turns whatever was set into a JSON object string.
 */
package ca.vallania.nee_vo.services.queries;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of an account creation. The password is kept Base64-encoded, as ChangePasswordQuery keeps
 * its passwords. Unset fields are left out of the body.
 */
public class AccountQuery implements IQuery {
    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String phoneNumber;
    private String email;
    private String password;
    /**
     * Boxed so that it stays null until setMeasurementSystem is called, which keeps the key out of
     * the body.
     */
    private Integer measurementSystem;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        // The password must not be null. Its bytes, in the platform default charset, are encoded
        // with Base64.DEFAULT, whose output ends in a line break; trim removes that break, so
        // "abc" is stored as "YWJj".
        byte[] passwordWrapper = Base64.encodeToString(password.getBytes(), Base64.DEFAULT).getBytes();
        this.password = (new String(passwordWrapper)).trim();
    }

    public void setMeasurementSystem(int measurementSystem) {
        this.measurementSystem = measurementSystem;
    }

    /**
     * The first address line is sent under the key "Address".
     */
    @Override
    public String queryString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FirstName", firstName);
            jsonObject.put("LastName", lastName);
            jsonObject.put("Address", address1);
            jsonObject.put("Address2", address2);
            jsonObject.put("PhoneNumber", phoneNumber);
            jsonObject.put("Email", email);
            jsonObject.put("Password", password);
            jsonObject.put("MeasurementSystem", measurementSystem);
        } catch (JSONException e) {
            // The catch only satisfies the checked exception: the names are literals and the
            // values are strings or an Integer, which put accepts.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
