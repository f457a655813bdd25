/*
 * Sends each refreshed Firebase instance token to the server through the session's request client.
 * The result of that call is ignored, so nothing here retries a failed upload.
 */
package app.evrimex.android;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONObject;

public class InstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        registerToken(token);
    }

    private void registerToken(String token) {
        AppSession.peekInstance().getRequestClient().updateGcmToken(token, new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject data, Error err) {}
        });
    }
}
