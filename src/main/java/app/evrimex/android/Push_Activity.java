/*
 * Lets the user turn message, typing and visit push notifications on or off. The toggles start
 * from the data object in the session's user info. The back button or key compares the toggles
 * with that object and then either closes at once or sends an updateUser request. That request
 * carries nickname, birth, gender and region copied from the same object, with newProfileImage set
 * to false. After a successful update the user is fetched again, stored in the session, and the
 * screen closes. A failed update leaves the screen open, and a failed fetch shows a toast.
 */
package app.evrimex.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Push_Activity extends BaseActivity implements View.OnClickListener {
    private final String screenName = "Push_Activity";
    private final String category = "PUSH";

    private ImageView backButton;
    private ToggleButton msgToggle;
    private ToggleButton visitToggle;
    private ToggleButton typeToggle;

    /**
     * Stays null if the data object is missing. In that case the toggles keep their layout
     * defaults and leaving never saves.
     */
    private JSONObject settings = null;

    @Override
    protected void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.activity_push);
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

        backButton = (ImageView) findViewById(R.id.settings_back);
        backButton.setOnClickListener(this);

        msgToggle     = (ToggleButton) findViewById(R.id.setting_push_toggle_msg);
        visitToggle   = (ToggleButton) findViewById(R.id.setting_push_toggle_visit);
        typeToggle    = (ToggleButton) findViewById(R.id.setting_push_toggle_type);

        try {
            settings = AppSession.peekInstance().getUserInfo().getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            showSettings();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEvent(screenName, category, "PUSH SETTING PAGE", " OPEN ");
    }

    private void showSettings() throws JSONException {
        if (settings == null) return;

        // getBoolean throws on a missing key, which stops here and leaves the remaining toggles
        // unset.
        if (settings.getBoolean("msgNotify")) {
            msgToggle.setChecked(true);
        } else {
            msgToggle.setChecked(false);
        }

        if (settings.getBoolean("typeNotify")) {
            typeToggle.setChecked(true);
        } else {
            typeToggle.setChecked(false);
        }

        if (settings.getBoolean("visitNotify")) {
            visitToggle.setChecked(true);
        } else {
            visitToggle.setChecked(false);
        }
    }

    private void saveSettings() throws JSONException, UnsupportedEncodingException{
        Bundle params = new Bundle();
        // The nickname goes through the session's decodeBase64 before it is sent.
        params.putString("nickname", AppSession.peekInstance().decodeBase64(settings.getString("nickname")));
        params.putString("birth", settings.getString("birth"));
        params.putString("gender", settings.getString("gender"));
        params.putInt("region", settings.getInt("region"));
        params.putBoolean("newProfileImage", false);
        params.putBoolean("typeNotify", typeToggle.isChecked());
        params.putBoolean("msgNotify", msgToggle.isChecked());
        params.putBoolean("visitNotify", visitToggle.isChecked());

        // Only resultCode 1 leads on to reloadSettings. Any other result leaves the screen open
        // with the toggles as the user set them.
        AppSession.peekInstance().getRequestClient().updateUser(params, new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject data, Error err) {
                if (resultCode == 1) {
                    reloadSettings();
                }
            }
        });
    }

    private void reloadSettings() {
        AppSession.peekInstance().getRequestClient().fetchUser(AppSession.peekInstance().getUserId(), new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, final JSONObject json, Error err) {
                if (resultCode == 1) {
                    // The session update is handed to the UI thread while finish runs immediately,
                    // so the screen can close before the new user info is stored.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppSession.peekInstance().setUserInfo(json);
                                }
                            });
                        }
                    });
                    t.start();
                    finish();
                } else {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Push_Activity.this, "UPDATE_FAILED & RELOAD FAILED", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    t.start();
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Back closes directly when nothing changed. Otherwise it saves, and reloadSettings closes
        // after the round trip. Only the key-down of a press acts here; the event still reaches
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            try {
                if (isSettingsUnchanged()) {
                    finish();
                } else {
                    saveSettings();
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The close event is tracked on every back key-down, including presses that start a
            // save.
            trackEvent(screenName, category, "PUSH SETTING PAGE", " CLOSE ");
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * True when all three toggles equal the values loaded at open, or when no values were loaded,
     * since there is then nothing to save. A missing key throws.
     */
    private boolean isSettingsUnchanged() throws JSONException {
        return settings == null || msgToggle.isChecked() == settings.getBoolean("msgNotify")
                && typeToggle.isChecked() == settings.getBoolean("typeNotify")
                && visitToggle.isChecked() == settings.getBoolean("visitNotify");

    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            // Makes the same close-or-save choice as the back key, but tracks no event.
            case R.id.settings_back:
                try {
                    if (isSettingsUnchanged()) {
                        finish();
                    } else {
                        saveSettings();
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            break;
        }
    }
}
