/*
 * Response for calls without a body: build keeps only the code and discards the JSON, so getJSON
 * returns null.
 */
package ca.vallania.nee_vo.services.callbacks;

public class VoidResponse extends GenericResponse<Void> {


    @Override
    public void build(String JSON, int codeResponse) {
        super.build(null, codeResponse);
    }

    @Override
    public Void getData() {
        // Always throws, so callers may read only the response code.
        throw new NoSuchMethodError();
    }
}
