/*
 * Covers the settings screens and incoming push messages. The settings test walks push toggles,
 * the about screen's document viewer and account deletion in that order. Deletion comes last
 * because it signs the user out, after which the main screen is checked in its signed-out state.
 * The push tests hand built RemoteMessage data maps to FcmListenerService and inspect the
 * NotificationManager shadow and an open chat room. The token test checks that a refreshed token
 * reaches "/3/user/update".
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ToggleButton;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (push, about, account deletion) and push messages with the token. */
public class SettingsAndPushTest extends AppHarness {

    /**
     * Starts the main screen and waits until the session holds the loaded user info; the me
     * argument is not read.
     */
    private MainActivity signedInMain(String[] me) throws Exception {
        final MainActivity main = startMain();
        waitFor("user data", new Callable<Boolean>() {
            public Boolean call() {
                return session.getUserInfo() != null;
            }
        });
        return main;
    }

    @Test
    public void pushSettingsSaveOnlyChangesAboutOpensDocumentsAndAccountDeletes() throws Exception {
        final String[] me = signIn("Ken", "m");
        final MainActivity main = signedInMain(me);
        SettingsActivity settings = cover(SettingsActivity.class, null);

        click(settings, R.id.settings_push);
        final Push_Activity push = Robolectric.buildActivity(Push_Activity.class, nextStarted(settings)).setup().visible().get();
        ToggleButton visit = (ToggleButton) push.findViewById(R.id.setting_push_toggle_visit);
        // Both toggles start checked, and only the visit toggle is flipped.
        assertTrue(visit.isChecked() && ((ToggleButton) push.findViewById(R.id.setting_push_toggle_msg)).isChecked());
        visit.performClick();
        click(push, R.id.settings_back);
        // Going back saves the change and reloads the user info, so the session shows visitNotify
        // as false.
        waitFor("saved and reloaded", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return push.isFinishing() && !session.getUserInfo().getJSONObject("data").getBoolean("visitNotify");
            }
        });
        JSONObject user = http(null, "user/" + me[0]).getJSONObject("data");
        // The server record confirms that only visitNotify changed; the message and type flags
        // stay true.
        assertTrue(!user.getBoolean("visitNotify") && user.getBoolean("msgNotify") && user.getBoolean("typeNotify"));
        JSONObject loaded = session.getUserInfo();
        // With empty user info the push screen has nothing loaded, and back must still finish it.
        // The loaded info is restored afterwards for the rest of the test.
        session.setUserInfo(new JSONObject());
        Push_Activity unloaded = Robolectric.buildActivity(Push_Activity.class).setup().visible().get();
        click(unloaded, R.id.settings_back);
        assertTrue(unloaded.isFinishing());
        session.setUserInfo(loaded);

        // Storage is marked as mounted before the about screen runs. The viewer intent then points
        // at a non-empty eula_hm.docx file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(settings, R.id.settings_about);
        About_Activity about = Robolectric.buildActivity(About_Activity.class, nextStarted(settings)).setup().visible().get();
        click(about, R.id.open_eula);
        Intent viewer = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/msword", viewer.getType());
        assertTrue(viewer.getData().getPath().endsWith("/eula_hm.docx") && new File(viewer.getData().getPath()).length() > 0);

        click(settings, R.id.settings_etc);
        final Etc_Activity etc = Robolectric.buildActivity(Etc_Activity.class, nextStarted(settings)).setup().visible().get();
        click(etc, R.id.account_del_ok);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("account deleted", new Callable<Boolean>() {
            public Boolean call() {
                // A finished deletion closes the screen, clears the user id and sets the session
                // key to "NONE".
                return etc.isFinishing() && !session.hasUserId() && session.getSessionKey().equals("NONE");
            }
        });
        // Ken was the only account, so the server has none left.
        assertEquals(0, server.userCount());
        // Restarting the main screen after deletion lands on the home tab, with the account drawer
        // entry visible.
        mainScreen.restart().resume();
        assertTrue(main.isHomeTab() && main.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_drawer_account).getVisibility());
    }

    /**
     * Puts type, frm and a fixed title into the data map, then adds the trailing arguments as
     * key/value pairs. more must have an even length or more[i + 1] runs past its end.
     */
    private static RemoteMessage message(String type, String from, String... more) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("type", type);
        data.put("frm", from);
        data.put("title", "EvriMex");
        for (int i = 0; i < more.length; i += 2) {
            data.put(more[i], more[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void hiddenMainTurnsPushesIntoNotificationsAndTheOpenRoomRefreshes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FcmListenerService service = Robolectric.setupService(FcmListenerService.class);
        // Both pushes arrive while no main screen exists.
        service.onMessageReceived(message("visit", "7", "count", "3"));
        service.onMessageReceived(message("msg", "7", "body_loc_args", "[\"Aki\",\"3\"]"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The assertions show that notification 0 is the message one, with its text naming the
        // sender from body_loc_args.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.PUSH_MSG_NOTI, "Aki"), shadowOf(shown).getContentText().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping it opens SplashActivity with the push's type and frm as extras.
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("msg", opens.getStringExtra("type"));
        assertEquals("7", opens.getStringExtra("frm"));

        final String[] me = signIn("Ken", "m");
        signedInMain(me);
        String[] aki = register("Aki", "f", "1995-01-01", true);
        final ChatRoom_Activity room = cover(ChatRoom_Activity.class, new Intent().putExtra("user_id", aki[0]).putExtra("user_profile_photo", ""));
        // The room's pollTimer is cancelled by reflection, so only the push can refresh the list.
        Field poll = ChatRoom_Activity.class.getDeclaredField("pollTimer");
        poll.setAccessible(true);
        ((Timer) poll.get(room)).cancel();
        http(aki[1], "message/send", "target", me[0], "content", b64("first"));
        final android.widget.ListView list = (android.widget.ListView) room.findViewById(R.id.chatroom_listview);
        // Clears earlier notifications so the emptiness check below sees only this push's effect.
        manager.cancelAll();
        // A msg push whose frm is the open room's user refreshes that room.
        service.onMessageReceived(message("msg", aki[0]));
        waitFor("room refreshed by the push", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // The same push posts no notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        room.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aRefreshedTokenIsSentToTheServer() throws Exception {
        signIn("Ken", "m");
        // A result-1 reply is captured so the token update can succeed.
        capture("{\"result\":1,\"data\":{}}");
        Robolectric.setupService(InstanceIDListenerService.class).onTokenRefresh();
        final String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        waitFor("token sent", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (sent) {
                    for (Sent request : sent) {
                        // The refreshed token must appear in the body of a user update request.
                        if (request.path.equals("/3/user/update") && request.body.contains(token)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
    }
}
