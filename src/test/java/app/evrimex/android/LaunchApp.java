/*
 * Runs one scripted session through the whole app and prints the visible view tree of the screen
 * in front after each step. Each activity is built by hand from the intent the previous screen
 * started. The covered screen is paused before the next one is set up and stopped afterwards.
 * settle and fixed looper idling give background replies time to land. show prints a heading, and
 * dump walks the views depth first, printing each id's resource name, any text and adapter row
 * counts.
 */
package app.evrimex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test (surefire's patterns skip it): `mvn -q test -Dtest=LaunchApp` starts the replacement
 * server in-process, launches the app against it from its launcher intent, lets the splash pass
 * and prints each screen while a user signs up, looks at the users and posts of a second user
 * made through the server's own requests, and chats with that user, who answers.
 */
public class LaunchApp extends AppHarness {

    @Test
    public void launch() throws Exception {
        System.out.println("SERVER " + server.baseUrl());
        // Aki exists before the app starts and has posted one comment, so the home and posts
        // screens have something to show.
        final String[] aki = register("Aki", "f", "1995-01-01", true);
        http(aki[1], "comment", "content", b64("Anyone up for coffee?"), "type", "0");

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show("splash", splash);
        // Two seconds of looper time carry the splash to the intent it starts, which becomes the
        // main screen. mainScreen keeps that controller for the restarts below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        mainScreen = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().visible();
        final MainActivity main = mainScreen.get();
        settle();
        show("main screen", main);

        click(main, R.id.main_drawer_account);
        final AccountActivity account = cover(AccountActivity.class, nextStarted(main));
        ((EditText) account.findViewById(R.id.account_name)).setText("Ken");
        ((TextView) account.findViewById(R.id.account_birthday)).setText("1990/04/05");
        ((TextView) account.findViewById(R.id.account_residence)).setText(account.getString(R.string.KT) + "/" + account.getString(R.string.KT_06));
        // Adding a photo first shows a caution dialog, and its yes button is pressed before
        // takePhoto supplies the picture.
        click(account, R.id.account_add_photo);
        waitFor("photo caution", new Callable<Boolean>() {
            public Boolean call() {
                return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_yes_btn).performClick();
        AccountTest.takePhoto(account, session);
        show("sign-up form", account);
        click(account, R.id.account_and_login);
        // Sign-up counts as done when the session has a user id, home holds one user and the form
        // is finishing.
        waitFor("signed up", new Callable<Boolean>() {
            public Boolean call() {
                return session.hasUserId() && session.getHomeUsers().size() == 1 && account.isFinishing();
            }
        });
        mainScreen.restart().resume();
        settle();
        show("home after sign-up (users)", main);

        click(main, R.id.main_tab_posts);
        settle();
        show("posts", main);

        click(main, R.id.main_tab_home);
        settle();
        ListView home = (ListView) main.findViewById(R.id.gridView);
        // Tapping the first cell of the first home row opens the detail page.
        home.getAdapter().getView(0, null, home).findViewById(R.id.home_grid_0).performClick();
        ActivityController<UserDetailPageActivity> detailScreen = Robolectric.buildActivity(UserDetailPageActivity.class, nextStarted(main));
        // Main is paused, the detail page is set up, and then main is stopped, which is the order
        // Android uses when one activity covers another.
        mainScreen.pause();
        Activity detail = detailScreen.setup().visible().get();
        mainScreen.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        show("Aki's detail page", detail);
        click(detail, R.id.user_detail_msg_btn);
        detailScreen.pause();
        final ChatRoom_Activity room = Robolectric.buildActivity(ChatRoom_Activity.class, nextStarted(detail)).setup().visible().get();
        detailScreen.stop();
        ((EditText) room.findViewById(R.id.chatroom_input_area)).setText("Hello Aki!");
        click(room, R.id.chatroom_send_button);
        waitFor("message delivered", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return http(aki[1], "message/get/" + session.getUserId() + "/0/10").getJSONArray("data").length() == 1;
            }
        });
        http(aki[1], "message/send", "target", String.valueOf(session.getUserId()), "content", b64("Hi Ken, coffee at 3?"));
        final ListView messages = (ListView) room.findViewById(R.id.chatroom_listview);
        waitFor("the answer polled in", new Callable<Boolean>() {
            public Boolean call() {
                // Three items stand for the two messages plus the adapter's extra item, the same
                // count + 1 seen in the chat room tests.
                return messages.getAdapter().getCount() == 3;
            }
        });
        settle();
        show("chat room with Aki", room);
        click(room, R.id.exit_room);
    }

    /**
     * Runs thirty rounds of 20 ms looper time and 10 ms real sleep. That gives 600 ms on the
     * looper and at least 300 ms for background threads to post their results.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static void show(String title, Activity activity) {
        System.out.println("SCREEN ===== " + title + " (" + activity.getClass().getSimpleName() + ")");
        dump(activity.getWindow().getDecorView(), "");
    }

    static void dump(View v, String indent) {
        // Invisible and gone views are skipped together with all of their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : "#" + name(v);
        // A text view adds its text in quotes when it is not empty, and an adapter view adds its
        // row count.
        String extra = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            extra += " rows=" + ((AdapterView<?>) v).getAdapter().getCount();
        }
        System.out.println("SCREEN " + indent + v.getClass().getSimpleName() + id + extra);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Falls back to the id in hex when the id has no resource entry name, as with ids made at run
     * time.
     */
    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }
}
