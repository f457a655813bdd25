package app.evrimex.android;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen metrics of the given activity.
 */
public class DisplayHelper {

    private Activity activity;

    public DisplayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The width of the activity's display in pixels.
     */
    public int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
