package stubs;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events are only logged.
 */
public final class AnalyticsStandIn {

    private AnalyticsStandIn() {
    }

    public static void track(String screen, String category, String action, String label) {
        Log.d("Analytics", screen + " | " + category + " | " + action + " | " + label);
    }
}
