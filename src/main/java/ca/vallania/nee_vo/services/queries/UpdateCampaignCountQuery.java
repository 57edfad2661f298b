/*
 * Builds a JSON body with one "CampaignId" key. org.json drops keys put with a null value, so an
 * unset id yields "{}".
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCampaignCountQuery implements IQuery {
    private String campaignId;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    @Override
    public String queryString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CampaignId", campaignId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
