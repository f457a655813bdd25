/*
 * Builds the posts tab: a list backed by the session's posts, with an empty view and a footer.
 * onScroll sets the session's page-loading flag and asks MainActivity for the next page.
 * refreshAdapter clears the flag, and stopRefreshing turns paging back on after a pull-to-refresh.
 * Upward and downward swipes of more than 10px hide or show the bottom nav.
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

import java.util.Locale;

/**
 * Shows the posts through PostAdapter, with the same paging, swipe-refresh and bottom-nav
 * behaviour as the home tab.
 */
public class TwoFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private View footerView;
    private LinearLayout footerChild;
    private ListView listView;

    // Grid Options
    private int itemWidth;

    private SwipeRefreshLayout swipeLayout;
    private Resources resources;

    private float spacing;
    private DisplayHelper displayHelper;

    private PostAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // The list starts able to page, whatever list reached its end before.
        AppSession.peekInstance().setPagingEnabled(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.two_fragment, container, false);

        listView = (ListView) rootView.findViewById(R.id.fragment_two_listView);
        View emptyView = rootView.findViewById(R.id.fragment_two_empty);
        listView.setEmptyView(emptyView);

        displayHelper = new DisplayHelper(AppSession.peekInstance().getMainActivity());
        resources = getResources();
        spacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5.0f, resources.getDisplayMetrics());
        // The width is four items plus five 5dp gaps across the screen, so a 1080px screen at
        // density 3 gives 251, which goes to PostAdapter.
        itemWidth = (int) ((displayHelper.getScreenWidth() - spacing * 5) / 4);

        // Inflated without a parent using the current activity's inflater, then added to the list
        // in setupListView.
        footerView = AppSession.peekInstance().getCurrentActivity().getLayoutInflater().inflate(R.layout.listview_footer, null, false);
        footerChild = (LinearLayout) footerView.findViewById(R.id.footer_child);

        if (AppSession.peekInstance().getMainActivity().equals(AppSession.peekInstance().getMainActivity())) {
            Activity activity = AppSession.peekInstance().getMainActivity();
            try {
                ((MainActivity) activity).scrollCurrentFragment();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swype_layout);
        swipeLayout.setOnRefreshListener(this);

        return setupListView(rootView);
    }

    /**
     * Besides refreshing the adapter, this clears the page-loading flag so end-of-list loading can
     * fire again.
     */
    public void refreshAdapter() {
        // adapter is created in setupListView, so this needs onCreateView to have run first.
        adapter.refresh();
        AppSession.peekInstance().setPageLoading(false);
    }

    public void setFooterMargin(int value) {
        // The margin is changed only for these four default-locale strings; other locales keep the
        // layout's margin.
        if (Locale.getDefault().toString().equals("ja_JP") || Locale.getDefault().toString().equals("ja") || Locale.getDefault().toString().equals("ja_jp") || Locale.getDefault().toString().equals("JA")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerChild.getLayoutParams();
            // converts the given dp value to pixels for the bottom margin
            Resources r = getResources();
            // 50 dp at density 3 becomes a 150px bottom margin.
            int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, r.getDisplayMetrics()));
            params.bottomMargin = px;
            footerChild.setLayoutParams(params);
        }
    }

    private View setupListView(View rootView) {
        // Single-element arrays let the anonymous touch listener keep and change this state
        // between events.
        final boolean[] needStart = { true };
        final boolean[] moved = { false };
        final float[] startY = { 0.0f };
        final float[] endY = { 0.0f };

        // The adapter gets the session's post list itself, so refreshAdapter shows posts added to
        // that list.
        adapter = new PostAdapter(AppSession.peekInstance().getMainActivity(), AppSession.peekInstance().getPosts(), itemWidth);

        // The footer is added before setAdapter, which older Android versions require. With the
        // one-argument form it stays selectable.
        listView.addFooterView(footerView);
        listView.setOnScrollListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        endY[0] = motionEvent.getY();
                        needStart[0] = true;

                        if (moved[0]) {
                            // More than 10px is needed. With startY 500 and endY 480 the 20px
                            // difference counts as a swipe up and the bottom nav is hidden; a 5px
                            // move changes nothing.
                            if (startY[0] > endY[0] && startY[0] - endY[0] > 10) {
                                // ... swiped up
                                if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                                    ((MainActivity) AppSession.peekInstance().getMainActivity()).setBottomNavVisible(false);
                                }
                            } else if (startY[0] < endY[0] && endY[0] - startY[0] > 10) {
                                // ... swiped down
                                if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                                    ((MainActivity) AppSession.peekInstance().getMainActivity()).setBottomNavVisible(true);
                                }                            }
                        }

                        // State is reset on each UP so the next gesture's first MOVE sets a new
                        // start point.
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
                // Returning false lets the ListView still scroll and handle the event itself.
                return false;
            }
        });
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The footer counts in totalItemCount, so the total is at least 1 even with no posts; the
        // next page is asked for only once the first page has arrived with posts.
        if (firstVisibleItem >= (totalItemCount - visibleItemCount) && totalItemCount != 0
                && !AppSession.peekInstance().isPageLoading() && AppSession.peekInstance().isPagingEnabled()
                && !AppSession.peekInstance().getPosts().isEmpty()) {
            // Set before asking for the page so that repeat scroll callbacks are blocked until
            // refreshAdapter clears it.
            AppSession.peekInstance().setPageLoading(true);
            if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
                ((MainActivity) AppSession.peekInstance().getMainActivity()).updateCurrentPage();
            }
        } else {
            // Pull-to-refresh is enabled only when the first row is at the very top, so a drag
            // anywhere else scrolls the list.
            if (firstVisibleItem == 0 && view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0) {
                swipeLayout.setEnabled(true);
            } else {
                swipeLayout.setEnabled(false);
            }
        }
    }

    /**
     * Turning paging back on is required before onScroll will load more.
     */
    public void stopRefreshing() {
        swipeLayout.setRefreshing(false);
        AppSession.peekInstance().setPagingEnabled(true);
    }

    @Override
    public void onRefresh() {
        // The refresh goes through MainActivity only when this fragment belongs to the session's
        // main activity; otherwise the spinner is not ended here.
        if (getActivity().equals(AppSession.peekInstance().getMainActivity())) {
            ((MainActivity) AppSession.peekInstance().getMainActivity()).refreshCurrentPage();
        }
    }

}
