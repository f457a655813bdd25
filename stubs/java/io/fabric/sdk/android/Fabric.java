package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, the crash reporter's host, a service that can't be had here: starting it
 * only logs the kits.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "stand-in started with " + kits.length + " kit(s)");
    }
}
