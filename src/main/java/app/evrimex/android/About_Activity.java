/*
 * Shows the about screen with a back control and two document links, and logs every tap through
 * trackEvent before acting on it. Back logs a close event and finishes the activity. Each link
 * passes a fixed document id to openDocument, which asks the current AppSession to prepare that
 * document. If preparing throws IOException, a short error toast is shown instead.
 */
package app.evrimex.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class About_Activity extends BaseActivity implements View.OnClickListener {
    private final String tag = "About_Activity";
    private final String screenName = "ABOUT";

    private ImageView backButton;
    private TextView eulaLink;
    private TextView policyLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        // Sets the slide animations used for the transition into this screen.
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

        // All three views share this activity as their click listener, and onClick tells them
        // apart by view id.
        backButton = (ImageView) findViewById(R.id.settings_back);
        backButton.setOnClickListener(this);

        eulaLink = (TextView) findViewById(R.id.open_eula);
        eulaLink.setOnClickListener(this);

        policyLink = (TextView) findViewById(R.id.open_policy);
        policyLink.setOnClickListener(this);

        // onCreate runs again whenever the activity is recreated, so the open event can be logged
        // more than once per visit.
        trackEvent(this.tag, this.screenName, "ABOUT PAGE OPEN", "");
    }

    /**
     * Open the requested document.
     *
     * @param documentId the id of the document to open (0 = EULA, 1 = policy)
     */
    protected void openDocument(final int documentId) {
        // An IOException is printed and told to the user; the screen stays open for another try.
        try {
            AppSession.peekInstance().prepareDocument(documentId);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handle the clicks on screen
     */
    @Override
    public void onClick(View v) {
        // Any id without a case falls through with nothing done, and only the three views
        // registered in onCreate route clicks here.
        switch (v.getId()) {
            case R.id.settings_back: //click on back button
                trackEvent(this.tag, this.screenName, "ABOUT PAGE CLOSE", "");
                finish();
                break;
            case R.id.open_eula:
                trackEvent(this.tag, this.screenName, "OPEN EULA DOCUMENT", "");
                openDocument(0);
                break;
            case R.id.open_policy:
                trackEvent(this.tag, this.screenName, "OPEN POLICY DOCUMENT", "");
                openDocument(1);
                break;
        }
    }
}
