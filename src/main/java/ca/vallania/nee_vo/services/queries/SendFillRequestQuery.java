/*
 * Builds a JSON body that carries a single device id. org.json drops a key whose value is null, so
 * if the id was never set the body is "{}".
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFillRequestQuery implements IQuery {
    private String propaneDeviceId;

    public String getPropaneDeviceId() {
        return propaneDeviceId;
    }

    public void setPropaneDeviceId(String propaneDeviceId) {
        this.propaneDeviceId = propaneDeviceId;
    }

    @Override
    public String queryString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PropaneDeviceId", propaneDeviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
