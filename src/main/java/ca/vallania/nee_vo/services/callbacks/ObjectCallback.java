/*
 * Typed counterpart of ICallback: it delivers an ObjectResponse<T> on success and only the
 * response code on failure.
 */
package ca.vallania.nee_vo.services.callbacks;

public interface ObjectCallback<T> {
    void onResult(ObjectResponse<T> value);
    void onError(int responseCode);
}
