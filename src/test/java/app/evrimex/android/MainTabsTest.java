/*
 * Drives the main screen's three tabs under Robolectric: the home user grid, the posts timeline
 * and the chat room list, including bulk selection mode. Each test seeds accounts and content
 * through the harness's register and http calls, then starts MainActivity. It then calls fragment,
 * adapter and view methods directly and polls the shared session with waitFor until the background
 * loads settle. Assertions read both the session lists (home users, posts, chat room map, selected
 * keys) and the rows the adapters render, so changes to page sizes, row layout or session fields
 * show up here.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home grid, the posts and the chat room list of the main screen. */
public class MainTabsTest extends AppHarness {

    /**
     * Sends a MOVE at fromY and then an UP at toY on the same x, with no DOWN before them. The
     * test below expects an upward move (400 to 300) to hide the bottom bar and a downward move to
     * show it again.
     */
    private static void swipe(View view, float fromY, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
    }


    @Test
    public void homeGridPagesRefreshesHidesBarAndOpensDetail() throws Exception {
        signIn("Ken", "m");
        // Twenty-one users are one more than the first page of 20, so a second page must be loaded
        // before all of them appear.
        for (int i = 0; i < 21; i++) {
            register("User" + i, "f", "1990-01-01", true);
        }
        final MainActivity main = startMain();
        final ListView grid = (ListView) main.findViewById(R.id.gridView);
        waitFor("first page", new Callable<Boolean>() {
            public Boolean call() {
                // The grid packs four users into each row, so 20 users give 5 adapter rows.
                return session.getHomeUsers().size() == 20 && grid.getAdapter().getCount() == 5;
            }
        });
        final HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The arguments say the first visible row is 4, one row is visible and there are 5 in
        // total, so the last row is on screen; this is what asks for the next page.
        home.onScroll(grid, 4, 1, 5);
        waitFor("next page appended", new Callable<Boolean>() {
            public Boolean call() {
                // After paging there are 21 users, which fill ceil(21 / 4) = 6 rows.
                return session.getHomeUsers().size() == 21 && grid.getAdapter().getCount() == 6;
            }
        });

        register("Newest", "f", "1992-01-01", true);
        // A refresh reloads page 0, so the list drops back to 20 users and the just-registered
        // "Newest" comes first.
        home.onRefresh();
        waitFor("refreshed page 0", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return session.getHomeUsers().size() == 20 && session.getHomeUsers().get(0).getName().equals("Newest");
            }
        });

        register("Man", "m", "1990-01-01", true);
        register("Teen", "f", "2012-01-01", true);
        // The action button opens the filter dialog. Items 3 and then 1 are picked in the two
        // dialogs that follow. Per the wait label this narrows the list to women in their 30s,
        // which leaves out "Man" and "Teen", so "Newest" still leads.
        click(main, R.id.main_action);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("filtered to women in their 30s", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return session.getHomeUsers().size() == 20 && session.getHomeUsers().get(0).getName().equals("Newest");
            }
        });

        // Swipes the grid up and then down to check that the bottom bar hides and comes back.
        swipe(grid, 400, 300);
        assertEquals(View.GONE, main.findViewById(R.id.main_bottom_bar).getVisibility());
        swipe(grid, 300, 400);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_bottom_bar).getVisibility());

        // Row 0 holds users 0 to 3. home_grid_1 is its second cell, so the detail intent must
        // carry the user at index 1 of the session list.
        View row = grid.getAdapter().getView(0, null, grid);
        row.findViewById(R.id.home_grid_1).performClick();
        Intent detail = nextStarted(main);
        assertEquals(UserDetailPageActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(session.getHomeUsers().get(1).getId(), ((UserProfile) detail.getSerializableExtra("user_info")).getId());
    }

    @Test
    public void postsShowPosterOpenDetailAndReport() throws Exception {
        // Twenty-one posters each post one base64-encoded comment, and Aki posts the 22nd, so the
        // timeline spans two pages.
        for (int i = 0; i < 21; i++) {
            http(register("Poster" + i, "f", "1995-01-01", true)[1], "comment", "content", b64("Post " + i), "type", "0");
        }
        String[] other = register("Aki", "f", "1995-01-01", true);
        http(other[1], "comment", "content", b64("Hello world"), "type", "0");
        signIn("Ken", "m");
        final MainActivity main = startMain();
        // Recording starts before the tab switch so that the timeline fetches made by opening the
        // tab can be counted.
        List<String> requests = recordRequests(300);
        click(main, R.id.main_tab_posts);
        Thread.sleep(150);
        // Exactly one first-page timeline request shows that opening the tab does not fetch twice.
        assertEquals(1, count(requests, "/3/timeline", "type=3"));
        final ListView list = (ListView) main.findViewById(R.id.fragment_two_listView);
        final TwoFragment posts = (TwoFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        waitFor("every post once, to the end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll reports the whole list as visible, which keeps asking for the next
                // page until paging is turned off.
                posts.onScroll(list, 0, list.getCount(), list.getCount());
                Set<String> comments = new HashSet<String>();
                for (UserProfile post : session.getPosts()) {
                    comments.add(post.getComment());
                }
                // The set of comments proves that all 22 posts arrived and none of them was
                // repeated.
                return session.getPosts().size() == 22 && comments.size() == 22 && !session.isPagingEnabled();
            }
        });
        // Only one request carries skip=20, so the second page is fetched once even though
        // onScroll runs on every poll.
        assertEquals(1, count(requests, "/3/timeline", "type=3", "skip=20"));
        View row = list.getAdapter().getView(0, null, list);
        // Aki posted last, so her post is row 0. Its rendered comment ends with a newline.
        assertEquals("Aki", ((TextView) row.findViewById(R.id.tsubuyaki_name)).getText().toString());
        assertEquals("Hello world\n", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tsubuyaki_age)).getText().toString().startsWith(String.valueOf(session.getPosts().get(0).getAge())));
        UserProfile ad = new UserProfile();
        ad.setUserType("AD");
        // Passes Aki's rendered row back as the convertView for an "AD" entry. This checks that
        // the adapter resets recycled fields instead of leaving Aki's name and text in place.
        View recycled = new PostAdapter(main, new ArrayList<UserProfile>(Collections.singletonList(ad)), 300).getView(0, row, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.tsubuyaki_name).getVisibility());
        assertEquals("", ((TextView) recycled.findViewById(R.id.comment)).getText().toString());

        // Mio's new post becomes the newest, so after the refresh Aki's post moves to row 1.
        http(register("Mio", "f", "1996-01-01", true)[1], "comment", "content", b64("Good morning"), "type", "0");
        ((TwoFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container)).onRefresh();
        waitFor("refreshed posts", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return session.getPosts().size() >= 20 && session.getPosts().get(0).getComment().equals("Good morning");
            }
        });
        row = list.getAdapter().getView(1, null, list);

        // Runs main-looper work due within one second before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.findViewById(R.id.tsubuyaki_profile_button).performClick();
        Intent detail = nextStarted(main);
        // Row 1 is Aki's post, so its profile button opens Aki's detail page.
        assertEquals(Integer.parseInt(other[0]), ((UserProfile) detail.getSerializableExtra("user_info")).getId());

        // Confirming the report dialog sends the report, and success is shown as an alert holding
        // REPORT_DONE.
        row.findViewById(R.id.tsubuyaki_report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String done = main.getString(R.string.REPORT_DONE);
        waitFor("report done", new Callable<Boolean>() {
            public Boolean call() {
                return done.equals(alertMessage());
            }
        });

        // With a result-0 reply captured, the profile click still shows progress. The wait then
        // checks that the progress is dismissed once the detail request fails.
        capture("{\"result\":0,\"data\":\"failed\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.findViewById(R.id.tsubuyaki_profile_button).performClick();
        assertTrue(main.isProgressShowing());
        waitFor("progress gone after a failed detail request", new Callable<Boolean>() {
            public Boolean call() {
                return !main.isProgressShowing();
            }
        });
    }

    @Test
    public void chatListShowsRoomsOpensRoomAndDeletes() throws Exception {
        final String[] me = signIn("Ken", "m");
        final String[] other = register("Aki", "f", "1995-01-01", true);
        // One message from Aki to Ken makes exactly one chat room.
        http(other[1], "message/send", "target", me[0], "content", b64("Hello Ken"));
        final MainActivity main = startMain();
        click(main, R.id.main_tab_chat);
        final ListView list = (ListView) main.findViewById(R.id.osusume);
        waitFor("rooms", new Callable<Boolean>() {
            public Boolean call() {
                return session.getChatRoomMap().size() == 1;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Aki", ((TextView) row.findViewById(R.id.chat_room_list_user_name)).getText().toString());
        assertEquals("Hello Ken", ((TextView) row.findViewById(R.id.comment)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.read_room_list_item).getVisibility());

        http(register("Mio", "f", "1996-01-01", true)[1], "message/send", "target", me[0], "content", b64("Hey"));
        ((OsusumeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container)).onRefresh();
        waitFor("refreshed rooms", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The newest room sits under key "0". Its fromId is compared with
                // server.userCount() to show that Mio's room moved to the top.
                return session.getChatRoomMap().size() == 2 && session.getChatRoomMap().get("0").getString("fromId").equals(String.valueOf(server.userCount()));
            }
        });
        // After Mio's message, Aki's room is row 1.
        row = list.getAdapter().getView(1, null, list);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Finds the list's last child, the footer, by offsetting from the first visible position.
        // It is then tapped with a DOWN/UP pair at its vertical centre.
        View footer = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
        float footerY = footer.getTop() + footer.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, footerY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, footerY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tapping the footer must not open a room.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Clicking position 1 opens Aki's room, with her id and name in the intent extras.
        list.performItemClick(row, 1, 1);
        Intent room = nextStarted(main);
        assertEquals(ChatRoom_Activity.class.getName(), room.getComponent().getClassName());
        assertEquals(other[0], room.getStringExtra("user_id"));
        assertEquals("Aki", room.getStringExtra("user_name"));

        // The action button switches the list into delete mode, in which each row shows its delete
        // button.
        click(main, R.id.main_action);
        row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_room_list_item).getVisibility());
        row.findViewById(R.id.delete_room_list_item).performClick();
        waitFor("room deleted", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // After Aki's room is deleted, one room is left and it is not hers.
                return session.getChatRoomMap().size() == 1 && !session.getChatRoomMap().get("0").getString("fromId").equals(other[0]);
            }
        });
    }

    @Test
    public void bulkModeSelectsUpToTheLimitAndSendsToTheSelected() throws Exception {
        String[] me = signIn("Ken", "m");
        String[][] senders = new String[7][];
        for (int i = 0; i < senders.length; i++) {
            // The last register argument is false only for User0. The loop below expects that
            // picking User0's room shows the MATOME_OFF alert and leaves it unselected.
            senders[i] = register("User" + i, "f", "1995-01-01", i > 0);
            http(senders[i][1], "message/send", "target", me[0], "content", b64("Hi " + i));
        }
        final MainActivity main = startMain();
        click(main, R.id.main_tab_chat);
        final ListView list = (ListView) main.findViewById(R.id.osusume);
        waitFor("rooms", new Callable<Boolean>() {
            public Boolean call() {
                return session.getChatRoomMap().size() == 7;
            }
        });
        click(main, R.id.main_matome);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_matome_bar).getVisibility());
        // MATOME_LIMIT is formatted with 5, the most rooms that can be selected.
        final String off = main.getString(R.string.MATOME_OFF), limit = main.getString(R.string.MATOME_LIMIT, 5);
        for (int position = 0; position < 7; position++) {
            final int checked = session.getKeys().size();
            View row = list.getAdapter().getView(position, null, list);
            ((CheckBox) row.findViewById(R.id.matome_check)).setChecked(true);
            final String from = session.getChatRoomMap().get(String.valueOf(position)).getString("fromId");
            waitFor("pick handled", new Callable<Boolean>() {
                public Boolean call() {
                    // A pick is finished when the selection grows or one of the two refusal alerts
                    // appears.
                    return session.getKeys().size() > checked || off.equals(alertMessage()) || limit.equals(alertMessage());
                }
            });
            if (from.equals(senders[0][0])) {
                assertEquals(off, alertMessage());
                assertTrue(!session.getKeys().contains(from));
            }
            // Clears the dialog so the next pick's alertMessage check cannot see this alert.
            ShadowAlertDialog.reset();
        }
        // Of the 7 rooms, User0's is refused, which leaves 6 eligible. The limit refuses the sixth
        // eligible pick, so 5 keys remain.
        waitFor("limit kept", new Callable<Boolean>() {
            public Boolean call() {
                return session.getKeys().size() == 5;
            }
        });
        // The counter reads selected/limit.
        assertEquals("5/5", ((TextView) main.findViewById(R.id.main_matome_count)).getText().toString());

        final String firstSelected = session.getKeys().get(0);
        String key = null;
        for (String[] sender : senders) {
            // Matches the first selected id against each sender's [0] and keeps that sender's [1].
            // This key is then used for http, so the test reads messages as that user.
            key = sender[0].equals(firstSelected) ? sender[1] : key;
        }
        click(main, R.id.main_matome_send);
        final String selectedKey = key;
        final String meId = me[0];
        waitFor("bulk message received", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray messages = http(selectedKey, "message/get/" + meId + "/0/10").getJSONArray("data");
                // That user now has 2 messages with Ken: their own "Hi" and the bulk message. The
                // bulk message is at index 0, sent from Ken.
                return messages.length() == 2 && messages.getJSONObject(0).getString("fromId").equals(meId);
            }
        });
        waitFor("bulk mode left", new Callable<Boolean>() {
            public Boolean call() {
                // Sending also leaves bulk mode and hides the bar.
                return !session.isMatomeMode() && main.findViewById(R.id.main_matome_bar).getVisibility() == View.GONE;
            }
        });
    }
}
