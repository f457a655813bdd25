/*
 * Drives the chat room with Aki as Ken against the test server, and checks what its list,
 * quick-reply slots and macro screens show, cross-checking through requests made as Aki. openRoom
 * fills the shared fields me, aki and room, reusing users a test has already made, and leaveRoom
 * closes that room after every test. text reads a row back, and shows turns a count and a last
 * text into a condition for waitFor.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat room and its macros, with the quick-reply and history rules. */
public class ChatRoomTest extends AppHarness {

    /**
     * These come from signIn and register. Index 0 is the user id used in paths and extras, and
     * index 1 is passed to http first for requests made as that user.
     */
    private String[] me, aki;
    private MainActivity main;
    /**
     * Only openRoom sets this field. The destroyed-room test builds its own room, so the field
     * stays null there and leaveRoom skips it.
     */
    private ChatRoom_Activity room;

    /** Leaving the room stops its polling, so it can't reach the next test's server. */
    @After
    public void leaveRoom() {
        if (room != null) {
            room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    /**
     * Keeps me and aki when a test made them first, such as to seed messages, so the room opens
     * with those same users.
     */
    private ChatRoom_Activity openRoom() throws Exception {
        me = me == null ? signIn("Ken", "m") : me;
        main = startMain();
        aki = aki == null ? register("Aki", "f", "1995-01-01", true) : aki;
        Intent intent = new Intent().putExtra("user_id", aki[0]).putExtra("user_name", "Aki").putExtra("user_profile_photo", "");
        room = Robolectric.buildActivity(ChatRoom_Activity.class, intent).setup().visible().get();
        return room;
    }

    /**
     * Each row is a JSONObject whose comment field holds base64 text, and the session decodes it
     * back to the sent string.
     */
    private static String text(ListView list, int position) throws Exception {
        JSONObject message = (JSONObject) list.getAdapter().getItem(position);
        return AppSession.peekInstance().decodeBase64(message.getString("comment"));
    }

    /**
     * Needs count + 1 items with last at position count - 1. For example, shows(list, 2, "m2")
     * holds at 3 items with m2 at position 1, so one extra item follows the messages.
     */
    private static Callable<Boolean> shows(final ListView list, final int count, final String last) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return list.getAdapter().getCount() == count + 1 && text(list, count - 1).equals(last);
            }
        };
    }

    /**
     * Returns Aki's copy of the chat, up to 100 entries from offset 0, with messages from both
     * sides.
     */
    private JSONArray receivedByAki() throws Exception {
        return http(aki[1], "message/get/" + me[0] + "/0/100").getJSONArray("data");
    }

    @Test
    public void roomShowsHistorySendsRotatesQuickRepliesPollsAndExits() throws Exception {
        aki = register("Aki", "f", "1995-01-01", true);
        me = signIn("Ken", "m");
        http(aki[1], "message/send", "target", me[0], "content", b64("m1"));
        http(aki[1], "message/send", "target", me[0], "content", b64("m2"));
        final ChatRoom_Activity room = openRoom();
        final ListView list = (ListView) room.findViewById(R.id.chatroom_listview);
        waitFor("history", shows(list, 2, "m2"));
        assertEquals("m1", text(list, 0));
        View row = list.getAdapter().getView(0, null, list);
        // Aki's row uses the other-party layout, while Ken's rows use message_own.
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_other).getVisibility());

        ((EditText) room.findViewById(R.id.chatroom_input_area)).setText("Hello Aki");
        click(room, R.id.chatroom_send_button);
        waitFor("sent", shows(list, 3, "Hello Aki"));
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.message_own).getVisibility());
        final String fallback = room.getString(R.string.CHAT_DEFAULT_MSG);
        // Sending with nothing typed sends the CHAT_DEFAULT_MSG text in its place.
        click(room, R.id.chatroom_send_button);
        waitFor("empty field sends the default text", shows(list, 4, fallback));
        // Quick replies list the newest text first, so slot 0 holds the default text and slot 1
        // holds Hello Aki.
        final TextView slot0 = (TextView) room.findViewById(R.id.chat_last_item_00), slot1 = (TextView) room.findViewById(R.id.chat_last_item_01);
        waitFor("quick replies", new Callable<Boolean>() {
            public Boolean call() {
                return slot0.getText().toString().equals(fallback) && slot1.getText().toString().equals("Hello Aki");
            }
        });
        // Tapping a slot sends its text and moves it to slot 0. Aki then holds m1, m2, Hello Aki,
        // the default text and Hello Aki again, 5 in all.
        slot1.performClick();
        waitFor("tapped reply sent and moved up", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return slot0.getText().toString().equals("Hello Aki") && slot1.getText().toString().equals(fallback)
                        && receivedByAki().length() == 5;
            }
        });

        // Aki sends this through the server, so m3 can reach the room only by polling, as the
        // sixth message.
        http(aki[1], "message/send", "target", me[0], "content", b64("m3"));
        waitFor("polled", shows(list, 6, "m3"));

        click(room, R.id.user_name);
        assertEquals(UserDetailPageActivity.class.getName(), nextStarted(room).getComponent().getClassName());
        click(room, R.id.exit_room);
        assertTrue(room.isFinishing());
        assertEquals(null, session.getForegroundActivity());
    }

    @Test
    public void olderPagesMergeBeforeTheShownMessagesUntilTheHistoryEnds() throws Exception {
        aki = register("Aki", "f", "1995-01-01", true);
        me = signIn("Ken", "m");
        // The 214 messages fill two pages of 100 and a third of 14, and the end of the history
        // shows only through a later empty page.
        for (int i = 0; i < 214; i++) {
            http(aki[1], "message/send", "target", me[0], "content", b64("m" + i));
        }
        final List<String> requests = recordRequests(200);
        final ChatRoom_Activity room = openRoom();
        final ListView list = (ListView) room.findViewById(R.id.chatroom_listview);
        // Five onScroll calls at the top in each round stand for a fling. Each older page must
        // still be requested once, so calls made during a load add no request.
        waitFor("older pages, each once, under a fling's stream of scroll callbacks at the top", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (int i = 0; i < 5; i++) {
                    room.onScroll(list, 0, list.getChildCount(), list.getCount());
                }
                return shows(list, 214, "m213").call();
            }
        });
        // Older pages are placed before the messages already shown, leaving m0 to m213 in order.
        for (int i = 0; i < 214; i++) {
            assertEquals("m" + i, text(list, i));
        }
        // Older pages are requested from the conversation with Aki. The first number in the path
        // steps by 100 and the second stays at 100.
        final String older = "/3/message/get/" + aki[0] + "/";
        assertEquals(1, count(requests, older + "100/100"));
        assertEquals(1, count(requests, older + "200/100"));
        waitFor("the empty page after the history's end", new Callable<Boolean>() {
            public Boolean call() {
                room.onScroll(list, 0, list.getChildCount(), list.getCount());
                return count(requests, older + "300/100") == 1;
            }
        });
        // Ten more rounds of real sleep, looper idling and a scroll at the top must not request
        // the 300 page again, because the empty page stops paging.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            room.onScroll(list, 0, list.getChildCount(), list.getCount());
        }
        assertEquals(1, count(requests, older + "300/100"));
    }

    @Test
    public void aRoomClosedByTheSystemStopsPolling() throws Exception {
        signIn("Ken", "m");
        startMain();
        aki = register("Aki", "f", "1995-01-01", true);
        ActivityController<ChatRoom_Activity> closed = Robolectric.buildActivity(ChatRoom_Activity.class,
                new Intent().putExtra("user_id", aki[0]).putExtra("user_name", "Aki").putExtra("user_profile_photo", "")).setup();
        List<String> requests = recordRequests(0);
        closed.pause().stop().destroy();
        // After destroy, 3.5 s of real time pass, and no request of the 0/5 shape may reach the
        // server in that span.
        Thread.sleep(3500);
        assertEquals(0, count(requests, "/3/message/get/" + aki[0] + "/0/5"));
    }

    @Test
    public void reportingTheUserTakesTwoStepsAndLeavesTheRoom() throws Exception {
        final ChatRoom_Activity room = openRoom();
        reportThroughMenu(room, R.id.chat_more);
        // A completed report also finishes the room.
        assertTrue(room.isFinishing());
    }

    @Test
    public void quickRepliesMoveARepeatToTheTopAndDropTheOldest() throws Exception {
        ChatRoom_Activity room = openRoom();
        PrefStore prefs = session.getPrefStore();
        // The slots are listed from the top down, and the two temp keys are set as the input that
        // rotateLastMessages reads.
        String[] slots = {"last_msg_00", "last_msg_01", "last_msg_02", "last_msg_03"};
        // Every case starts from a, b, c, d. With index 0, c moves from slot 2 to the top, giving
        // c, a, b, d. A new x pushes d out. With index 4, c goes on top without removing the c in
        // slot 2, so d is dropped and c appears twice. An a already on top leaves the order
        // unchanged.
        String[][] cases = {
                // sent text, its index, slots after
                {"c", "0", "c", "a", "b", "d"},
                {"x", "0", "x", "a", "b", "c"},
                {"c", "4", "c", "a", "b", "c"},
                {"a", "0", "a", "b", "c", "d"},
        };
        for (String[] c : cases) {
            String[] start = {"a", "b", "c", "d"};
            for (int i = 0; i < 4; i++) {
                prefs.putString(slots[i], start[i]);
            }
            prefs.putString("last_msg_temp", c[0]);
            prefs.putString("last_msg_temp_seq", c[1]);
            room.rotateLastMessages();
            for (int i = 0; i < 4; i++) {
                assertEquals(c[0] + "/" + c[1] + " slot " + i, c[2 + i], prefs.getString(slots[i], "empty"));
            }
        }
    }

    @Test
    public void macrosSeedSendDeleteAndAdd() throws Exception {
        final ChatRoom_Activity room = openRoom();
        click(room, R.id.chat_macro_f_title);
        Intent macros = nextStarted(room);
        Macro_Activity list = Robolectric.buildActivity(Macro_Activity.class, macros).setup().visible().get();
        ListView view = (ListView) list.findViewById(R.id.chat_macro_list);
        // A fresh list offers 6 seeded macros.
        assertEquals(6, view.getAdapter().getCount());
        final String firstMacro = list.getString(R.string.CHAT_MACRO_00);
        // Picking a macro closes the list and sends the macro, so Aki receives exactly one
        // message, the first macro's text in base64.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        assertTrue(list.isFinishing());
        waitFor("macro sent into the room", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray received = receivedByAki();
                return received.length() == 1 && received.getJSONObject(0).getString("comment").equals(b64(firstMacro));
            }
        });

        // The list is reopened from the same intent. A long press on position 2 followed by the
        // positive button deletes that macro, so the one from position 3 moves up to 2.
        final Macro_Activity again = Robolectric.buildActivity(Macro_Activity.class, macros).setup().visible().get();
        final ListView macroList = (ListView) again.findViewById(R.id.chat_macro_list);
        macroList.getOnItemLongClickListener().onItemLongClick(macroList, null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", new Callable<Boolean>() {
            public Boolean call() {
                return macroList.getAdapter().getCount() == 5;
            }
        });
        assertEquals(again.getString(R.string.CHAT_MACRO_03), ((JSONObject) macroList.getAdapter().getItem(2)).getString("macro"));

        click(again, R.id.goto_write_macro);
        AddMacro_Activity add = Robolectric.buildActivity(AddMacro_Activity.class, nextStarted(again)).setup().visible().get();
        String caution = add.getString(R.string.CHAT_MACRO_ADD_CAUTION_POPUP);
        click(add, R.id.macro_save);
        // An empty field gets the caution. The reset clears the recorded dialog, so the next check
        // can only pass on a new one.
        assertEquals(caution, alertMessage());
        ShadowAlertDialog.reset();
        ((EditText) add.findViewById(R.id.add_macro_input)).setText("123456789012345678901");
        // A 21-character text gets the same caution, so 21 characters is over the accepted length.
        click(add, R.id.macro_save);
        assertEquals(caution, alertMessage());
        ((EditText) add.findViewById(R.id.add_macro_input)).setText("See you soon");
        click(add, R.id.macro_save);
        assertTrue(add.isFinishing());
        // The new macro appears last, at position 5, in the list that is still open from before.
        waitFor("added", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return macroList.getAdapter().getCount() == 6
                        && ((JSONObject) macroList.getAdapter().getItem(5)).getString("macro").equals("See you soon");
            }
        });
    }
}
