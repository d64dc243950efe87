package com.welnefen.eldercare;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Calls the app's server with the session's access token. Requests run on a thread of their own;
 * callbacks run on the main thread.
 */
final class ApiClient {
    private static final String BASE_URL = "http://127.0.0.1:8000";

    interface Callback {
        void onSuccess(JSONObject data);

        void onError(String message);
    }

    private final SessionStore session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ApiClient(SessionStore session) {
        this.session = session;
    }

    void get(String path, Callback callback) {
        // The token is read on the calling thread when the request is made, so a session cleared
        // afterwards still sends the old token with this request.
        String authorization = "Bearer " + session.token();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
                connection.setRequestProperty("Authorization", authorization);
                int status = connection.getResponseCode();
                // Any status outside 200–299 is reported as "HTTP" plus its code without reading
                // the body, e.g. 404 gives "HTTP 404".
                if (status / 100 != 2) {
                    mainHandler.post(() -> callback.onError("HTTP " + status));
                    return;
                }
                // A body that is empty or no JSON object throws, and goes to onError below.
                JSONObject data = new JSONObject(
                        new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                mainHandler.post(() -> callback.onSuccess(data));
            } catch (Exception e) {
                // String.valueOf gives onError the text "null" when the exception has no message,
                // so it never receives a null message.
                mainHandler.post(() -> callback.onError(String.valueOf(e.getMessage())));
            } finally {
                // Runs on every path, including the early return for a non-2xx status.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }
}
