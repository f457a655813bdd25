/*
 * Fetches the Firebase instance token off the main thread, stores it in the session and then sends
 * it to the server. registerDevice runs doInBackground on a worker thread and onPostExecute on the
 * main thread. That order makes the registrationId field, written in the background, readable by
 * sendRegistrationId.
 */
package app.evrimex.android;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class GcmManager {

    private static GcmManager instance = null;

    final String tag = "evriMexProd_Util_GCM";
    private Context context = null;
    private String registrationId;

    public GcmManager(Context context) {
        this.context = context;
    }

    /**
     * The first context passed is the one kept, and later calls get that same instance whatever
     * context they pass.
     */
    public static synchronized GcmManager getInstance(Context c) {
        if(instance == null) {
            instance = new GcmManager(c);
        }
        return instance;
    }

    /**
     * Register the device for GCM
     *
     */
    protected void registerDevice() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPostExecute(String result) {
                sendRegistrationId(result);
            }

            protected String registerInBackground(Void... params) {
                String msg = "";
                try {

                    // getToken can return null while the token is not yet available, and
                    // sendRegistrationId then sends nothing.
                    registrationId = FirebaseInstanceId.getInstance().getToken();
                    msg = "Device registered, registration ID=" + registrationId;

                    AppSession.peekInstance().setGcmRegistrationId(registrationId);

                } catch (Exception ex) {
                    // Any failure only changes the returned message, so registrationId keeps its
                    // earlier value.
                    msg = "Error :" + ex.getMessage();
                }

                return msg;
            }

            protected void sendRegistrationId(String msg) {
                // This checks the field, not the message string, so a token stored by an earlier
                // run is still sent even if this run threw.
                if(registrationId != null && registrationId.length() > 0)  {
                    // The server reply is ignored, so a failed upload is not retried here.
                    AppSession.peekInstance().getRequestClient().updateGcmToken(registrationId, new ApiCallback() {
                        @Override
                        public void onResult(int code, int statusCode, JSONObject response, Error error) {
                            // do nothing special
                        }
                    });
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                return registerInBackground(voids);
            }

        }.execute(null, null, null);
    }


}
