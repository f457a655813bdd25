/*
 * Settings menu that opens the push, about and other-options screens, and closes on back. Each
 * sub-screen starts with NO_HISTORY, so it leaves the back stack once the user moves away from it.
 * On create the menu registers itself as the session's bound activity.
 */
package app.evrimex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView pushButton;
    private TextView aboutButton;
    private TextView etcButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

        pushButton = (TextView) findViewById(R.id.settings_push);
        aboutButton = (TextView) findViewById(R.id.settings_about);
        etcButton = (TextView) findViewById(R.id.settings_etc);
        backButton = (ImageView) findViewById(R.id.settings_back);

        pushButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        etcButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        AppSession.peekInstance().setBoundActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.settings_back:
                finish();
            break;

            case R.id.settings_about:
                Intent aboutIntent = new Intent(this, About_Activity.class);
                // With NO_HISTORY, a sub-screen is also finished if the user leaves it another
                // way, for example by going home.
                aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(aboutIntent);
            break;

            case R.id.settings_push:
                // Push_Activity saves any changes when it is closed and then returns here.
                Intent pushIntent = new Intent(this, Push_Activity.class);
                pushIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(pushIntent);
            break;

            case R.id.settings_etc:
                Intent etcIntent = new Intent(this, Etc_Activity.class);
                etcIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(etcIntent);
            break;
        }
    }
}
