/*
 * Shows one user's profile, built from two intent extras: a serialized UserProfile and a JSON
 * string. onCreate reads both extras, gathers photo paths, binds the views and their click
 * handlers, fills the banners and profile fields, and counts screen openings through the shared
 * AppSession to offer a video-ad dialog. The report, type and message buttons share one click
 * timestamp as a debounce. Their network results come back through ApiCallback, and every dialog
 * or navigation they trigger is posted back onto the UI thread. Both the type button's dimmed
 * state and the "typed" flag live in AppSession's preference store, keyed by the user id.
 */
package app.evrimex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailPageActivity extends BaseActivity {

    /**
     * Passed as the first argument of every trackEvent call in this class, together with
     * screenName.
     */
    private final String logTag = "UserDetailPage_Activity";
    private final String screenName = "DETAIL";
    /**
     * Cast from the "user_info" serializable extra in onCreate. Every click handler reads its id,
     * name or image afterwards, so it has to be set before any listener can fire.
     */
    private UserProfile userInfo;
    private JSONObject userJson = null;
    private ImageView backButton;
    private TextView nameText;
    private TextView ageText;
    private TextView genderText;
    private TextView residenceText;
    private TextView nameTitleText;
    private TextView bioText;
    private ImageView moreButton;
    private SquareImageView photoView;
    private Button typeButton;
    private Button messageButton;
    /**
     * One timestamp shared by the report, type and message buttons. A click on any of them blocks
     * all three for 1000 ms, measured on the elapsedRealtime clock.
     */
    private long lastClickTime = 0;
    private LinearLayout bottomBanner;
    private LinearLayout topBanner;
    private int unusedCounter = 0;
    /**
     * Non-null while the video-ad dialog is built and waiting. The yes button sets it back to
     * null, and the null check in onCreate stops a second dialog from being built while one is
     * open.
     */
    private AlertDialog.Builder alertBuilder = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        // Runs right after setContentView, so the slide animations apply to the transition that
        // opens this screen.
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
        // getSerializableExtra returns null when the extra is absent, and the cast keeps that
        // null.
        userInfo = (UserProfile)getIntent().getSerializableExtra("user_info");
        try {
            // If the extra does not parse, userJson stays null. The photo loop below and the
            // message button check for that before reading it.
            userJson = new JSONObject(getIntent().getStringExtra("user_json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<String> photoPathArray = new ArrayList<>();
        // The loop is bounded by the profile's image count, not by the JSON array's length. Any
        // index that throws is logged and skipped, so photoPathArray can end up shorter than the
        // count; without userJson it stays empty.
        for(int i = 0; userJson != null && userInfo.getProfileImageCount() > i; i++) {
            try {
                // Both "data" and "profileImages" are looked up again on every pass.
                // String.valueOf turns non-string entries into their JSON text, so a numeric entry
                // is stored as its digits.
                photoPathArray.add(String.valueOf(userJson.getJSONObject("data").getJSONArray("profileImages").get(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bottomBanner = (LinearLayout) findViewById(R.id.user_detail_bottom_banner);
        // Both banner containers keep their children at the bottom and centred horizontally before
        // showBanner fills them.
        bottomBanner.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        topBanner = (LinearLayout) findViewById(R.id.user_detail_top_banner);
        topBanner.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // This has to run before populateUser, because populateUser writes into the text and image
        // fields assigned here. In the other order those fields would still be null.
        bindViews();
        // The top and bottom containers each get their own slot number in showBanner.
        showBanner(1, topBanner);
        showBanner(2, bottomBanner);
        try {
            // The photo paths gathered above are passed along. If populateUser throws, the
            // exception is only logged, and any fields it set before the failure stay on screen.
            populateUser(userInfo, photoPathArray);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog fires only once the shared opening count has reached 19, and the count is then
        // reset to 0; every other opening adds one. Starting from 0, openings 1 to 19 raise it to
        // 19, so the 20th opening shows the dialog.
        if(AppSession.peekInstance().getDetailOpenCount() >= 19) {
            // The new thread only posts to runOnUiThread. Since the post comes from a background
            // thread, the dialog is queued and built after onCreate has returned, and after the
            // count has already been reset below.
            Thread thread = new Thread(
                    new Runnable() {
                        public void run() {
                            runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            if(alertBuilder == null) {
                                                alertBuilder = new AlertDialog.Builder(UserDetailPageActivity.this);
                                                // Inflated with the inflater of whichever activity
                                                // AppSession reports as current, not with this
                                                // activity's own inflater.
                                                View layout = AppSession.peekInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.maio_dialog, null);
                                                // Not cancelable, so back presses and outside
                                                // touches don't close it. Only the yes button
                                                // dismisses it.
                                                alertBuilder.setCancelable(false).setView(layout);
                                                final AlertDialog dialog = alertBuilder.create();
                                                LinearLayout yesButton = (LinearLayout) layout.findViewById(R.id.dialog_yes_btn);
                                                yesButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Cleared before the ad and the dismiss, so the next
                                                        // time the count reaches 19 a new builder can be
                                                        // made.
                                                        alertBuilder = null;
                                                        showVideoAd(2);
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        }
                                    }
                            );
                        }
                    }
            );
            thread.start();
            // The count is reset as soon as the dialog is scheduled, whether or not the user ever
            // presses yes.
            AppSession.peekInstance().resetDetailOpenCount();
        }else{
            AppSession.peekInstance().incrementDetailOpenCount();
        }
        trackEvent(logTag, screenName, "DETAIL PAGE" ,"OPEN");
    }

    /**
     * Asks the main activity to reset its home feed, then closes this screen. If AppSession's main
     * activity isn't a MainActivity, nothing happens at all and this screen stays open.
     */
    private void resetHomeFeedAndClose() {
        Activity activity = AppSession.peekInstance().getMainActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).resetHomeFeed();
            finish();
        }
    }

    /**
     * アラートを表示する
     * @param message 表示するメッセージ
     */
    private void showAlert(final String message) {
        // The builder and the YES label both come from AppSession's current activity rather than
        // from this instance. The dialog therefore attaches to whatever activity is in front at
        // the time.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
        builder.setMessage(message).setCancelable(false).setPositiveButton(
                AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.YES)
                ,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The choice is made by comparing message text. Only the REPORT_DONE
                        // string resets the feed and closes the screen; REPORT_FAILED, or any
                        // other message, just dismisses the dialog.
                        if(message.equals(getResources().getString(R.string.REPORT_DONE))) {
                            resetHomeFeedAndClose();
                        }
                    }
                }
        );
        AlertDialog alert = builder.create();
        alert.show();
        // The message TextView can be found only after show() has built the dialog's views, so
        // centring has to come after show.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Looks up every view and attaches the click handlers for the report menu, the type button,
     * the message button and back. updateTypeButton is called here so that a user who was already
     * typed starts out dimmed.
     */
    private void bindViews() {
        nameText = (TextView) findViewById(R.id.user_detail_name);
        nameTitleText = (TextView) findViewById(R.id.user_detail_name_title);
        ageText = (TextView) findViewById(R.id.user_detail_age);
        residenceText = (TextView) findViewById(R.id.user_detail_residence);
        bioText = (TextView) findViewById(R.id.user_detail_tsubuyaki_msg);
        backButton = (ImageView) findViewById(R.id.user_detail_back);
        genderText = (TextView) findViewById(R.id.user_detail_gender);
        moreButton = (ImageView) findViewById(R.id.user_detail_more_btn);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with lastClickTime at 5000 ms, a click at 5600 is ignored (600 < 1000).
                // A click at 6100 is accepted and moves lastClickTime to 6100.
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    trackEvent(logTag, screenName ,"REPORT USER", String.valueOf(userInfo.getId()));
                    // The menu holds a single entry, ANNOUNCE, so the only index a tap can produce
                    // is 0.
                    final CharSequence[] items = {
                            getResources().getString(R.string.ANNOUNCE)
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserDetailPageActivity.this);
                    builder.setTitle(getResources().getString(R.string.CHOICE));
                    // With -1 nothing is preselected. Tapping the entry acts at once, with no
                    // separate OK button: it closes the menu and opens the confirmation.
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    dialog.dismiss();
                                    // The confirmation uses the current activity from AppSession
                                    // as its context, and its strings come from that activity's
                                    // application resources.
                                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(AppSession
                                            .peekInstance().getCurrentActivity());
                                    confirmBuilder.setTitle(AppSession.peekInstance().getCurrentActivity().
                                            getApplicationContext().
                                            getResources().
                                            getString(R.string.CONFIRM)).
                                            setMessage(AppSession.peekInstance().getCurrentActivity().
                                                    getApplicationContext().
                                                    getResources().
                                                    getString(R.string.REPORT)).
                                            setCancelable(false).
                                            setPositiveButton(AppSession.peekInstance().getCurrentActivity().getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The report is sent using the user's profile image
                                                    // value, not their id. The callback then picks the
                                                    // success or failure alert.
                                                    AppSession.peekInstance().getRequestClient().reportItem(userInfo.getProfileImage(),
                                                            new ApiCallback() {
                                                                @Override
                                                                public void onResult(int requestId, int resultCode, JSONObject data, Error error) {
                                                                    // A resultCode of 1 counts as success; every other
                                                                    // value, errors included, shows the failure alert.
                                                                    if(resultCode == 1) {
                                                                        // The alert is posted to the current activity's UI
                                                                        // thread, because the callback's thread isn't
                                                                        // controlled here.
                                                                        AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                showAlert(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().
                                                                                        getString(R.string.REPORT_DONE));
                                                                            }
                                                                        });
                                                                    } else {
                                                                        AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                                                            public void run() {
                                                                                showAlert(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().
                                                                                        getString(R.string.REPORT_FAILED));
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }
                                                    );
                                                }
                                            }).
                                            setNegativeButton(AppSession.peekInstance().getMainActivity().getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog confirmAlert = confirmBuilder.create();
                                    confirmAlert.show();
                                    break;
                                case 1:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        photoView = (SquareImageView) findViewById(R.id.user_detail_photo);
        typeButton = (Button) findViewById(R.id.user_detail_type_btn);
        // Dims the button straight away if the preference store already marks this user id as
        // typed.
        updateTypeButton();
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    trackEvent(logTag, screenName ,"TYPE SEND", String.valueOf(userInfo.getId()));
                    // Only a session with a user id may send. Otherwise the else branch opens
                    // AccountActivity and closes this screen.
                    if (AppSession.peekInstance().hasUserId()) {
                        // Load the ad unless it is enabled and already loaded
                        if(isAdEnabled()) {
                            if(!isAdLoaded()) {
                                loadAd();
                            }
                        } else {
                            loadAd();
                        }
                        // The ad load above is started before this request, so that a loaded ad
                        // can be shown once the result arrives.
                        AppSession.peekInstance().getRequestClient().sendType(userInfo.getId(),
                                new ApiCallback() {
                                    @Override
                                    public void onResult(int requestId, int resultCode, JSONObject data, Error error) {
                                        final String message;
                                        if (resultCode == 1) {
                                            message = getResources().getString(R.string.TYPE_SUCCESS);
                                            // A success writes true under the user's id as key.
                                            AppSession.peekInstance().getPrefStore().putBoolean(String.valueOf(userInfo.getId()), true);
                                        } else {
                                            message = getResources().getString(R.string.TYPE_ERROR);
                                            // A failure writes the same true flag as a success. In
                                            // both cases updateTypeButton then dims the button
                                            // after the dialog is confirmed.
                                            AppSession.peekInstance().getPrefStore().putBoolean(String.valueOf(userInfo.getId()), true);
                                        }
                                        // The ad is shown only when it is enabled and has finished
                                        // loading by the time the result arrives. This happens
                                        // before the result dialog is queued.
                                        if(isAdEnabled() && isAdLoaded()) showAd();
                                        // message is final so the posted Runnable can capture it.
                                        // The background thread exists only to hand the dialog
                                        // over to runOnUiThread.
                                        Thread thread = new Thread(
                                            new Runnable() {
                                                public void run() {
                                                    runOnUiThread(
                                                            new Runnable() {
                                                                public void run() {
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(UserDetailPageActivity.this);
                                                                    builder.setMessage(message).setCancelable(false).setPositiveButton(
                                                                            getResources().getString(R.string.CONFIRM)
                                                                            ,
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                    dialog.cancel();
                                                                                    // Runs after the user confirms the dialog, so the
                                                                                    // dimming shows up once the preference has been
                                                                                    // written.
                                                                                    updateTypeButton();
                                                                                }
                                                                            }
                                                                    );
                                                                    AlertDialog alert = builder.create();
                                                                    alert.show();
                                                                    TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                                                    textView.setGravity(Gravity.CENTER);
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                        );
                                        thread.start();
                                    }
                                }
                        );
                    } else {
                        // FLAG_ACTIVITY_NEW_TASK starts AccountActivity, and finish() removes this
                        // screen, so back won't return here after signing in.
                        Thread thread = new Thread(
                                new Runnable() {
                                    public void run() {
                                        runOnUiThread(
                                                new Runnable() {
                                                    public void run() {
                                                        Intent intent = new Intent(UserDetailPageActivity.this, AccountActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }
                                        );
                                    }
                                }
                        );
                        thread.start();
                    }
                }
            }
        });
        messageButton = (Button) findViewById(R.id.user_detail_msg_btn);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastClickTime >= 1000) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    trackEvent(logTag, screenName ,"CHAT SEND", String.valueOf(userInfo.getId()));
                    if (AppSession.peekInstance().hasUserId()) {
                        try {
                            // JSONObject.getString coerces its value, so both a JSON boolean true
                            // and the string "true" pass this check. Any other value, or a null
                            // userJson, shows the can't-chat alert. A missing "data" or
                            // "msgEnabled" key throws and is caught below.
                            if (userJson != null && userJson.getJSONObject("data").getString("msgEnabled").equals("true")) {
                                Thread thread = new Thread(
                                        new Runnable() {
                                            public void run() {
                                                runOnUiThread(
                                                        new Runnable() {
                                                            public void run() {
                                                                // The chat screen receives the name, the id as a
                                                                // string, and the profile photo.
                                                                // FLAG_ACTIVITY_CLEAR_TOP brings an existing
                                                                // ChatRoom_Activity in the back stack to the front
                                                                // and clears the activities above it.
                                                                Intent intent = new Intent(UserDetailPageActivity.this, ChatRoom_Activity.class);
                                                                try {
                                                                    intent.putExtra("user_name", userInfo.getName());
                                                                    intent.putExtra("user_id", String.valueOf(userInfo.getId()));
                                                                    intent.putExtra("user_profile_photo", userInfo.getProfileImage());
                                                                } catch (UnsupportedEncodingException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(intent);
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                );
                                thread.start();

                            } else {
                                Thread thread = new Thread(
                                        new Runnable() {
                                            public void run() {
                                                runOnUiThread(
                                                        new Runnable() {
                                                            public void run() {

                                                                // The same centred, non-cancelable pattern as the
                                                                // other alerts. CONFIRM only closes it.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(UserDetailPageActivity.this);
                                                                builder.setMessage(R.string.CAN_NOT_CHAT_USER)
                                                                        .setCancelable(false)
                                                                        .setPositiveButton(getResources().getString(R.string.CONFIRM), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                dialog.cancel();
                                                                            }
                                                                        });
                                                                AlertDialog alert = builder.create();
                                                                alert.show();
                                                                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                                                                textView.setGravity(Gravity.CENTER);
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                );
                                thread.start();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Unlike the type button's path, this path opens AccountActivity with
                        // CLEAR_TOP and leaves this screen open beneath it.
                        Thread thread = new Thread(
                                new Runnable() {
                                    public void run() {
                                        runOnUiThread(
                                                new Runnable() {
                                                    public void run() {
                                                        Intent intent = new Intent(UserDetailPageActivity.this, AccountActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(intent);
                                                    }
                                                }
                                        );
                                    }
                                }
                        );
                        thread.start();
                    }
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads the per-user flag, defaulting to false, from the preference store. When it is true,
     * the button background's alpha is set to 50 out of 255. This method only ever dims the button
     * and never restores its full alpha.
     */
    private void updateTypeButton() {
        final Boolean typePrefDone = AppSession.peekInstance().getPrefStore().getBoolean(String.valueOf(userInfo.getId()), false);
        if(typePrefDone == true) {
            Thread thread = new Thread(
                    new Runnable() {
                        public void run() {
                            runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            // Looks the button up again by id, through a local
                                            // that shadows the typeButton field, on the UI thread.
                                            Button typeButton = (Button) findViewById(R.id.user_detail_type_btn);
                                            typeButton.getBackground().setAlpha(50);
                                        }
                                    }
                            );
                        }
                    }
            );
            thread.start();
        }
    }

    /**
     * Fills the text fields from the profile, routes Glide through an OkHttp client, then picks
     * and loads the profile photo. The photoUrlArray parameter isn't read inside this method.
     */
    private void populateUser(UserProfile userProfile, ArrayList<String> photoUrlArray) throws UnsupportedEncodingException, JSONException {
        nameText.setText(userProfile.getName());
        nameTitleText.setText(userProfile.getName());
        bioText.setText(userProfile.getStatusMessage());
        // The age number is joined directly to the AGE_METRIC string, so an age of 25 shows as 25
        // followed by that suffix.
        ageText.setText(userProfile.getAge() + getResources().getString(R.string.AGE_METRIC));
        // The gender and region codes are turned into display text by AppSession.
        genderText.setText(AppSession.peekInstance().getGenderLabel(userProfile.getGender()));
        try {
            // Any exception from the region lookup is caught and logged, and the residence text
            // keeps its layout default.
            residenceText.setText(AppSession.peekInstance().getRegionLabel(userProfile.getRegion()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every request made by this client gets two fixed headers, x-version and x-key, added by
        // the interceptor.
        com.squareup.okhttp.OkHttpClient _client = new com.squareup.okhttp.OkHttpClient();
        _client.interceptors().add(new com.squareup.okhttp.Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder()
                        .addHeader("x-version", "1.0.0")
                        .addHeader("x-key", "YOUR_API_KEY")
                        .build());
            }
        });
        // The loader is registered on the application-wide Glide instance, so GlideUrl loads
        // elsewhere in the app also pass through this client. The registration runs again each
        // time this method runs.
        Glide.get(getApplicationContext()).register(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp.OkHttpUrlLoader.Factory(_client));
        /*
		 * ユーザーのプロフィール写真をセット
		 */
        String profilePhotoUrl = "";
        // Precedence is a non-empty thumbnail first, then a non-empty profile image, then the
        // "NONE" marker. Example: a null thumbnail with profile image "b.jpg" gives the serverUrl
        // base followed by "b.jpg".
        if(userProfile.getThumbnail() != null) {
            profilePhotoUrl = userProfile.getThumbnail();
        }
        if(profilePhotoUrl.equals("")) {
            if(!userProfile.getProfileImage().equals("")) {
                profilePhotoUrl = ApiClient.serverUrl("https://images.example/3/") + userProfile.getProfileImage();
            } else {
                profilePhotoUrl = "NONE";
            }
        } else {
            profilePhotoUrl = ApiClient.serverUrl("https://images.example/3/") + profilePhotoUrl;
        }
        // With "NONE", the local nothumb image is shown, clipped to a circle, and no network
        // request is made.
        if(profilePhotoUrl.equals("NONE")) {
            Glide.with(this).load(Integer.valueOf(R.mipmap.nothumb))
                    .placeholder(R.mipmap.nothumb)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] { new CircleTransform(this) })
                    .into(photoView);
        } else {
            // For the remote load, loading_place_holder shows while it runs and nothumb shows if
            // it fails. The image is decoded to 200 by 200 pixels and clipped to a circle.
            Glide.with(this).load(profilePhotoUrl)
                    .placeholder(R.mipmap.loading_place_holder)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] { new CircleTransform(this) })
                    .error(R.mipmap.nothumb)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).override(200, 200)
                    .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                            // Returning false lets Glide carry on with its own error handling,
                            // which shows the nothumb error image.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Once the image is ready, the view's layout params are replaced with
                            // match-parent width and height and a 25-pixel margin on every side.
                            // setMargins takes pixels, not dp.
                            LinearLayout.LayoutParams linearParams =
                                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                            linearParams.setMargins(25, 25, 25, 25);
                            photoView.setLayoutParams(linearParams);
                            // Returning false lets Glide place the image into photoView itself.
                            return false;
                        }
                    })
                    .into(photoView);
        }
    }
}
