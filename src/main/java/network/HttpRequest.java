/*
 * Sends a JSON object as a POST body on an AsyncTask background thread and reads the whole reply
 * as UTF-8. The result then reaches the ResponseListener on the main thread through onPostExecute.
 * Exceptions and HTTP statuses of 400 or more both become an empty string, so a listener cannot
 * tell a failure from an empty reply. Only body, url and listener are kept between construction
 * and execution.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import listeners.ResponseListener;

/**
 * POSTs a JSON object to a URL off the main thread and hands the answer's body to the listener on the main thread;
 * "" when the server can't be reached or answers with an error status.
 */
public class HttpRequest extends AsyncTask<Void, Void, String> {
    private final JSONObject body;
    private final String url;
    private final ResponseListener listener;

    /**
     * The context argument is accepted but not stored or used.
     */
    public HttpRequest(Context context, JSONObject body, String url, ResponseListener listener) {
        this.body = body;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            // The cast assumes an http or https URL; any other scheme throws, and the catch below
            // turns that into "".
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // setDoOutput is required before getOutputStream may be called to write the body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and reads the status. Error statuses return early
            // because getInputStream throws for them.
            if (connection.getResponseCode() >= 400) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A read of a 4096-byte buffer blocks until at least one byte arrives, so the loop
                // ends on -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
                // The reply is decoded as UTF-8 whatever charset the server declares.
                return answer.toString("UTF-8");
            }
        } catch (Exception e) {
            // The URL is the log message, so a failed call can be matched to its endpoint; the
            // listener still receives "".
            Log.e("HttpRequest", url, e);
            return "";
        } finally {
            // Disconnect runs on every path, including the early "" return and the exception path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the main thread, so the listener may touch views. A null listener would throw
        // here.
        listener.onResponse(response);
    }
}
