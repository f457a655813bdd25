/*
 * Lists the user's saved chat macros, which the session returns as a map keyed by list position
 * written as a string ("0", "1", ...). Tapping a row passes its macro text, info and index to the
 * chat room in the foreground, then closes this screen. A long press asks whether to delete that
 * row and reloads the list after a successful delete. The write button opens AddMacro_Activity.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Macro_Activity extends BaseActivity implements View.OnClickListener{
    private final String screenName = "Macro_Activity";
    private final String category = "MACRO";

    /**
     * Rows are looked up by String.valueOf(position), so every row position needs a matching key.
     */
    private HashMap<String, JSONObject> macros;

    private ImageView backButton;
    private FrameLayout writeMacroButton;
    private ListView macroList;

    private MacroAdapter adapter;

    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Holds the delete dialog currently shown, which its buttons dismiss through this field. Each
     * long press replaces it.
     */
    private AlertDialog currentDialog = null;

    @Override
    protected void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
        setContentView(R.layout.activity_chat_macro_list);
        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

        backButton = (ImageView) findViewById(R.id.settings_back);
        backButton.setOnClickListener(this);

        writeMacroButton = (FrameLayout) findViewById(R.id.goto_write_macro);
        writeMacroButton.setOnClickListener(this);

        macroList = (ListView) findViewById(R.id.chat_macro_list);

        try {
            // If loading throws, macros stays null and the adapter is built with null.
            macros = AppSession.peekInstance().loadMacrosIfNeeded();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter = new MacroAdapter(this, macros);
        macroList.setAdapter(adapter);

        setListeners();

        AppSession.peekInstance().setLastActivity(this);

        trackEvent(screenName, category, "CHAT MACRO_PAGE", " OPEN ");
    }

    /**
     * Clears the current map, reloads it from the session and pushes the result to the adapter. If
     * loading throws, the map has already been cleared by then.
     */
    public void refreshMacroList() throws JSONException {
        macros.clear();
        macros = AppSession.peekInstance().loadMacrosIfNeeded();
        refreshList();
    }

    private void refreshList() {
        // The worker thread only hands the update to the UI thread, and the adapter is changed
        // there.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateMacros(macros);
                    }
                });
            }
        });

        t.start();
    }

    /**
     * Builds, but does not show, a non-cancelable confirmation for deleting the row at index.
     */
    private AlertDialog createDeleteDialog(final int index) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getResources().getString(R.string.DELETE_MACRO));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.DEL_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The list is reloaded only when the session reports a successful delete. The
                    // dialog closes in every case, including after a JSON error.
                    if (AppSession.peekInstance().deleteChatMacro(index)) {
                        trackEvent(screenName, category, "CHAT MACRO_DEL", " OK : " + String.valueOf(index));
                        refreshMacroList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissDialog(currentDialog);
            }
        });

        dialogBuilder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                trackEvent(screenName, category, "CHAT MACRO_DEL", " CANCEL ");
                dismissDialog(currentDialog);
            }
        });

        return dialogBuilder.create();
    }

    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void setListeners() {
        macroList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The foreground activity must be a chat room for this cast to succeed.
                ChatRoom_Activity chatRoom = (ChatRoom_Activity) AppSession.peekInstance().getForegroundActivity();

                try {
                    JSONObject data = new JSONObject();
                    // If the row lacks macro or info, the exception skips applyMacro, but the
                    // screen still finishes further down.
                    data.put("macro", macros.get(String.valueOf(position)).getString("macro"));
                    data.put("info", macros.get(String.valueOf(position)).getString("info"));
                    data.put("index", String.valueOf(position));

                    chatRoom.applyMacro(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    trackEvent(screenName, category, "CHAT MACRO", "SET CHAT ROOM EDIT TEXT : " + macros.get(String.valueOf(position)).getString("macro"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        macroList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                currentDialog = createDeleteDialog(position);
                currentDialog.show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.settings_back:
                trackEvent(screenName, category, "CHAT MACRO_PAGE", " CLOSE ");
                finish();
            break;

            case R.id.goto_write_macro:
                Intent intent = new Intent(this, AddMacro_Activity.class);
                // NO_HISTORY keeps the write screen out of the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            break;
        }
    }
}
