/*
 * Base for typed responses: build stores the raw JSON text and the response code, and subclasses
 * fill the protected data field, which build itself never sets.
 */
package ca.vallania.nee_vo.services.callbacks;

public abstract class GenericResponse<T> implements ObjectResponse<T> {
    private int codeResponse;
    @SuppressWarnings("FieldCanBeLocal")
    private String JSON;

    protected T data;

    public String getJSON() { return JSON; }

    public T getData() { return data; }

    public void build(String JSON, int codeResponse){
        this.JSON = JSON;
        this.codeResponse = codeResponse;
    }

    public int getResponseCode() {
        return codeResponse;
    }

    public void setResponseCode(int codeResponse) {
        this.codeResponse = codeResponse;
    }
}
