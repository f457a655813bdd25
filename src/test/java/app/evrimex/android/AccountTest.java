/*
 * Robolectric tests that drive sign-up in AccountActivity and the my page tab of MainActivity
 * through real clicks, dialogs and activity results, then check the harness server's stored user
 * and posts over http. Each form is submitted with one field missing at a time, and the expected
 * toast gives the validation order: nickname, residence, birthday, photo, age. The helpers advance
 * the main looper, capture the toast shown by a click, and deliver a camera photo. Asynchronous
 * results are awaited with waitFor conditions rather than fixed delays.
 */
package app.evrimex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up over CameraActivity and my page, with their validation order. */
public class AccountTest extends AppHarness {

    /**
     * Lets work posted to the main looper, such as spinner selection callbacks and dialog clicks,
     * run before the next step.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String toastAfterClick(Activity activity, int id) {
        // Reset first, so the text read afterwards belongs to this click and not to an earlier
        // toast.
        ShadowToast.reset();
        click(activity, id);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a photo with the camera (request 16), as the image source dialog starts it. */
    static void takePhoto(Activity activity, AppSession session) throws Exception {
        // Expects the image source dialog to be showing already; item 0 starts the camera.
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sources).clickOnItem(0);
        // The intent to answer is taken from the for-result queue, and the same start is also
        // drained from the plain started-activity queue, so later nextStarted calls do not see it.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        // A 300 by 200 PNG is written to the session's camera path before RESULT_OK arrives with
        // no data, so the activity must find the photo at that path.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(session.getCameraFilePath())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void signUpValidatesInOrderThenRegistersAndRefreshesMain() throws Exception {
        final MainActivity main = startMain();
        click(main, R.id.main_drawer_account);
        Intent signUp = nextStarted(main);
        final AccountActivity account = cover(AccountActivity.class, signUp);

        // With every field empty, the nickname is checked first.
        assertEquals(account.getString(R.string.ACCOUNT_ALERT_NICKNAME), toastAfterClick(account, R.id.account_and_login));
        ((EditText) account.findViewById(R.id.account_name)).setText("Mina");
        assertEquals(account.getString(R.string.ACCOUNT_ALERT_RESIDENCE), toastAfterClick(account, R.id.account_and_login));

