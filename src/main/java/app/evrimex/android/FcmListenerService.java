/*
 * Handles incoming Firebase data messages and decides, for each one, between a system
 * notification, an in-place chat refresh, or a badge refresh followed by a notification. The
 * decision reads MainActivity.isVisible and the session's foreground and current activities.
 * showNotification gets its text from buildMessageText according to the message type. Tapping the
 * notification opens SplashActivity or MainActivity, with the type and frm extras attached.
 */
package app.evrimex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * service, normally the main thread. The badge fetch is posted through it.
     */
    Handler handler;

    public FcmListenerService() {
        super();
        handler = new Handler();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The keys read from this payload are type, frm, title, body, count and body_loc_args.
        Map<String, String> data = remoteMessage.getData();

        // If no screen of the app is in front, every message becomes a notification. If a chat room is in
        // front, a "msg" from that room's user refreshes the room in place, and anything else
        // notifies.
        if (!MainActivity.isVisible) {
            showNotification(remoteMessage);
        } else {
            if (AppSession.peekInstance().getForegroundActivity() != null) {
                // A non-null foreground activity is treated as a chat room. Its userId is compared
                // with the sender id carried in frm.
                ChatRoom_Activity ca = (ChatRoom_Activity) AppSession.peekInstance().getForegroundActivity();
                if (ca.userId.equals(data.get("frm")) && data.get("type").equals("msg")) {
                    ca.fetchNewMessages();
                } else {
                    showNotification(remoteMessage);
                }
            } else {

                // When the main screen is current, on its chat tab and not in matome mode, its
                // recommendations are reloaded before the badge fetch starts.
                if (AppSession.peekInstance().getCurrentActivity().getClass().getSimpleName().equals(MainActivity.class.getSimpleName()) && AppSession.peekInstance().getCurrentTab() == MainActivity.TAB_CHAT && !AppSession.peekInstance().isMatomeMode() ) {
                    ((MainActivity) AppSession.peekInstance().getCurrentActivity()).reloadRecommendations();
                }

                MainActivity mainActivity = (MainActivity) AppSession.peekInstance().getMainActivity();
                // Kept final so the posted runnable and its callback can still read it after this
                // method returns.
                final String type = data.get("type");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppSession.peekInstance().getRequestClient().getBadges(new ApiCallback() {
                            @Override
                            public void onResult(final int requestId, int resultCode, final JSONObject data, final Error err) {
                                // The data passed here is the badge response, not the push
                                // payload. It is forwarded to main together with the push type.
                                AppSession.peekInstance().forwardToMain(type, data);
                            }
                        });
                    }
                });

                // The notification is shown at once, without waiting for the badge request to
                // finish.
                showNotification(remoteMessage);
            }
        }
    }

    /**
     * Maps a type to display text. "visit" formats count into PUSH_VISIT, "type" uses body as is,
     * and "msg" formats the first sender argument into PUSH_MSG_NOTI. Any other type gives an
     * empty string, and a null type throws.
     */
    private String buildMessageText(String type, RemoteMessage remoteMessage) {
        String message = "";
        if (type.equals("visit")) {
            message = getResources().getString(R.string.PUSH_VISIT, remoteMessage.getData().get("count"));
        } else if (type.equals("type")) {
            message = remoteMessage.getData().get("body");
        } else if (type.equals("msg")) {
            // Strips brackets and double quotes, then keeps the text before the first comma. For
            // example ["abc","x"] becomes abc,x and then abc.
            String replaceString = remoteMessage.getData().get("body_loc_args").replaceAll("[\\[\\]\"]","");
            String splitString = replaceString.split(",")[0];
            message = getResources().getString(R.string.PUSH_MSG_NOTI, splitString);
        }

        return message;
    }

    private void showNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        String title = data.get("title");
        String type = data.get("type");

        String messageBody = buildMessageText(type, remoteMessage);

        Bundle bundle = new Bundle();
        bundle.putString("type", data.get("type"));
        bundle.putString("frm", data.get("frm"));

        // Opens the splash screen unless a screen of the app is in front. Either way the type and frm
        // extras travel along.
        Intent intent = new Intent(this, SplashActivity.class);
        if (MainActivity.isVisible) {
            intent = new Intent(this, MainActivity.class);
        }

        intent.putExtras(bundle);
        // CLEAR_TOP reuses an existing instance of the target activity in the task and removes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by those of the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND) //Set Sound and Vibrate
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is fixed at 0, so each new notification replaces the previous one instead of
        // stacking up.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
