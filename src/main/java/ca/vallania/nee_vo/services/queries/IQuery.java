/*
 * Contract for request objects that render their own body string.
 */
package ca.vallania.nee_vo.services.queries;

public interface IQuery {
    String queryString();
}
