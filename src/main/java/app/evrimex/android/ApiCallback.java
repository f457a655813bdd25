package app.evrimex.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the outcome of one ApiClient request: the request id, the result code (1 on success,
 * the server's code or a local code otherwise), the JSON answer (null for local codes) and the
 * transport or parameter error, if any.
 */
public interface ApiCallback {

    void onResult(int requestId, int resultCode, JSONObject data, Error error) throws JSONException;
}
