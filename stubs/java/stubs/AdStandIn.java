package stubs;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the ad networks (banners, interstitials, video), which are not rebuilt here: a
 * banner is a plain placeholder view naming the picked network; interstitial and video ads load
 * at once and are only logged when shown.
 */
public class AdStandIn {

    private boolean loaded = false;

    public static View banner(Context context, String network) {
        TextView banner = new TextView(context);
        banner.setText("AD " + network);
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.DKGRAY);
        banner.setBackgroundColor(Color.LTGRAY);
        return banner;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        loaded = true;
    }

    public void show() {
        Log.d("AdStandIn", "interstitial shown");
        loaded = false;
    }

    public void showVideo(int placement) {
        Log.d("AdStandIn", "video ad shown, placement " + placement);
    }
}
