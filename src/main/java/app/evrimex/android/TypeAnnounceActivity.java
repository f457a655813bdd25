/*
 * Shows a list of users taken from a JSON string in the launching intent, loads more pages as the
 * user scrolls to the end, reloads from the first page on pull-to-refresh, and opens a detail
 * screen for a tapped user. onCreate builds the first rows from the intent's "data" array.
 * onScroll calls requestPage for the next page, and onRefresh empties the list and requests page
 * 1. The fetched entries go through appendItems into the shared items list, and the adapter is
 * then refreshed on the UI thread. The loading, refreshing and paging-enabled flags live on the
 * AppSession instance, and the order in which they are set and cleared decides when scrolling may
 * start another load.
 */
package app.evrimex.android;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeAnnounceActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {

    private final String screenTag = "TypeAnnounce_Activity";
    private final String pageCategory = "TYPE PAGE";

    private TextView backView;

    private TypeAnnounceAdapter announceAdapter;
    /**
     * Supplies the screen width used to size the grid columns; it is built from the session's main
     * activity, not from this screen.
     */
    private DisplayHelper gridMetrics;
    private Resources resources;
    /**
     * 5 dp turned into pixels for the current density, used as the gap between columns.
     */
    private float spacing;
    /**
     * Example: on a 1080 px wide screen at density 3, spacing is 15 px, so the width is (1080 -
     * 75) / 4 = 251.25, truncated to 251.
     */
    private int columnWidth;

    private LinearLayout bottomBanner;
    /**
     * The next page to request. It starts at 2 because the rows from the intent count as page 1.
     * onRefresh sets it to 1, and each successful page adds one.
     */
    private int pageIndex = 2;
    private SwipeRefreshLayout refreshLayout;

    private ListView announceList;
    /**
     * Backing rows for the adapter. onCreate, appendItems and onRefresh change it, and each change
     * is followed by refreshData so the list shows it.
     */
    private ArrayList<UserItem> items;

    @Override
    protected void onCreate(Bundle savesInstancesState) {
        super.onCreate(savesInstancesState);
        setContentView(R.layout.activity_announce);

        overridePendingTransition(R.anim.slide_down, R.anim.slide_up);

        bottomBanner = (LinearLayout) findViewById(R.id.announce_bottom_banner);
        bottomBanner.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        // A parse failure of the extra is only logged, and the code below carries on with whatever
        // was read.
        JSONObject typeJson = null;
        try {
            typeJson = new JSONObject(getIntent().getStringExtra("type_json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray dataArray = null;
        try {
            dataArray = typeJson.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backView = (TextView) findViewById(R.id.type_announce_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        announceList = (ListView) findViewById(R.id.announce_listView);
        announceList.setEmptyView(findViewById(android.R.id.empty));

        gridMetrics = new DisplayHelper(AppSession.peekInstance().getMainActivity());
        resources = getResources();
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5.0F,
                resources.getDisplayMetrics());
        // four columns separated by five gaps
        columnWidth =
                (int) ((gridMetrics.getScreenWidth() - spacing * 5.0F) / 4.0F);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swype_layout);
        refreshLayout.setOnRefreshListener(this);
        // The list starts able to page, whatever list reached its end before.
        AppSession.peekInstance().setPagingEnabled(true);

        items = new ArrayList<UserItem>();
        // Each entry needs an int "id" and string "gender" and "nickname". If any of them is
        // missing, getInt or getString throws before items.add, so that entry is skipped and the
        // rest are still read.
        for (int i = 0; i < dataArray.length(); i++) {
            UserItem item = new UserItem();
            try {
                item.setUserId(dataArray.getJSONObject(i).getInt("id"));
                item.setGender(dataArray.getJSONObject(i).getString("gender"));
                item.setName(dataArray.getJSONObject(i).getString("nickname"));
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The column width is passed in so the adapter can size its cells from it.
        announceAdapter = new TypeAnnounceAdapter(this, items, columnWidth);
        // The scroll listener drives both paging and enabling the swipe-to-refresh gesture.
        announceList.setOnScrollListener(this);
        announceList.setAdapter(announceAdapter);

        announceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                trackEvent(screenTag, pageCategory, "MOVE ACTIVITY", " TYPE PAGE -> USER DETAIL PAGE ");
                // Declared final because the API callback below fills it and starts it once the
                // profile has arrived.
                final Intent intent = new Intent(TypeAnnounceActivity.this, UserDetailPageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApiClient api = AppSession.peekInstance().getRequestClient();
                // The user id is read by position from items, so items must still match what the
                // list shows. A result code other than 1 opens nothing.
                api.visitUser(items.get(position).getUserId(), new ApiCallback() {
                    @Override
                    public void onResult(int requestId, int code, JSONObject obj, Error error) throws JSONException {
                        if (code == 1) {
                            JSONObject data = obj.getJSONObject("data");
                            UserProfile profile = new UserProfile();
                            // profileImages is read without a has() check, so a response without
                            // it throws out of onResult and the detail page is not opened. Every
                            // other field below is optional and left unset when absent.
                            profile.setProfileImageCount(obj.getJSONObject("data").
                                    getJSONArray("profileImages").length());
                            if (data.has("region")) {
                                profile.setRegion(data.getInt("region"));
                            }
                            if (data.has("nickname")) {
                                profile.setNickname(
                                        data.getString("nickname"));
                            }
                            if (data.has("wechatId")) {
                                profile.setWechatId(data.getString("wechatId"));
                            }
                            if (data.has("skypeId")) {
                                profile.setSkypeId(data.getString("skypeId"));
                            }
                            if (data.has("lineId")) {
                                profile.setLineId(data.getString("lineId"));
                            }
                            if (data.has("kakaoId")) {
                                profile.setKakaoId(data.getString("kakaoId"));
                            }
                            // setBirth may throw ParseException. A bad date is only logged, and
                            // the fields after it are still copied.
                            try {
                                if (data.has("birth")) {
                                    profile.setBirth(data.getString("birth"));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (data.has("id")) {
                                profile.setId(data.getInt("id"));
                            }
                            if (data.has("gender")) {
                                profile.setGender(data.getString("gender"));
                            }
                            if (data.has("profileURL")) {
                                profile.setProfileUrl(data.getString("profileURL"));
                            }
                            if (data.has("comment")) {
                                profile.setComment(data.getString("comment"));
                            }
                            // The detail screen gets both the parsed profile and the whole raw
                            // response as a string.
                            intent.putExtra("user_info", profile);
                            intent.putExtra("user_json", obj.toString());
                            startActivity(intent);
                        }
                    }
                });

            }
        });
        showBanner(2, bottomBanner);

        trackEvent(screenTag, pageCategory, "TYPE ANNOUNCE PAGE", " OPEN ");
    }

    /**
     * Turns one fetched page into rows. Unlike onCreate, it catches nothing, so an entry missing a
     * field throws out to the caller, and the entries before it stay added. An empty page still
     * logs "OK", and requestPage still refreshes the adapter and advances pageIndex.
     */
    private void appendItems(final JSONArray dataArray) throws JSONException {
        // An empty page means there is nothing more to load. Progress is dismissed, the pending
        // flag is cleared, and paging is switched off, which stops onScroll from loading until
        // the next refresh sets it true.
        if (dataArray.length() == 0) {
            // The empty-page UI work is posted to the UI thread through a new thread, so it runs
            // after this callback returns and not straight away.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (hasProgress() && isProgressShowing()) {
                                dismissProgress();
                            }
                            Toast.makeText(TypeAnnounceActivity.this,
                                    getString(R.string.UPDATE_DATA_NONE),
                                    Toast.LENGTH_LONG).show();

                            AppSession.peekInstance().setPageLoading(false);

                            AppSession.peekInstance().setPagingEnabled(false);
                        }
                    });
                }
            }).start();
        }

        // Rows are only added here. The adapter is refreshed later by requestPage on the UI
        // thread.
        for (int i = 0; i < dataArray.length(); i++) {
            UserItem item = new UserItem();
            item.setUserId(dataArray.getJSONObject(i).getInt("id"));
            item.setGender(dataArray.getJSONObject(i).getString("gender"));
            item.setName(dataArray.getJSONObject(i).getString("nickname"));
            items.add(item);
        }
        trackEvent(screenTag, pageCategory, "TYPE PAGE DATA UPDATE", "OK");
    }

    /**
     * Fetches page index of category 2 and merges it into the list. Success, with or without rows,
     * and failure both end by hiding progress. On success with rows, the page-loading and
     * refreshing flags are cleared on the UI thread; on failure, they are cleared straight away.
     */
    private void requestPage(final int index) {
        // Reuses the existing progress indicator if there is one and only shows it when hidden, so
        // repeated scroll loads do not stack indicators.
        if (hasProgress()) {
            if (!isProgressShowing()) {
                showProgress();
            }
        } else {
            showProgress();
        }
        AppSession.peekInstance().getRequestClient().fetchActions(2, index,
                new ApiCallback() {
                    @Override
                    public void onResult(int requestId, int code, JSONObject obj, Error error)
                            throws JSONException {
                        // 1 is the success code here, as in visitUser.
                        if (code == 1) {
                            if (obj.has("data")) {
                                // A thrown JSONException leaves this callback before the refresh
                                // block below, so pageIndex is not advanced and the loading flag
                                // is not cleared on this path.
                                appendItems(obj.getJSONArray("data"));
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                announceAdapter.refreshData();
                                                // Example: a refresh sets pageIndex to 1 and
                                                // requests page 1. After it succeeds the value
                                                // becomes 2, so the next scroll load asks for page
                                                // 2.
                                                pageIndex++;
                                                // Clearing this lets onScroll start the next load.
                                                AppSession.peekInstance().setPageLoading(false);
                                                if (AppSession.peekInstance().isRefreshing()) {
                                                    // Cleared before use so stopRefreshing runs once per
                                                    // refresh, not on every later page load.
                                                    AppSession.peekInstance().setRefreshing(false);
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        stopRefreshing();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }).start();
                                                }
                                            }
                                        });
                                    }
                                }).start();
                            }
                            // Runs on the callback's thread right after the posting, so progress
                            // may be hidden before the adapter refresh above has run.
                            if (hasProgress() && isProgressShowing()) {
                                dismissProgress();
                            }
                        } else {
                            if (hasProgress() && isProgressShowing()) {
                                dismissProgress();
                            }
                            // A failed page or refresh ends the pending load and the spinner, so
                            // the list can ask again.
                            AppSession.peekInstance().setPageLoading(false);
                            // On failure stopRefreshing is posted directly, which also turns
                            // paging back on.
                            if (AppSession.peekInstance().isRefreshing()) {
                                AppSession.peekInstance().setRefreshing(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopRefreshing();
                                    }
                                });
                            }
                            // Failures are logged with "FAILED", while successes are logged as
                            // "OK" inside appendItems.
                            trackEvent(screenTag, pageCategory, "TYPE PAGE DATA UPDATE", "FAILED");
                        }
                    }
                });
    }

    /**
     * Ends the pull-to-refresh spinner and turns paging back on, so scroll loading can run
     * again.
     */
    public void stopRefreshing() {
        refreshLayout.setRefreshing(false);

        AppSession.peekInstance().setPagingEnabled(true);
    }

    @Override
    public void onRefresh() {
        // Emptying the list first means the new page 1 replaces the old rows and is not added
        // after them.
        items.clear();
        // The list is told at once, so it never lays out rows that are gone.
        announceAdapter.refreshData();
        // Marks this load as a refresh, so that after it succeeds stopRefreshing runs once to stop
        // the spinner.
        AppSession.peekInstance().setRefreshing(true);
        // Together with the refreshing flag this makes the reload start from the first page. A
        // success then advances the index to 2.
        pageIndex = 1;
        requestPage(pageIndex);
    }

    /**
     * Left empty, since all paging and gesture logic works from the positions passed to onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The load fires when the last row is visible. Example: with 20 rows and 8 visible, it
        // fires once firstVisibleItem reaches 12. It also needs no load pending, paging enabled
        // and more than 10 rows, so a short list never pages.
        if ((firstVisibleItem >= (totalItemCount - visibleItemCount)) && (totalItemCount != 0)
                && !AppSession.peekInstance().isPageLoading()
                && AppSession.peekInstance().isPagingEnabled()
                && items.size() > 10) {
            // Set before the request so the stream of scroll callbacks cannot start a second load
            // for the same page. It is cleared once the page has been taken.
            AppSession.peekInstance().setPageLoading(true);
            requestPage(pageIndex);
        } else if (firstVisibleItem == 0 && view.getChildAt(0) != null && view.getChildAt(0).getTop() == 0) {
            refreshLayout.setEnabled(true);
        } else {
            // While the load branch above fires, this line does not run, and the refresh gesture
            // keeps its last state.
            refreshLayout.setEnabled(false);
        }
    }
}
