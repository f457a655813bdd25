/*
 * Shows a splash layout for two seconds, then starts MainActivity and finishes. All extras of the
 * launching intent are copied across, such as the type and frm values from a notification.
 */
package app.evrimex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public class SplashActivity extends android.app.Activity {

    @Override
    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.activity_splash);

        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);

                finish();
            }
        };
        // The message is delivered after 2000 ms on the looper of the thread that created the
        // handler, here the main thread.
        mHandler.sendEmptyMessageDelayed(0, 2000);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches the default handling, so it cannot close the splash. All other keys
        // are passed through.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;
        else
            return super.onKeyDown(keyCode, event);
    }
}
