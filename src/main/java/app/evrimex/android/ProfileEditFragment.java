/*
 * Shows the signed-in user's profile, taken from the session's user info, lets the user edit it
 * while the session is in edit mode, and posts short messages. onCreateView reads the "data"
 * object into profileData, bindViews finds the views and wires their listeners, and fillProfile
 * then loads the circular thumbnail through Glide and fills in the birthday, residence, nickname
 * and gender; fillProfile writes into the bound views, so bindViews must run first. To change the
 * residence, the user taps it to open two linked spinners; confirm writes "main/sub" into the
 * residence text and asks whether to save. Yes runs validateAndSave, which either restores the
 * failing field from profileData or calls saveProfile, and a successful update refetches the user
 * info. The post button sends the message field, encoded, and shows the server's result in a
 * dialog.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view wired in bindViews reports to the single onClick below, which switches on
 * the view id.
 */
public class ProfileEditFragment extends Fragment implements View.OnClickListener {

    private View rootView;

    private DisplayHelper sizeProvider;
    /**
     * Width of one of four items laid side by side with five gaps of spacing, computed once in
     * onCreateView from the screen width.
     */
    private int itemSize;
    private Resources resources;
    private float spacing;

    private EditText nicknameField;
    private EditText messageField;

    /**
     * Shows either the downloaded profile image or, after applyCapturedPhoto, the captured bitmap.
     */
    private RoundView thumbnailView;

    /**
     * Checked means gender "m": fillProfile sets it from profileData, and getOptionFlag(0) reads
     * it back as 'm' or 'f' when saving.
     */
    private ToggleButton genderToggle;
    private ToggleButton toggleTwo;
    private ToggleButton toggleThree;
    private ToggleButton toggleFour;

    /**
     * Holds the birthday as yyyy/MM/dd text, and this text, not profileData, is what validation
     * and saveProfile read.
     */
    private TextView birthdayView;
    /**
     * Holds the residence as "main/sub" label text; showRegionPicker and saveProfile both split it
     * on "/".
     */
    private TextView residenceView;

    private LinearLayout bottomBannerLayout;
    private LinearLayout rootLayout;
    private LinearLayout thumbnailLayout;
    /**
     * Container for the two region spinners and their confirm button, shown by showRegionPicker
     * and hidden by the confirm click.
     */
    private LinearLayout regionLayout;

    private Spinner mainRegionSpinner;
    private Spinner subRegionSpinner;

    private boolean regionPickerShown = false;

    /**
     * The main region position whose sub list the sub spinner holds; -1 before the first.
     */
    private int subRegionsShown = -1;

    private Button regionConfirmButton;
    private Button tsubuyakiButton;

    private ScrollView scrollView;
    /**
     * Shows how many of the 30 allowed message characters are left.
     */
    private TextView limitCountView;

    /**
     * The server's copy of the profile; validateAndSave restores fields from it when a check
     * fails.
     */
    private JSONObject profileData;

    /**
     * validationErrorCode returns exactly one of these codes and validateAndSave switches on it;
     * they are final with constant initializers, which lets them serve as case labels, and they
     * must stay distinct.
     */
    private final int nicknameAlertCode = 9000;
    private final int residenceAlertCode = 9001;
    private final int photoAlertCode = 9002;
    private final int birthdayAlertCode = 9003;
    private final int ageAlertCode = 9004;
    private final int saveCode = 9999;

    /**
     * Set by applyCapturedPhoto and cleared only after a successful update; it decides whether
     * saveProfile sends the image URI.
     */
    private boolean newPhotoPending = false;

    /**
     * Zero means the keyboard is treated as hidden; the layout listener scrolls down only on the
     * pass that changes it from zero.
     */
    private int keyboardHeight = 0;

    /**
     * elapsedRealtime of the last post click that was accepted, used to drop a second click within
     * one second.
     */
    private long lastClickTime = 0;

    /**
     * Must run after bindViews and after profileData is set; it returns the view it was given so
     * onCreateView can hand it straight back.
     */
    private View fillProfile(View view) {
        // Glide decodes the thumbnail at this size in pixels, on both axes.
        final int imgSize = 200;

        // Each call builds a new client; the interceptor below makes it add the two API headers to
        // every request it sends.
        com.squareup.okhttp.OkHttpClient httpClient = new com.squareup.okhttp.OkHttpClient();

        // adds the API headers to every image request
        httpClient.interceptors().add(new com.squareup.okhttp.Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(com.squareup.okhttp.Interceptor.Chain chain) throws IOException {
                return chain.proceed(chain.request().newBuilder()
                        .addHeader("x-version", "1.0.0")
                        .addHeader("x-key", "YOUR_API_KEY")
                        .build());
            }
        });

