/*
 * Holds a call's response code and raw body, and turns the body into org.json values on demand.
 * Each JSON getter parses once and then returns its cached result. setRawResponse does not clear
 * those caches, so set the body before the first parse.
 */
package ca.vallania.nee_vo.services.callbacks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallResponse {
    private int codeResponse;
    private String rawResponse;
    private JSONObject jSONObject;
    private JSONArray jSONArray;

    public int getResponseCode() {
        return codeResponse;
    }

    public void setResponseCode(int codeResponse) {
        this.codeResponse = codeResponse;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * Parses rawResponse as a JSON object only while nothing is cached. On a JSONException the
     * stack trace is printed and null is returned, and the next call tries to parse again.
     */
    public JSONObject getJSONObject() {
        try {
            if (jSONObject == null) {
                this.jSONObject = new JSONObject(this.rawResponse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.jSONObject;
    }

    /**
     * Same as getJSONObject, but for a body whose top level is an array such as "[1,2]". An object
     * body fails here and yields null.
     */
    public JSONArray getJSONArray() {
        try {
            if (jSONArray == null) {
                jSONArray = new JSONArray(this.rawResponse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.jSONArray;
    }
}
