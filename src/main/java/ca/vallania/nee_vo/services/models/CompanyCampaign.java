package ca.vallania.nee_vo.services.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message that a company shows on its units' screens, with an optional link.
 */
public class CompanyCampaign {
    /**
     * Null until initFromJson has run.
     */
    private String campaignId;
    private String description;
    private String url;

    public String getCampaignId() {
        return campaignId;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Every key must be present; a missing one throws JSONException. A JSON null comes back as the
     * text "null".
     */
    public void initFromJson(JSONObject jsonObject) throws JSONException {
        // Assigned in order, so a missing key throws after the earlier fields are already set.
        this.campaignId = jsonObject.getString("CampaignId");
        this.description = jsonObject.getString("Description");
        this.url = jsonObject.getString("Url");
    }
}
