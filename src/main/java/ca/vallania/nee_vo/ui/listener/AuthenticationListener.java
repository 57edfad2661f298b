/*
 * Callback that receives a login query with its JSON response and returns a boolean.
 */
package ca.vallania.nee_vo.ui.listener;

import ca.vallania.nee_vo.services.queries.LoginQuery;

import org.json.JSONObject;

public interface AuthenticationListener {
    boolean onLogin(LoginQuery query, JSONObject response);
}
