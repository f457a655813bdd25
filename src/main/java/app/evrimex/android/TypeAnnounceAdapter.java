/*
 * Adapts a list of UserItem values into rows, each showing a round thumbnail with a gender icon.
 * The thumbnail is sized to four fifths of the column width. getView reuses recycled rows through
 * a ViewHolder, and refreshData redraws the rows after the caller changes the list.
 */
package app.evrimex.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TypeAnnounceAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<UserItem> items = new ArrayList<UserItem>();
    private int columnWidth;

    public TypeAnnounceAdapter(Activity activity, ArrayList<UserItem> items, int columnWidth) {
        this.activity = activity;
        // The caller's list itself is kept, so changes made to it show up after refreshData.
        this.items = items;
        this.columnWidth = columnWidth;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        // The inflater is fetched once, on the first getView, and reused after that.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout.LayoutParams params;
        // A new row is inflated only when there is no recycled view; a recycled one returns its
        // holder through the tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.type_announce_item, null);

            holder.thumbnail = (RoundView) convertView
                    .findViewById(R.id.type_thumbnail);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only "f" picks the female icon and any other value picks the male one. Gender must not
        // be null, since equals is called on it.
        if (items.get(position).getGender().equals("f")) {
            holder.thumbnail.setImageResource(R.mipmap.follow_female);
        } else {
            holder.thumbnail.setImageResource(R.mipmap.follow_male);
        }

        // image view
        holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Integer division comes first: a column width of 251 gives 251 / 5 = 50, so the thumbnail
        // is 200 by 200 pixels.
        params = new LinearLayout.LayoutParams((columnWidth / 5) * 4, (columnWidth / 5) * 4);
        holder.thumbnail.setLayoutParams(params);

        return convertView;
    }

    public void refreshData() {
        notifyDataSetChanged();
    }

    class ViewHolder {
        public RoundView thumbnail;
    }
}
