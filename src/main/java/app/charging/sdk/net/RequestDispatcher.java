/*
 * dispatch hands each call to a cached pool of daemon threads named "api-call". There send builds
 * the URL from the base, the path and the encoded query, sets the method, Accept, app id and
 * optional bearer headers, and writes a JSON body only when getBody gives one. It then reads the
 * status, the first value of each header and the body. Statuses of 400 and above are read from the
 * error stream, so HTTP errors still reach onResponse with their status; IOException and
 * JSONException, including an unparsable body, go to onFailure instead.
 */
package app.charging.sdk.net;

import android.content.Context;

import app.charging.api.ApiCall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends ApiCalls over HTTP off the main thread. The answer goes to the call's onResponse, an I/O
 * failure to its onFailure, both on the sending thread.
 */
public final class RequestDispatcher {

    public static final String HEADER_APP_ID = "X-App-Id";
    public static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * The cached pool makes threads on demand and reuses idle ones; daemon threads do not keep the
     * JVM from exiting.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "api-call");
        thread.setDaemon(true);
        return thread;
    });

    private RequestDispatcher() {
    }

    public static void dispatch(Context context, ApiCall<?> call) {
        executor.execute(() -> send(call));
    }

    private static void send(ApiCall<?> call) {
        int status;
        Map<String, String> headers = new HashMap<>();
        JSONObject response;
        try {
            // Example: base "B", path "/p" and params {a=1, b=x y} give "B/p?a=1&b=x+y"; without
            // params nothing is added after the path.
            URL url = new URL(call.baseUrl + call.getPath() + query(call.getParams()));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod(call.getMethod().name());
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty(HEADER_APP_ID, call.appId);
                if (call.token != null) {
                    connection.setRequestProperty(HEADER_AUTHORIZATION, "Bearer " + call.token);
                }
                // getBody may throw JSONException, which ends in onFailure like an I/O error.
                JSONObject body = call.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The status line is stored under a null key, so it is skipped; a repeated
                    // header keeps only its first value.
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        headers.put(header.getKey(), header.getValue().get(0));
                    }
                }
                // getErrorStream can return null when there is no body, which read turns into "".
                String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                // A blank body becomes an empty object, so onResponse is not handed a null
                // response on this path.
                response = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } finally {
                // Runs on failures too, once the connection exists.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            call.onFailure(e);
            return;
        }
        // Called outside the try, so an exception thrown by onResponse does not turn into an
        // onFailure.
        call.onResponse(status, headers, response);
    }

    private static String query(Map<String, String> params) throws IOException {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Parameters follow the map's iteration order; the first gets '?' and the others '&'.
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // Closes the stream it was given once it has been read.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
