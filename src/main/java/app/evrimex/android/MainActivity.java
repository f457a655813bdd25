/*
 * Hosts the tabbed main screen. It swaps a new fragment into one container for each tab and loads
 * the tab lists page by page through AppSession's request client, keeping the lists in AppSession.
 * The request callbacks parse the JSON answer and then, on the UI thread through runOnUiThread,
 * update the session's list and call onPageLoaded, which refreshes the fragment if its tab is
 * still shown. Badge answers are passed through AppSession.forwardToMain. The activity also keeps
 * the last page number per tab, the home filter, and a flag for my page waiting on user data.
 */
package app.evrimex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: four tabs (home grid, posts, chat rooms, my page) over a bottom bar, a header
 * with the badge counts and the current tab's action, and a drawer with the ways to the other
 * screens. The tab is AppSession's currentTab; the lists live in AppSession.
 */
public class MainActivity extends CameraActivity implements View.OnClickListener {

    /**
     * True while one of the app's screens (a BaseActivity) is in front; pushes arriving otherwise
     * become notifications.
     */
    public static boolean isVisible = false;

    /**
     * These constants also index pages[] and the actions array in showTab, so they must stay 0 to
     * 3.
     */
    static final int TAB_HOME = 0, TAB_POSTS = 1, TAB_CHAT = 2, TAB_MYPAGE = 3;
    /**
     * The most users a bulk send can target, shown in the counter as "n/5".
     */
    private static final int MATOME_LIMIT = 5;

    private CustomDrawerLayout drawer;
    private View drawerMenu;
    private LinearLayout bottomBar;
    private LinearLayout matomeBar;
    private TextView actionButton;
    private TextView matomeButton;
    private TextView matomeCount;
    private TextView msgBadge, visitBadge, typeBadge;
    private Fragment currentFragment;

    /** The last page loaded per tab. */
    private int[] pages = new int[4];
    /** The home filter: an age code and gender char for fetchTimeline's request code 2. */
    private boolean filtered = false;
    private int filterAge;
    private char filterGender;
    /**
     * The latest visit count from a badge answer; it is sent as the index when the visit badge is
     * cleared.
     */
    private int visitCount = 0;
    /** My page was asked for before the user's data had arrived. */
    private boolean myPageWanted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered with the session before any of the requests below is sent.
        AppSession.peekInstance().setMainActivity(this);