        // Idling after each selection lets the sub spinner fill from the chosen class before index
        // 3 is set; that choice is shown as KT/KT_04.
        click(account, R.id.account_residence_selector);
        frame();
        ((Spinner) account.findViewById(R.id.residence_class)).setSelection(2);
        frame();
        ((Spinner) account.findViewById(R.id.residence_sub_class)).setSelection(3);
        frame();
        click(account, R.id.spinner_confirm);
        assertEquals(account.getString(R.string.KT) + "/" + account.getString(R.string.KT_04),
                ((TextView) account.findViewById(R.id.account_residence)).getText().toString());
        assertEquals(account.getString(R.string.ACCOUNT_ALERT_BIRTHDAY), toastAfterClick(account, R.id.account_and_login));

        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        click(account, R.id.account_birthday_selector);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 4 is shown as "05". Ten years back is too young, but the
        // next failure is the photo, so age is checked after it.
        picker.updateDate(thisYear - 10, 4, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        frame();
        assertEquals((thisYear - 10) + "/05/03", ((TextView) account.findViewById(R.id.account_birthday)).getText().toString());
        assertEquals(account.getString(R.string.ACCOUNT_ALERT_PHOTO), toastAfterClick(account, R.id.account_and_login));

        // The photo caution dialog is the one that has a dialog_yes_btn; it comes before the
        // source dialog.
        Callable<Boolean> caution = new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_yes_btn) != null;
            }
        };
        click(account, R.id.account_add_photo);
        waitFor("photo caution", caution);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_yes_btn).performClick();
        // Item 1 picks from the album. The content URI has no file path, and the photo alert that
        // follows shows the image from that stream was not taken as the photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent album = shadowOf(account).getNextStartedActivityForResult().intent;
        shadowOf(account).getNextStartedActivity();
        Uri pathless = Uri.parse("content://media/external/images/media/7");
        shadowOf(account.getContentResolver()).registerInputStream(pathless, new ByteArrayInputStream(Base64.getDecoder().decode(PNG)));
        shadowOf(account).receiveResult(album, Activity.RESULT_OK, new Intent().setData(pathless));
        assertEquals(account.getString(R.string.ACCOUNT_ALERT_PHOTO), toastAfterClick(account, R.id.account_and_login));

        click(account, R.id.account_add_photo);
        waitFor("photo caution", caution);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_yes_btn).performClick();
        // The camera photo is accepted: the delete button appears and the ten-year-old birthday
        // now fails the age check.
        takePhoto(account, session);
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_del_photo).getVisibility());
        assertEquals(account.getString(R.string.ACCOUNT_ALERT_AGE), toastAfterClick(account, R.id.account_and_login));

        click(account, R.id.account_gender_selector);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(account, R.id.account_birthday_selector);
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 10 is November, matching the "-11-20" checked on the server.
        picker.updateDate(thisYear - 30, 10, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        frame();
        click(account, R.id.account_and_login);
        // Registration is finished once the session has a user id and the sign-up screen is
        // closing.
        waitFor("registered", new Callable<Boolean>() {
            public Boolean call() {
                return session.hasUserId() && account.isFinishing();
            }
        });
        // Restarting the main screen makes it load the newly registered user.
        mainScreen.restart().resume();
        waitFor("main screen with the user's data", new Callable<Boolean>() {
            public Boolean call() {
                return session.getUserInfo() != null && main.findViewById(R.id.main_drawer_account).getVisibility() == View.GONE
                        && main.getSupportFragmentManager().findFragmentById(R.id.main_container).isResumed();
            }
        });
        assertEquals(1, server.userCount());
        JSONObject user = http(null, "user/" + session.getUserId()).getJSONObject("data");
        assertEquals(b64("Mina"), user.getString("nickname"));
        assertEquals("f", user.getString("gender"));
        // The value the server stores for the KT/KT_04 residence picked above.
        assertEquals(515, user.getInt("region"));
        assertTrue(user.getString("birth").startsWith((thisYear - 30) + "-11-20"));
        assertEquals(1, user.getJSONArray("profileImages").length());
        // A registered session no longer holds the "NONE" key.
        assertTrue(!session.getSessionKey().equals("NONE"));
        // The login gender is set from the user's data after it loads, so it is polled.
        waitFor("login gender from the user's data", new Callable<Boolean>() {
            public Boolean call() {
                return session.getLoginGender().equals("f");
            }
        });
    }

    /**
     * Waits for the user data and post permission before opening the tab, so my page is built from
     * loaded values.
     */
    private MainActivity openMyPage() throws Exception {
        final MainActivity main = startMain();
        waitFor("user data and status", new Callable<Boolean>() {
            public Boolean call() {
                return session.getUserInfo() != null && session.isPostAllowed();
            }
        });
        click(main, R.id.main_tab_mypage);
        waitFor("my page", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.mypage_username) != null;
            }
        });
        return main;
    }

    @Test
    public void myPageEditsPhotoAndNicknameThenPostsWithTheFourHourRule() throws Exception {
        // me[0] is used as the user id in the server paths below.
        final String[] me = signIn("Ken", "m");
        final MainActivity main = openMyPage();
        EditText name = (EditText) main.findViewById(R.id.mypage_username);
        assertEquals("Ken", name.getText().toString());
        // The nickname is read-only until main_action switches on edit mode.
        assertTrue(!name.isEnabled());
        click(main, R.id.main_action);
        assertTrue(name.isEnabled());
        click(main, R.id.my_thumbnail);
        takePhoto(main, session);
        name.setText("Kenji");
        click(main, R.id.main_action);
        waitFor("profile saved and shown again", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject user = http(null, "user/" + me[0]).getJSONObject("data");
                // The save is complete when the server has the new nickname and one image, edit
                // mode is off and the action button reads EDIT again.
                return user.getString("nickname").equals(b64("Kenji")) && user.getJSONArray("profileImages").length() == 1
                        && !session.isEditMode() && ((TextView) main.findViewById(R.id.main_action)).getText().toString().equals(main.getString(R.string.EDIT));
            }
        });
        assertEquals("Kenji", ((EditText) main.findViewById(R.id.mypage_username)).getText().toString());
        assertTrue(!main.findViewById(R.id.mypage_username).isEnabled());

        EditText message = (EditText) main.findViewById(R.id.mypage_editText);
        message.setText("Hello");
        // Five characters leave the counter at 25.
        assertEquals("25", ((TextView) main.findViewById(R.id.text_limit_count)).getText().toString());
        message.setText("");
        // An empty message is posted as the hint text, which the timeline check below confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(main, R.id.mypage_tsubuyaki_btn);
        final String success = main.getString(R.string.WRITE_SUCCESS);
        waitFor("posted", new Callable<Boolean>() {
            public Boolean call() {
                return server.postCount() == 1 && success.equals(alertMessage());
            }
        });
        JSONObject post = http(null, "timeline", "type", "3", "skip", "0", "limit", "20").getJSONArray("data").getJSONObject(0);
        assertEquals(b64(main.getString(R.string.TSUBUYAKI_HINT)), post.getString("comment"));

        // A second post soon after the first is refused with the four-hour message, and the server
        // still has one post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        message.setText("Again");
        click(main, R.id.mypage_tsubuyaki_btn);
        final String fourHours = main.getString(R.string.WRITE_FAILED_4HOUR);
        waitFor("4-hour answer", new Callable<Boolean>() {
            public Boolean call() {
                return fourHours.equals(alertMessage());
            }
        });
        assertEquals(1, server.postCount());
    }

    @Test
    public void myPageSaveValidatesInOrderAndRestoresTheField() throws Exception {
        final String[] me = signIn("Ken", "m");
        MainActivity main = openMyPage();
        click(main, R.id.main_action);
        EditText name = (EditText) main.findViewById(R.id.mypage_username);
        TextView residence = (TextView) main.findViewById(R.id.mapage_residence);
        TextView birthday = (TextView) main.findViewById(R.id.mypage_birthday);
        String region = residence.getText().toString();

        // Whitespace alone counts as no nickname, and the failed save puts back the saved value
        // "Ken".
        name.setText("  ");
        assertEquals(main.getString(R.string.ACCOUNT_ALERT_NICKNAME), toastAfterClick(main, R.id.main_action));
        assertEquals("Ken", name.getText().toString());
        residence.setText("");
        assertEquals(main.getString(R.string.ACCOUNT_ALERT_RESIDENCE), toastAfterClick(main, R.id.main_action));
        assertEquals(region, residence.getText().toString());
        birthday.setText("");
        assertEquals(main.getString(R.string.ACCOUNT_ALERT_BIRTHDAY), toastAfterClick(main, R.id.main_action));
        // Each rejected field is restored to the saved value, here the signed-in user's birthday.
        assertEquals("1990/04/05", birthday.getText().toString());
        birthday.setText((Calendar.getInstance().get(Calendar.YEAR) - 10) + "/01/01");
        assertEquals(main.getString(R.string.ACCOUNT_ALERT_AGE), toastAfterClick(main, R.id.main_action));
        assertEquals("1990/04/05", birthday.getText().toString());
        // Failed saves leave the page in edit mode.
        assertTrue(session.isEditMode());

        // The recorded requests are used at the end to count the update calls.
        final List<String> requests = recordRequests(0);
        birthday.setText((Calendar.getInstance().get(Calendar.YEAR) - 10) + "/01/01");
        String saved = main.getString(R.string.KT) + "/" + main.getString(R.string.KT_04);
        residence.setText(saved);
        // Saving through the region picker runs the same checks: confirming keeps the typed
        // residence, and the dialog's positive button fails on the ten-year-old birthday and
        // restores it.
        click(main, R.id.mapage_residence);
        frame();
        click(main, R.id.mypage_region_confirm);
        assertEquals(saved, residence.getText().toString());
        ShadowToast.reset();
        // Reset so the toast read after idling comes from this save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.ACCOUNT_ALERT_AGE), ShadowToast.getTextOfLatestToast());
        assertEquals("1990/04/05", birthday.getText().toString());
        // The birthday is already back to its valid value, so this save goes through with the new
        // nickname.
        name.setText("Kenta");
        click(main, R.id.mypage_region_confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("saved with valid fields", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return http(null, "user/" + me[0]).getJSONObject("data").getString("nickname").equals(b64("Kenta"));
            }
        });
        // Only the valid save reached the server; none of the rejected attempts sent an update.
        assertEquals(1, count(requests, "/3/user/update"));
    }

}
