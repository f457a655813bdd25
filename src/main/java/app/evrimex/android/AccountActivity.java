/*
 * Runs the sign-up form, where the user enters a nickname, gender, birthday, a two-level residence
 * and a profile photo, then submits. Every click goes through onClick, which opens a picker,
 * starts the photo flow that comes from CameraActivity, or runs validation. validateInput returns
 * one of the int codes declared below, and only NO_ERROR leads to submitAccount. submitAccount
 * packs the form into a Bundle for registerUser. On a result of 1, finishSignUp stores the new
 * user and session key in AppSession, refreshes MainActivity and closes the screen. The form state
 * is the displayed text of the gender, birthday and residence fields, which validation and
 * submission read back.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends CameraActivity implements View.OnClickListener {
    private final String screenName = "Account_Activity";
    private final String category = "ACCOUNT";

    /**
     * Non-null while the photo caution dialog is being shown. Repeated taps on the photo view then
     * build nothing new.
     */
    private AlertDialog.Builder photoDialogBuilder = null;

    private TextView skipButton;
    private TextView eulaText;
    private TextView genderText;
    private TextView birthdayText;
    private TextView residenceText;

    private EditText  nameInput;

    private LinearLayout birthdaySelector;
    private LinearLayout genderSelector;
    private LinearLayout residenceSelector;
    private LinearLayout adLayout;
    private LinearLayout spinnerLayout;

    private ScrollView scrollView;

    private RoundView photoView;
    private ImageView deletePhotoImage;

    private Button loginButton;

    private Spinner residenceClassSpinner;
    private Spinner residenceSubClassSpinner;

    private Button spinnerConfirmButton;

    /**
     * Set by onImageLoaded and cleared by clearPhoto. validateInput requires it to be true.
     */
    private boolean hasPhoto = false;
    /**
     * Becomes true once the residence selector has been shown. resetForm only resets the spinner
     * and hides the selector when it is set.
     */
    private boolean residenceOpened;

    /**
     * The photo target size is 128 by 128. It reaches CameraActivity through getTargetWidth and
     * getTargetHeight.
     */
    private int photoWidth = 128;
    private int photoHeight = 128;

    /**
     * Result codes of validateInput. onClick maps each error code to its own toast, and NO_ERROR
     * to submission.
     */
    private final int NICKNAME_ERROR   = 9000;
    private final int RESIDENCE_ERROR  = 9001;
    private final int PHOTO_ERROR      = 9002;
    private final int BIRTHDAY_ERROR   = 9003;
    private final int AGE_ERROR        = 9004;

    private final int NO_ERROR         = 9999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

        skipButton = (TextView) findViewById(R.id.account_skip);
        skipButton.setOnClickListener(this);

        adLayout = (LinearLayout) findViewById(R.id.account_ad_layout);

        birthdayText = (TextView) findViewById(R.id.account_birthday);
        birthdaySelector = (LinearLayout) findViewById(R.id.account_birthday_selector);
        birthdaySelector.setOnClickListener(this);

        residenceText = (TextView) findViewById(R.id.account_residence);
        residenceSelector = (LinearLayout) findViewById(R.id.account_residence_selector);
        residenceSelector.setOnClickListener(this);

        nameInput = (EditText) findViewById(R.id.account_name);

        eulaText = (TextView) findViewById(R.id.account_eula);
        eulaText.setOnClickListener(this);

        genderText = (TextView) findViewById(R.id.account_gender_field);
        genderSelector = (LinearLayout) findViewById(R.id.account_gender_selector);
        // A pick writes the localized gender name into genderText. getGenderCode later compares
        // that text with the female string to send 'f' or 'm'.
        genderSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence[] genderList = {
                        getResources().getString(R.string.GENDER_MALE),
                        getResources().getString(R.string.GENDER_FEMALE)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
                builder.setTitle(getResources().getString(R.string.GENDER_METRIC))
                        .setSingleChoiceItems(genderList, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        genderText.setText(getResources().getString(R.string.GENDER_MALE));
                                        dialog.dismiss();
                                        break;
                                    case 1:
                                        genderText.setText(getResources().getString(R.string.GENDER_FEMALE));
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.account_scroll);

        spinnerLayout  = (LinearLayout) findViewById(R.id.spinner_setter);

        photoView = (RoundView) findViewById(R.id.account_add_photo);
        photoView.setOnClickListener(this);

        deletePhotoImage = (ImageView) findViewById(R.id.account_del_photo);
        deletePhotoImage.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.account_and_login);
        loginButton.setOnClickListener(this);

        residenceClassSpinner = (Spinner) findViewById(R.id.residence_class);
        residenceSubClassSpinner = (Spinner) findViewById(R.id.residence_sub_class);

        spinnerConfirmButton = (Button) findViewById(R.id.spinner_confirm);
        spinnerConfirmButton.setOnClickListener(this);

        // The main residence list comes from residence_main_class. Its positions 0 to 8 each load
        // the matching residence_sub_* array into the second spinner.
        ArrayAdapter<CharSequence> spn1ArrayAdapter = ArrayAdapter.createFromResource(this, R.array.residence_main_class, android.R.layout.simple_spinner_item);
        spn1ArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        residenceClassSpinner.setAdapter(spn1ArrayAdapter);
        residenceClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The sub spinner becomes visible on any selection. The spinner_confirm branch
                // only accepts a choice while it is visible.
                residenceSubClassSpinner.setVisibility(View.VISIBLE);

                // A position outside 0..8 leaves the sub spinner with whatever adapter it already
                // had.
                switch (position) {
                    case 0 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter1 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_zero, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter1);
                        break;
                    case 1 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter2 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_one, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter2);
                        break;
                    case 2 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter3 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_two, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter3);
                        break;
                    case 3 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter4 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_three, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter4);
                        break;
                    case 4 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter5 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_four, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter5);
                        break;
                    case 5 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter6 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_five, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter6);
                        break;
                    case 6 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter7 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_six, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter7);
                        break;
                    case 7 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter8 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_seven, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter8.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter8);
                        break;
                    case 8 :
                        ArrayAdapter<CharSequence> spn1ArrayAdapter9 = ArrayAdapter.createFromResource(AccountActivity.this, R.array.residence_sub_eight, android.R.layout.simple_spinner_item);
                        spn1ArrayAdapter9.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        residenceSubClassSpinner.setAdapter(spn1ArrayAdapter9);
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Logs the page opening under this screen's name and category.
        trackEvent(screenName, category, "ACCOUNT PAGE OPEN", "");

    }

    /**
     * Both overrides return the fixed photo size fields, so the image is requested at 128 by 128.
     */
    @Override
    protected int getTargetWidth(){
        return photoWidth;
    }

    @Override
    protected int getTargetHeight(){
        return photoHeight;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_skip :
                // Skipping clears the typed name, the birthday and any opened residence selector,
                // then closes without registering.
                trackEvent(screenName, category, "BTN TAPPING ACTION", "SKIP ACCOUNT");
                resetForm();
                finish();
                break;
            case R.id.account_add_photo :
                // The caution dialog is offered only while no photo is set. Once a photo loads,
                // taps on the view do nothing until the delete icon clears it.
                if (!hasPhoto) {
                    // The thread only posts the dialog work back with runOnUiThread, so the
                    // builder and dialog are created and shown on the UI thread.
                    new Thread(new Runnable() {// new thread to display the photo caution dialog
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() { //use runOnUiThread to update UI from background thread
                                    // This guard keeps a second tap from stacking another caution
                                    // dialog while the first is still up.
                                    if (photoDialogBuilder == null) {
                                        photoDialogBuilder = new AlertDialog.Builder(AccountActivity.this);

                                        // The caution layout is inflated through the session's
                                        // current activity. It carries its own yes button instead
                                        // of dialog buttons, and since the dialog is not
                                        // cancelable, that button is its only way out.
                                        View dialogView = AppSession.peekInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.add_photo_caution, null);

                                        photoDialogBuilder.setTitle(getResources().getString(R.string.ADD_PHOTO_CAUTION))
                                                .setCancelable(false)
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setView(dialogView);

                                        final AlertDialog dialog = photoDialogBuilder.create();

                                        LinearLayout yesBtnDiv = (LinearLayout) dialogView.findViewById(R.id.dialog_yes_btn);
                                        yesBtnDiv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Clearing the builder first lets a later tap show
                                                // the caution again. For example, after the photo is
                                                // deleted.
                                                photoDialogBuilder = null;
                                                showImageSourceDialog();
                                                dialog.dismiss();
                                            }
                                        });

                                        dialog.show();
                                    }
                                }
                            });
                        }
                    }).start();
                }
                break;
            case R.id.account_del_photo :
                // clearPhoto resets the placeholder and hasPhoto, so a later submit reports
                // PHOTO_ERROR until a new image loads.
                clearPhoto();
            break;
            case R.id.account_birthday_selector :
                // The date picker opens 21 years before today. A current date formatted as Y-03-15
                // splits into ["Y", "03", "15"].
                long now = System.currentTimeMillis();
                Date date = new Date(now);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String dateStr = formatter.format(date);
                String[] array = dateStr.split("-");

                // That split opens the picker at year Y-21, month index 2 and day 15. DatePicker
                // months are zero-based, hence the minus one.
                DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, Integer.parseInt(array[0]) - 21, Integer.parseInt(array[1]) - 1, Integer.parseInt(array[2]));
                dialog.show();
                break;
            case R.id.account_residence_selector :
                showResidenceSelector();
                break;
            case R.id.account_and_login :
                // Only the first failing check is reported, so one toast appears per tap.
                switch(validateInput()) {
                    case NICKNAME_ERROR :
                        showToast(getResources().getString(R.string.ACCOUNT_ALERT_NICKNAME));
                    break;
                    case RESIDENCE_ERROR :
                        showToast(getResources().getString(R.string.ACCOUNT_ALERT_RESIDENCE));
                        break;
                    case PHOTO_ERROR :
                        showToast(getResources().getString(R.string.ACCOUNT_ALERT_PHOTO));
                        break;
                    case BIRTHDAY_ERROR :
                        showToast(getResources().getString(R.string.ACCOUNT_ALERT_BIRTHDAY));
                        break;
                    case AGE_ERROR :
                        showToast(getResources().getString(R.string.ACCOUNT_ALERT_AGE));
                        break;
                    case NO_ERROR :
                        // An UnsupportedEncodingException from submitAccount is only printed, with
                        // no toast for the user.
                        try {
                            submitAccount();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    default :
                        break;
                }
                break;
            case R.id.account_eula :
                try {
                    trackEvent(screenName, category, "OPEN EULA DOCUMENT", "");
                    AppSession.peekInstance().prepareDocument(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.spinner_confirm :
                // Confirm does nothing until the sub spinner is visible. The stored text has the
                // form "main/sub", which submitAccount splits on "/" to look up the region code.
                if (residenceSubClassSpinner.getVisibility() == View.VISIBLE) {
                    residenceText.setText(residenceClassSpinner.getSelectedItem().toString() + "/" + residenceSubClassSpinner.getSelectedItem().toString());
                    spinnerLayout.setVisibility(View.GONE);
                }
                break;
            default :
                break;
        }
    }

    /**
     * Undoes a loaded photo. It restores the placeholder image, clears hasPhoto and the session
     * image URI, and hides the delete icon.
     */
    private void clearPhoto() {
        photoView.setImageResource(R.drawable.btn_selecter_photo);
        hasPhoto = false;
        AppSession.peekInstance().setImageUri((Uri) null);
        deletePhotoImage.setVisibility(View.GONE);
    }

    @Override
    protected void onImageLoaded() {
        // loadedBitmap is the inherited result of the image load. A null result leaves the
        // previous view image in place but marks the form as having no photo.
        if (loadedBitmap != null) {
            photoView.setImageBitmap(loadedBitmap);
            hasPhoto = true;
            deletePhotoImage.setVisibility(View.VISIBLE);
        } else {
            hasPhoto = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the residence selector is open, back only hides it. super is skipped, so the
        // activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && spinnerLayout.getVisibility() == View.VISIBLE) {
            spinnerLayout.setVisibility(View.GONE);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the residence spinners. It also records in residenceOpened that resetForm must restore
     * them.
     */
    private void showResidenceSelector() {
        if(spinnerLayout.getVisibility() != View.VISIBLE) {
            spinnerLayout.setVisibility(View.VISIBLE); // Show spinner
        }
        residenceOpened = true;
    }

    // Birthday listener
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int day) {
                    String tail = "";
                    // The month and the day are zero-padded below 10. Month index 4, day 3 gives
                    // "Y/05/03".
                    if (month < 9) {
                        tail = "0";
                    }
                    birthdayText.setText(String.valueOf(year) + "/" + tail + String.valueOf(month + 1) + "/" + (day < 10 ? "0" : "") + String.valueOf(day));
                }
            };

    /**
     * Builds the registration request from the displayed field texts and sends it through the
     * session's request client. It expects validateInput to have returned NO_ERROR, since it reads
     * every field without its own checks.
     */
    private void submitAccount() throws UnsupportedEncodingException {
        // In this class, residenceText is only set by spinner_confirm as "main/sub", so array[1]
        // is the sub-class name passed to getRegionCode.
        String[] array = residenceText.getText().toString().split("/");

        Bundle params = new Bundle();

        params.putString("nickname", nameInput.getText().toString());
        // For example, a birthday shown as "Y/05/03" is sent as "Y-05-03 09:00".
        params.putString("birth", formatBirthday(birthdayText.getText().toString()));

        // Key 0 is the only branch that reads the form; it yields 'f' or 'm' from the chosen
        // gender text.
        params.putString("gender", String.valueOf(getGenderCode(0)));
        params.putInt("region", AppSession.peekInstance().getRegionCode(array[1]));
        params.putBoolean("termAgreed", true);
        // String.valueOf gives the URI's text, or the text "null" when the session holds no URI.
        params.putString("profileImage", String.valueOf(AppSession.peekInstance().getImageUri()));
        params.putString("comment", getResources().getString(R.string.TSUBUYAKI_DEFAULT_MSG));
        params.putBoolean("typeNotify", true);
        params.putBoolean("msgNotify", true);
        params.putBoolean("visitNotify", true);


        // The progress indicator is shown unless one already exists and is showing, so a repeat
        // tap does not stack another.
        if (hasProgress()) {
            if (!isProgressShowing()) showProgress();
        } else {
            showProgress();
        }

        AppSession.peekInstance().getRequestClient().registerUser(params, new ApiCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, JSONObject response, Error error) throws JSONException {
                // A resultCode of 1 is treated as success. Any other value only hides the
                // progress and logs the failure, leaving the form open for another try.
                if (resultCode == 1) {
                    if (hasProgress()) {
                        if (isProgressShowing()) dismissProgress();
                    }

                    trackEvent(screenName, category, "ACCOUNT ACTION RESULT", "SUCCESS");

                    finishSignUp(response);
                    // The push token is read after finishSignUp has stored the new session. It is
                    // sent only when non-empty, and the result of that update is ignored.
                    final String token = FirebaseInstanceId.getInstance().getToken();

                    if (token != null && token.length() > 0) {
                        AppSession.peekInstance().getRequestClient().updateGcmToken(token, new ApiCallback() {
                            @Override
                            public void onResult(int requestCode, int resultCode, JSONObject response, Error error) {

                            }
                        });
                    }
                } else {
                    // On failure the form stays filled, so the user can tap submit again.
                    trackEvent(screenName, category, "ACCOUNT ACTION RESULT", "FAILED");

                    if (hasProgress()) {
                        if (isProgressShowing()) dismissProgress();
                    }
                }
            }
        });
    }

    /**
     * Turns a successful registration response into the signed-in session, then closes this
     * screen.
     */
    private void finishSignUp(JSONObject response) throws JSONException {
        UserProfile user = new UserProfile();

        // data.id arrives as a string and must parse as an int. A missing data object or key
        // throws JSONException out of onResult, and non-numeric text throws NumberFormatException.
        int userId = Integer.parseInt(response.getJSONObject("data").getString("id"));
        user.setId(userId);

        // The user and session key are stored before the home users are cleared and MainActivity
        // refreshes, so the refresh runs against the new account.
        AppSession.peekInstance().applyUser(user);
        AppSession.peekInstance().setSessionKey(response.getJSONObject("data").getString("sessionKey"));

        // Cached home users belong to the previous session. They are cleared before MainActivity
        // refreshes so they are fetched again.
        AppSession.peekInstance().clearHomeUsers(true);

        ((MainActivity)AppSession.peekInstance().getMainActivity()).refreshAll();

        // finish() comes after the refresh, so MainActivity already shows the new account when
        // this screen closes.
        finish();
    }

    /**
     * Maps a key to a one-character code. Key 0 gives 'f' when genderText equals the female string
     * and 'm' otherwise, including when no gender was picked. Key 1 gives '1', keys 2 and 3 keep
     * '0', and any other key gives a tab.
     */
    private char getGenderCode(int key) {
        char retVal = '0';

        switch (key) {
            case 0 :
                if (genderText.getText().equals(getResources().getString(R.string.GENDER_FEMALE))) {
                    retVal = 'f';
                } else {
                    retVal = 'm';
                }
                break;
            case 1 :
                retVal = '1';
                break;
            case 2 :
            case 3 :
                break;
            default :
                retVal = '\t';
                break;
        }

        return retVal;
    }

    /**
     * Turns the displayed slash date into a dash date with a fixed 09:00 time. For example,
     * "Y/12/01" becomes "Y-12-01 09:00".
     */
    private String formatBirthday(String str) {
        String s = str.replace("/", "-");
        s += " 09:00";

        return s;
    }

    /**
     * Only space characters are removed before the length test. So "   " counts as blank, while a
     * name made only of tabs counts as filled.
     */
    private boolean isNotBlank(String str) {
        String temp = str.replaceAll(" ", "");

        return ! (temp.length() == 0);
    }

    /**
     * The checks run in a fixed order: nickname, residence, birthday, photo, then age. The first
     * that fails decides the code. For example, a blank name with no photo returns NICKNAME_ERROR.
     */
    private int validateInput() {
        int retVal;

        if (!isNotBlank(nameInput.getText().toString())) { // nickname is blank
            retVal = NICKNAME_ERROR;
        } else if (residenceText.getText().equals("")) {
            retVal = RESIDENCE_ERROR;
        } else if (birthdayText.getText().equals("")) {
            retVal = BIRTHDAY_ERROR;
        } else if (!hasPhoto) {
            retVal = PHOTO_ERROR;
        } else if (!AppSession.peekInstance().isAdult(birthdayText.getText().toString())) {
            retVal = AGE_ERROR;
        } else {
            retVal = NO_ERROR;
        }

        return retVal;
    }

    private void showToast(String loginToast) {
        // Uses the application context and the short duration.
        Toast.makeText(getApplicationContext(), loginToast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empties the name and birthday. The residence spinner is only reset to its first entry and
     * hidden if the selector was ever opened. Gender, residence text and photo are left as they
     * are.
     */
    private void resetForm() {
        nameInput.setText("");
        birthdayText.setText("");

        if (residenceOpened) {
            residenceClassSpinner.setSelection(0);
            spinnerLayout.setVisibility(View.GONE);
        }
    }

}
