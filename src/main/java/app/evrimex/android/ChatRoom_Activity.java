/*
 * Runs a one-to-one chat screen with the user named in the launching intent. On create it loads
 * the first page of messages into a list adapter. It then starts a timer that polls for the latest
 * messages every ten seconds, and it fetches older pages when the list is scrolled to its top,
 * with pageOffset and loadingOlder keeping that paging in step. Sending base64-encodes the text,
 * records it with its origin in the shared preference store, reorders four stored recent messages
 * shown as one-tap resend buttons, and appends the server-confirmed message to the list. A menu
 * lets the user report the other party, and the back key, the exit button and onDestroy each
 * cancel the poll timer.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the name, send, exit and macro-title views, and as the list's
 * scroll listener, which drives the loading of older pages.
 */
public class ChatRoom_Activity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    private EditText inputField;
    /**
     * Id of the other party, taken from the user_id extra; it stays null if the extra is missing.
     * It is passed to the message, send and report requests, and fetchUserDetail parses it as a
     * long.
     */
    public String userId;
    /**
     * Value of the user_profile_photo extra, handed to the adapter once in initMessageList; null
     * when the extra is absent.
     */
    public String userPhoto;

    /**
     * Messages keyed by list position as a decimal string, with "0" for the oldest loaded message.
     * fetchNewMessages and prependOlderMessages both look entries up by these keys, so the keys
     * must form a gapless run from 0 to size - 1.
     */
    private LinkedHashMap<String, JSONObject> messages;
    private MessageAdapter adapter;
    private TextView userNameView;
    private TextView sendButton;
    private TextView macroTitleView;
    private TextView lastMessageView0;
    private TextView lastMessageView1;
    private TextView lastMessageView2;
    private TextView lastMessageView3;
    private ImageView exitButton;
    private ImageView moreButton;
    private ListView messageList;
    private TimerTask pollTask;
    /**
     * Null until startPolling runs. It is cancelled on back, on exit and in onDestroy, and once
     * cancelled a Timer cannot take new tasks.
     */
    private Timer pollTimer = null;
    /**
     * Page number for the next fetchMessages call. It is 0 for the first page and rises by one
     * after each non-empty page handled by showInitialMessages or prependOlderMessages.
     */
    private int pageOffset = 0;

    private final String logTag = "ChatRoom_Activity";
    private final String logCategory = "CHAT";

    private Resources resources;
    private DisplayHelper metrics;
    /**
     * 5 dp converted to pixels for this screen, used as the gap between columns.
     */
    private float dpPadding;
    private int columnWidth;
    private View footerView;
    private LinearLayout footerContainer;
    private boolean loadingOlder;
    private LinearLayout bannerLayout;
    private LinearLayout cautionLayout;
    /**
     * Macro received through applyMacro, read for its macro, info and index keys. The send button
     * compares the input with its macro text and then clears this field; null when no macro is
     * pending.
     */
    private JSONObject macroJson = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom);
        loadingOlder = false;
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

        userNameView = (TextView) findViewById(R.id.user_name);
        userNameView.setOnClickListener(this);
        // Each extra is optional; a missing one leaves the view text or field as it was, so userId
        // can stay null.
        if (getIntent().hasExtra("user_name")) {
            userNameView.setText(getIntent().getStringExtra("user_name"));
        }
        if (getIntent().hasExtra("user_id")) {
            userId = getIntent().getStringExtra("user_id");
        }
        if (getIntent().hasExtra("user_profile_photo")) {
            userPhoto = getIntent().getStringExtra("user_profile_photo");
        }

        metrics = new DisplayHelper(this);
        resources = getResources();
        dpPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f,
                resources.getDisplayMetrics());
        // Four columns separated by five 5 dp gaps. With a width of 1080 and density 3, 5 dp is 15
        // px, and (1080 - 75) / 4 = 251.25, which truncates to 251.
        columnWidth = (int) ((metrics.getScreenWidth() - (dpPadding * 5f)) / 4f);

        bannerLayout = (LinearLayout) findViewById(R.id.chat_banner);
        showBanner(2, bannerLayout);

        inputField = (EditText) findViewById(R.id.chatroom_input_area);
        sendButton = (TextView) findViewById(R.id.chatroom_send_button);
        sendButton.setOnClickListener(this);

        exitButton = (ImageView) findViewById(R.id.exit_room);
        exitButton.setOnClickListener(this);

        moreButton = (ImageView) findViewById(R.id.chat_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holds only the report entry, so index 0 is the sole choice this list can
                // deliver.
                final CharSequence[] options = {getResources().getString(R.string.ANNOUNCE)};
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ChatRoom_Activity.this);
                builder.setTitle(getResources().getString(R.string.CHOICE));
                builder.setSingleChoiceItems(options, -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: // report user
                                        dialog.dismiss();
                                        // The confirmation is built on AppSession's current
                                        // activity and shown as the choice dialog closes. Nothing
                                        // is sent unless YES is pressed.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                AppSession.peekInstance().getCurrentActivity());
                                        builder.setTitle(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.CONFIRM))
                                                .setMessage(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.REPORT))
                                                .setCancelable(false)
                                                .setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // The event is tracked before any request, so it is
                                                        // counted even when the report later fails.
                                                        trackEvent(logTag, logCategory, "REPORT USER", userId);
                                                        // Reporting takes two calls. The id returned in
                                                        // "data" by reportMessage must be passed to
                                                        // reportItem, and both must return resultCode 1
                                                        // before the success alert shows.
                                                        AppSession.peekInstance().getRequestClient().reportMessage(userId, new ApiCallback() {
                                                            @Override
                                                            public void onResult(int requestId, int resultCode, JSONObject json, Error e) throws JSONException {
                                                                if (resultCode == 1) {
                                                                    AppSession.peekInstance().getRequestClient().reportItem(json.getString("data"), new ApiCallback() {
                                                                        @Override
                                                                        public void onResult(int requestId, int resultCode, JSONObject json, Error e) {
                                                                            if (resultCode == 1) {
                                                                                // Alerts go through runOnUiThread, so they appear on
                                                                                // the UI thread whatever thread delivers the
                                                                                // callback.
                                                                                AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        // REPORT_DONE is the one message for which
                                                                                        // showAlert's button also exits the room.
                                                                                        showAlert(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.REPORT_DONE));
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                // api not succeed
                                                                                AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        showAlert(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.REPORT_FAILED));
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    });
                                                                } else {
                                                                    // A failing first call skips reportItem and shows
                                                                    // the same failure text as a failing second call.
                                                                    AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            showAlert(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.REPORT_FAILED));
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                })
                                                .setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                        dialog.dismiss();
                                        break;
                                    case 1:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Must come before the footer inflation below, which takes its inflater from the
        // foreground activity.
        AppSession.peekInstance().setForegroundActivity(this);

        footerView = AppSession.peekInstance().getForegroundActivity().getLayoutInflater().inflate(R.layout.listview_footer, null, true);
        footerContainer = (LinearLayout) footerView.findViewById(R.id.footer_child);
        // Runs before initMessageList adds the footer, leaving 100 dp below the last message, for
        // example 200 px at density 2.
        setFooterMargin(100);
        initMessageList();

        // The first page request is already sent by this point; the first poll fires three seconds
        // later.
        startPolling();

        // last messages UI init
        cautionLayout = (LinearLayout) findViewById(R.id.chat_caution);
        // The caution banner starts fully visible and is gone after the ten-second fade.
        fadeOutAndHide(cautionLayout);
        // Binds the four shortcut views. This must happen before any send, because sendMessage's
        // rotation refreshes these views.
        initLastMessageViews();
    }

    /**
     * Shows each stored recent message in its shortcut view and hides a slot whose stored text is
     * "empty". That is also the default for a missing key and the text rotation copies from an
     * unset slot. A click resends the slot's text with index 1 to 4, one more than the slot
     * number, which tells rotateLastMessages where the text came from.
     */
    private void refreshLastMessages() {
        if (AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty").equals("empty")) {
            lastMessageView0.setVisibility(View.GONE);
        } else {
            // set message
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lastMessageView0.setText(AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty"));
                            lastMessageView0.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();

            // A listener is set only on slots that hold a message. The view's current text, not
            // the stored value, is what gets resent.
            lastMessageView0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sendMessage(lastMessageView0.getText().toString(), 1);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (AppSession.peekInstance().getPrefStore().getString("last_msg_01", "empty").equals("empty")) {
            lastMessageView1.setVisibility(View.GONE);
        } else {
            // set message
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lastMessageView1.setText(AppSession.peekInstance().getPrefStore().getString("last_msg_01", "empty"));
                            lastMessageView1.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();

            lastMessageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sendMessage(lastMessageView1.getText().toString(), 2);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if (AppSession.peekInstance().getPrefStore().getString("last_msg_02", "empty").equals("empty")) {
            lastMessageView2.setVisibility(View.GONE);
        } else {
            // set message
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lastMessageView2.setText(AppSession.peekInstance().getPrefStore().getString("last_msg_02", "empty"));
                            lastMessageView2.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();

            lastMessageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sendMessage(lastMessageView2.getText().toString(), 3);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Slot 03 holds the oldest kept message, and its click passes index 4.
        if (AppSession.peekInstance().getPrefStore().getString("last_msg_03", "empty").equals("empty")) {
            lastMessageView3.setVisibility(View.GONE);
        } else {
            // set message
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lastMessageView3.setText(AppSession.peekInstance().getPrefStore().getString("last_msg_03", "empty"));
                            lastMessageView3.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }).start();

            lastMessageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sendMessage(lastMessageView3.getText().toString(), 4);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Converts dp to pixels with the display density and rounds the result, so 100 dp at density
     * 2.625 gives 262.5, which rounds to 263 px. footer_child must sit inside a LinearLayout, or
     * the cast throws ClassCastException.
     */
    public void setFooterMargin(int dp) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerContainer.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int margin = Math.round(dm.density * dp);
        params.bottomMargin = margin;
        footerContainer.setLayoutParams(params);
    }

    /**
     * Binds the macro title and the four shortcut views, then fills the shortcuts. The macro title
     * opens Macro_Activity through onClick.
     */
    private void initLastMessageViews() {
        macroTitleView = (TextView) findViewById(R.id.chat_macro_f_title);
        lastMessageView0 = (TextView) findViewById(R.id.chat_last_item_00);
        lastMessageView1 = (TextView) findViewById(R.id.chat_last_item_01);
        lastMessageView2 = (TextView) findViewById(R.id.chat_last_item_02);
        lastMessageView3 = (TextView) findViewById(R.id.chat_last_item_03);

        macroTitleView.setVisibility(View.VISIBLE);
        macroTitleView.setOnClickListener(this);

        refreshLastMessages();
    }

    /**
     * Asks for messages after the newest loaded one, whose id is read from the entry keyed size -
     * 1; with three messages that key is "2". With no messages, or when reading the id throws, it
     * asks after "0". Non-empty successful results reach the adapter through appendMoreMessages.
     */
    protected void fetchNewMessages() {
        String lastId = "0";
        try {
            lastId = messages.isEmpty() ? lastId : messages.get(String.valueOf(messages.size() - 1)).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppSession.peekInstance().getRequestClient().fetchMessagesAfter(userId, lastId, new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error e) throws JSONException {
                if (resultCode == 1) {
                    appendMoreMessages(json);
                }
            }
        });
    }

    /**
     * Runs on the poll timer's thread every ten seconds. It asks for the latest messages with no
     * id bound and passes successful replies to refreshMessages, leaving the merge to
     * addPolledMessages.
     */
    protected void pollNewMessages() {
        AppSession.peekInstance().getRequestClient().fetchLatestMessages(userId, new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error e) throws JSONException {
                if (resultCode == 1) {
                    refreshMessages(json);
                }
            }
        });
    }

    /**
     * Requires a "data" array; an empty one leaves the adapter untouched, and a missing one throws
     * JSONException to the caller.
     */
    protected void appendMoreMessages(JSONObject json) throws JSONException {
        if (json.getJSONArray("data").length() > 0) {
            adapter.addNewMessages(json);
        }
    }

    /**
     * A null reply or an empty data array changes nothing; a missing data key throws JSONException
     * to the caller.
     */
    protected void refreshMessages(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.getJSONArray("data").length() > 0) {
                JSONArray jArray = json.getJSONArray("data");
                if (jArray != null) {
                    adapter.addPolledMessages(jArray);
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            // The key-down has no break, so control falls into default; returning super still
            // lets the back key close the activity.
            case KeyEvent.KEYCODE_BACK:
                // A back press dispatches a key-down and a key-up; only the key-down leaves here.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    break;
                }
                // Same steps as exitRoom, except that closing is left to the back key's normal
                // handling.
                if (AppSession.peekInstance().getCurrentTab() == MainActivity.TAB_CHAT
                        && AppSession.peekInstance().getMainActivity().equals(AppSession.peekInstance().getMainActivity())) {
                    ((MainActivity) AppSession.peekInstance().getMainActivity()).reloadRecommendations();
                }

                // Stops the ten-second polls before the room closes. onDestroy cancels again, and
                // a second cancel on a Timer has no effect.
                if (pollTimer != null) {
                    pollTimer.cancel();
                }

                AppSession.peekInstance().clearForegroundActivity();
                ((MainActivity) AppSession.peekInstance().getMainActivity()).loadHeaderData();
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Moves the just-sent text from last_msg_temp into slot 00 of the four recent-message slots,
     * using last_msg_temp_seq to learn its origin: 1 to 4 for a clicked slot, 0 for typed text.
     * Each branch copies from the slot above before that slot is overwritten, so the copies run
     * bottom-up. With slots A, B, C, D, clicking C (seq 3) gives C, A, B, D. Any other seq value
     * only refreshes the views.
     */
    public void rotateLastMessages() {
        // Slot 00 was clicked, so it just gets its own text back.
        if (AppSession.peekInstance().getPrefStore().getString("last_msg_temp_seq", "empty").equals("1")) {
            AppSession.peekInstance().getPrefStore().putString("last_msg_00", AppSession.peekInstance().getPrefStore().getString("last_msg_temp", "empty"));
        } else if (AppSession.peekInstance().getPrefStore().getString("last_msg_temp_seq", "empty").equals("2")) {
            AppSession.peekInstance().getPrefStore().putString("last_msg_01", AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty"));
            AppSession.peekInstance().getPrefStore().putString("last_msg_00", AppSession.peekInstance().getPrefStore().getString("last_msg_temp", "empty"));
        } else if (AppSession.peekInstance().getPrefStore().getString("last_msg_temp_seq", "empty").equals("3")) {
            AppSession.peekInstance().getPrefStore().putString("last_msg_02", AppSession.peekInstance().getPrefStore().getString("last_msg_01", "empty"));
            AppSession.peekInstance().getPrefStore().putString("last_msg_01", AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty"));
            AppSession.peekInstance().getPrefStore().putString("last_msg_00", AppSession.peekInstance().getPrefStore().getString("last_msg_temp", "empty"));
        } else if (AppSession.peekInstance().getPrefStore().getString("last_msg_temp_seq", "empty").equals("4")) {
            AppSession.peekInstance().getPrefStore().putString("last_msg_03", AppSession.peekInstance().getPrefStore().getString("last_msg_02", "empty"));
            AppSession.peekInstance().getPrefStore().putString("last_msg_02", AppSession.peekInstance().getPrefStore().getString("last_msg_01", "empty"));
            AppSession.peekInstance().getPrefStore().putString("last_msg_01", AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty"));
            AppSession.peekInstance().getPrefStore().putString("last_msg_00", AppSession.peekInstance().getPrefStore().getString("last_msg_temp", "empty"));
        } else if (AppSession.peekInstance().getPrefStore().getString("last_msg_temp_seq", "empty").equals("0")) {
            // Typed text that already sits in a slot moves that slot forward instead of
            // duplicating it. With A, B, C, D, typing C gives C, A, B, D and typing E gives E, A,
            // B, C. Typing D also takes the last branch, whose shift drops the old D.
            String temp = AppSession.peekInstance().getPrefStore().getString("last_msg_temp", "empty");
            // Already first: nothing changes, and the views are not refreshed.
            if (temp.equals(AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty"))) {
                // message ignored
                return;
            }
            if (temp.equals(AppSession.peekInstance().getPrefStore().getString("last_msg_01", "empty"))) {
                AppSession.peekInstance().getPrefStore().putString("last_msg_01", AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty"));
                AppSession.peekInstance().getPrefStore().putString("last_msg_00", AppSession.peekInstance().getPrefStore().getString("last_msg_temp", "empty"));
            } else if (temp.equals(AppSession.peekInstance().getPrefStore().getString("last_msg_02", "empty"))) {
                AppSession.peekInstance().getPrefStore().putString("last_msg_02", AppSession.peekInstance().getPrefStore().getString("last_msg_01", "empty"));
                AppSession.peekInstance().getPrefStore().putString("last_msg_01", AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty"));
                AppSession.peekInstance().getPrefStore().putString("last_msg_00", AppSession.peekInstance().getPrefStore().getString("last_msg_temp", "empty"));
            } else {
                AppSession.peekInstance().getPrefStore().putString("last_msg_03", AppSession.peekInstance().getPrefStore().getString("last_msg_02", "empty"));
                AppSession.peekInstance().getPrefStore().putString("last_msg_02", AppSession.peekInstance().getPrefStore().getString("last_msg_01", "empty"));
                AppSession.peekInstance().getPrefStore().putString("last_msg_01", AppSession.peekInstance().getPrefStore().getString("last_msg_00", "empty"));
                AppSession.peekInstance().getPrefStore().putString("last_msg_00", AppSession.peekInstance().getPrefStore().getString("last_msg_temp", "empty"));
            }
        }

        // view refresh
        refreshLastMessages();
    }

    /**
     * Index 0 means text from the input field, and 1 to 4 a resend from the matching shortcut
     * slot. Does nothing unless AppSession reports a user id. The text is encoded and stored with
     * its index before the request goes out, and the slots are reordered right away, so the
     * history changes even when the server rejects the message. Only resultCode 1 adds the message
     * to the list.
     */
    private void sendMessage(String msgContent, final int index) throws UnsupportedEncodingException {
        String finalMsg;

        if (AppSession.peekInstance().hasUserId()) {
            // encode message content
            if (index == 0) {
                // Tests the input field, not msgContent. An empty field with index 0 sends the
                // CHAT_DEFAULT_MSG string, which also becomes the stored history text.
                if (inputField.getText().toString().equals("")) {
                    finalMsg = AppSession.peekInstance().encodeBase64(getResources().getString(R.string.CHAT_DEFAULT_MSG));
                    msgContent = getResources().getString(R.string.CHAT_DEFAULT_MSG);
                } else {
                    finalMsg = AppSession.peekInstance().encodeBase64(msgContent);
                }
            } else {
                finalMsg = AppSession.peekInstance().encodeBase64(msgContent);
            }
            AppSession.peekInstance().getPrefStore().putString("last_msg_temp", msgContent);
            AppSession.peekInstance().getPrefStore().putString("last_msg_temp_seq", String.valueOf(index));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the input and reorders the slots on the UI thread; this can
                            // happen before or after the server replies.
                            inputField.setText(null);
                            rotateLastMessages();
                        }
                    });
                }
            }).start();

            // call to chat api
            final String sentText = finalMsg;
            AppSession.peekInstance().getRequestClient().sendMessage(userId, finalMsg, 0, new ApiCallback() {
                @Override
                public void onResult(int requestId, int resultCode, JSONObject json, Error e) {
                    if (resultCode == 1) {
                        trackEvent(logTag, logCategory, "CHAT_SEND", sentText);
                        // The local copy takes the server's new id from "data", this user as
                        // sender, the current formatted time, and read_at as the string "null".
                        // Any exception while building it keeps the message out of the list.
                        JSONObject newMessage = new JSONObject();
                        try {
                            newMessage.put("read_at", "null");
                            newMessage.put("id", json.getString("data"));
                            newMessage.put("fromId", AppSession.peekInstance().getUserId());
                            newMessage.put("comment", sentText);
                            newMessage.put("createdAt", AppSession.peekInstance().formatCurrentTime());
                            appendSentMessage(newMessage, index);
                        } catch (Exception e1) {
                        }
                    }
                }
            });
        }
    }

    /**
     * The adapter gets the messages map and the column width before any data arrives. The first
     * page then comes from fetchMessages with pageOffset 0.
     */
    private void initMessageList() {
        messageList = (ListView) findViewById(R.id.chatroom_listview);
        messages = new LinkedHashMap<String, JSONObject>();
        adapter = new MessageAdapter(this, messages, columnWidth, userPhoto);
        messageList.setOnScrollListener(this);

        // The footer goes in before setAdapter, as older ListView releases require.
        messageList.addFooterView(footerView);
        messageList.setAdapter(adapter);

        AppSession.peekInstance().getRequestClient().fetchMessages(userId, pageOffset, new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error e) throws JSONException {
                if (resultCode == 1) {
                    showInitialMessages(json);
                }
            }
        });
    }

    /**
     * Ignores null; otherwise the adapter adds the message.
     */
    private void appendSentMessage(JSONObject jsonObj, int seq) throws JSONException {
        if (jsonObj != null) {
            adapter.addMessage(jsonObj);
        }
    }

    /**
     * Builds a UserProfile from the reply's "data" object. region, nickname and birth must be
     * present, or getInt and getString throw JSONException; a ParseException from setBirth is only
     * printed. id, gender, profileURL and comment are read only when present, and userType is
     * always USER.
     */
    private void handleUserDetail(JSONObject json) throws JSONException {
        UserProfile ui = new UserProfile();
        ui.setRegion(json.getJSONObject("data").getInt("region"));
        ui.setNickname(json.getJSONObject("data").getString("nickname"));
        try { ui.setBirth(json.getJSONObject("data").getString("birth")); } catch (ParseException e) { e.printStackTrace(); }
        if (json.getJSONObject("data").has("id")) {
            ui.setId(json.getJSONObject("data").getInt("id"));
        }
        if (json.getJSONObject("data").has("gender")) {
            ui.setGender(json.getJSONObject("data").getString("gender"));
        }
        if (json.getJSONObject("data").has("profileURL")) {
            ui.setProfileUrl(json.getJSONObject("data").getString("profileURL"));
        }
        if (json.getJSONObject("data").has("comment")) {
            ui.setComment(json.getJSONObject("data").getString("comment"));
        }
        ui.setUserType("USER");

        startUserDetailActivity(ui, json);
    }

    /**
     * Passes both the profile object and the raw reply as text. Putting UserProfile in an extra
     * requires it to be Parcelable or Serializable.
     */
    private void startUserDetailActivity(UserProfile ui, JSONObject json) {
        trackEvent(logTag, logCategory, "OPEN USER DETAIL PAGE", String.valueOf(ui.getId()));

        Intent intent = new Intent(this, UserDetailPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("user_info", ui);
        intent.putExtra("user_json", json.toString());
        startActivity(intent);
    }

    /**
     * userId must be a decimal number: a null or non-numeric id makes Long.parseLong throw before
     * any request is made. Only resultCode 1 opens the detail page.
     */
    public void fetchUserDetail() {
        AppSession.peekInstance().getRequestClient().fetchUserDetail(Long.parseLong(userId), new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error e) throws JSONException {
                if (resultCode == 1) {
                    handleUserDetail(json);
                }
            }
        });
    }

    /**
     * An empty first page leaves pageOffset at 0, so a later scroll to the top asks for page 0
     * again. The increment happens at once on the calling thread, while the adapter update waits
     * for the UI thread.
     */
    private void showInitialMessages(JSONObject json) throws JSONException {
        if (json.getJSONArray("data").length() > 0) {
            final JSONArray dataArray = json.getJSONArray("data");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.setInitialMessages(dataArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
            pageOffset++;
        }
    }

    private void showAlert(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
        // The alert cannot be cancelled with back; only its single button closes it.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Compares by text, so only the REPORT_DONE message exits the room.
                        if(message.equals(getResources().getString(R.string.REPORT_DONE))) {
                            exitRoom();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        // Looked up after show(), once the dialog's views exist, to center the message.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    private void exitRoom() {
        // Polling stops before either branch finishes the activity.
        if (pollTimer != null) {
            pollTimer.cancel();
        }

        // Both branches clear the foreground activity, refresh the main screen header and finish.
        // The first also reloads the chat room list when the chat tab is current.
        if (AppSession.peekInstance().getCurrentTab() == MainActivity.TAB_CHAT
                && AppSession.peekInstance().getMainActivity().equals(AppSession.peekInstance().getMainActivity())) {
            ((MainActivity) AppSession.peekInstance().getMainActivity()).reloadRecommendations();
            AppSession.peekInstance().clearForegroundActivity();
            ((MainActivity) AppSession.peekInstance().getMainActivity()).loadHeaderData();
            finish();
        } else {
            AppSession.peekInstance().clearForegroundActivity();
            ((MainActivity) AppSession.peekInstance().getMainActivity()).loadHeaderData();
            finish();
        }
    }

    /**
     * Stores the macro, puts its text in the input and sends it at once as typed text with index
     * 0. macroJson stays set, so the next send-button press compares the input with the macro,
     * tracks a macro send on a match, and then clears both. A missing "macro" key throws
     * JSONException before anything is sent.
     */
    public void applyMacro(JSONObject obj) throws JSONException {
        macroJson = obj;
        inputField.setText(obj.getString("macro"));
        try {
            sendMessage(inputField.getText().toString(), 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_room:
                exitRoom();
                break;
            case R.id.user_name:
                fetchUserDetail();
                break;
            case R.id.chat_macro_f_title:
                startActivity(new Intent(this, Macro_Activity.class));
                break;
            case R.id.chatroom_send_button:
                // With a macro pending, an unchanged input sends the macro text and records its
                // index, while edited text is sent as ordinary input. Either way, the input and
                // macroJson are cleared afterwards.
                if (macroJson != null) {
                    String macro = "";
                    Long macroIndex = null;
                    // A missing key leaves macro as an empty string and macroIndex null. If "info"
                    // is missing, the exception skips the index read, so the event records "null".
                    try {
                        macro = macroJson.getString("macro");
                        macroJson.getString("info");
                        macroIndex = macroJson.getLong("index");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (inputField.getText().toString().equals(macro)) {
                        try {
                            sendMessage(macro, 0);

                            if (macroJson.has("info")) {
                                if (!macroJson.getString("info").equals("default")) {
                                }
                            }
                            trackEvent(logTag, logCategory, "CHAT MACRO SEND", String.valueOf(macroIndex));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            sendMessage(inputField.getText().toString(), 0);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clearing here also covers the path where sendMessage returns early for lack
                    // of a user id.
                    inputField.setText(null);
                    macroJson = null;
                } else {
                    // With no macro pending, the input goes out as typed; an empty input sends the
                    // default message.
                    try {
                        sendMessage(inputField.getText().toString(), 0);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Each call makes a fresh Timer, since a cancelled one cannot be rescheduled. The first poll
     * runs 3 s after start and then every 10 s, on the timer's background thread rather than the
     * UI thread.
     */
    private void startPolling() {
        pollTask = new TimerTask() {
            public void run() {
                pollNewMessages();
            }
        };
        pollTimer = new java.util.Timer();
        pollTimer.schedule(pollTask, 3000, 10000);
    }

    /**
     * A room closed without the back key or the exit button (the system or a configuration change
     * destroying it) stops its polling too.
     */
    @Override
    protected void onDestroy() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Requests an older page only when row 0 is the first visible row, its top edge sits exactly
     * at the list's top, and no request is pending.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if ((firstVisibleItem == 0) && (view.getChildAt(0) != null) && (view.getChildAt(0).getTop() == 0) && (!loadingOlder)) {
            loadingOlder = true;
            // Uses the current pageOffset, which prependOlderMessages raises after a non-empty
            // page.
            AppSession.peekInstance().getRequestClient().fetchMessages(userId, pageOffset, new ApiCallback() {
                @Override
                public void onResult(int requestId, int resultCode, JSONObject json, Error e) throws JSONException {
                    // Whatever prependOlderMessages throws, the finally block still resets
                    // loadingOlder. A failed request clears it, so the next top scroll retries.
                    try {
                        if (resultCode == 1) {
                            prependOlderMessages(json);
                        }
                    } finally {
                        // An empty page means the history has ended: loadingOlder stays set, so no
                        // further page is asked for.
                        loadingOlder = resultCode == 1 && json.optJSONArray("data") != null && json.optJSONArray("data").length() == 0;
                    }
                }
            });
        }
    }

    /**
     * Fades the layout from opaque to transparent over ten seconds on an accelerating curve. A
     * view animation does not keep its end state, so the listener sets GONE at the end; without it
     * the layout would spring back into view.
     */
    private void fadeOutAndHide(final LinearLayout layout) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(10000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.startAnimation(fadeOut);
    }

    /**
     * Builds a new position map: the older page first, then the existing messages renumbered after
     * it. loadingOlder is true from the request until its answer has been handled, and stays true
     * once a page comes back empty.
     */
    private void prependOlderMessages(JSONObject json) throws JSONException {
        if (json != null) {
            final LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<String, JSONObject>();
            if (json.getJSONArray("data").length() > 0) {
                JSONArray dataArray = json.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                    // Keys run backwards over the page: with three items, data[0] gets "2" and
                    // data[2] gets "0", so the page's last element takes the top position.
                    merged.put(String.valueOf(dataArray.length() - 1 - i), dataArray.getJSONObject(i));
                }
                for (int i = 0; i < messages.size(); i++) {
                    // Existing messages follow in their old order, shifted by the page size, so
                    // old "0" becomes "3" after a three-item page. Keys, not insertion order,
                    // carry the position.
                    merged.put(String.valueOf(merged.size()), messages.get(String.valueOf(i)));
                }
                // The field now points to the new map, the same one handed to the adapter below.
                messages = merged;

                // edit the listview on UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setMessages(merged);
                                messageList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Jump back to the first row.
                                        messageList.setSelection(0);
                                    }
                                });
                            }
                        });
                    }
                }).start();
                // Raised at once on the calling thread, ahead of the UI update.
                pageOffset++;
            }
        }
    }
}
