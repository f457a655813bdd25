package app.evrimex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test (surefire's patterns skip it): `mvn -q test -Dtest=LaunchApp` starts the replacement
 * server (or uses -Devrimex.server), launches the app from its launcher intent, lets the splash
 * pass and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ApiServer server = null;
        if (System.getProperty("evrimex.server") == null) {
            server = ApiServer.start(0);
            System.setProperty("evrimex.server", server.baseUrl());
        }
        System.out.println("SERVER " + System.getProperty("evrimex.server"));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        dump(splash.getWindow().getDecorView(), "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SPLASH finished: " + splash.isFinishing() + ", started " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        dump(main.getWindow().getDecorView(), "");
        if (server != null) {
            server.stop();
        }
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : "#" + name(v);
        String extra = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            extra += " items=" + ((AdapterView<?>) v).getAdapter().getCount();
        }
        System.out.println("SCREEN " + indent + v.getClass().getSimpleName() + id + extra);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return Integer.toHexString(v.getId());
        }
    }
}
