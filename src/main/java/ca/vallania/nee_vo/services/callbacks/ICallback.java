/*
 * Callback for untyped calls: onResult gets the whole CallResponse, and onError gets only the
 * response code.
 */
package ca.vallania.nee_vo.services.callbacks;

public interface ICallback {
    void onResult(CallResponse callResponse);
    void onError(int responseCode);
}
