/*
 * Backs a chat ListView with a map from position strings to message JSON, drawing each row as the
 * user's own or the other user's message. Every add method copies or reads its input on the
 * calling thread, then hands the change to update(), which applies it and calls
 * notifyDataSetChanged() inside one UI-thread runnable. append() drops any message whose id is
 * already in the map and stores new ones under the next free position key. getView() picks the
 * half of the row layout to show by comparing the sender with the session's user id.
 */
package app.evrimex.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat rows over the room's position map ("0".."n-1", oldest first). The map is the chat room's
 * own and is changed in place on the UI thread; a message whose id is already shown is skipped.
 * The server sends pages newest first and "after" answers oldest first.
 */
public class MessageAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Keys must stay contiguous from "0", because getCount() is the map size and rows are looked
     * up by String.valueOf(position).
     */
    private LinkedHashMap<String, JSONObject> messages;
    /**
     * The other user's photo is drawn as a square of half this width: 200 gives 100 by 100.
     */
    private int columnWidth;
    /**
     * Appended to the image server base for every row from the other user.
     */
    private String otherPhoto;

    public MessageAdapter(Activity activity, LinkedHashMap<String, JSONObject> messages, int columnWidth, String otherPhoto) {
        this.activity = activity;
        this.messages = messages;
        this.columnWidth = columnWidth;
        this.otherPhoto = otherPhoto;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(String.valueOf(position));
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id; append only adds at the end, so an existing row keeps
        // its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may have shown the other kind of message, so both halves get their
        // visibility set on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.message_item, parent, false);
        }
        JSONObject message = messages.get(String.valueOf(position));
        // Own when the message's fromId string equals the session user id as text; a user id of 42
        // matches fromId "42".
        boolean own = message.optString("fromId").equals(String.valueOf(AppSession.peekInstance().getUserId()));
        convertView.findViewById(R.id.message_other).setVisibility(own ? View.GONE : View.VISIBLE);
        convertView.findViewById(R.id.message_own).setVisibility(own ? View.VISIBLE : View.GONE);
        TextView text = (TextView) convertView.findViewById(own ? R.id.message_own_text : R.id.message_other_text);
        TextView time = (TextView) convertView.findViewById(own ? R.id.message_own_time : R.id.message_other_time);
        // If decoding or time conversion throws, the trace is printed and the views keep whatever
        // text the recycled row already had.
        try {
            text.setText(AppSession.peekInstance().decodeBase64(message.optString("comment")));
            time.setText(AppSession.peekInstance().convertToLocalTime(message.optString("createdAt")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!own) {
            ImageView photo = (ImageView) convertView.findViewById(R.id.message_other_photo);
            photo.setLayoutParams(new LinearLayout.LayoutParams(columnWidth / 2, columnWidth / 2));
            // Called again on every bind of another user's row, before the load.
            ApiClient.registerImageClient(activity.getApplicationContext());
            Glide.with(activity).load(ApiClient.serverUrl("https://chat-api.example/3/") + otherPhoto)
                    .placeholder(R.mipmap.loading_place_holder).error(R.mipmap.nothumb)
                    .transform(new CircleTransform(activity)).into(photo);
        }
        return convertView;
    }

    /**
     * The first page, newest first, becomes positions "0".."n-1" oldest first.
     */
    public void setInitialMessages(JSONArray page) throws JSONException {
        // Reading the page here means a JSONException reaches the caller instead of being thrown
        // inside the UI-thread runnable.
        final JSONObject[] newestFirst = new JSONObject[page.length()];
        for (int i = 0; i < page.length(); i++) {
            newestFirst[i] = page.getJSONObject(i);
        }
        update(new Runnable() {
            @Override
            public void run() {
                // Walking the page backwards turns it oldest first: [m3, m2, m1] becomes "0"=m1,
                // "1"=m2, "2"=m3.
                for (int i = newestFirst.length - 1; i >= 0; i--) {
                    append(newestFirst[i]);
                }
            }
        });
    }

    public void addMessage(final JSONObject message) {
        update(new Runnable() {
            @Override
            public void run() {
                append(message);
            }
        });
    }

    /**
     * json's "data" holds the messages after the last one shown, oldest first.
     */
    public void addNewMessages(JSONObject json) {
        // A missing or non-array "data" gives null, and the loop below then appends nothing.
        final JSONArray data = json.optJSONArray("data");
        update(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; data != null && i < data.length(); i++) {
                    append(data.optJSONObject(i));
                }
            }
        });
    }

    /**
     * The latest messages, newest first; those not shown yet are appended in time order.
     */
    public void addPolledMessages(final JSONArray latest) {
        update(new Runnable() {
            @Override
            public void run() {
                // Reversed like the first page; append skips the messages already shown, so only
                // the newer tail is added.
                for (int i = latest.length() - 1; i >= 0; i--) {
                    append(latest.optJSONObject(i));
                }
            }
        });
    }

    /**
     * Unlike the add methods, this swaps the map and notifies on the calling thread.
     */
    public void setMessages(LinkedHashMap<String, JSONObject> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * The ListView reads the map on the UI thread, so changing it there and notifying in the same
     * step keeps getCount() and the shown rows in step.
     */
    private void update(final Runnable change) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                change.run();
                notifyDataSetChanged();
            }
        });
    }

    private void append(JSONObject message) {
        // A message without an id compares as "", so once one id-less message is shown, every
        // later id-less one is skipped.
        for (JSONObject shown : messages.values()) {
            if (shown.optString("id").equals(message.optString("id"))) {
                return;
            }
        }
        // The key is the current size, so keys stay "0".."n-1" as long as nothing is removed.
        messages.put(String.valueOf(messages.size()), message);
    }
}
