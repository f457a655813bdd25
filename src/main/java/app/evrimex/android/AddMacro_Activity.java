/*
 * Lets the user type a new chat macro and appends it to the stored list. The keyboard opens on
 * entry. Saving rejects empty text or text over 20 characters with a caution dialog. After a
 * successful save, the macro list on the previous screen refreshes and this page closes.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;

public class AddMacro_Activity extends BaseActivity implements View.OnClickListener {
	
	private final String screenName = "AddMacro_Activity";
	private final String category = "ADD MACRO";
	
	private InputMethodManager inputMethodManager;
	
	private EditText macroInput;
	private ImageView backButton;
	private TextView saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_macro);

		overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

		backButton = (ImageView) findViewById(R.id.settings_back);
		backButton.setOnClickListener(this);
		
		macroInput = (EditText) findViewById(R.id.add_macro_input);
		saveButton = (TextView) findViewById(R.id.macro_save);
		saveButton.setOnClickListener(this);
		macroInput.requestFocus();
		
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open so typing can start at once on the focused input.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		trackEvent(screenName, category, "CHAT MACRO PAGE", "OPEN");
	}

	/**
	 * The dialog's only button cancels it and keeps the page open.
	 */
	private void showCautionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.CHAT_MACRO_ADD_CAUTION_POPUP))
			   .setCancelable(false)
			   .setPositiveButton(getResources().getString(R.string.CONFIRM), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   dialog.cancel();
				   }
			   });
		AlertDialog dialog = builder.create();
		dialog.show();
		// The message view is looked up after show(), once the dialog's content exists, so its
		// text can be centered.
		TextView messageText  = (TextView) dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}
	
	private void hideKeyboard() {
		inputMethodManager.hideSoftInputFromWindow(macroInput.getWindowToken(), 0);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.settings_back :
				// The keyboard is hidden only while the input method is accepting text, before the
				// page closes.
				if(inputMethodManager.isAcceptingText()) {
					hideKeyboard();
				}
				trackEvent(screenName, category, "CHAT MACRO PAGE", "CLOSE");
				finish();
				break;
			case R.id.macro_save :
				// Both the empty case and the over-20 case show the same caution dialog. For
				// example, a 21-character macro is refused just like an empty one.
				if (macroInput.getText().toString().equals("")) {
					showCautionDialog();
				} else {
					if (macroInput.getText().toString().length() <= 20) {
						try {
							// The index is the current macro count, so the new entry is appended.
							// With 3 stored macros it is saved at index 3. The last activity is
							// then cast to Macro_Activity to refresh its list.
							AppSession.peekInstance().saveChatMacro(AppSession.peekInstance().readChatMacros().size(), macroInput.getText().toString());
							if(inputMethodManager.isAcceptingText()) {
								hideKeyboard();
							}
							((Macro_Activity)AppSession.peekInstance().getLastActivity()).refreshMacroList();
							
							trackEvent(screenName, category, "ADD NEW MACRO", "SUCCESS");
							
							finish();
						} catch (JSONException e) {
							// The macro is not saved; the page stays open for another try.
							e.printStackTrace();
							Toast.makeText(this, R.string.ERROR, Toast.LENGTH_SHORT).show();
						}
					} else {
						showCautionDialog();
					}
				}
				break;
			default :
				break;
		
		}
	}

}
