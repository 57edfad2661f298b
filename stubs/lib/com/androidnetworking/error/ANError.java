// A small replacement of Fast Android Networking's ANError, written for this app's calls; not the
// library.
package com.androidnetworking.error;

/**
 * Why a request failed: a status outside 2xx, a transport failure or a body that is not JSON.
 */
public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
