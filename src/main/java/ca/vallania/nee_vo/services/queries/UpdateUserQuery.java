/*
 * Holds the editable fields of a user, built empty or from a user record, and serializes them into
 * a JSON object string. The setters change fields before queryString writes them out. The keys
 * read from the record and the keys written are the same, so a record loaded and sent unchanged
 * keeps its keys.
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a user update. Unset fields are left out of the body.
 */
public class UpdateUserQuery implements IQuery {
    private String firstName;
    private String lastName;
    private String address1;
    private String address2;
    private String phoneNumber;
    /**
     * Boxed so that a missing or null record value stays null; it has no accessor, so it only ever
     * comes from the record constructor.
     */
    private Integer measurementSystem;

    /**
     * Leaves every field null, so queryString gives "{}" until a setter is called.
     */
    public UpdateUserQuery() {
    }

    /**
     * Takes every field from a user record as the server returns it. Missing or null values stay
     * unset.
     */
    public UpdateUserQuery(JSONObject user) throws JSONException {
        // isNull is true for both a missing key and a JSON null, so neither reaches getString,
        // which would throw on the first and return "null" for the second. For example
        // {"FirstName":"Ann","MeasurementSystem":1} sets firstName to Ann and measurementSystem to
        // 1 and leaves the rest null.
        firstName = user.isNull("FirstName") ? null : user.getString("FirstName");
        lastName = user.isNull("LastName") ? null : user.getString("LastName");
        address1 = user.isNull("Address") ? null : user.getString("Address");
        address2 = user.isNull("Address2") ? null : user.getString("Address2");
        phoneNumber = user.isNull("PhoneNumber") ? null : user.getString("PhoneNumber");
        // getInt also accepts a numeric string such as "2"; any other text throws JSONException
        // out of the constructor.
        measurementSystem = user.isNull("MeasurementSystem") ? null : user.getInt("MeasurementSystem");
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The first address line is sent under the key "Address", as the user record holds it.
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
            jsonObject.put("MeasurementSystem", measurementSystem);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