        drawer = (CustomDrawerLayout) findViewById(R.id.main_drawer);
        drawerMenu = findViewById(R.id.main_drawer_menu);
        bottomBar = (LinearLayout) findViewById(R.id.main_bottom_bar);
        matomeBar = (LinearLayout) findViewById(R.id.main_matome_bar);
        actionButton = (TextView) findViewById(R.id.main_action);
        matomeButton = (TextView) findViewById(R.id.main_matome);
        matomeCount = (TextView) findViewById(R.id.main_matome_count);
        msgBadge = (TextView) findViewById(R.id.main_badge_msg);
        visitBadge = (TextView) findViewById(R.id.main_badge_visit);
        typeBadge = (TextView) findViewById(R.id.main_badge_type);
        // Every clickable id is wired to onClick here; a new button needs its id in this list and
        // a case in onClick.
        for (int id : new int[]{R.id.main_menu, R.id.main_action, R.id.main_matome, R.id.main_matome_send,
                R.id.main_badge_visit, R.id.main_badge_type, R.id.main_tab_home, R.id.main_tab_posts,
                R.id.main_tab_chat, R.id.main_tab_mypage, R.id.main_drawer_settings,
                R.id.main_drawer_account, R.id.main_drawer_type}) {
            findViewById(id).setOnClickListener(this);
        }
        // The session's drawer flag follows each open and close.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                AppSession.peekInstance().setDrawerOpen(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                AppSession.peekInstance().setDrawerOpen(false);
            }
        });

        // The ad ratio, badge and user data requests all go out before the stored tab is shown.
        // The notification extras are handled last.
        AppSession.peekInstance().fetchAdRatio();
        loadHeaderData();
        fetchUserInfo();
        // If the stored tab is my page and the user data has not arrived, showTab only sets
        // myPageWanted. updateUserInfo then shows the tab when the answer comes.
        showTab(AppSession.peekInstance().getCurrentTab());
        // Only the launching intent's extras are read here.
        handleExtras(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account entry shows only for guests. It is checked again on every resume, so it
        // disappears after returning from sign-up.
        findViewById(R.id.main_drawer_account).setVisibility(AppSession.peekInstance().hasUserId() ? View.GONE : View.VISIBLE);
    }

    /**
     * A notification's extras: "msg" opens the chat room with the sender (frm), "type" the list of
     * users who sent a type, "visit" clears the visit badge.
     */
    private void handleExtras(Intent intent) {
        String type = intent.getStringExtra("type");
        final String from = intent.getStringExtra("frm");
        // Long.parseLong throws NumberFormatException if the sender id is not a number.
        if ("msg".equals(type) && from != null) {
            AppSession.peekInstance().getRequestClient().fetchUser(Long.parseLong(from), new ApiCallback() {
                @Override
                public void onResult(int requestId, int resultCode, JSONObject json, Error error) throws JSONException {
                    // On a failed user fetch no chat opens.
                    if (resultCode != 1) {
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    Intent chat = new Intent(MainActivity.this, ChatRoom_Activity.class);
                    try {
                        // The nickname comes base64-encoded and is decoded here. If decoding
                        // throws, the chat opens without user_name.
                        chat.putExtra("user_name", AppSession.peekInstance().decodeBase64(data.getString("nickname")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    chat.putExtra("user_id", from);
                    chat.putExtra("user_profile_photo", data.optString("profileURL"));
                    startActivity(chat);
                }
            });
        } else if ("type".equals(type)) {
            openTypeAnnounce();
        } else if ("visit".equals(type)) {
            // Uses whatever visit count the last badge answer left; that is 0 if none has arrived
            // yet.
            clearBadge("visit", visitCount);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids without a case do nothing.
        switch (v.getId()) {
            case R.id.main_tab_home:
                showTab(TAB_HOME);
                break;
            case R.id.main_tab_posts:
                showTab(TAB_POSTS);
                break;
            case R.id.main_tab_chat:
                showTab(TAB_CHAT);
                break;
            case R.id.main_tab_mypage:
                showTab(TAB_MYPAGE);
                break;
            case R.id.main_menu:
                drawer.openDrawer(drawerMenu);
                break;
            case R.id.main_drawer_settings:
                drawer.closeDrawer(drawerMenu);
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.main_drawer_account:
                drawer.closeDrawer(drawerMenu);
                startActivity(new Intent(this, AccountActivity.class));
                break;
            case R.id.main_drawer_type:
            // The drawer entry and the header badge share this path. Closing an already closed
            // drawer is harmless.
            case R.id.main_badge_type:
                drawer.closeDrawer(drawerMenu);
                openTypeAnnounce();
                break;
            case R.id.main_badge_visit:
                clearBadge("visit", visitCount);
                break;
            case R.id.main_action:
                onTabAction();
                break;
            case R.id.main_matome:
                setMatomeMode(!AppSession.peekInstance().isMatomeMode());
                break;
            case R.id.main_matome_send:
                sendMatome();
                break;
        }
    }

    /**
     * Shows a tab's fragment; my page needs an account and the user's data first.
     */
    private void showTab(final int tab) {
        // Guests are sent to the account screen, and the current tab stays as it was.
        if (tab == TAB_MYPAGE) {
            if (!AppSession.peekInstance().hasUserId()) {
                startActivity(new Intent(this, AccountActivity.class));
                return;
            }
            // If the user data is missing, the wish is remembered and the data fetched. If that
            // fetch fails, the tab does not change and the wish stays set.
            if (AppSession.peekInstance().getUserInfo() == null) {
                myPageWanted = true;
                fetchUserInfo();
                return;
            }
        }
        // Every tab switch turns edit, bulk and delete modes off, so the new fragment starts in
        // its plain state.
        AppSession.peekInstance().setCurrentTab(tab);
        AppSession.peekInstance().setEditMode(false);
        setMatomeMode(false);
        AppSession.peekInstance().setDeleteMode(false);
        // A new fragment is made even when the same tab is chosen again; the list data itself
        // lives in the session.
        currentFragment = tab == TAB_HOME ? new HomeFragment() : tab == TAB_POSTS ? new TwoFragment()
                : tab == TAB_CHAT ? new OsusumeFragment() : new ProfileEditFragment();
        // commitAllowingStateLoss lets a switch that happens after the state was saved, such as
        // one from a callback, go through without throwing.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, currentFragment).commitAllowingStateLoss();
        // Header action label per tab, indexed by the tab constant; 0 means no action. So posts
        // hides the button and chat shows DELETE_MODE.
        int[] actions = {R.string.FILTER, 0, R.string.DELETE_MODE, R.string.EDIT};
        actionButton.setVisibility(actions[tab] == 0 ? View.GONE : View.VISIBLE);
        if (actions[tab] != 0) {
            actionButton.setText(actions[tab]);
        }
        // The bulk button exists only on the chat tab.
        matomeButton.setVisibility(tab == TAB_CHAT ? View.VISIBLE : View.GONE);
    }

    /**
     * The header action of the current tab: the home filter, the chat list's delete mode, or my
     * page's edit and save.
     */
    private void onTabAction() {
        // The posts tab has no case, because its action button is hidden.
        switch (AppSession.peekInstance().getCurrentTab()) {
            case TAB_HOME:
                showFilterDialog();
                break;
            case TAB_CHAT:
                // The rows are reloaded after the toggle so they redraw with or without delete
                // controls.
                AppSession.peekInstance().setDeleteMode(!AppSession.peekInstance().isDeleteMode());
                ((OsusumeFragment) currentFragment).reloadData();
                break;
            case TAB_MYPAGE:
                // The first press turns on editing and relabels the button SAVE; the next press
                // validates and saves. The label goes back to EDIT only when showTab runs again.
                if (AppSession.peekInstance().isEditMode()) {
                    ((ProfileEditFragment) currentFragment).validateAndSave();
                } else {
                    AppSession.peekInstance().setEditMode(true);
                    ((ProfileEditFragment) currentFragment).enableEditing();
                    actionButton.setText(R.string.SAVE);
                }
                break;
        }
    }

    private void showFilterDialog() {
        // Index 0 means no filter; indexes 1 to 5 are age labels, which AppSession.getAgeCode maps
        // to codes.
        final String[] ages = {getString(R.string.FILTER_ALL), getString(R.string.AGE_METRIC_10), getString(R.string.AGE_METRIC_20),
                getString(R.string.AGE_METRIC_30), getString(R.string.AGE_METRIC_40), getString(R.string.AGE_METRIC_50)};
        final String[] genders = {getString(R.string.GENDER_MALE), getString(R.string.GENDER_FEMALE)};
        new AlertDialog.Builder(this).setTitle(R.string.FILTER).setItems(ages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing "all" turns the filter off and reloads page 0 without asking for a
                // gender.
                if (which == 0) {
                    filtered = false;
                    refreshCurrentPage();
                    return;
                }
                // The age is stored at once, but filtered turns true only after a gender is
                // picked. If the gender dialog is dismissed, filtered keeps its old value while
                // filterAge already holds the new age.
                filterAge = AppSession.peekInstance().getAgeCode(ages[which]);
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.FILTER).setItems(genders, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        filterGender = AppSession.peekInstance().getGenderChar(genders[which]);
                        filtered = true;
                        refreshCurrentPage();
                    }
                }).show();
            }
        }).show();
    }

    public void setBottomNavVisible(boolean visible) {
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isBottomBarShown() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void showBottomBar() {
        setBottomNavVisible(true);
    }

    public boolean isHomeTab() {
        return AppSession.peekInstance().getCurrentTab() == TAB_HOME;
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(drawerMenu);
    }

    /**
     * Loads the current tab's first page when its list is still empty.
     */
    public void scrollCurrentFragment() throws JSONException {
        // Only the home, posts and chat tabs load here; my page never does.
        int tab = AppSession.peekInstance().getCurrentTab();
        if ((tab == TAB_HOME && AppSession.peekInstance().getHomeUsers().isEmpty())
                || (tab == TAB_POSTS && AppSession.peekInstance().getPosts().isEmpty())
                || (tab == TAB_CHAT && AppSession.peekInstance().getChatRoomMap().isEmpty())) {
            loadPage(tab, 0);
        }
    }

    /**
     * Pull to refresh: the current tab's page 0 replaces its list.
     */
    public void refreshCurrentPage() {
        // Paging is turned off before the page 0 request goes out.
        AppSession.peekInstance().setPagingEnabled(false);
        loadPage(AppSession.peekInstance().getCurrentTab(), 0);
    }

    /**
     * The next page at the list end, appended to the current tab's list.
     */
    public void updateCurrentPage() {
        int tab = AppSession.peekInstance().getCurrentTab();
        // pages[tab] moves only when a page brought rows. With pages[1] = 2 this asks for page 3;
        // if page 3 comes back empty, pages[1] stays 2.
        loadPage(tab, pages[tab] + 1);
    }

    /**
     * Requests one page of a tab's list: the home users (filtered or not) and the posts through
     * fetchTimeline, the chat rooms through listMessages. Page 0 replaces the list, later pages are
     * appended; an empty later page stops further loading until the next refresh or until a list
     * starts again.
     */
    private void loadPage(final int tab, final int page) {
        // One callback serves both the listMessages and fetchTimeline paths.
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error error) throws JSONException {
                // A failed request still reaches the fragment with no data so it can stop its
                // spinner. For a page after 0 it also turns paging off.
                if (resultCode != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPageLoaded(tab, page, false);
                        }
                    });
                    return;
                }
                // Parsing happens before the hop; only the session and the views are touched
                // inside runOnUiThread.
                final JSONArray data = json.getJSONArray("data");
                final ArrayList<UserProfile> users = new ArrayList<UserProfile>();
                // Rooms are keyed by their position in this answer, and the LinkedHashMap keeps
                // the answer's order.
                final LinkedHashMap<String, JSONObject> rooms = new LinkedHashMap<String, JSONObject>();
                for (int i = 0; i < data.length(); i++) {
                    if (tab == TAB_CHAT) {
                        rooms.put(String.valueOf(i), data.getJSONObject(i));
                    } else {
                        // Posts are parsed into UserProfile objects, the same as home users.
                        users.add(UserProfile.fromJson(data.getJSONObject(i)));
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppSession session = AppSession.peekInstance();
                        if (tab == TAB_HOME) {
                            // page == 0 is passed as the clear flag, so only a first page empties
                            // the list before adding.
                            session.clearHomeUsers(page == 0);
                            session.addHomeUsers(users);
                        } else if (tab == TAB_POSTS) {
                            session.clearPosts(page == 0);
                            session.addPosts(users);
                        } else {
                            if (page == 0) {
                                session.clearChatRooms();
                            }
                            for (JSONObject room : rooms.values()) {
                                // New keys continue from the map's size: with 20 rooms held, a
                                // 3-room page adds "20", "21" and "22".
                                session.getChatRoomMap().put(String.valueOf(session.getChatRoomMap().size()), room);
                            }
                        }
                        // The page number is recorded only when the page had rows, which is what
                        // keeps updateCurrentPage asking for the same next page.
                        if (data.length() > 0) {
                            pages[tab] = page;
                        }
                        onPageLoaded(tab, page, data.length() > 0);
                    }
                });
            }
        };
        // Chat rooms take only a page number. The other tabs share fetchTimeline with a Bundle of
        // parameters.
        if (tab == TAB_CHAT) {
            AppSession.peekInstance().getRequestClient().listMessages(page, callback);
            return;
        }
        Bundle params = new Bundle();
        params.putInt("page", page);
        // The posts request carries fixed request_code and type values, and the home filter never
        // applies to it. Unfiltered home sends the page alone.
        if (tab == TAB_POSTS) {
            params.putInt("request_code", 1);
            params.putInt("type", 3);
        } else if (filtered) {
            params.putInt("request_code", 2);
            params.putInt("age", filterAge);
            params.putChar("gender", filterGender);
        }
        AppSession.peekInstance().getRequestClient().fetchTimeline(params, callback);
    }

    /**
     * Hands a loaded page to the tab's fragment when that tab is still shown.
     */
    private void onPageLoaded(int tab, int page, boolean hasData) {
        AppSession session = AppSession.peekInstance();
        // A later page with no rows, whether empty or failed, ends paging. An empty page 0 does
        // not.
        if (page > 0 && !hasData) {
            session.setPageLoading(false);
            session.setPagingEnabled(false);
        }
        // Answers that arrive after the user left the tab, or before the fragment has a view, only
        // change the session. A new fragment reads the lists from there.
        if (tab != session.getCurrentTab() || currentFragment == null || currentFragment.getView() == null) {
            return;
        }
        if (tab == TAB_HOME) {
            HomeFragment home = (HomeFragment) currentFragment;
            // Home rebuilds on page 0 and only notifies on later pages. On the home tab,
            // page-loading is cleared here only after a later page with data.
            if (page == 0) {
                home.reloadData();
                home.stopRefreshing();
            } else {
                home.refreshAdapter();
                session.setPageLoading(false);
            }
        } else if (tab == TAB_POSTS) {
            TwoFragment posts = (TwoFragment) currentFragment;
            posts.refreshAdapter();
            if (page == 0) {
                posts.stopRefreshing();
            }
        } else if (tab == TAB_CHAT) {
            OsusumeFragment rooms = (OsusumeFragment) currentFragment;
            rooms.reloadData();
            if (page == 0) {
                rooms.stopRefreshing();
            }
        }
    }

    /**
     * Drops the home list and loads it again, e.g. after a reported user.
     */
    public void resetHomeFeed() {
        // The list is emptied before the request rather than when the answer arrives.
        AppSession.peekInstance().clearHomeUsers(true);
        loadPage(TAB_HOME, 0);
    }

    /**
     * Reloads the posts after a report, so the reported post goes.
     */
    public void resetPostFeed(JSONObject json) {
        loadPage(TAB_POSTS, 0);
    }

    /**
     * Reloads the chat room list.
     */
    public void reloadRecommendations() {
        loadPage(TAB_CHAT, 0);
    }

    /**
     * After the account was deleted: the session's lists and data go, and home shows again.
     */
    public void resetToHome() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The user data and every list are cleared before showTab, so my page cannot open
                // on stale data and home starts empty.
                AppSession.peekInstance().setUserInfo(null);
                AppSession.peekInstance().clearHomeUsers(true);
                AppSession.peekInstance().clearPosts(true);
                AppSession.peekInstance().clearChatRooms();
                updateBadgeTexts(0, 0, 0);
                showTab(TAB_HOME);
                findViewById(R.id.main_drawer_account).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * After sign-up: the header, the user's data and the current tab load again for the new account.
     */
    public void refreshAll() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Badge, user data and tab reload in this order; the new account is already set in
                // the session when this runs.
                loadHeaderData();
                fetchUserInfo();
                findViewById(R.id.main_drawer_account).setVisibility(View.GONE);
                showTab(AppSession.peekInstance().getCurrentTab());
            }
        });
    }

    private void fetchUserInfo() {
        // Guests fetch nothing, so userInfo stays null and my page stays closed to them.
        if (!AppSession.peekInstance().hasUserId()) {
            return;
        }
        AppSession.peekInstance().getRequestClient().fetchUser(AppSession.peekInstance().getUserId(), new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error error) {
                // A failed fetch leaves the stored data and myPageWanted unchanged.
                if (resultCode == 1) {
                    updateUserInfo(json);
                }
            }
        });
    }

    /**
     * Keeps the user's data (the login gender with it) and redraws my page when it is shown.
     */
    public void updateUserInfo(final JSONObject json) {
        AppSession.peekInstance().setUserInfo(json);
        // The gender stored here is what sendMatome compares with "f".
        AppSession.peekInstance().setLoginGender(json.optJSONObject("data").optString("gender"));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // My page is redrawn when it is current or was waiting for this data; the flag is
                // cleared so it opens only once.
                if (AppSession.peekInstance().getCurrentTab() == TAB_MYPAGE || myPageWanted) {
                    myPageWanted = false;
                    showTab(TAB_MYPAGE);
                }
            }
        });
    }

    /**
     * Asks for the header's badge counts.
     */
    public void loadHeaderData() {
        if (!AppSession.peekInstance().hasUserId()) {
            return;
        }
        AppSession.peekInstance().getRequestClient().getBadges(new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error error) {
                // The answer is forwarded whatever its result code; updateBadgeCounts ignores a
                // null answer or a result other than 1.
                AppSession.peekInstance().forwardToMain("badge", json);
            }
        });
    }

    /**
     * The server's badge counts (unread messages, new visits, new types) into the header; type is
     * the push type that asked for them.
     */
    public void updateBadgeCounts(String type, JSONObject json) throws JSONException {
        // getJSONObject and getInt throw JSONException if the data or a count is missing.
        if (json == null || json.getInt("result") != 1) {
            return;
        }
        JSONObject data = json.getJSONObject("data");
        // The counts are read before the hop to the UI thread and are final so the Runnable can
        // capture them.
        final int msg = data.getInt("msg"), visit = data.getInt("visit"), types = data.getInt("type");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBadgeTexts(msg, visit, types);
            }
        });
    }

    private void updateBadgeTexts(int msg, int visit, int types) {
        // Kept for clearBadge("visit", ...), and reset to 0 when resetToHome passes zeros.
        visitCount = visit;
        msgBadge.setText(getString(R.string.BADGE_MSG, msg));
        visitBadge.setText(getString(R.string.BADGE_VISIT, visit));
        typeBadge.setText(getString(R.string.BADGE_TYPE, types));
    }

    /**
     * The user has seen what a badge counts: the server resets it and the header reloads.
     */
    private void clearBadge(String requestType, int index) {
        if (!AppSession.peekInstance().hasUserId()) {
            return;
        }
        // The index travels with the badge type: the visit count for "visit", or the number of
        // entries in the answer for "type".
        AppSession.peekInstance().getRequestClient().updateBadge(requestType, index, new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error error) {
                AppSession.peekInstance().forwardToMain("badge", json);
            }
        });
    }

    /**
     * Opens the list of users who sent a "type", with its first page, and clears the type badge;
     * a guest is asked to sign up instead.
     */
    private void openTypeAnnounce() {
        if (!AppSession.peekInstance().hasUserId()) {
            startActivity(new Intent(this, AccountActivity.class));
            return;
        }
        // The progress dialog stays up until the answer arrives, whatever its result.
        showProgress();
        AppSession.peekInstance().getRequestClient().fetchActions(2, 1, new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error error) {
                dismissProgress();
                if (resultCode == 1) {
                    // The badge is cleared with the number of entries in the answer's data. The
                    // whole answer goes to the list screen as a string.
                    clearBadge("type", json.optJSONArray("data").length());
                    Intent intent = new Intent(MainActivity.this, TypeAnnounceActivity.class);
                    intent.putExtra("type_json", json.toString());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Fetches a user (recording the visit of a signed-up user) and opens the detail page.
     */
    public void openUserDetailById(String userId) {
        // The progress dialog closes on any result; the detail page opens only on success.
        showProgress();
        AppSession.peekInstance().getRequestClient().visitUser(Long.parseLong(userId), new ApiCallback() {
            @Override
            public void onResult(int requestId, int resultCode, JSONObject json, Error error) throws JSONException {
                dismissProgress();
                if (resultCode == 1) {
                    Intent intent = new Intent(MainActivity.this, UserDetailPageActivity.class);
                    // The profile goes in as an object extra, so UserProfile is Serializable or
                    // Parcelable; the raw JSON goes alongside as a string.
                    intent.putExtra("user_info", UserProfile.fromJson(json.getJSONObject("data")));
                    intent.putExtra("user_json", json.toString());
                    startActivity(intent);
                }
            }
        });
    }

    public void showNewsDialog(final String notice) {
        // runOnUiThread lets callers on any thread use this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setMessage(notice)
                        .setPositiveButton(R.string.YES, null).show();
            }
        });
    }

    /**
     * Bulk ("matome") mode of the chat list: rows get check boxes, up to MATOME_LIMIT users.
     */
    private void setMatomeMode(boolean on) {
        AppSession.peekInstance().setMatomeMode(on);
        // The limit is set again on every toggle, so the session always uses MATOME_LIMIT.
        AppSession.peekInstance().setMatomeLimit(MATOME_LIMIT);
        matomeBar.setVisibility(on ? View.VISIBLE : View.GONE);
        // The counter goes back to 0/5 on every toggle, on or off.
        updateMatomeCount(0);
        // Only a chat fragment that has a view is redrawn; the same guard covers a switch away
        // from the chat tab.
        if (currentFragment instanceof OsusumeFragment && currentFragment.getView() != null) {
            ((OsusumeFragment) currentFragment).refreshAdapter();
            ((OsusumeFragment) currentFragment).reloadData();
        }
    }

    public void updateMatomeCount(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows, for example, "3/5".
                matomeCount.setText(count + "/" + MATOME_LIMIT);
            }
        });
    }

    public void showMatomeLimitDialog() {
        showMessage(getString(R.string.MATOME_LIMIT, MATOME_LIMIT));
    }

    public void showMatomeOffDialog() {
        showMessage(getString(R.string.MATOME_OFF));
    }

    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton(R.string.CONFIRM, null).show();
            }
        });
    }

    /**
     * Sends the bulk text for this time of day (the women's or men's set by the login gender) to
     * every selected user, then leaves bulk mode.
     */
    private void sendMatome() {
        // The selected keys are joined with commas, so ["12", "40"] is sent as "12,40". With
        // nothing selected no request goes out.
        ArrayList<String> targets = AppSession.peekInstance().getKeys();
        if (targets.isEmpty()) {
            return;
        }
        // The text set is chosen with 2 when the login gender is "f" and 0 otherwise.
        String text = AppSession.peekInstance().getMatomeTextForNow(AppSession.peekInstance().getLoginGender().equals("f") ? 2 : 0);
        try {
            AppSession.peekInstance().getRequestClient().sendMacroMessage(TextUtils.join(",", targets),
                    AppSession.peekInstance().encodeBase64(text), new ApiCallback() {
                        @Override
                        public void onResult(int requestId, int resultCode, JSONObject json, Error error) {
                            // Whatever the result, bulk mode ends and the room list reloads from
                            // page 0.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setMatomeMode(false);
                                    reloadRecommendations();
                                }
                            });
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, nothing is sent and bulk mode stays on.
            e.printStackTrace();
        }
    }

    /**
     * The photo picked from my page comes back here.
     */
    @Override
    protected void onImageLoaded() {
        // The bitmap is handed on only while my page is the shown fragment; otherwise it is not
        // applied.
        if (loadedBitmap != null && currentFragment instanceof ProfileEditFragment) {
            ((ProfileEditFragment) currentFragment).applyCapturedPhoto();
        }
    }

    @Override
    protected int getTargetWidth() {
        // Picked photos are scaled toward 200 by 200, the same size the grid loads thumbnails at.
        return 200;
    }

    @Override
    protected int getTargetHeight() {
        return 200;
    }
}
