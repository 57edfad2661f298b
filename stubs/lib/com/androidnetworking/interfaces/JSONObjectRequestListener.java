// A small replacement of Fast Android Networking's JSONObjectRequestListener, written for this
// app's calls; not the library.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/**
 * Receives, on the main thread, the answer of ANRequest.getAsJSONObject.
 */
public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
