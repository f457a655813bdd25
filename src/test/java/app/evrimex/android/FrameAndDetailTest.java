/*
 * Checks the main screen's header badges, notice alert, push handling and drawer, the user detail
 * page for signed-in and signed-out viewers, and the list of users who sent a type. Each test runs
 * against the test server with other users made through http. Counts created as those users are
 * read back from main's badges and from the server's user/badge data. later advances the looper's
 * clock for work posted with a delay, and text builds waitFor conditions on a TextView.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's frame, the user detail page and the type list. */
public class FrameAndDetailTest extends AppHarness {


    /**
     * Runs the main-looper tasks due within the next 1.1 s of the looper's clock, with no real
     * waiting.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static Callable<Boolean> text(final MainActivity main, final int id, final String expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(((TextView) main.findViewById(id)).getText().toString());
            }
        };
    }

    @Test
    public void headerBadgesNoticeDrawerAndPushRefresh() throws Exception {
        String[] me = signIn("Ken", "m");
        String[] other = register("Aki", "f", "1995-01-01", true);
        // Aki sends one message, visits Ken and sends him a type, so each of the three badges
        // should read 1.
        http(other[1], "message/send", "target", me[0], "content", b64("Hi"));
        http(other[1], "user/visit/" + me[0]);
        http(other[1], "type/" + me[0]);
        server.setNotice("Maintenance tonight");
        final MainActivity main = startMain();
        waitFor("badges", text(main, R.id.main_badge_msg, main.getString(R.string.BADGE_MSG, 1)));
        assertEquals(main.getString(R.string.BADGE_VISIT, 1), ((TextView) main.findViewById(R.id.main_badge_visit)).getText().toString());
        assertEquals(main.getString(R.string.BADGE_TYPE, 1), ((TextView) main.findViewById(R.id.main_badge_type)).getText().toString());
        waitFor("notice", new Callable<Boolean>() {
            public Boolean call() {
                return "Maintenance tonight".equals(alertMessage());
            }
        });

        http(other[1], "message/send", "target", me[0], "content", b64("Hi again"));
        Map<String, String> data = new HashMap<String, String>();
        data.put("type", "msg");
        data.put("frm", other[0]);
        data.put("body_loc_args", "[\"Aki\"]");
        // A push of type msg, naming Aki as the sender, goes through the messaging service while
        // main is showing. The message badge must rise to 2, since the second message was sent
        // just before.
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        waitFor("badges after the push", text(main, R.id.main_badge_msg, main.getString(R.string.BADGE_MSG, 2)));

        // Opening the visit badge resets its count to 0.
        click(main, R.id.main_badge_visit);
        waitFor("visit badge cleared", text(main, R.id.main_badge_visit, main.getString(R.string.BADGE_VISIT, 0)));

        click(main, R.id.main_menu);
        // Drawing the decor view onto a 480x800 bitmap for 60 frames of 16 ms, about 0.96 s of
        // looper time, lets the drawer's opening run to its end.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.getWindow().getDecorView().draw(canvas);
        }
        assertTrue(main.isDrawerOpen());
        // The open state is kept both by the activity and by the session.
        assertTrue(session.isDrawerOpen());
        click(main, R.id.main_drawer_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    private UserDetailPageActivity openDetail(String[] user) throws Exception {
        // The user is fetched with null in place of a session, and the page receives both the
        // parsed profile and the raw response text.
        JSONObject json = http(null, "user/" + user[0]);
        Intent intent = new Intent().putExtra("user_info", UserProfile.fromJson(json.getJSONObject("data"))).putExtra("user_json", json.toString());
        UserDetailPageActivity detail = Robolectric.buildActivity(UserDetailPageActivity.class, intent).setup().visible().get();
        later();
        return detail;
    }

    @Test
    public void detailPageShowsUserSendsTypeAndOpensChatOrExplains() throws Exception {
        final String[] me = signIn("Ken", "m");
        startMain();
        final String[] aki = register("Aki", "f", "1995-01-01", true);
        final UserDetailPageActivity detail = openDetail(aki);
        assertEquals("Aki", ((TextView) detail.findViewById(R.id.user_detail_name)).getText().toString());
        // The birthday is January 1st, which has already passed in any current year, so the age is
        // this year minus 1995.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1995) + detail.getString(R.string.AGE_METRIC),
                ((TextView) detail.findViewById(R.id.user_detail_age)).getText().toString());
        assertEquals(detail.getString(R.string.GENDER_FEMALE), ((TextView) detail.findViewById(R.id.user_detail_gender)).getText().toString());
        assertEquals(detail.getString(R.string.KT) + "/" + detail.getString(R.string.KT_01), ((TextView) detail.findViewById(R.id.user_detail_residence)).getText().toString());
        assertEquals("Hi from Aki", ((TextView) detail.findViewById(R.id.user_detail_tsubuyaki_msg)).getText().toString());

        // Sending a type shows TYPE_SUCCESS, raises Aki's type badge to 1 and stores true under
        // Aki's id in the prefs.
        click(detail, R.id.user_detail_type_btn);
        final String sent = detail.getString(R.string.TYPE_SUCCESS);
        waitFor("type sent", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return sent.equals(alertMessage()) && http(aki[1], "user/badge").getJSONObject("data").getInt("type") == 1;
            }
        });
        assertTrue(session.getPrefStore().getBoolean(aki[0], false));

        later();
        click(detail, R.id.user_detail_msg_btn);
        Intent chat = nextStarted(detail);
        assertEquals(ChatRoom_Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals(aki[0], chat.getStringExtra("user_id"));
        assertEquals("Aki", chat.getStringExtra("user_name"));

        // Mio is registered with false as the last argument. For her, the message button shows
        // CAN_NOT_CHAT_USER instead of opening a room.
        final UserDetailPageActivity closed = openDetail(register("Mio", "f", "1995-01-01", false));
        click(closed, R.id.user_detail_msg_btn);
        final String cannot = closed.getString(R.string.CAN_NOT_CHAT_USER);
        waitFor("can't chat dialog", new Callable<Boolean>() {
            public Boolean call() {
                return cannot.equals(alertMessage());
            }
        });

        // A profile that claims one image, paired with user_json that fails to parse, must still
        // render the name.
        UserProfile withPhoto = UserProfile.fromJson(http(null, "user/" + aki[0]).getJSONObject("data"));
        withPhoto.setProfileImageCount(1);
        UserDetailPageActivity unparsed = Robolectric.buildActivity(UserDetailPageActivity.class,
                new Intent().putExtra("user_info", withPhoto).putExtra("user_json", "not json")).setup().visible().get();
        assertEquals("Aki", ((TextView) unparsed.findViewById(R.id.user_detail_name)).getText().toString());

        // With the session's user cleared, the message button leads to the account screen instead
        // of a room.
        session.applyUser(null);
        UserDetailPageActivity anonymous = openDetail(aki);
        click(anonymous, R.id.user_detail_msg_btn);
        assertEquals(AccountActivity.class.getName(), nextStarted(anonymous).getComponent().getClassName());
    }

    @Test
    public void detailPageReportsInTwoStepsAndShowsTheVideoAdDialogOnTheTwentiethOpening() throws Exception {
        signIn("Ken", "m");
        final MainActivity main = startMain();
        String[] aki = register("Aki", "f", "1995-01-01", true);
        // Nineteen openings are each finished at once, and the twentieth must show the dialog with
        // a yes button. The reset clears older dialogs, so only a new one counts.
        for (int i = 0; i < 19; i++) {
            openDetail(aki).finish();
        }
        ShadowAlertDialog.reset();
        UserDetailPageActivity detail = openDetail(aki);
        waitFor("video ad dialog", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.findViewById(R.id.dialog_yes_btn) != null;
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_yes_btn).performClick();
        // Accepting the video ad starts the count of detail openings from 0 again.
        assertEquals(0, session.getDetailOpenCount());

        reportThroughMenu(detail, R.id.user_detail_more_btn);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void typeListShowsSendersPagesRefreshesAndVisits() throws Exception {
        String[] me = signIn("Ken", "m");
        // Fan0 is female and the other 44 are male. Each of the 45 sends Ken a type before main
        // starts.
        for (int i = 0; i < 45; i++) {
            http(register("Fan" + i, i == 0 ? "f" : "m", "1995-01-01", true)[1], "type/" + me[0]);
        }
        final MainActivity main = startMain();
        final ListView grid = (ListView) main.findViewById(R.id.gridView);
        final HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Home is scrolled to its bottom until all 45 users are in and the session's paging flag
        // is off. The type list below reads the same flag.
        waitFor("home at its end", new Callable<Boolean>() {
            public Boolean call() {
                home.onScroll(grid, 0, grid.getCount(), grid.getCount());
                return session.getHomeUsers().size() == 45 && !session.isPagingEnabled();
            }
        });
        click(main, R.id.main_drawer_type);
        Intent list = nextStarted(main);
        final TypeAnnounceActivity types = cover(TypeAnnounceActivity.class, list);
        final ListView view = (ListView) types.findViewById(R.id.announce_listView);
        // The type list opens with a first page of 20 senders and clears the type badge.
        assertEquals(20, view.getAdapter().getCount());
        waitFor("type badge cleared", text(main, R.id.main_badge_type, main.getString(R.string.BADGE_TYPE, 0)));
        // Scrolling to the bottom pages in the other 25, again ending with paging off.
        waitFor("all 45 senders by scrolling", new Callable<Boolean>() {
            public Boolean call() {
                types.onScroll(view, 0, view.getCount(), view.getCount());
                return view.getAdapter().getCount() == 45 && !session.isPagingEnabled();
            }
        });
        types.finish();
        mainScreen.restart().resume();
        // Back on main, one scroll on home must send exactly one timeline request carrying
        // skip=60, so home pages again after both lists reached their ends.
        final List<String> requests = recordRequests(0);
        home.onScroll(grid, 0, grid.getCount(), grid.getCount());
        waitFor("home pages again", new Callable<Boolean>() {
            public Boolean call() {
                return count(requests, "/3/timeline", "skip=60") == 1;
            }
        });

        click(main, R.id.main_drawer_type);
        final TypeAnnounceActivity again = cover(TypeAnnounceActivity.class, nextStarted(main));
        final ListView rows = (ListView) again.findViewById(R.id.announce_listView);
        // Late sends a type after the list has loaded, so only a refresh can bring Late in.
        final String[] late = register("Late", "f", "1995-01-01", true);
        http(late[1], "type/" + me[0]);
        recordRequests(300);
        again.onRefresh();
        // After onRefresh, a touch goes down at y 300, moves through 250, 200, 150, 100 and 50,
        // and lifts at 0. The refresh must still end with a first page of 20 headed by Late.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int y = 250; y > 0; y -= 50) {
            rows.dispatchTouchEvent(MotionEvent.obtain(0, 300 - y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 10, 0, 0));
        waitFor("refreshed", new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter().getCount() == 20 && ((UserItem) rows.getAdapter().getItem(0)).getUserId() == Integer.parseInt(late[0]);
            }
        });

        // Tapping a row opens the detail page with that user's profile and JSON, and it counts as
        // a visit on Late's badge.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent detail = nextStarted(again);
        assertEquals(Integer.parseInt(late[0]), ((UserProfile) detail.getSerializableExtra("user_info")).getId());
        assertNotNull(detail.getStringExtra("user_json"));
        assertEquals(1, http(late[1], "user/badge").getJSONObject("data").getInt("visit"));

        // Once capture has the result-0 body, the next page's loading flag is set right away. When
        // that page fails, the flag drops so the list can ask again.
        capture("{\"result\":0,\"data\":\"failed\"}");
        again.onScroll(rows, 0, rows.getCount(), rows.getCount());
        assertTrue(session.isPageLoading());
        waitFor("a failed page lets the list ask again", new Callable<Boolean>() {
            public Boolean call() {
                return !session.isPageLoading() && sent.size() >= 1;
            }
        });
        // A refresh answered with the same failing body must still stop the pull spinner and clear
        // the session's refreshing flag.
        final SwipeRefreshLayout pull = (SwipeRefreshLayout) again.findViewById(R.id.swype_layout);
        pull.setRefreshing(true);
        again.onRefresh();
        waitFor("a failed refresh ends the spinner", new Callable<Boolean>() {
            public Boolean call() {
                return !pull.isRefreshing() && !session.isRefreshing() && sent.size() >= 2;
            }
        });
        // Sets the evrimex.server property to the test server's address for the steps that follow.
        System.setProperty("evrimex.server", server.baseUrl());

        again.finish();
        mainScreen.restart().resume();
        // With an unusable session key, opening the type list ends in the PLEASE_LOGIN alert, with
        // no progress dialog left showing.
        session.setSessionKey("expired");
        click(main, R.id.main_badge_type);
        final String login = main.getString(R.string.PLEASE_LOGIN);
        waitFor("login alert without the progress dialog", new Callable<Boolean>() {
            public Boolean call() {
                return login.equals(alertMessage()) && !main.isProgressShowing();
            }
        });
    }
}
