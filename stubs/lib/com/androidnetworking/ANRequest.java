// A small replacement of Fast Android Networking's request, written for this app's calls; not the
// library.
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP GET sent on a background thread. The answer comes back on the main thread: a 2xx body
 * that is a JSON object goes to onResponse, anything else to onError.
 */
public class ANRequest {
    private static final int TIMEOUT_MS = 15000;

    private final String url;

    private ANRequest(String url) {
        this.url = url;
    }

    public static class Builder {
        private final String url;

        Builder(String url) {
            this.url = url;
        }

        public ANRequest build() {
            return new ANRequest(url);
        }
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own daemon thread, whereas Fast Android Networking runs its
        // requests on a shared executor.
        Thread thread = new Thread(() -> {
            try {
                JSONObject response = new JSONObject(readBody());
                mainHandler.post(() -> listener.onResponse(response));
            } catch (IOException | JSONException | ANError e) {
                ANError error = e instanceof ANError ? (ANError) e : new ANError(e);
                mainHandler.post(() -> listener.onError(error));
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private String readBody() throws IOException, ANError {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // The status code goes only into the message here; the library's ANError also
                // exposes it through getErrorCode.
                throw new ANError("HTTP status " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
