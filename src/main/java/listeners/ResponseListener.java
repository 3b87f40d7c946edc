/*
 * Callback for a response body; HttpRequest passes an empty string on failure.
 */
package listeners;

public interface ResponseListener {
    void onResponse(String response);
}
