/*
 * Checks app start. One test covers the splash screen's two-second hand-off, which passes
 * notification extras to the main screen, and how the main screen acts on them. The other covers
 * the session and push token set up at start, and what a guest sees. The second test never signs
 * in, so its drawer and home grid show a guest's view of the one registered user.
 */
package app.evrimex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppHarness {

    /** The launcher's splash swallows Back, opens the main screen after 2 s with the notification extras, and the main screen acts on them. */
    @Test
    public void splashOpensMainWithExtrasAfterTwoSeconds() throws Exception {
        String[] me = signIn("Ken", "m");
        String[] other = register("Aki", "f", "1995-01-01", true);
        // Aki calls "type/<Ken's id>" so that Ken has a type entry to be routed to.
        http(other[1], "type/" + me[0]);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Mimics a launch from a notification with type "type" and Aki's id as frm.
        launch.putExtra("type", "type").putExtra("frm", other[0]);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // At 1.9 s the splash is still open; by 2.1 s it has finished and started the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(other[0], main.getStringExtra("frm"));

        // Building the main screen from that intent makes it open TypeAnnounceActivity. The type
        // JSON carries Aki's base64-encoded name.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent typeList = nextStarted(mainActivity);
        assertEquals(TypeAnnounceActivity.class.getName(), typeList.getComponent().getClassName());
        assertTrue(typeList.getStringExtra("type_json").contains(b64("Aki")));
    }

    /** The app start keeps the session and registers the push token; a guest's main screen opens sign-up for the types and a home user's detail page. */
    @Test
    public void appStartSetsUpSessionAndPushToken() throws Exception {
        assertNotNull(AppSession.peekInstance());
        waitFor("push token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The push token is stored under the "sircleGCMRegistrationId" preference.
                return session.getPrefStore().get("sircleGCMRegistrationId") != null;
            }
        });

        String[] aki = register("Aki", "f", "1995-01-01", true);
        final MainActivity main = startMain();
        // Without a sign-in, the type drawer entry leads to AccountActivity.
        click(main, R.id.main_drawer_type);
        assertEquals(AccountActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        final ListView grid = (ListView) main.findViewById(R.id.gridView);
        waitFor("home", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Aki is the only home user, so the grid has one row.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
            }
        });
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.home_grid_0).performClick();
        Intent detail = nextStarted(main);
        assertEquals(Integer.parseInt(aki[0]), ((UserProfile) detail.getSerializableExtra("user_info")).getId());
        // Opening the detail page leaves no progress indicator showing.
        assertFalse(main.isProgressShowing());
    }
}
