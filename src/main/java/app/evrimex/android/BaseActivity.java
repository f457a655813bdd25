/*
 * Base class for the app's screens. Each lifecycle callback passes the activity on to the
 * AppSession singleton, and resume and pause also set the shared MainActivity.isVisible flag. A
 * screen gets one progress dialog, created the first time it is shown and reused after that. The
 * class also wraps the analytics, banner and ad calls so subclasses make them through plain
 * methods. Session hooks run after super on create, start and resume, but before super on pause
 * and destroy.
 */
package app.evrimex.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import stubs.AdStandIn;
import stubs.AnalyticsStandIn;

/**
 * The app's screens: keeps AppSession's current activity and lifecycle hooks up to date, owns
 * the screen's progress dialog, and reaches analytics and ads (stand-ins here) for its subclasses.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Stays null until the first showProgress and is then kept for reuse, which is what
     * hasProgress reports.
     */
    private ProgressDialog progressDialog = null;
    private AdStandIn ad = new AdStandIn();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is attached to the session before the created hook is passed on.
        AppSession.peekInstance().onActivityAttached(this);
        AppSession.peekInstance().onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppSession.peekInstance().onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every screen writes this one static flag, true here and false in onPause. In the usual
        // order, where one screen pauses before the next resumes, the flag ends true while any app
        // screen is in front.
        MainActivity.isVisible = true;
        AppSession.peekInstance().setCurrentActivity(this);
        AppSession.peekInstance().updateSuspendFlag(this, false);
        AppSession.peekInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        // Cleared and the session's suspend flag set before super.onPause runs.
        MainActivity.isVisible = false;
        AppSession.peekInstance().updateSuspendFlag(this, true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AppSession.peekInstance().onActivityDestroyed(this);
        super.onDestroy();
    }

    protected boolean hasProgress() {
        return progressDialog != null;
    }

    protected boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    protected void showProgress() {
        // Created lazily and not cancelable, so the back key cannot close it; only dismissProgress
        // does.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    protected void dismissProgress() {
        // Does nothing if showProgress never ran; the dialog object is kept for the next
        // showProgress.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    protected void trackEvent(String screen, String category, String action, String label) {
        AnalyticsStandIn.track(screen, category, action, label);
    }

    /**
     * kind 1 is a top banner, 2 a bottom one; the network is AppSession's weighted ad pick.
     */
    protected void showBanner(int kind, LinearLayout layout) {
        // The default network name is used when the weighted pick throws; otherwise the pick's
        // first element names the network.
        String network = "nend";
        try {
            network = AppSession.peekInstance().pickRatioEntry()[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Old views are removed first, so repeated calls leave a single banner in the layout.
        layout.removeAllViews();
        layout.addView(AdStandIn.banner(this, network));
    }

    protected boolean isAdEnabled() {
        return ad.isEnabled();
    }

    protected boolean isAdLoaded() {
        return ad.isLoaded();
    }

    protected void loadAd() {
        ad.load();
    }

    protected void showAd() {
        ad.show();
    }

    protected void showVideoAd(int placement) {
        ad.showVideo(placement);
    }
}
