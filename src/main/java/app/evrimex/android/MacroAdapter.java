/*
 * Adapter that shows macros as single-line text rows. Row n looks up key "n" in the map, so the
 * keys must run "0", "1" and so on without gaps. A missing key gives an empty row. A null map
 * shows no rows, and updateMacros swaps in a new map and redraws.
 */
package app.evrimex.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One row per chat macro, in key order "0".."n-1"; each row shows the macro's text.
 */
public class MacroAdapter extends BaseAdapter {

    private Activity activity;
    private HashMap<String, JSONObject> macros;

    public MacroAdapter(Activity activity, HashMap<String, JSONObject> macros) {
        this.activity = activity;
        this.macros = macros;
    }

    @Override
    public int getCount() {
        // A null map counts as empty, so getView is never asked for a row.
        return macros == null ? 0 : macros.size();
    }

    @Override
    public Object getItem(int position) {
        return macros.get(String.valueOf(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // A key missing from the map gives a blank row instead of an exception.
        JSONObject macro = macros.get(String.valueOf(position));
        ((TextView) convertView).setText(macro == null ? "" : macro.optString("macro"));
        return convertView;
    }

    public void updateMacros(HashMap<String, JSONObject> macros) {
        // The new map replaces the reference, and the list redraws from it.
        this.macros = macros;
        notifyDataSetChanged();
    }
}
