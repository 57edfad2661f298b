package ca.vallania.nee_vo.services;

import android.os.Handler;
import android.os.Looper;

import ca.vallania.nee_vo.services.callbacks.CallResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one web service request on a background thread and hands the result to its listener on
 * the main thread. Redirects are not followed, so a 302 reaches the listener as a response.
 */
public class HttpPostMan {

    public enum HTTPMethod { Post, Get }

    public interface ResponseListener<T> {
        void onResponse(CallResponse response);
        void onError(Exception e);
    }

    private static final int TIMEOUT = 30000; // 30 s in ms

    private final String body;
    private final String path;
    private final String urlParameters;
    private final HTTPMethod method;
    /**
     * Volatile because these fields are written and read on different threads; retry is read on
     * the main thread after the listener runs.
     */
    private volatile String url;
    private volatile boolean retry = false;

    /**
     * The body is sent with Post only. The URL parameters are a JSON object whose keys become the
     * query string of the URL.
     */
    public HttpPostMan(String body, String path, String urlParameters, HTTPMethod method) {
        this.body = body;
        this.path = path;
        this.urlParameters = urlParameters;
        this.method = method;
    }

    /**
     * The base URL, ending with a slash; the path is appended to it.
     */
    public void setURL(String url) {
        this.url = url;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * If the listener asks for a retry while it handles the result, the same request is sent again
     * to the URL set at that time, with the same listener.
     */
    public <T> void execute(final ResponseListener<T> listener) {
        // The URL is read once, here, so a later setURL only changes where a retry goes.
        final String requestUrl = url + path;
        // The result is posted to the main looper, whatever thread called execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            CallResponse response = null;
            Exception error = null;
            try {
                response = send(requestUrl);
            } catch (IOException | JSONException e) {
                error = e;
            }
            final CallResponse finalResponse = response;
            final Exception finalError = error;
            handler.post(() -> {
                // Exactly one callback runs. An HTTP error status is still a response, since its
                // body comes from the error stream; only an exception reaches onError.
                if (finalResponse != null) {
                    listener.onResponse(finalResponse);
                } else {
                    listener.onError(finalError);
                }
                // Checked after the listener returns, so the listener can ask for a retry. It is
                // cleared first, so the request is resent once unless set again.
                if (retry) {
                    retry = false;
                    execute(listener);
                }
            });
        }).start();
    }

    private CallResponse send(String requestUrl) throws IOException, JSONException {
        String query = buildQuery();
        if (!query.isEmpty()) {
            requestUrl = requestUrl + "?" + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (method == HTTPMethod.Post) {
                // A null body is sent as an empty body.
                byte[] content = (body != null ? body : "").getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(content);
                }
            } else {
                connection.setRequestMethod("GET");
            }

            CallResponse response = new CallResponse();
            // This sends the request; a connection failure throws here and reaches the listener
            // through onError.
            response.setResponseCode(connection.getResponseCode());
            InputStream inputStream;
            try {
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                // Error codes carry their body in the error stream.
                inputStream = connection.getErrorStream();
            }
            response.setRawResponse(read(inputStream));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Turns the JSON object of the URL parameters into key=value pairs joined with "&", each part
     * URL-encoded.
     */
    private String buildQuery() throws JSONException, IOException {
        // No parameters means no "?" is appended to the URL.
        if (urlParameters == null || urlParameters.isEmpty()) {
            return "";
        }
        JSONObject parameters = new JSONObject(urlParameters);
        StringBuilder query = new StringBuilder();
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(key, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream inputStream) throws IOException {
        // A missing stream, as for an error status without a body, reads as empty text.
        if (inputStream == null) {
            return "";
        }
        try (InputStream in = inputStream) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                content.write(buffer, 0, length);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return new String(content.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
