/*
 * Holds a string-to-integer map whose entries can be dropped after a delay.
 */
package app.evrimex.android;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public class DelayedCache {
    final String tag = "evriMexProd_Util";
    private Context context = null;

    private HashMap<String,Integer> cache = new HashMap<>();


    public DelayedCache(Context context) {
        this.context = context;

        this.cache.clear();
    }

    private void ensureCache() {
        if(cache == null) {
            cache = new HashMap<String, Integer>();
        }
    }
    public void removeLater(final String key, int delay) {
        // A no-argument Handler binds to the calling thread's Looper, so removeLater must be
        // called on a thread that has one, and the removal runs on that thread after delay
        // milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureCache();
                cache.remove(key);
            }
        }, delay);
    }

}
