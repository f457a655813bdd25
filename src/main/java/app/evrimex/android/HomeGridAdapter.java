/*
 * Adapter whose list rows each hold four cells. The row count is the user count divided by four,
 * rounded up. For example, 10 users make 3 rows, and the last row shows 2 users and hides 2 cells.
 * getView sets each cell's size and loads the user's image into it with Glide, cropped to a
 * circle. A tap opens that user's detail through MainActivity.openUserDetailById.
 */
package app.evrimex.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * The home grid: four users a row, each a round thumbnail that opens that user's detail page.
 * The list is held as passed, so refresh() shows changes made to it.
 */
public class HomeGridAdapter extends BaseAdapter {

    private static final int COLUMNS = 4;
    /**
     * Cell view ids in column order; the length must equal COLUMNS, because getView indexes this
     * array by column.
     */
    private static final int[] CELL_IDS = {R.id.home_grid_0, R.id.home_grid_1, R.id.home_grid_2, R.id.home_grid_3};

    private Activity activity;
    private ArrayList<UserProfile> users;
    private int itemWidth;

    public HomeGridAdapter(Activity activity, ArrayList<UserProfile> users, int itemWidth) {
        this.activity = activity;
        this.users = users;
        this.itemWidth = itemWidth;
    }

    @Override
    public int getCount() {
        // Ceiling division: 10 users give (10 + 3) / 4 = 3 rows, 8 give 2, and 0 give none.
        return (users.size() + COLUMNS - 1) / COLUMNS;
    }

    @Override
    public Object getItem(int row) {
        // The item for a row is its first user only.
        return users.get(row * COLUMNS);
    }

    @Override
    public long getItemId(int row) {
        return row;
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        // Recycled row views are reused; the loop resets every cell's size, visibility and
        // listener, so nothing from an earlier row carries over.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.home_grid_item, parent, false);
        }
        ApiClient.registerImageClient(activity.getApplicationContext());

        for (int column = 0; column < COLUMNS; column++) {
            RoundView cell = (RoundView) convertView.findViewById(CELL_IDS[column]);
            // Each cell is a square itemWidth pixels wide with 5-pixel margins on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemWidth);
            params.setMargins(5, 5, 5, 5);
            cell.setLayoutParams(params);
            int index = row * COLUMNS + column;
            // Cells past the list end are INVISIBLE rather than GONE, so they keep their space and
            // the last row stays aligned. Their listener is cleared so a recycled cell cannot open
            // the user it showed before.
            if (index >= users.size()) {
                cell.setVisibility(View.INVISIBLE);
                cell.setOnClickListener(null);
                continue;
            }
            final UserProfile user = users.get(index);
            cell.setVisibility(View.VISIBLE);
            cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The click casts the activity to MainActivity, so this adapter works only inside that
            // screen.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).openUserDetailById(String.valueOf(user.getId()));
                }
            });
            // The URL is the server image base plus the user's image path. The placeholder shows
            // while the image loads and nothumb shows on error, and the image is sized to 200 by
            // 200 and cut round.
            Glide.with(activity).load(ApiClient.serverUrl("https://images.example/3/") + user.getProfileImage())
                    .placeholder(R.mipmap.loading_place_holder).error(R.mipmap.nothumb).override(200, 200)
                    .transform(new CircleTransform(activity)).into(cell);
        }
        return convertView;
    }

    public void refresh() {
        // For the case where the same list object was changed in place; a replaced list needs
        // reload.
        notifyDataSetChanged();
    }

    /**
     * Takes AppSession's home users again, for when it was replaced rather than changed.
     */
    public void reload() {
        users = AppSession.peekInstance().getHomeUsers();
        notifyDataSetChanged();
    }
}
