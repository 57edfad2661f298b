// A small replacement of Fast Android Networking's AndroidNetworking, written for this app's calls;
// not the library.
package com.androidnetworking;

import android.content.Context;

/**
 * Entry point for HTTP requests made through HttpURLConnection.
 */
public class AndroidNetworking {

    private AndroidNetworking() {
    }

    /**
     * Requests here share no state (no cache, no pool), so there is nothing to set up.
     */
    public static void initialize(Context context) {
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(url);
    }
}
