/*
 * Shows the session's chat room map in a list, with an empty view, a non-selectable footer,
 * pull-to-refresh at the top, end-of-list paging and bottom nav swipes. onScroll sets the
 * session's page-loading flag and asks MainActivity for another page. reloadData clears the flag,
 * and stopRefreshing turns paging back on. A row tap is throttled to one per second and only opens
 * a chat when the drawer is closed and delete mode is off.
 */
package app.evrimex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists chat rooms from the chat room map. Tapping a row opens ChatRoom_Activity for the other party
 * of that conversation.
 */
public class OsusumeFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private View footerView;
    private LinearLayout footerChild;
    private ListView listView;

    // List Options
    private int itemWidth;

    private SwipeRefreshLayout swipeLayout;
    private Resources resources;

    private float spacing;
    private DisplayHelper displayHelper;
    private ChatRoomListAdapter listAdapter;

    private long lastClickTime = 0;

    @Override
    public void onResume() {
        super.onResume();
        // The list starts able to page, whatever list reached its end before.
        AppSession.peekInstance().setPagingEnabled(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.three_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.osusume);
        View emptyView = rootView.findViewById(android.R.id.empty);
        // The empty view shows in place of the list while the adapter has no rows.
        listView.setEmptyView(emptyView);

        displayHelper = new DisplayHelper(AppSession.peekInstance().getMainActivity());
        resources = getResources();
        spacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.getDisplayMetrics());
        // Four items and five 5dp gaps fill the screen width. At density 3 on a 1080px screen this
        // gives (1080 - 75) / 4, stored as 251.
        itemWidth = (int) ((displayHelper.getScreenWidth() - spacing * 5) / 4);

        // Inflated with the current activity's inflater and no parent, so the footer keeps no
        // layout params from a root until the list adds it.
        footerView = AppSession.peekInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.listview_footer, null, false);
        footerChild = (LinearLayout) footerView.findViewById(R.id.footer_child);

        // Single-element arrays let the anonymous touch listener change these captured locals
        // between touch events.
        final boolean[] needStart = { true };
        final boolean[] moved = { false };
        final float[] startY = { 0.0f };
        final float[] endY = { 0.0f };

        // The adapter gets the session's chat room map itself, so refresh and reload show later
        // changes to that map.
        listAdapter = new ChatRoomListAdapter(
                AppSession.peekInstance().getMainActivity(),
                AppSession.peekInstance().getChatRoomMap(),
                itemWidth);

        // The footer is added before setAdapter; older Android versions throw if a footer is added
        // after an adapter is set. It is not selectable, so a tap on it opens no room.
        listView.addFooterView(footerView, null, false);

        if (AppSession.peekInstance().getMainActivity().equals(AppSession.peekInstance().getMainActivity())) {
            Activity activity = AppSession.peekInstance().getMainActivity();
            try {
                ((MainActivity) activity).scrollCurrentFragment();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swype_layout);
        swipeLayout.setOnRefreshListener(this);

        listView.setOnScrollListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // startY comes from the first MOVE of a gesture and endY from UP; a gesture with
                // no MOVE changes nothing.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        endY[0] = motionEvent.getY();
                        needStart[0] = true;

                        if (moved[0]) {
                            // There is no minimum distance here, unlike the home tab's 10px, so
                            // any net upward movement hides the bottom nav and any downward
                            // movement shows it.
                            if (startY[0] > endY[0]) {
                                // ... swiped up
                                if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                                    ((MainActivity) AppSession.peekInstance().getMainActivity()).setBottomNavVisible(false);
                                }
                            } else if (startY[0] < endY[0]) {
                                // ... swiped down
                                if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                                    ((MainActivity) AppSession.peekInstance().getMainActivity()).setBottomNavVisible(true);
                                }
                            }
                        }

                        // Values are reset after every UP so the next gesture's first MOVE records
                        // a new start.
                        startY[0] = 0.0f;
                        endY[0] = 0.0f;
                        moved[0] = false;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        moved[0] = true;

                        if (needStart[0]) {
                            startY[0] = motionEvent.getY();
                            needStart[0] = false;
                        }

                        break;
                    }
                }
                // Returning false keeps the event unconsumed, so scrolling and row clicks still
                // reach the ListView.
                return false;
            }
        });
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // prevent double-trigger
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                else{
                    lastClickTime = SystemClock.elapsedRealtime();
                }

                Activity context = AppSession.peekInstance().getMainActivity();
                // context already holds the main activity, so this reassignment leaves it
                // unchanged.
                if (context.equals(AppSession.peekInstance().getMainActivity())) {
                    context = AppSession.peekInstance().getMainActivity();
                }

                // Navigation happens only while the drawer is closed and delete mode is off.
                if (!AppSession.peekInstance().isDrawerOpen() && !AppSession.peekInstance().isDeleteMode()) {

                    // The bottom bar is shown unless it is already shown on the home tab; in every
                    // other case showBottomBar is called.
                    if (((MainActivity) context).isBottomBarShown()) {
                        if (!((MainActivity) context).isHomeTab()) {
                            ((MainActivity) context).showBottomBar();
                        }
                    } else {
                        ((MainActivity) context).showBottomBar();
                    }

                    // The intent is built from the main activity rather than this fragment's
                    // context.
                    Intent intent = new Intent(AppSession.peekInstance().getMainActivity(), ChatRoom_Activity.class);
                    try {
                        // The chat room map is keyed by row position as a string. If the current user
                        // is the recipient (toId), the chat opens with the sender's fields;
                        // otherwise it uses the recipient's. Nicknames are Base64-decoded, while
                        // ids and photo URLs pass through unchanged.
                        if (AppSession.peekInstance().getChatRoomMap().get(String.valueOf(i)).getString("toId").equals(String.valueOf(AppSession.peekInstance().getUserId()))) {
                            intent.putExtra("user_name", AppSession.peekInstance().decodeBase64(AppSession.peekInstance().getChatRoomMap().get(String.valueOf(i)).getString("fromNickname")));
                            intent.putExtra("user_id", AppSession.peekInstance().getChatRoomMap().get(String.valueOf(i)).getString("fromId"));
                            intent.putExtra("user_profile_photo", AppSession.peekInstance().getChatRoomMap().get(String.valueOf(i)).getString("fromProfileURL"));
                        } else {
                            intent.putExtra("user_name", AppSession.peekInstance().decodeBase64(AppSession.peekInstance().getChatRoomMap().get(String.valueOf(i)).getString("toNickname")));
                            intent.putExtra("user_id", AppSession.peekInstance().getChatRoomMap().get(String.valueOf(i)).getString("toId"));
                            intent.putExtra("user_profile_photo", AppSession.peekInstance().getChatRoomMap().get(String.valueOf(i)).getString("toProfileURL"));
                        }

                    } catch (UnsupportedEncodingException e) {
                        // When decoding or a JSON key fails, the error is only printed and the
                        // chat still opens with the extras put before the failure.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // With FLAG_ACTIVITY_NEW_TASK the chat activity starts in a new task unless a
                    // task for it already exists.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh asks MainActivity to reload the current page, and stopRefreshing later
        // ends the spinner.
        if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
            ((MainActivity) AppSession.peekInstance().getMainActivity()).refreshCurrentPage();
        }
    }

    public void setFooterMargin(int value) {
        if (Locale.getDefault().toString().equals("ja_JP") || Locale.getDefault().toString().equals("ja") || Locale.getDefault().toString().equals("ja_jp") || Locale.getDefault().toString().equals("JA")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerChild.getLayoutParams();
            // converts the given dp value to pixels for the bottom margin
            Resources r = getResources();
            // For example, 50 dp at density 3 gives a bottom margin of 150px.
            int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics()));
            params.bottomMargin = px;
            footerChild.setLayoutParams(params);
        }
    }

    public void refreshAdapter() {
        // Only the adapter's selection is cleared here; the page-loading flag is left as it is.
        listAdapter.clearSelection();
    }

    /**
     * Clearing the page-loading flag lets onScroll request the next page again.
     */
    public void reloadData() {
        listAdapter.refresh();
        AppSession.peekInstance().setPageLoading(false);
    }

    public void updateAdapter() {
        // Unlike reloadData, this leaves the page-loading flag as it is, so a pending page still
        // blocks onScroll.
        listAdapter.reload();
    }

    public void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        // Paging is turned back on along with ending the refresh spinner, which is one of the
        // conditions onScroll needs.
        AppSession.peekInstance().setPagingEnabled(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Same end-of-list rule as the home tab, but it needs at least 10 chat room map entries
        // instead of 20.
        if (firstVisibleItem >= (totalItemCount - visibleItemCount) && totalItemCount != 0
                && !AppSession.peekInstance().isPageLoading() && AppSession.peekInstance().isPagingEnabled()
                && AppSession.peekInstance().getChatRoomMap().size() > 9) {
            // The flag is set before the request so that later scroll callbacks cannot ask for the
            // same page again.
            AppSession.peekInstance().setPageLoading(true);
            if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                ((MainActivity) AppSession.peekInstance().getMainActivity()).updateCurrentPage();
            }
        } else {
            // Pull-to-refresh is allowed only when the first row sits flush at the top; elsewhere
            // a downward drag scrolls the list.
            if (firstVisibleItem == 0 && view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0) {
                swipeLayout.setEnabled(true);
            } else {
                swipeLayout.setEnabled(false);
            }
        }
    }

}
