/*
 * Binds chat rooms, stored as JSON objects under the row position as a string, to list rows
 * showing the other party's name, age, region, last comment, unread marker and round thumbnail.
 * getView takes the from-side fields when the room's toId is the session user and the to-side
 * fields otherwise. It also reads the session's delete and bulk modes to show a delete button or a
 * checkbox. A check asks the server whether that user accepts bulk reading, then stores the
 * position in selectedIds and an id-to-image pair in the session, within the session's limit.
 * clearSelection, reload and refresh reset the selection, swap the data or rebind.
 */
package app.evrimex.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are reached only through the keys "0", "1" and so on. getCount uses the map size, while
 * getItem and getView look up String.valueOf(position), so a map whose keys skip a number leaves
 * that row without data.
 */
public class ChatRoomListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Side in pixels of the square thumbnail, applied to each row's RoundView through LinearLayout
     * parameters on every bind.
     */
    private int thumbSize;
    /**
     * Holds row positions, not user ids, of rows checked in bulk mode. The id and image URL of
     * each checked user are kept separately in the session's key-value store.
     */
    private ArrayList<Integer> selectedIds;
    /**
     * Starts empty, but the constructor replaces it with the caller's map object itself, so
     * changes the caller later makes to that map appear on the next rebind. reload swaps it for
     * the session's map.
     */
    private LinkedHashMap<String,JSONObject> roomMap = new LinkedHashMap<String,JSONObject>();
    private long reserved = 0;

    public ChatRoomListAdapter(Activity a, LinkedHashMap<String,JSONObject> b, int size) {
        activity = a;
        roomMap = b;
        thumbSize = size;
        selectedIds = new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        return roomMap.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null when no room is stored under the position's string key.
        return roomMap.get(String.valueOf(i));
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, in line with the position-string keys of roomMap.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The inflater is fetched from the activity on the first bind and reused for later rows.
        if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        ViewHolder holder; // view lookup cache stored in tag

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // child views are looked up once into a ViewHolder kept in the view's tag. Recycled rows
        // reuse that holder.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.chat_room_list_item, null);
            holder.thumbnail = (RoundView) convertView.findViewById(R.id.type_thumbnail);
            holder.userName = (TextView) convertView.findViewById(R.id.chat_room_list_user_name);
            holder.residence = (TextView) convertView.findViewById(R.id.user_residence);
            holder.age = (TextView) convertView.findViewById(R.id.user_age);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);
            holder.deleteLayout = (LinearLayout) convertView.findViewById(R.id.delete_room_list_item);
            holder.deleteMatomeLayout = (LinearLayout) convertView.findViewById(R.id.delete_room_list_item_matome);
            holder.matomeCheckBox = (CheckBox) convertView.findViewById(R.id.matome_check);
            holder.profileLayout = (LinearLayout) convertView.findViewById(R.id.chatRoomUserProfile);
            holder.unreadLayout = (LinearLayout) convertView.findViewById(R.id.read_room_list_item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // image requests carry the API headers
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        // The interceptor rebuilds every request this client sends, adding the x-version and x-key
        // headers.
        client.interceptors().add(new com.squareup.okhttp.Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder().addHeader("x-version", "1.0.0").addHeader("x-key", "YOUR_API_KEY").build());
            }
        });
        // Registering the OkHttp loader factory for GlideUrl to InputStream makes Glide fetch URLs
        // through the client above, so thumbnail downloads go out with those headers.
        Glide.get(activity.getApplicationContext()).register(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp.OkHttpUrlLoader.Factory(client));
        String imageUrl = null;
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each thumbnail gets a thumbSize by thumbSize box with 20-pixel margins on all four
        // sides.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbSize, thumbSize);
        layoutParams.setMargins(20,20,20,20);
        holder.thumbnail.setLayoutParams(layoutParams);

        // A row with no room under its key skips all binding and is returned as inflated or
        // recycled.
        if(roomMap!=null&&roomMap.get(String.valueOf(position))!=null) {
            try {
                // The other party is whichever side is not the session user. When toId equals the
                // user's id as a string, the row shows the sender's from-side fields; otherwise
                // the else branch below shows the recipient's to-side fields.
                if(roomMap.get(String.valueOf(position)).getString("toId").equals(String.valueOf(AppSession.peekInstance().getUserId()))){
                    holder.userName.setText(AppSession.peekInstance().decodeBase64(roomMap.get(String.valueOf(position)).getString("fromNickname")));
                    holder.age.setText(AppSession.peekInstance().getAgeText(roomMap.get(String.valueOf(position)).getString("fromBirth")));
                    holder.residence.setText(AppSession.peekInstance().getRegionLabel(roomMap.get(String.valueOf(position)).getInt("fromRegion")));
                    // img
                    imageUrl = roomMap.get(String.valueOf(position)).getString("fromProfileURL");

                    // The profile tap opens the sender's detail by fromId, but only when the
                    // hosting activity is a MainActivity. The listener reads roomMap at tap time,
                    // so it uses whatever room is stored under this position then.
                    holder.profileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (activity instanceof MainActivity) {
                                try {
                                    ((MainActivity) activity).openUserDetailById(roomMap.get(String.valueOf(position)).getString("fromId"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    // The delete button is shown and wired only in the chat list's delete mode. The
                    // room is deleted by the other party's id read as an int.
                    if(AppSession.peekInstance().isDeleteMode()) {
                        holder.deleteLayout.setVisibility(View.VISIBLE);
                        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    AppSession.peekInstance().getRequestClient().deleteMessage(roomMap.get(String.valueOf(position)).getInt("fromId"), new ApiCallback() {

                                        @Override
                                        public void onResult(int requestId, int resultCode, JSONObject result, Error error) {
                                            // Only resultCode 1 reloads the chat room list.
                                            if (resultCode == 1) {
                                               ((MainActivity)AppSession.peekInstance().getMainActivity()).reloadRecommendations();
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        holder.deleteLayout.setVisibility(View.GONE);
                    }
                    // The bulk-delete area and the checkbox both depend on bulk ("matome") mode.
                    if(AppSession.peekInstance().isMatomeMode()) {
                        holder.deleteMatomeLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.deleteMatomeLayout.setVisibility(View.GONE);
                    }
                    // Outside bulk mode the checkbox is hidden and its checked state is left as it
                    // was.
                    if(AppSession.peekInstance().isMatomeMode()) {
                        holder.matomeCheckBox.setVisibility(View.VISIBLE);
                        // The sender's id is captured now for the server check. The listener
                        // itself reads fromId and fromProfileURL from roomMap again when it stores
                        // or removes the session pair.
                        long matomeId = roomMap.get(String.valueOf(position)).getLong("fromId");

                        final ViewHolder rowHolder = holder;

                        final long finalMatomeId = matomeId;
                        // The listener is replaced on every bind, so a recycled checkbox no longer
                        // acts on the row it showed before.
                        holder.matomeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                if (isChecked) {
                                    // A check first asks the server for this user's detail. The
                                    // selection is recorded only in the callback, after the reply
                                    // arrives.
                                    AppSession.peekInstance().getRequestClient().fetchUserDetail(finalMatomeId, new ApiCallback() {

                                        @Override
                                        public void onResult(int requestId, int resultCode, JSONObject result, Error error) throws JSONException {
                                            // Only resultCode 1 is acted on. Any other result
                                            // leaves the box checked without recording the row.
                                            if (resultCode == 1) {
                                                // msgEnabled is compared as the string true. Any
                                                // other value takes the refusal branch further down,
                                                // which shows a dialog and unchecks the box.
                                                if (result.getJSONObject("data").getString("msgEnabled").equals("true")) {
                                                    // Recording happens only when this adapter's
                                                    // activity is the session's main activity. Otherwise
                                                    // the box stays checked and nothing is stored.
                                                    if (activity.equals(AppSession.peekInstance().getMainActivity())) {
                                                        // Adds are allowed while the list holds at most
                                                        // getMatomeLimit entries, so one extra can get in,
                                                        // and the check below then unchecks it. With
                                                        // getMatomeLimit 3, the fourth pick brings the size
                                                        // to 4, shows the limit dialog, and its uncheck
                                                        // removes it again, leaving 3.
                                                        if (selectedIds.size() <= AppSession.peekInstance().getMatomeLimit()) {
                                                            // Integer entries are unboxed for the == comparison,
                                                            // so this matches by value. A position that is
                                                            // already present ends the callback without being
                                                            // added twice.
                                                            for (int i = 0; i < selectedIds.size(); i++) {

                                                                if (selectedIds.get(i) == position) {
                                                                    return;
                                                                }
                                                            }
                                                            // The position, the count shown by MainActivity and
                                                            // the fromId-to-profile-URL pair in the session are
                                                            // changed together here. The uncheck path removes
                                                            // all three together as well.
                                                            selectedIds.add(position);
                                                            ((MainActivity) activity).updateMatomeCount(selectedIds.size());
                                                            AppSession.peekInstance().addKeyValue(String.valueOf(roomMap.get(String.valueOf(position)).getLong("fromId")), roomMap.get(String.valueOf(position)).getString("fromProfileURL"));
                                                            if (selectedIds.size() == AppSession.peekInstance().getMatomeLimit() + 1) {
                                                                ((MainActivity) activity).showMatomeLimitDialog();
                                                                // The uncheck is posted through runOnUiThread from a
                                                                // separate thread, so it runs later on the UI thread
                                                                // instead of inside this callback. It fires the
                                                                // listener with false, which removes the entry just
                                                                // added.
                                                                new Thread(new Runnable() {
                                                                    public void run() {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                rowHolder.matomeCheckBox.setChecked(false);
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            }
                                                        } else {
                                                            ((MainActivity) activity).showMatomeLimitDialog();
                                                            // Reached when the list already holds more than
                                                            // getMatomeLimit positions, for example limit plus
                                                            // one while an earlier uncheck is still queued.
                                                            // Nothing is added; the dialog shows and the box is
                                                            // unchecked.
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            rowHolder.matomeCheckBox.setChecked(false);
                                                                        }
                                                                    });
                                                                }
                                                            }).start();
                                                        }
                                                    }
                                                } else {
                                                    // 相手がまとめ読みをOFFにしている場合
                                                    if (activity.equals(AppSession.peekInstance().getMainActivity())) {
                                                        ((MainActivity) activity).showMatomeOffDialog();
                                                    }
                                                    // A user who refuses bulk reading is never recorded.
                                                    // The dialog shows only under the main activity, but
                                                    // the box is unchecked either way.
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            activity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    rowHolder.matomeCheckBox.setChecked(false);
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // Unchecking removes the first entry equal to this position,
                                    // updates the count and drops the session pair. A position
                                    // that was never recorded, such as one refused by the server,
                                    // leaves everything unchanged.
                                    for (int i = 0; i < selectedIds.size(); i++) {
                                        if (selectedIds.get(i) == position) {
                                            selectedIds.remove(i);
                                            ((MainActivity) activity).updateMatomeCount(selectedIds.size());
                                            // The JSONException is caught here because
                                            // onCheckedChanged does not declare it, unlike the
                                            // ApiCallback.onResult above.
                                            try {
                                                AppSession.peekInstance().removeKeyValue(String.valueOf(roomMap.get(String.valueOf(position)).getLong("fromId")), roomMap.get(String.valueOf(position)).getString("fromProfileURL"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                        // The box is set from selectedIds after the new listener is attached, so a
                        // state change here fires it. Turning a box on sends a fetchUserDetail
                        // request whose callback reaches the duplicate check if the user still
                        // accepts bulk reading. Turning it off finds no entry to remove.
                        boolean isFound = false;
                        for (int i = 0; i < selectedIds.size(); i++) {
                            if (selectedIds.get(i) == position) {
                                holder.matomeCheckBox.setChecked(true);
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            holder.matomeCheckBox.setChecked(false);
                        }
                    }else{
                        holder.matomeCheckBox.setVisibility(View.GONE);
                    }
                }else {
                    // Here the session user is not the recipient, so every field, listener and
                    // session pair uses the to-side keys. The logic otherwise matches the
                    // from-side branch above step for step.
                    holder.userName.setText(AppSession.peekInstance().decodeBase64(roomMap.get(String.valueOf(position)).getString("toNickname")));
                    holder.age.setText(AppSession.peekInstance().getAgeText(roomMap.get(String.valueOf(position)).getString("toBirth")));
                    holder.residence.setText(AppSession.peekInstance().getRegionLabel(roomMap.get(String.valueOf(position)).getInt("toRegion")));
                    // img
                    imageUrl = roomMap.get(String.valueOf(position)).getString("toProfileURL");
                    holder.profileLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (activity instanceof MainActivity) {
                                try {
                                    ((MainActivity) activity).openUserDetailById(roomMap.get(String.valueOf(position)).getString("toId"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    if(AppSession.peekInstance().isDeleteMode()) {
                        holder.deleteLayout.setVisibility(View.VISIBLE);
                        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    // The room is deleted by toId read as an int, and only
                                    // resultCode 1 reloads the list through the session's main
                                    // activity.
                                    AppSession.peekInstance().getRequestClient().deleteMessage(roomMap.get(String.valueOf(position)).getInt("toId"), new ApiCallback() {

                                        @Override
                                        public void onResult(int requestId, int resultCode, JSONObject result, Error error) {
                                            if (resultCode == 1) {
                                                ((MainActivity)AppSession.peekInstance().getMainActivity()).reloadRecommendations();
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else {
                        holder.deleteLayout.setVisibility(View.GONE);
                    }
                    if(AppSession.peekInstance().isMatomeMode()) {
                        holder.deleteMatomeLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.deleteMatomeLayout.setVisibility(View.GONE);
                    }
                    if(AppSession.peekInstance().isMatomeMode()) {
                        holder.matomeCheckBox.setVisibility(View.VISIBLE);
                        // toId is read as a long for the server check, while the delete call above
                        // reads it as an int.
                        long matomeId = roomMap.get(String.valueOf(position)).getLong("toId");
                        final ViewHolder rowHolder = holder;
                        final long finalMatomeId = matomeId;
                        holder.matomeCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                if (isChecked) {
                                    AppSession.peekInstance().getRequestClient().fetchUserDetail(finalMatomeId, new ApiCallback() {

                                        @Override
                                        public void onResult(int requestId, int resultCode, JSONObject result, Error error) throws JSONException {
                                            if (resultCode == 1) {
                                                if (result.getJSONObject("data").getString("msgEnabled").equals("true")) {
                                                    if (activity.equals(AppSession.peekInstance().getMainActivity())) {
                                                        // Same bound as the from-side branch: adds go on
                                                        // while the size is at most getMatomeLimit, and the
                                                        // add that reaches limit plus one gets the limit
                                                        // dialog and is unchecked again below.
                                                        if (selectedIds.size() <= AppSession.peekInstance().getMatomeLimit()) {
                                                            for (int i = 0; i < selectedIds.size(); i++) {

                                                                if (selectedIds.get(i) == position) {
                                                                    return;
                                                                }
                                                            }
                                                            selectedIds.add(position);
                                                            ((MainActivity) activity).updateMatomeCount(selectedIds.size());
                                                            // The session pair is keyed by toId as a string and
                                                            // holds toProfileURL, the same values the uncheck
                                                            // path removes.
                                                            AppSession.peekInstance().addKeyValue(String.valueOf(roomMap.get(String.valueOf(position)).getLong("toId")), roomMap.get(String.valueOf(position)).getString("toProfileURL"));
                                                            if (selectedIds.size() == AppSession.peekInstance().getMatomeLimit() + 1) {
                                                                ((MainActivity) activity).showMatomeLimitDialog();
                                                                new Thread(new Runnable() {
                                                                    public void run() {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                rowHolder.matomeCheckBox.setChecked(false);
                                                                            }
                                                                        });
                                                                    }
                                                                }).start();
                                                            }
                                                        } else {
                                                            ((MainActivity) activity).showMatomeLimitDialog();
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            rowHolder.matomeCheckBox.setChecked(false);
                                                                        }
                                                                    });
                                                                }
                                                            }).start();
                                                        }
                                                    }
                                                } else {
                                                    // 相手がまとめ読みをOFFにしている場合
                                                    if (activity.equals(AppSession.peekInstance().getMainActivity())) {
                                                        ((MainActivity) activity).showMatomeOffDialog();
                                                    }
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            activity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    rowHolder.matomeCheckBox.setChecked(false);
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    for (int i = 0; i < selectedIds.size(); i++) {
                                        if (selectedIds.get(i) == position) {
                                            selectedIds.remove(i);
                                            ((MainActivity) activity).updateMatomeCount(selectedIds.size());
                                            try {
                                                AppSession.peekInstance().removeKeyValue(String.valueOf(roomMap.get(String.valueOf(position)).getLong("toId")), roomMap.get(String.valueOf(position)).getString("toProfileURL"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                        // Restoring the box state after attaching the listener behaves as in the
                        // from-side branch, including the listener call on a state change.
                        boolean isFound = false;
                        for (int i = 0; i < selectedIds.size(); i++) {
                            if (selectedIds.get(i) == position) {
                                holder.matomeCheckBox.setChecked(true);
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            holder.matomeCheckBox.setChecked(false);
                        }
                    }else{
                        holder.matomeCheckBox.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            try {
                // A positive unread count shows the unread marker; zero or less hides it. This
                // runs in its own try, so a missing field here does not stop the comment or image
                // below.
                if(roomMap.get(String.valueOf(position)).getInt("unread")>0){
                    holder.unreadLayout.setVisibility(View.VISIBLE);
                }else{
                    holder.unreadLayout.setVisibility(View.GONE);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The profile path read above is appended to the base returned by ApiClient.serverUrl.
            imageUrl = ApiClient.serverUrl("https://chat-api.example/3/") + imageUrl;
            try {
                // The comment text goes through the session's decodeBase64, as the nickname does.
                holder.comment.setText(AppSession.peekInstance().decodeBase64(roomMap.get(String.valueOf(position)).getString("comment")));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            // Glide loads through the session's main activity, not this adapter's activity. It
            // scales the image to 200 by 200, crops it to a circle with CircleTransform, and shows
            // the placeholder while loading and the nothumb image on failure.
            Glide.with(AppSession.peekInstance().getMainActivity()).load(imageUrl).placeholder(R.mipmap.loading_place_holder).error(R.mipmap.nothumb).override(200,200).transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CircleTransform(AppSession.peekInstance().getMainActivity())}).into(holder.thumbnail);
        }
        return convertView;
    }

    /**
     * Caches the row's child views after one lookup. It is stored as the row view's tag and read
     * back when the list recycles the row.
     */
    class ViewHolder {
        public RoundView thumbnail;
        public TextView userName, residence, age, comment;
        public LinearLayout unreadLayout, profileLayout;
        public LinearLayout deleteLayout, deleteMatomeLayout;
        public CheckBox matomeCheckBox;

    }

    /**
     * Drops both the stored positions and the session's key-value pairs. It neither updates
     * MainActivity's count nor rebinds rows, so the checkboxes on screen change only on the next
     * getView.
     */
    public void clearSelection(){
        selectedIds.clear();
        AppSession.peekInstance().clearKeyValues();
    }

    public void reload(){
        // Replaces the rows with the session's chat room map. selectedIds is kept, so its positions
        // then index rows of the new map.
        roomMap=AppSession.peekInstance().getChatRoomMap();
        notifyDataSetChanged();
    }

    /**
     * Rebinds rows with the current map. getView reads the delete and bulk modes at bind time, so
     * a mode change in the session shows only after a rebind such as this one.
     */
    public void refresh(){
        notifyDataSetChanged();
    }
}