        // Registers the OkHttp loader for GlideUrl models on the main activity's Glide instance,
        // so image loads that follow go through httpClient and carry its headers.
        Glide.get(AppSession.peekInstance().getMainActivity())
                .register(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new com.bumptech.glide.integration.okhttp.OkHttpUrlLoader.Factory(httpClient));

        // If profileURL is missing, the exception is printed and the empty url is still passed to
        // Glide.
        String url = "";

        try {
            // The image address is the serverUrl result followed by the relative profileURL from
            // the profile data.
            url = ApiClient.serverUrl("https://service.example/3/") + profileData.getString("profileURL");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The loading placeholder shows while the request runs, the nothumb image shows on
        // failure, and CircleTransform crops the result to a circle.
        Glide.with(AppSession.peekInstance().getMainActivity()).load(url)
                .placeholder(R.mipmap.loading_place_holder)
                .error(R.mipmap.nothumb)
                .override(imgSize, imgSize)
                .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide, which then shows the
                        // error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // When the image arrives, the thumbnail is stretched to fill its parent;
                        // returning false still lets Glide set the drawable.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        thumbnailView.setLayoutParams(params);

                        return false;
                    }
                })
                .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new CircleTransform(AppSession.peekInstance().getMainActivity())})
                .into(thumbnailView);

        try {
            // Keeps only the date part and swaps dashes for slashes; for example
            // "1990-04-05T00:00:00" becomes "1990/04/05".
            String[] birthYMD = profileData.getString("birth").split("T");
            birthYMD[0] = birthYMD[0].replaceAll("-", "/");
            birthdayView.setText(birthYMD[0]);

            // Region is stored as a numeric string; a parse failure lands in the catch below, and
            // because all three fields share one try, an error here also skips the nickname.
            residenceView.setText(AppSession.peekInstance().getRegionLabel(Integer.parseInt(profileData.getString("region"))));

            // The nickname is stored encoded and passed through decodeBase64 before display.
            nicknameField.setText(AppSession.peekInstance().decodeBase64(profileData.getString("nickname")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Any value other than "m", including another letter, leaves the toggle unchecked.
            if (profileData.getString("gender").equals("m")) {
                genderToggle.setChecked(true);
            } else {
                genderToggle.setChecked(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Puts CameraActivity.loadedBitmap in the thumbnail and marks it pending, so the next
     * successful save uploads the image at getImageUri.
     */
    public void applyCapturedPhoto() {
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnailView.setImageBitmap(CameraActivity.loadedBitmap);
        newPhotoPending = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it; the fragment manager adds the returned view
        // to container.
        rootView = inflater.inflate(R.layout.four_fragment, container, false);

        sizeProvider = new DisplayHelper(AppSession.peekInstance().getMainActivity());
        resources = getResources();
        // Five dp in pixels; at density 2 this is 10, so on a 1080 pixel screen itemSize = (1080 -
        // 50) / 4 = 257 after truncation.
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, resources.getDisplayMetrics());
        itemSize = (int) ((sizeProvider.getScreenWidth() - 5 * spacing) / 4);

        try {
            // On a JSONException the error is printed and profileData keeps its previous value,
            // which is null the first time.
            profileData = AppSession.peekInstance().getUserInfo().getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Views must be bound before fillProfile writes into them.
        bindViews(rootView);
        return fillProfile(rootView);
    }

    private void bindViews(View view) {
        nicknameField = (EditText) view.findViewById(R.id.mypage_username);
        // Nickname and gender start read-only and only enableEditing turns them on; the other
        // fields instead check isEditMode on each click.
        nicknameField.setEnabled(false);

        genderToggle = (ToggleButton) view.findViewById(R.id.mypage_gender_toggle);
        genderToggle.setEnabled(false);

        thumbnailView = (RoundView) view.findViewById(R.id.mypage_thumbnail);

        residenceView = (TextView) view.findViewById(R.id.mapage_residence);
        // Residence, birthday, region confirm, thumbnail and post button all register this
        // fragment, so their clicks reach onClick.
        residenceView.setOnClickListener(this);

        birthdayView = (TextView) view.findViewById(R.id.mypage_birthday);
        birthdayView.setOnClickListener(this);

        regionLayout = (LinearLayout) view.findViewById(R.id.mypage_region_spinner);

        mainRegionSpinner = (Spinner) view.findViewById(R.id.region_spinner_main_class);
        subRegionSpinner = (Spinner) view.findViewById(R.id.region_spinner_sub_class);

        regionConfirmButton = (Button) view.findViewById(R.id.mypage_region_confirm);
        regionConfirmButton.setOnClickListener(this);

        thumbnailLayout = (LinearLayout) view.findViewById(R.id.my_thumbnail);
        thumbnailLayout.setOnClickListener(this);

        bottomBannerLayout = (LinearLayout) view.findViewById(R.id.mypage_bottom_banner);
        rootLayout = (LinearLayout) view.findViewById(R.id.mypage_root);
        scrollView = (ScrollView) view.findViewById(R.id.mypage_scroll);

        limitCountView = (TextView) view.findViewById(R.id.text_limit_count);
        limitCountView.setText(R.string.WRITE_TEXT_LIMIT);

        messageField = (EditText) view.findViewById(R.id.mypage_editText);
        messageField.addTextChangedListener(new TextWatcher() {
            // Snapshot taken before each edit, so an edit that goes over the limit can be rolled
            // back.
            String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 30) { // if exceeds the limit char
                    // Setting the old text runs this watcher again with a length of 30 or less, so
                    // the counter updates; for example, typing a 31st character puts the
                    // 30-character text back and shows 0.
                    messageField.setText(previousText);
                    // start is where the rejected edit began, so the cursor returns to that point
                    // in the restored text.
                    messageField.setSelection(start);
                } else {
                    // Shows the characters left; 12 typed characters show 18.
                    limitCountView.setText(String.valueOf(30 - s.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tsubuyakiButton = (Button) view.findViewById(R.id.mypage_tsubuyaki_btn);
        tsubuyakiButton.setOnClickListener(this);

        // Detects the soft keyboard by comparing the visible window frame with the root view
        // height on every layout pass.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);

                // Height hidden below the visible frame; for example, with a 1920 pixel root and a
                // visible bottom of 1100 the difference is 820, above the 15% threshold of 288, so
                // the keyboard counts as open.
                int heightDiff = scrollView.getRootView().getHeight() - (r.bottom);
                if (heightDiff > scrollView.getRootView().getHeight() * 0.15) { // if more than 15% of the screen
                    if (keyboardHeight == 0) { // if keyboard height retrieved for the first time, scroll down the scrollview
                        keyboardHeight = heightDiff;
                        scrollToBottom();
                    }
                } else {
                    // Resetting to zero lets the next keyboard opening scroll down again;
                    // scrollToTop is posted on every layout pass while the keyboard stays closed.
                    keyboardHeight = 0;
                    scrollToTop();
                }
            }
        });

        // Main regions come from residence_main_class, and their positions 0 to 8 select the sub
        // arrays in loadSubRegions, so the order of that array must match the switch.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_main_class, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mainRegionSpinner.setAdapter(adapter);
        mainRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                                            // Each new main selection installs a new sub adapter,
                                                            // so any earlier sub selection is replaced.
                                                            loadSubRegions(position);
                                                        }

                                                        @Override
                                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                                        }
                                                    }

        );
    }

    /**
     * Fills the sub spinner with the list for main region position index; an index outside 0 to 8
     * still updates subRegionsShown but leaves the earlier adapter in place.
     */
    private void loadSubRegions(int index) {
        // Making the sub spinner visible before the early return keeps it visible after every
        // call; the confirm click checks that visibility.
        subRegionSpinner.setVisibility(View.VISIBLE);
        // The sub list already shown for this main region is kept with its selection.
        if (index == subRegionsShown) {
            return;
        }
        subRegionsShown = index;

        // Each case installs the sub array for that main position, with the same item and dropdown
        // layouts as the main spinner.
        switch (index) {
            case 0: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_zero, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
            case 1: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_one, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
            case 2: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_two, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
            case 3: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_three, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
            case 4: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_four, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
            case 5: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_five, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
            case 6: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_six, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
            case 7: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_seven, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
            case 8: {
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AppSession.peekInstance().getMainActivity(), R.array.residence_sub_eight, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subRegionSpinner.setAdapter(adapter);
                break;
            }
        }
    }

    /**
     * Opens the region picker only if it is hidden, and preselects both spinners by exact text
     * match against the current "main/sub" residence.
     */
    private void showRegionPicker() {
        if (regionLayout.getVisibility() != View.VISIBLE) {
            regionLayout.setVisibility(View.VISIBLE);
            String residence = residenceView.getText().toString();
            String[] split = residence.split("/");

            for (int i = 0; i < mainRegionSpinner.getAdapter().getCount(); i++) {
                if (mainRegionSpinner.getAdapter().getItem(i).equals(split[0])) {
                    mainRegionSpinner.setSelection(i);
                    // The sub list is loaded here directly rather than through the main spinner's
                    // listener, so the loop below searches the sub array that matches i. The
                    // listener's later call for the same i keeps that list and its selection.
                    loadSubRegions(i);

                    // The search continues after a match, so if the sub list holds the same text
                    // twice, the last one found is selected.
                    for (int j = 0; j < subRegionSpinner.getAdapter().getCount(); j++) {
                        if (subRegionSpinner.getAdapter().getItem(j).equals(split[1])) {
                            subRegionSpinner.setSelection(j);
                        }
                    }
                }
            }
        }
        // Set on every call, even when the picker was already visible.
        regionPickerShown = true;
    }

    public void scrollToBottom() {
        // Posting delays the scroll until the pending layout is done, so fullScroll sees the final
        // content height; focus then moves to the message field.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                messageField.requestFocus();
            }
        });
    }

    public void scrollToTop() {
        // Posted for the same reason as scrollToBottom, so the scroll runs after the current
        // layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    /**
     * Turns the displayed birthday into the form sent on save; for example "1990/04/05" becomes
     * "1990-04-05 09:00".
     */
    private String formatBirthday(String birthday) {
        birthday = birthday.replace("/", "-");
        birthday = birthday + " 09:00";

        return birthday;
    }

    /**
     * Option 0 gives 'm' or 'f' from the gender toggle, options 1 to 3 give '1' or '0' from the
     * other toggles, and any other option gives '\t'; every branch replaces the initial '1', and
     * saveProfile only asks for option 0.
     */
    private char getOptionFlag(int option) {
        char flag = '1';

        switch (option) {
            case 0: {
                flag = (genderToggle.isChecked()) ? 'm' : 'f';
                break;
            }
            case 1: {
                flag = (toggleTwo.isChecked()) ? '1' : '0';
                break;
            }
            case 2: {
                flag = (toggleThree.isChecked()) ? '1' : '0';
                break;
            }
            case 3: {
                flag = (toggleFour.isChecked()) ? '1' : '0';
                break;
            }
            default: {
                flag = '\t';
                break;
            }
        }

        return flag;
    }

    private void fetchUserInfo() {
        // Requests the current user's record by session user id; a resultCode other than 1 is
        // ignored.
        AppSession.peekInstance().getRequestClient().fetchUser(AppSession.peekInstance().getUserId(), new ApiCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, JSONObject result, Error error) throws JSONException {
                if (resultCode != 1) {
                    return;
                }
                // getActivity returns null once the fragment is detached, and then the instanceof
                // check fails, so a late reply updates nothing.
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof MainActivity) {
                    ((MainActivity) fragmentActivity).updateUserInfo(result);
                }
            }
        });
    }

    /**
     * Builds the update from what is displayed, not from profileData, so it sends whatever the
     * edits and the date picker left in the views.
     */
    private void saveProfile() {
        String birthday = birthdayView.getText().toString();

        String[] residence = residenceView.getText().toString().split("/");

        Bundle params = new Bundle();
        params.putString("nickname", nicknameField.getText().toString());
        params.putString("birth", formatBirthday(birthday));
        params.putString("gender", String.valueOf(getOptionFlag(0)));
        // The region code is looked up by the sub region name, the part after "/" in the residence
        // text.
        params.putInt("region", AppSession.peekInstance().getRegionCode(residence[1]));

        // The image URI is sent only when a captured photo has not yet been saved; the boolean
        // flag is sent either way.
        if (newPhotoPending) {
            params.putString("profileImage", String.valueOf(AppSession.peekInstance().getImageUri()));
            params.putBoolean("newProfileImage", true);
        } else {
            params.putBoolean("newProfileImage", false);
        }

        AppSession.peekInstance().getRequestClient().updateUser(params, new ApiCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, JSONObject result, Error error) {
                // On success the photo is no longer pending, edit mode ends and the profile is
                // refetched; on failure nothing changes and edit mode stays on.
                if (resultCode == 1) {
                    newPhotoPending = false;
                    AppSession.peekInstance().setEditMode(false);
                    fetchUserInfo();
                }
            }
        });
    }

    /**
     * Only ASCII spaces are removed, so "   " gives false, while a string holding only tabs or
     * newlines counts as text.
     */
    private boolean hasText(String inputStr) {
        String text = inputStr;
        text = text.replaceAll(" ", "");

        return text.length() != 0;
    }

    /**
     * Shows at most one alert per call, for the first failing check, and saves only when every
     * check passes.
     */
    public void validateAndSave() {
        switch (validationErrorCode()) {
            case nicknameAlertCode: {
                showToast(getResources().getString(R.string.ACCOUNT_ALERT_NICKNAME));

                try {
                    // The field is cleared and then refilled with the saved nickname, so the
                    // rejected input is dropped.
                    nicknameField.setText(null);
                    nicknameField.setText(AppSession.peekInstance().decodeBase64(profileData.getString("nickname")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case residenceAlertCode: {
                showToast(getResources().getString(R.string.ACCOUNT_ALERT_RESIDENCE));

                try {
                    // Puts back the saved region label, computed the same way fillProfile computes
                    // it.
                    residenceView.setText(AppSession.peekInstance().getRegionLabel(Integer.parseInt(profileData.getString("region"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case photoAlertCode: {
                showToast(getResources().getString(R.string.ACCOUNT_ALERT_PHOTO));
                break;
            }
            case birthdayAlertCode: {
                showToast(getResources().getString(R.string.ACCOUNT_ALERT_BIRTHDAY));

                try {
                    // Restores the saved birthday with the same date-part and slash conversion
                    // that fillProfile uses.
                    String[] birthYMD = profileData.getString("birth").split("T");
                    birthYMD[0] = birthYMD[0].replaceAll("-", "/");
                    birthdayView.setText(birthYMD[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            }
            case ageAlertCode: {
                showToast(getResources().getString(R.string.ACCOUNT_ALERT_AGE));

                try {
                    // A too-young birthday is rolled back to the saved one, just like a missing
                    // birthday.
                    String[] birthYMD = profileData.getString("birth").split("T");
                    birthYMD[0] = birthYMD[0].replaceAll("-", "/");
                    birthdayView.setText(birthYMD[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case saveCode: {
                saveProfile();
                break;
            }
        }
    }

    /**
     * Checks run in a fixed order, nickname, residence, birthday and then age, and the first
     * failure decides the code; saveCode comes back only when all of them pass.
     */
    private int validationErrorCode() {
        int errCode = 0;


        if (!hasText(nicknameField.getText().toString())) {
            errCode = nicknameAlertCode;
        } else if (residenceView.getText().equals("")) {
            errCode = residenceAlertCode;
        } else if (birthdayView.getText().equals("")) {
            errCode = birthdayAlertCode;
        } else if (!AppSession.peekInstance().isAdult(birthdayView.getText().toString())) {
            errCode = ageAlertCode;
        } else {
            errCode = saveCode;
        }

        return errCode;
    }

    private void showToast(String str) {
        // The toast is tied to the session's current activity, not to this fragment's host.
        Toast.makeText(AppSession.peekInstance().getCurrentActivity(), str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only nickname and gender need enabling; birthday, residence and thumbnail clicks check
     * isEditMode themselves.
     */
    public void enableEditing() {
        genderToggle.setEnabled(true);
        nicknameField.setEnabled(true);
    }

    private void showSaveConfirmDialog() {
        // The dialog cannot be cancelled by touching outside or pressing back, so the user must
        // pick Yes, which validates and saves, or No, which keeps the edited text on screen
        // without saving.
        AlertDialog.Builder builder = new AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
        builder.setTitle(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.CHANGE_SAVE)).setCancelable(false).setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                validateAndSave();
            }
        }).setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_thumbnail: {
                // Choosing a new photo is offered only in edit mode.
                if (AppSession.peekInstance().isEditMode()) {
                    CameraActivity cameraActivity = new CameraActivity();
                    cameraActivity.showImageSourceDialog();
                }
                break;
            }
            case R.id.mypage_birthday: {
                if (AppSession.peekInstance().isEditMode()) {
                    // The picker opens 21 years before today; the month from the formatted date is
                    // converted to zero-based, so "07" becomes 6.
                    long currentTime = System.currentTimeMillis();
                    Date dt = new Date(currentTime);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    String date_string = format.format(dt);
                    String[] date_split = date_string.split("-");

                    DatePickerDialog dialog = new DatePickerDialog(AppSession.peekInstance().getMainActivity(), dateSetListener, Integer.parseInt(date_split[0]) - 21, Integer.parseInt(date_split[1]) - 1, Integer.parseInt(date_split[2]));
                    dialog.show();
                }
                break;
            }
            case R.id.mapage_residence: {
                if (AppSession.peekInstance().isEditMode()) {
                    showRegionPicker();
                }
                break;
            }
            case R.id.mypage_tsubuyaki_btn: {
                // Posting is blocked while editing the profile and whenever the session disallows
                // posts.
                if (AppSession.peekInstance().isEditMode() || !AppSession.peekInstance().isPostAllowed()) {
                    return;
                }

                // A click within 1000 ms of the last accepted one is dropped, and the time is
                // recorded only for accepted clicks.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {  // prevent double click
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                try {
                    postTsubuyaki();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                break;
            }
            case R.id.mypage_region_confirm: {
                // The picked "main/sub" text is written only when the sub spinner is showing; the
                // save dialog opens either way.
                if (subRegionSpinner.getVisibility() == View.VISIBLE) {
                    String mainRegionVal = mainRegionSpinner.getSelectedItem().toString();
                    String subRegionVal = subRegionSpinner.getSelectedItem().toString();
                    residenceView.setText(mainRegionVal + "/" + subRegionVal);
                    regionLayout.setVisibility(View.GONE);
                }

                showSaveConfirmDialog();
                break;
            }
        }
    }

    /**
     * Created along with the fragment and passed to each DatePickerDialog that the birthday click
     * opens.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            String date = "";
            // The picker month is zero-based, so months 0 to 8 get a leading zero. For example,
            // month 2 gives "/03/". Days 1 to 9 get one too: day 5 gives "05".
            if (month < 9) {
                date = year + "/0" + (month + 1) + "/" + (day < 10 ? "0" : "") + day;
            } else {
                date = year + "/" + (month + 1) + "/" + (day < 10 ? "0" : "") + day;
            }

            // The result is yyyy/MM/dd, which is what formatBirthday, isAdult and the restore
            // logic all expect.
            birthdayView.setText(date);
        }
    };

    /**
     * An empty message is replaced by the hint text before sending, so a post always has content;
     * the content is passed through encodeBase64.
     */
    private void postTsubuyaki() throws UnsupportedEncodingException {
        Bundle params = new Bundle();
        String message = messageField.getText().toString();

        if (message.equals("")) {
            message = AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.TSUBUYAKI_HINT);
        }

        params.putString("content", AppSession.peekInstance().encodeBase64(message));
        params.putInt("type", 0);

        AppSession.peekInstance().getRequestClient().postComment(params, 1, new ApiCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, JSONObject result, Error error) {
                if (resultCode == 1) {
                    // The thread only switches back to the UI thread through runOnUiThread, where
                    // the dialog is built and shown.
                    new Thread(new Runnable() {
                        public void run() {
                            AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
                                    builder.setMessage(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.WRITE_SUCCESS))
                                            .setCancelable(false)
                                            .setPositiveButton(getResources().getString(R.string.CONFIRM), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    // The message view is looked up after show so its text can be
                                    // centred.
                                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                    messageText.setGravity(Gravity.CENTER);
                                }
                            });
                        }
                    }).start();
                } else {
                    String alertMessage = null;

                    // A resultCode of -3 gets its own message, and every other failure gets the
                    // generic error.
                    if (resultCode == -3) {
                        alertMessage = AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.WRITE_FAILED_4HOUR);
                    } else {
                        alertMessage = AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.ERROR);
                    }

                    // alertMessage is assigned on two branches, so this final copy is what the
                    // inner Runnable captures.
                    final String errorMessage = alertMessage;

                    new Thread(new Runnable() {
                        public void run() {
                            AppSession.peekInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
                                    builder.setMessage(errorMessage)
                                            .setCancelable(false)
                                            .setPositiveButton(getResources().getString(R.string.CONFIRM), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                    messageText.setGravity(Gravity.CENTER);
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        // Runs right after postComment returns, whatever the result; clearing the field runs the
        // watcher, which resets the counter to 30.
        messageField.setText(null);
        InputMethodManager imm = (InputMethodManager) AppSession.peekInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard from the message field's window.
        imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
    }
}
