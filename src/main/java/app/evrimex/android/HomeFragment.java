/*
 * Shows the home users in a list whose width is split into four columns, with paging at the end of
 * the list, pull-to-refresh at the top and a bottom nav hidden or shown by vertical swipes. State
 * shared with the other tabs lives in AppSession: onScroll sets the page-loading flag and asks
 * MainActivity for the next page. reloadData clears that flag again and stopRefreshing turns
 * paging back on. Refresh and paging requests go to MainActivity only when this fragment's
 * activity is the session's main activity.
 */
package app.evrimex.android;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class HomeFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private ListView gridView;
    private View footerView;
    private LinearLayout footerLayout;

    // Grid Options
    private int itemWidth;
    private ArrayList<String> items = new ArrayList<String>();
    /**
     * loadThreshold is derived as one more than the page size: 47.
     */
    private final int pageSize = 46;
    private final int loadThreshold = pageSize + 1;

    private int currentPageSize = pageSize;
    private boolean canLoadMore = true;
    private long lastLoadTime = 0;
    private HomeGridAdapter homeAdapter;

    private SwipeRefreshLayout swipeLayout;
    private Resources resources;

    private float spacing;
    private DisplayHelper displayHelper;

    @Override
    public void onResume() {
        super.onResume();
        // The list starts able to page, whatever list reached its end before.
        AppSession.peekInstance().setPagingEnabled(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false);

        gridView = (ListView) rootView.findViewById(R.id.gridView);
        footerView = AppSession.peekInstance().getMainActivity().getLayoutInflater().inflate(R.layout.listview_footer, null, true);
        footerLayout = (LinearLayout) footerView.findViewById(R.id.footer_child);

        displayHelper = new DisplayHelper(AppSession.peekInstance().getMainActivity());
        resources = getResources();
        spacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.getDisplayMetrics());
        // Four items and five 5dp gaps fill the screen width. At density 3 on a 1080px screen,
        // spacing is 15px and the item width is (1080 - 75) / 4 = 251.25, cast down to 251.
        itemWidth = (int) ((displayHelper.getScreenWidth() - spacing * 5) / 4);
        // Stored in the session so other code can size grid items with the same width.
        AppSession.peekInstance().setGridItemWidth(itemWidth);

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

        return showList(rootView);
    }

    private View showList(View rootView) {
        gridView.setVisibility(View.VISIBLE);
        return setupListView(rootView);
    }

    public void refreshAdapter() {
        // homeAdapter exists only after onCreateView has run setupListView, so this and reloadData
        // need the view to be created first.
        homeAdapter.refresh();
    }

    public void onPageLoaded() { }

    /**
     * Clearing the page-loading flag lets onScroll request another page.
     */
    public void reloadData() {
        homeAdapter.reload();
        AppSession.peekInstance().setPageLoading(false);
    }

    /**
     * Turning paging back on is one of the conditions onScroll needs before it can
     * load more.
     */
    public void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        AppSession.peekInstance().setPagingEnabled(true);
    }

    public void setFooterMargin(int value) {
        // The margin changes only when the default locale's string is one of these four forms, so
        // other locales keep the layout's margin.
        if (Locale.getDefault().toString().equals("ja_JP") || Locale.getDefault().toString().equals("ja") || Locale.getDefault().toString().equals("ja_jp") || Locale.getDefault().toString().equals("JA")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();
            Resources r = getResources();
            // Converts dp to pixels: 50 at density 3 becomes 150.
            int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics()));
            params.bottomMargin = px;
            footerLayout.setLayoutParams(params);
        }
    }

    private View setupListView(View rootView) {
        // Single-element arrays let the anonymous touch listener change these captured locals
        // across events.
        final boolean[] needStart = { true };
        final boolean[] moved = { false };
        final float[] startY = { 0.0f };
        final float[] endY = { 0.0f };

        // The adapter gets the session's home user list itself, so the adapter's view follows
        // changes to that list when it is refreshed.
        homeAdapter = new HomeGridAdapter(AppSession.peekInstance().getMainActivity(), AppSession.peekInstance().getHomeUsers(), itemWidth);

        gridView.setOnScrollListener(this);
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The first MOVE of a gesture records startY and UP compares it with the final Y,
                // and only a gesture that moved counts as a swipe.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        endY[0] = motionEvent.getY();
                        needStart[0] = true;

                        if (moved[0]) {
                            // A difference above 10px is needed. With startY 400 and endY 380 the
                            // difference is 20, so this counts as a swipe up and the bottom nav is
                            // hidden.
                            if (startY[0] > endY[0] && startY[0] - endY[0] > 10) {
                                // ... swiped up
                                if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                                    ((MainActivity) AppSession.peekInstance().getMainActivity()).setBottomNavVisible(false);
                                }
                            } else if (startY[0] < endY[0] && endY[0] - startY[0] > 10) {
                                // ... swiped down
                                if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                                    ((MainActivity) AppSession.peekInstance().getMainActivity()).setBottomNavVisible(true);
                                }
                            }
                        }

                        // Resetting here makes each gesture start fresh, and needStart was set
                        // back to true above so the next MOVE records a new start.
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
                // Returning false leaves the event unconsumed, so the ListView still scrolls and
                // handles taps.
                return false;
            }
        });
        gridView.setAdapter(homeAdapter);

        return rootView;
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh is passed to MainActivity, which reloads the current page.
        if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
            ((MainActivity) AppSession.peekInstance().getMainActivity()).refreshCurrentPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last item is visible (first + visible >= total). Loading also needs no
        // load already pending, paging enabled, and at least 20 home users. Setting
        // the page-loading flag blocks repeat requests until reloadData clears it.
        if (firstVisibleItem >= (totalItemCount - visibleItemCount) && totalItemCount != 0
                && !AppSession.peekInstance().isPageLoading() && AppSession.peekInstance().isPagingEnabled()
                && AppSession.peekInstance().getHomeUsers().size() > 19) {
            AppSession.peekInstance().setPageLoading(true);
            if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                ((MainActivity) AppSession.peekInstance().getMainActivity()).updateCurrentPage();
            }
        } else {
            // Pull-to-refresh is enabled only when the first row is at the very top. Elsewhere it
            // is disabled so that a downward drag scrolls the list instead of starting a refresh.
            if (firstVisibleItem == 0 && view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0) {
                swipeLayout.setEnabled(true);
            } else {
                swipeLayout.setEnabled(false);
            }
        }
    }

}
