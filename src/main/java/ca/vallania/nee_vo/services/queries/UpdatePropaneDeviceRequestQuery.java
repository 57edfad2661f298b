/*
 * Builds the JSON body for updating a device's name and notification settings, with one key per
 * field in the order they are put. Every field is a reference type, so null stands for "not
 * given", and org.json drops a key whose value is null. As a result, the body carries only the
 * fields that were set.
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePropaneDeviceRequestQuery implements IQuery {
    private String propaneDeviceId;
    private String customName;
    /**
     * The thresholds are boxed Double so they can stay unset; they are sent as JSON numbers.
     */
    private Double notifyAt1;
    private Double notifyAt2;
    private Boolean notifyFillDetection;
    private Boolean notifyDispatch;
    private Boolean notifyCriticalLevels;

    public String getPropaneDeviceId() {
        return propaneDeviceId;
    }

    public void setPropaneDeviceId(String propaneDeviceId) {
        this.propaneDeviceId = propaneDeviceId;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public Double getNotifyAt1() {
        return notifyAt1;
    }

    public void setNotifyAt1(Double notifyAt1) {
        this.notifyAt1 = notifyAt1;
    }

    public Double getNotifyAt2() {
        return notifyAt2;
    }

    public void setNotifyAt2(Double notifyAt2) {
        this.notifyAt2 = notifyAt2;
    }

    public Boolean getNotifyFillDetection() {
        return notifyFillDetection;
    }

    public void setNotifyFillDetection(Boolean notifyFillDetection) {
        this.notifyFillDetection = notifyFillDetection;
    }

    public Boolean getNotifyDispatch() {
        return notifyDispatch;
    }

    public void setNotifyDispatch(Boolean notifyDispatch) {
        this.notifyDispatch = notifyDispatch;
    }

    public Boolean getNotifyCriticalLevels() {
        return notifyCriticalLevels;
    }

    public void setNotifyCriticalLevels(Boolean notifyCriticalLevels) {
        this.notifyCriticalLevels = notifyCriticalLevels;
    }

    /**
     * org.json rejects NaN or infinite numbers with a JSONException. That exception is only
     * printed, so the keys put after the failing one are left out, and the partly filled object is
     * still returned.
     */
    @Override
    public String queryString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PropaneDeviceId", propaneDeviceId);
            jsonObject.put("CustomName", customName);
            jsonObject.put("NotifyAt1", notifyAt1);
            jsonObject.put("NotifyAt2", notifyAt2);
            jsonObject.put("NotifyFillDetection", notifyFillDetection);
            jsonObject.put("NotifyDispatch", notifyDispatch);
            jsonObject.put("NotifyCriticalLevels", notifyCriticalLevels);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
