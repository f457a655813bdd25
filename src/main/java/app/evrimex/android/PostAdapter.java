/*
 * Fills a list view with rows for UserProfile posts, reusing each row's views through a ViewHolder
 * kept as the row's tag. getView works out an image URL from the post's type and file fields,
 * sizes the thumbnail from the column width, and sets up three click targets. The photo and the
 * profile button both go through openUserDetail, which throttles taps and fetches user details
 * before opening UserDetailPageActivity. The report icon asks for confirmation, calls
 * reportComment and shows the outcome in a dialog. The posts list, the lazily fetched inflater and
 * lastClickTime are shared across calls, and only openUserDetail updates lastClickTime.
 */
package app.evrimex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Binds each UserProfile post to a tsubuyaki_item row; the list is held as passed, not copied, so changes
 * the caller makes appear after refresh().
 */
public class PostAdapter extends BaseAdapter {

    /**
     * Used as the Glide context, and cast to MainActivity for the drawer check, the progress
     * spinner and the feed reset.
     */
    private Activity activity;
    /**
     * Stays null until the first getView fetches it from the activity.
     */
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list, which must not be null,
     * because getCount calls size on it.
     */
    private ArrayList<UserProfile> posts = new ArrayList<>();
    /**
     * Thumbnail side is (columnWidth/10)*8 with integer division. For example, 305 gives 30*8 =
     * 240.
     */
    private int columnWidth;
    /**
     * Holds the elapsedRealtime, in ms, of the last tap openUserDetail accepted. At 0, the first
     * tap passes once the device has been up longer than a second.
     */
    private long lastClickTime = 0;

	/**
	 * The constructor does not touch the inflater; getView fetches it on first use.
	 */
	public PostAdapter(Activity activity, ArrayList<UserProfile> posts, int columnWidth) {

		this.activity = activity;
		this.posts = posts;
		this.columnWidth = columnWidth;

	}

    @Override
    public int getCount() {

        // The size is read live, so edits the caller makes to the shared list show up in the count
        // after refresh().
        return posts.size();
    }

