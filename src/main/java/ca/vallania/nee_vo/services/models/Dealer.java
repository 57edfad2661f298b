package ca.vallania.nee_vo.services.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact details of the dealer that serves a unit. A JSON null comes back as the text "null".
 */
public class Dealer {
    /**
     * All fields are null until initFromJson runs.
     */
    private String phoneNumber;
    private String email;
    private String website;
    private String facebookUrl;
    private String messengerId;
    private String paymentUrl;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getMessengerId() {
        return messengerId;
    }

    public String getPaymentUrl() {
        return paymentUrl;
    }

    /**
     * Every key must be present; a missing one throws JSONException.
     */
    public void initFromJson(JSONObject jsonObject) throws JSONException {
        // Assigned in order: a missing key throws with the earlier fields already replaced and the
        // later ones as they were.
        this.phoneNumber = jsonObject.getString("PhoneNumber");
        this.email = jsonObject.getString("Email");
        this.website = jsonObject.getString("Website");
        this.facebookUrl = jsonObject.getString("FacebookUrl");
        this.messengerId = jsonObject.getString("MessengerId");
        this.paymentUrl = jsonObject.getString("PaymentUrl");
    }
}
