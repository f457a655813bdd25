/*
 * Screen for deleting the user's account. Back and cancel close it after tracking an event. OK
 * opens a confirmation dialog whose YES button calls deleteAccount, which asks the server to
 * unregister the current user id. On success the session's user is cleared, the session key
 * becomes "NONE", the main screen is reset to home and this screen finishes. On failure only an
 * event is tracked and the screen stays open.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

public class Etc_Activity extends BaseActivity implements View.OnClickListener {
    /**
     * These screen and category labels are passed to every trackEvent call in this screen.
     */
    private final String screenName = "Etc_Activity";
    private final String category = "ETC";


    private ImageView backButton;
    private TextView deleteOkButton;
    private TextView deleteCancelButton;

    @Override
    protected void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.activity_etc);
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
        backButton = (ImageView) findViewById(R.id.settings_back);
        backButton.setOnClickListener(this);

        deleteCancelButton = (TextView) findViewById(R.id.account_del_cancel);
        deleteOkButton = (TextView) findViewById(R.id.account_del_ok);
        deleteCancelButton.setOnClickListener(this);
        deleteOkButton.setOnClickListener(this);

        trackEvent(screenName, category, "ETC_PAGE", "OPEN");
    }

    private void deleteAccount() {
        // The request is asynchronous, so the screen stays shown until the callback runs. A
        // resultCode of 1 counts as success; any other value counts as failure.
        AppSession.peekInstance().getRequestClient().unregisterUser(AppSession.peekInstance().getUserId(), new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject data, Error err) {
                if (resultCode == 1) {
                    // The stored user and the session key are cleared before the main screen is
                    // reset.
                    AppSession.peekInstance().applyUser(null);
                    AppSession.peekInstance().setSessionKey("NONE");
                    trackEvent(screenName, category, "USER UNREGISTER", "OK ");

                    if (AppSession.peekInstance().getMainActivity().equals(AppSession.peekInstance().getMainActivity())) {
                        ((MainActivity) AppSession.peekInstance().getMainActivity()).resetToHome();
                        // This screen finishes only after MainActivity.resetToHome has run.
                        finish();
                    }
                } else {
                    trackEvent(screenName, category, "USER UNREGISTER", "FAILED");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.settings_back:
                trackEvent(screenName, category, "ETC_PAGE", "CLOSE BY H/W BACK KEY ");
                finish();
            break;

            case R.id.account_del_cancel:
                trackEvent(screenName, category, "ETC_PAGE", "CLOSE BY CANCEL BTN ");
                finish();
            break;

            case R.id.account_del_ok:
            {
                // The dialog is built on the session's current activity, not on this one. Its
                // title and message come from that activity's application resources, while the
                // button labels come from this activity's resources.
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(AppSession.peekInstance().getCurrentActivity());
                alert_confirm
                        .setTitle(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.CONFIRM))
                        .setMessage(AppSession.peekInstance().getCurrentActivity().getApplicationContext().getResources().getString(R.string.ALERT_UNREGISTER))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.YES),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only YES starts the unregister request. The dialog is
                                        // not cancelable, so back or an outside tap cannot dismiss
                                        // it.
                                        deleteAccount();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.NO),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = alert_confirm.create();
                alert.show();
                // The platform message TextView exists only after show(), so centering has to come
                // after that call.
                TextView t = (TextView) alert.findViewById(android.R.id.message);
                t.setGravity(Gravity.CENTER);
            }
            break;

        }
    }
}