    @Override
    public Object getItem(int position) {

        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is only the position, so it does not follow a post when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (inflater == null) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        ViewHolder holder = null;

        // A row is inflated only when the list has no recycled view to offer. With a null parent,
        // the root's XML layout params are not applied.
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.tsubuyaki_item, null);
            holder.thumbnail = (RoundView) convertView
                    .findViewById(R.id.listview_thumbnail);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.tsubuyaki_name);
            holder.ageView = (TextView) convertView
                    .findViewById(R.id.tsubuyaki_age);
            holder.commentView = (TextView) convertView
                    .findViewById(R.id.comment);
            holder.itemLayout = (LinearLayout) convertView
                    .findViewById(R.id.write_item_layout);
            holder.profileButton = (LinearLayout) convertView.findViewById(R.id.tsubuyaki_profile_button);
            holder.profilePhoto = (LinearLayout) convertView.findViewById(R.id.tsubuyaki_profile_photo);
            holder.reportButton = (ImageView) convertView.findViewById(R.id.tsubuyaki_report);
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups on
            // later binds.
            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set again on every bind because rows are recycled, so each one must
        // capture the position currently shown.
        holder.profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserDetail(position);
            }
        });

        holder.profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserDetail(position);
            }
        });

        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report dialog is skipped while the MainActivity drawer is open. Any other
                // kind of activity always gets it.
                if (!(activity instanceof MainActivity) || !((MainActivity)activity).isDrawerOpen()) {
                    // The dialog is built on the session's main activity rather than on this
                    // adapter's activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppSession.peekInstance().getMainActivity());
                    builder.setTitle(AppSession.peekInstance().getMainActivity().getApplicationContext().getResources().getString(R.string.CONFIRM)).setMessage(AppSession.peekInstance().getMainActivity().getApplicationContext().getResources().getString(R.string.REPORT)).setCancelable(false)
                            .setPositiveButton(AppSession.peekInstance().getMainActivity().getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The request sends the post id read at tap time. Both result
                                    // dialogs are posted with runOnUiThread on the session's
                                    // current activity.
                                    AppSession.peekInstance().getRequestClient().reportComment(posts.get(position).getPostId(), new ApiCallback() {
                                        @Override
                                        public void onResult(int requestId, int apiStatus, final JSONObject json, Error error) {
                                            // Only status 1 counts as success. Any other status,
                                            // whatever the error holds, shows the REPORT_FAILED
                                            // dialog.
                                            if (apiStatus == 1) {
                                                AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
                                                        resultBuilder.setMessage(R.string.REPORT_DONE).setCancelable(false)
                                                                .setPositiveButton(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        // On success, confirming passes the server JSON to
                                                                        // forwardUserJson, which reloads the feed only when
                                                                        // the activity is a MainActivity.
                                                                        forwardUserJson(json);
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                        AlertDialog resultAlert = resultBuilder.create();
                                                        resultAlert.show();
                                                        // The message view exists only after show(), so the
                                                        // text is centered only after the dialog is on
                                                        // screen. The same order applies to the other two
                                                        // dialogs.
                                                        TextView messageText = (TextView) resultAlert.findViewById(android.R.id.message);
                                                        messageText.setGravity(Gravity.CENTER);
                                                    }
                                                });
                                            } else {
                                                AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        AlertDialog.Builder resultBuilder = new AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
                                                        resultBuilder.setMessage(R.string.REPORT_FAILED).setCancelable(false)
                                                                .setPositiveButton(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {

                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                        AlertDialog resultAlert = resultBuilder.create();
                                                        resultAlert.show();
                                                        TextView messageText = (TextView) resultAlert.findViewById(android.R.id.message);
                                                        messageText.setGravity(Gravity.CENTER);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(AppSession.peekInstance().getMainActivity().getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                                // Choosing NO cancels the dialog, and no report is sent.
                                public void onClick(DialogInterface dialog, int id) {
                                    //  Action for 'NO' Button
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER);
                }
            }
        });



        // A new client is built on every bind, and its interceptor adds the x-version and x-key
        // headers to each request it carries.
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();

        // adds the API headers to every image request
        client.interceptors().add(new com.squareup.okhttp.Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException {

                return chain.proceed(chain.request().newBuilder().addHeader("x-version", "1.0.0").addHeader("x-key", "YOUR_API_KEY").build());

            }
            }
        );

        // Registering on the app-wide Glide instance makes GlideUrl loads, including the thumbnail
        // loads below, go through this client and its headers.
        Glide
                .get(this.activity.getApplicationContext())
                .register(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp.OkHttpUrlLoader.Factory(client));

        // URL choice examples: type "AD" gives "AD". An empty image file with a non-empty alt file
        // gives the base plus the alt file. Both empty gives "NONE". Otherwise it is the base plus
        // the image file. Only USER rows use the result.
        String imageUrl = "";
        String s = posts.get(position).getImageFile();

        if (posts.get(position).getType().equals("AD")) {
            imageUrl = "AD";
        } else {
            if (s.equals("")) {
                if (!posts.get(position).getAltImageFile().equals("")) {
                    imageUrl = ApiClient.serverUrl("https://files.example/3/") + posts.get(position).getAltImageFile();
                } else {
                    imageUrl = "NONE";
                }
            }else{
                imageUrl = ApiClient.serverUrl("https://files.example/3/") + posts.get(position).getImageFile();
            }
        }

        // Center crop fills the square thumbnail, trimming the image's longer side.
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The thumbnail is a square of about 80% of the column width, with 23 px margins on every
        // side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((columnWidth/10) * 8, (columnWidth/10) * 8);
        params.setMargins(23,23,23,23);

        holder.thumbnail.setLayoutParams(params);

        // Only USER rows have their name, age, comment and thumbnail filled here; other rows have
        // them hidden or cleared.
        if (posts.get(position).getType().equals("USER")) {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.ageView.setVisibility(View.VISIBLE);

            try {
                holder.nameView.setText(posts.get(position).getName());
                // The age is followed by the AGE_METRIC suffix. If either getter throws, the trace
                // is printed, and a recycled row keeps its earlier text in that view.
                holder.ageView.setText(String.valueOf(posts.get(position).getAge()) + AppSession.peekInstance().getMainActivity().getResources().getString(R.string.AGE_METRIC));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            try {
                 // A newline is appended after the comment text. A failure here likewise leaves
                 // the recycled row's old comment in place.
                 holder.commentView.setText(posts.get(position).getComment() + "\n");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            // Remote images are decoded at 200x200, cropped to a circle, and replaced by nothumb
            // if loading fails.
            if (!imageUrl.equals("NONE")) {
                Glide
                        .with(this.activity)
                        .load(imageUrl)
                        .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CircleTransform(this.activity.getApplicationContext())})
                        .error(R.mipmap.nothumb)
                        .override(200, 200)
                        .into(holder.thumbnail);
            } else {
                    // With no file at all, the nothumb resource gets the same circular transform,
                    // so it matches loaded thumbnails.
                    Glide.with(this.activity)
                            .load(Integer.valueOf(R.mipmap.nothumb))
                            .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CircleTransform(this.activity.getApplicationContext())})
                            .into(holder.thumbnail);
            }
        } else {
            // Other posts show no user, so a recycled row drops the one it showed before.
            holder.nameView.setVisibility(View.GONE);
            holder.ageView.setVisibility(View.GONE);
            // Setting null empties the comment view so a recycled row shows no earlier text.
            holder.commentView.setText(null);
            // Clearing cancels any pending load for this view, so a load for an earlier position
            // cannot land on a non-USER row.
            Glide.clear(holder.thumbnail);
        }

        return convertView;
    }

    /**
     * Taps are dropped while the drawer is open or within 1000 ms of the last accepted tap. For
     * example, taps at 5000, 5600 and 6100 ms open, drop and open. The cast to MainActivity below
     * assumes that activity type.
     */
    private void openUserDetail(final int position) {
        if (activity instanceof MainActivity && ((MainActivity)activity).isDrawerOpen()) {
        } else if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
        } else {
            // The time is stored before the request starts, so a quick second tap cannot start a
            // second fetch.
            lastClickTime = SystemClock.elapsedRealtime();

            ((MainActivity)activity).showProgress();

            // The id is read at tap time, but the intent extra below reads the list again by
            // position when the response arrives.
            final int chosenUserId = posts.get(position).getId();
            final Intent intent = new Intent(AppSession.peekInstance().getMainActivity(), UserDetailPageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The intent is built up front and filled and started only inside the callback, after
            // a successful fetch.
            AppSession.peekInstance().getRequestClient().fetchUserDetail(chosenUserId, new ApiCallback() {
                @Override
                public void onResult(final int requestId, final int apiStatus, final JSONObject json, final Error error) {
                    // Every answer hides the progress; only status 1 opens the detail page.
                    if (((MainActivity) activity).isProgressShowing()) {
                        ((MainActivity) activity).dismissProgress();
                    }
                    if (apiStatus == 1) {
                        // UserProfile travels as a Serializable extra. The item is read by
                        // position when the response arrives.
                        intent.putExtra("user_info", posts.get(position));
                        // The raw server JSON is passed as a string so the detail page can parse
                        // it on its own.
                        intent.putExtra("user_json", json.toString());

                        AppSession.peekInstance().getMainActivity().startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Only a MainActivity can reset its post feed with the report response. Other activities
     * ignore it.
     */
    private void forwardUserJson(JSONObject json) {
        if (activity instanceof MainActivity) {
            ((MainActivity)activity).resetPostFeed(json);
        }
    }

    /**
     * Caches the row's views once per inflated row, so binding only reads these fields.
     */
    class ViewHolder {
        public RoundView thumbnail;
        public TextView nameView;
        public TextView ageView;
        public TextView commentView;
        public LinearLayout itemLayout;
        public LinearLayout profileButton;
        public LinearLayout profilePhoto;
        public  ImageView reportButton;
    }

    /**
     * The adapter reads the caller's list directly, so notifying is enough to redraw rows after
     * the caller changes it.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
