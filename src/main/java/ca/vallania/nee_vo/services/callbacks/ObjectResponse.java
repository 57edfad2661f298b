/*
 * Contract for typed responses built from raw JSON text plus a response code, exposing the parsed
 * data.
 */
package ca.vallania.nee_vo.services.callbacks;

public interface ObjectResponse<T> {
    void build(String JSON, int codeResponse);
    T getData();
    int getResponseCode();
    void setResponseCode(int codeResponse);
}
