/*
 * Keeps app-wide session state for the Android client in one lazily created instance: feed lists,
 * chat rooms, UI flags, the tracked current activity, and helpers built from the Context passed to
 * the first getInstance call. Stored values such as the user id, session key, login gender and
 * device id go through PrefStore. Chat macros live in numbered SharedPreferences slots as JSON
 * strings, reached through getCurrentActivity, so setCurrentActivity must run before any macro
 * call. Server callbacks fill dataArray, the ad ratio table that pickRatioEntry samples, and the
 * agreement flag. Other helpers map resource labels to numeric codes, convert times to and from
 * UTC, and copy bundled documents to external storage before opening them.
 */
package app.evrimex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSession
{
	/**
	 * The single shared instance. getInstance creates it and peekInstance only reads it, so
	 * peekInstance returns null until getInstance has run once.
	 */
	private static AppSession instance = null;
	private Uri imageUri;
	/**
	 * Replaced by setHomeUsers, appended to by addHomeUsers, and emptied by clearHomeUsers(true),
	 * so callers that hold the old list reference stop seeing updates after a replace.
	 */
	public ArrayList<UserProfile> homeUsers;	
	public ArrayList<UserProfile> posts;
	public JSONObject userInfo;
	public ArrayList<Object> objects;
	/**
	 * keys and values are parallel lists: addKeyValue appends to both, so index i of each forms
	 * one pair.
	 */
	public ArrayList<String> keys;
	public ArrayList<String> values;
	public boolean initialized;
	private boolean ratioReady;
	private boolean ready;
	private boolean pageLoading;
	private boolean needsAgreement;
	private char genderCode;
	private int selectedIndex;
	private int clickCount;
	private boolean pagingEnabled;
	/**
	 * Maps each ad network name to its share, written as a string fraction; pickRatioEntry reads
	 * entries through the names in ratioKeys.
	 */
	public JSONObject ratioJson;
	/**
	 * Positions 0..n-1 in the key order of the server's adwhirlRatio object, so pickRatioEntry can
	 * walk the ratios in a fixed order.
	 */
	public HashMap<Integer, String> ratioKeys;
	public final int rangeLow = 46;
	public final int rangeHigh = 47;
	public int matomeLimit;
	private boolean sessionActive;
	private int errorCount;
	/**
	 * Used both to write and to parse timestamps. The Z is a quoted literal, so SimpleDateFormat
	 * does not apply any zone itself; the offset is added or removed by hand in formatCurrentTime
	 * and convertToLocalTime.
	 */
	private final String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private int gridItemWidth;	
	private String cameraFilePath;
	private DelayedCache delayedCache;
	private ApiClient requestClient;
	public PrefStore prefStore;
	private GcmManager gcmManager;
	
	private int currentTab;
	private boolean deleteMode;
	private boolean editMode;
	
	private MainActivity mainActivity;

	private boolean backgrounded;
	private boolean drawerOpen;
	private Activity currentActivity;
	private Activity foregroundActivity;
	private Activity boundActivity;
	/**
	 * The constructor replaces this HashMap with a LinkedHashMap, so iterating listsByKey follows
	 * the order in which keys were first put.
	 */
	public HashMap<Integer, ArrayList<UserProfile>> listsByKey = new HashMap<Integer, ArrayList<UserProfile>>();		
	/**
	 * Insertion-ordered, so rooms added with addChatRooms keep the order of the map they came
	 * from, after any rooms already present.
	 */
	private LinkedHashMap<String, JSONObject> chatRoomMap = new LinkedHashMap<String, JSONObject>();
	private boolean matomeMode;	
	private boolean refreshing;
	private String appVersion;
	/**
	 * Zero means not loaded yet; getUserId then reads the stored id from prefStore.
	 */
	private Integer userId;
	/**
	 * Stays null until the banner request in loadDataArray returns success with a data array.
	 */
	private JSONArray dataArray;
	private Context context;
	
	/**
	 * Sets every flag to its starting value, then builds the cache, request client and preference
	 * store from the given context. prefStore must exist before getSessionKey is called below,
	 * because that call reads through it.
	 */
	public AppSession(Context context)
	{
		homeUsers = new ArrayList<UserProfile>();
		posts = new ArrayList<UserProfile>();
		listsByKey = new LinkedHashMap<Integer, ArrayList<UserProfile>>();
		objects = new ArrayList<Object>();
		keys = new ArrayList<String>();
		values = new ArrayList<String>();		
		initialized = false;
		ratioReady = false;
		pageLoading = false;
		this.needsAgreement = true;
		clickCount = 0;
		pagingEnabled = true;
		matomeLimit = 0;
		gridItemWidth = 0;
		dataArray = null;
		delayedCache = null;
		requestClient = null;		
		gcmManager = null;		
		prefStore = null;
		currentActivity = null;
		backgrounded = false;
		foregroundActivity = null;
		boundActivity = null;
		ready = false;
		mainActivity = null;
		currentTab = 0;
		deleteMode = false;
		drawerOpen = false;
		chatRoomMap = new LinkedHashMap<String, JSONObject>();
		matomeMode = false;
		gcmManager = null;
		userId = 0;
		cachedJson = null;
		currentUser = null;
		detailOpenCount = 0;
		pending = 0;
		refreshing = false;	
		recentFlag = false;
		appVersion = null;
		this.context = context;
		delayedCache = new DelayedCache(this.context);
		requestClient = new ApiClient(this.context);
		prefStore = new PrefStore(this.context);
		gcmManager = GcmManager.getInstance(this.context);		
		
		// getSessionKey returns "NONE" when no key is stored. In that case getUserId runs, which
		// also caches any stored id in userId, and its value is passed to a new UserProfile.
		if ( getSessionKey().equals("NONE") ){
			new UserProfile().setId( getUserId() );
		}
	}
	
	/**
	 * The version name is read from the package manager once and cached in appVersion. If the
	 * package lookup fails, "1.0.0" is cached instead, so later calls never query again.
	 */
	protected String getAppVersion(){
		if ( appVersion != null ){
			return appVersion;
		}
		
		try {
			appVersion = String.valueOf( context.getPackageManager().
					getPackageInfo(context.getPackageName(), 0).versionName );
			
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "1.0.0";
		}
		return appVersion;
	}
	
	public void setBoundActivity(Activity activity){
		boundActivity = activity;
	}
	
	public void setGridItemWidth( int width ){
		this.gridItemWidth = width;
	}
	
	public String getCameraFilePath() {
		return cameraFilePath;
	}

	public void addKeyValue( String key, String val )
	{
		keys.add( key );
		values.add( val );
	}
	
	public void incrementClickCount()
	{
		clickCount++;
	}
	
	public int getClickCount()
	{
		return clickCount;
	}
	
	public void resetClickCount()
	{
		clickCount = 0;		
	}
	
	/**
	 * Returns the live map, so callers see later puts and can change it.
	 */
	public HashMap getListsByKey()
	{		
		return listsByKey;		
	}
	
	/**
	 * An empty list is ignored, so an entry already stored under that key stays in place. A
	 * non-empty list replaces whatever the key held.
	 */
	public void putList(ArrayList<UserProfile> list, int key) {
		if ( list.size() != 0 ){
			listsByKey.put( key, list );
		}
	}
	
	public ArrayList<String> getKeys()
	{
		return keys;
	}
	
	/**
	 * Asks the request client for banners (arguments 1, 1) only while dataArray is null. The
	 * callback runs later, so dataArray is still null right after this returns, and another call
	 * made before the response arrives sends another request. It goes through peekInstance, so the
	 * shared instance must already exist.
	 */
	protected void loadDataArray(){
		if ( dataArray == null ){
			peekInstance().getRequestClient().fetchBanners(1, 1, (new ApiCallback() {			
	
			@Override
			public void onResult(int code, int success, JSONObject response, Error err) throws org.json.JSONException {
				    // dataArray changes only on success and only when the response carries a data
				    // key; any other reply leaves it null.
				    if ( success == 1 ){
					if ( response.has("data") ){
						dataArray = response.getJSONArray("data");
					}
				}
			}
		}));			
	}
	}
	
	protected void incrementDetailOpenCount(){
		detailOpenCount++;
	}
	
	protected int getDetailOpenCount(){
		return detailOpenCount;
	}
	
	protected void resetDetailOpenCount(){
		detailOpenCount = 0;
	}
	
	public ArrayList<String> getValues()
	{
		return values;
	}
	
	public void clearKeyValues()
	{
		keys.clear();
		values.clear();
	}
	
	/**
	 * Each list drops its own first element equal to the argument, independently of the other, so
	 * a pair stays aligned only when key and val sit at the same index.
	 */
	@SuppressWarnings("unchecked")
	public void removeKeyValue( String key, String val )
	{
		keys.remove( key );
		values.remove( val );
	}
	
	public Uri getImageUri()
	{
	    return imageUri;
	}
	
	public void setImageUri( Uri uri )
	{
	    this.imageUri = uri;
	}
	
	public void setForegroundActivity( Activity activity ) {
		foregroundActivity = activity;
	}
	
	public Activity getForegroundActivity() {
		return foregroundActivity;
	}
	
	public void clearForegroundActivity(){
		foregroundActivity = null;
	}
	
	public void setPageLoading( boolean flag ) {
		pageLoading = flag;
	}
	
	public boolean isPageLoading(){
		return pageLoading;
	}
	
	public void setRefreshing( boolean flag ){
		refreshing = flag;
	}
	
	public boolean isRefreshing(){
		return refreshing;
	}
	
	public void setPagingEnabled( boolean flag ){
		this.pagingEnabled = flag;
	}
	
	public boolean isPagingEnabled(){
		return pagingEnabled;
	}
	
	/**
	 * Builds the current moment as a UTC string in dateFormatPattern, shifting the Date by the
	 * zone offset because the pattern prints local fields.
	 */
	public String formatCurrentTime(){
		SimpleDateFormat df = new SimpleDateFormat(dateFormatPattern);
		Date currentDate = new Date();
		// Minus the device zone's offset at this instant, summer time included. At UTC+9 that is
		// -32400000 ms, or -9 hours.
		Long offSet = (long) -TimeZone.getDefault().getOffset( currentDate.getTime() );
		// In whole minutes, so a half-hour zone keeps its half hour: at UTC+5:30 it is -330.
		Long offMinutes = offSet / 1000 / 60;

		// Adding the negative offset turns local time into UTC, matching the literal 'Z' in the
		// pattern. At UTC+9, 03:00 local becomes -6 hours, which Date rolls back to 21:00 of the
		// previous day.
		currentDate.setMinutes( Long.valueOf(currentDate.getMinutes() + offMinutes.intValue()).intValue() );			    					
		return df.format(currentDate);
	}
	
	/**
	 * timeBand must be 0–3 and categoryIndex 0 or 2. Any other combination returns "".
	 */
	public String getMatomeText( int timeBand, int categoryIndex ){
		// Each ternary test calls randomPercent again. randomPercent seeds a new Random with the
		// current millisecond, so draws made within the same millisecond return the same number.
		// The last string in each chain is the fallback when no test passes.
		String result = "";
		Resources res = context.getResources();	
		
		switch ( timeBand )
		{
		case 0:
			if ( categoryIndex == 0 ){
				// With every draw at 60: 60 fails the <25 test, fails the <50 test, then passes
				// >49 && <75, so MATOME_TYPE_01_02 is returned.
				result = ( randomPercent() >= 0 && randomPercent() < 25 ) ? res.getString(R.string.MATOME_TYPE_01_00):
					( randomPercent() > 24 && randomPercent() < 50 ) ? res.getString(R.string.MATOME_TYPE_01_01):
						( randomPercent() > 49 && randomPercent() < 75 ) ? res.getString(R.string.MATOME_TYPE_01_02):
							res.getString(R.string.MATOME_TYPE_01_03);
			}
			else if ( categoryIndex == 2 ){
				// Twelve strings in bands of about eight points. A draw of 93 passes none of the
				// tests (the last one ends below 91), so MATOME_TYPE_05_11 is the result.
				result = ( randomPercent() >= 0 && randomPercent() < 9  ) ? res.getString(R.string.MATOME_TYPE_05_00):
					( randomPercent() > 8 && randomPercent() < 17 ) ? res.getString(R.string.MATOME_TYPE_05_01):
						( randomPercent() > 16 && randomPercent() < 25 ) ? res.getString(R.string.MATOME_TYPE_05_02):
							( randomPercent() > 24 && randomPercent() < 33 ) ? res.getString(R.string.MATOME_TYPE_05_03):
								( randomPercent() > 32 && randomPercent() < 41 ) ? res.getString(R.string.MATOME_TYPE_05_04):
									( randomPercent() > 40 && randomPercent() < 49 ) ? res.getString(R.string.MATOME_TYPE_05_05):
										( randomPercent() > 48 && randomPercent() < 57 ) ? res.getString(R.string.MATOME_TYPE_05_06):
											( randomPercent() > 56 && randomPercent() < 65 ) ? res.getString(R.string.MATOME_TYPE_05_07):
												( randomPercent() > 64 && randomPercent() < 75 ) ? res.getString(R.string.MATOME_TYPE_05_08):
													( randomPercent() > 74 && randomPercent() < 83 ) ? res.getString(R.string.MATOME_TYPE_05_09):
														( randomPercent() > 82 && randomPercent() < 91 ) ? res.getString(R.string.MATOME_TYPE_05_10):
															res.getString(R.string.MATOME_TYPE_05_11);
										
			}
			break;
		case 1:
			if ( categoryIndex == 0 ){
				result = ( randomPercent() >= 0 && randomPercent() < 25 ) ? res.getString(R.string.MATOME_TYPE_02_00):
					( randomPercent() > 24 && randomPercent() < 50 ) ? res.getString(R.string.MATOME_TYPE_02_01):
						( randomPercent() > 49 && randomPercent() < 75 ) ? res.getString(R.string.MATOME_TYPE_02_02):
							res.getString(R.string.MATOME_TYPE_02_03);
			}
			else if ( categoryIndex == 2 ){
				// Eleven strings. Any draw of 83 or above falls through to MATOME_TYPE_06_10.
				result = ( randomPercent() >= 0 && randomPercent() < 9  ) ? res.getString(R.string.MATOME_TYPE_06_00):
					( randomPercent() > 8 && randomPercent() < 17 ) ? res.getString(R.string.MATOME_TYPE_06_01):
						( randomPercent() > 16 && randomPercent() < 25 ) ? res.getString(R.string.MATOME_TYPE_06_02):
							( randomPercent() > 24 && randomPercent() < 33 ) ? res.getString(R.string.MATOME_TYPE_06_03):
								( randomPercent() > 32 && randomPercent() < 41 ) ? res.getString(R.string.MATOME_TYPE_06_04):
									( randomPercent() > 40 && randomPercent() < 49 ) ? res.getString(R.string.MATOME_TYPE_06_05):
										( randomPercent() > 48 && randomPercent() < 57 ) ? res.getString(R.string.MATOME_TYPE_06_06):
											( randomPercent() > 56 && randomPercent() < 65 ) ? res.getString(R.string.MATOME_TYPE_06_07):
												( randomPercent() > 64 && randomPercent() < 75 ) ? res.getString(R.string.MATOME_TYPE_06_08):
													( randomPercent() > 74 && randomPercent() < 83 ) ? res.getString(R.string.MATOME_TYPE_06_09):
														res.getString(R.string.MATOME_TYPE_06_10);
			}
			break;
		case 2:
			if ( categoryIndex == 0 ){
				// Six strings with 17 or 18-point bands. Draws of 84 to 99 give MATOME_TYPE_03_05.
				result = ( randomPercent() >= 0 && randomPercent() < 18 ) ? res.getString(R.string.MATOME_TYPE_03_00):
					( randomPercent() > 17 && randomPercent() < 35 ) ? res.getString(R.string.MATOME_TYPE_03_01):
						( randomPercent() > 34 && randomPercent() < 52 ) ? res.getString(R.string.MATOME_TYPE_03_02):
							( randomPercent() > 51 && randomPercent() < 69 ) ? res.getString(R.string.MATOME_TYPE_03_03):
								( randomPercent() > 68 && randomPercent() < 84 ) ? res.getString(R.string.MATOME_TYPE_03_04):
									res.getString(R.string.MATOME_TYPE_03_05);
			}
			else if ( categoryIndex == 2 ){
				// Fourteen strings in seven-point bands. Draws of 92 and above give
				// MATOME_TYPE_07_13.
				result = ( randomPercent() >= 0 && randomPercent() < 8  ) ? res.getString(R.string.MATOME_TYPE_07_00):
					( randomPercent() > 7 && randomPercent() < 15 ) ? res.getString(R.string.MATOME_TYPE_07_01):
						( randomPercent() > 14 && randomPercent() < 22 ) ? res.getString(R.string.MATOME_TYPE_07_02):
							( randomPercent() > 21 && randomPercent() < 29 ) ? res.getString(R.string.MATOME_TYPE_07_03):
								( randomPercent() > 28 && randomPercent() < 36 ) ? res.getString(R.string.MATOME_TYPE_07_04):
									( randomPercent() > 35 && randomPercent() < 43 ) ? res.getString(R.string.MATOME_TYPE_07_05):
										( randomPercent() > 42 && randomPercent() < 50 ) ? res.getString(R.string.MATOME_TYPE_07_06):
											( randomPercent() > 49 && randomPercent() < 57 ) ? res.getString(R.string.MATOME_TYPE_07_07):
												( randomPercent() > 56 && randomPercent() < 64 ) ? res.getString(R.string.MATOME_TYPE_07_08):
													( randomPercent() > 63 && randomPercent() < 71 ) ? res.getString(R.string.MATOME_TYPE_07_09):
														( randomPercent() > 70 && randomPercent() < 78 ) ? res.getString(R.string.MATOME_TYPE_07_10):
															( randomPercent() > 77 && randomPercent() < 85 ) ? res.getString(R.string.MATOME_TYPE_07_11):
																( randomPercent() > 84 && randomPercent() < 92 ) ? res.getString(R.string.MATOME_TYPE_07_12):
																	res.getString(R.string.MATOME_TYPE_07_13);
										
			}
			break;
		case 3:
			if ( categoryIndex == 0 ){
				result = ( randomPercent() >= 0 && randomPercent() < 18 ) ? res.getString(R.string.MATOME_TYPE_04_00):
					( randomPercent() > 17 && randomPercent() < 35 ) ? res.getString(R.string.MATOME_TYPE_04_01):
						( randomPercent() > 34 && randomPercent() < 52 ) ? res.getString(R.string.MATOME_TYPE_04_02):
							( randomPercent() > 51 && randomPercent() < 69 ) ? res.getString(R.string.MATOME_TYPE_04_03):
								( randomPercent() > 68 && randomPercent() < 84 ) ? res.getString(R.string.MATOME_TYPE_04_04):
									res.getString(R.string.MATOME_TYPE_04_05);
			}
			else if ( categoryIndex == 2 ){
				// Thirty-four strings in three-point bands. The last band before the fallback
				// covers only 97 and 98, so a draw of 99 gives MATOME_TYPE_08_33.
				result = ( randomPercent() >= 0 && randomPercent() < 4 ) ? res.getString(R.string.MATOME_TYPE_08_00):
					( randomPercent() > 3 && randomPercent() < 7 ) ? res.getString(R.string.MATOME_TYPE_08_01):
						( randomPercent() > 6 && randomPercent() < 10 ) ? res.getString(R.string.MATOME_TYPE_08_02):
							( randomPercent() > 9 && randomPercent() < 13 ) ? res.getString(R.string.MATOME_TYPE_08_03):
								( randomPercent() > 12 && randomPercent() < 16 ) ? res.getString(R.string.MATOME_TYPE_08_04):
									( randomPercent() > 15 && randomPercent() < 19 ) ? res.getString(R.string.MATOME_TYPE_08_05):
										( randomPercent() > 18 && randomPercent() < 22 ) ? res.getString(R.string.MATOME_TYPE_08_06):
											( randomPercent() > 21 && randomPercent() < 25 ) ? res.getString(R.string.MATOME_TYPE_08_07):
												( randomPercent() > 24 && randomPercent() < 28 ) ? res.getString(R.string.MATOME_TYPE_08_08):
													( randomPercent() > 27 && randomPercent() < 31 ) ? res.getString(R.string.MATOME_TYPE_08_09):
														( randomPercent() > 30 && randomPercent() < 34 ) ? res.getString(R.string.MATOME_TYPE_08_10):
															( randomPercent() > 33 && randomPercent() < 37 ) ? res.getString(R.string.MATOME_TYPE_08_11):
																( randomPercent() > 36 && randomPercent() < 40 ) ? res.getString(R.string.MATOME_TYPE_08_12):
																	( randomPercent() > 39 && randomPercent() < 43 ) ? res.getString(R.string.MATOME_TYPE_08_13):
																		( randomPercent() > 42 && randomPercent() < 46 ) ? res.getString(R.string.MATOME_TYPE_08_14):
																			( randomPercent() > 45 && randomPercent() < 49 ) ? res.getString(R.string.MATOME_TYPE_08_15):
																				( randomPercent() > 48 && randomPercent() < 52 ) ? res.getString(R.string.MATOME_TYPE_08_16):
																					( randomPercent() > 51 && randomPercent() < 55 ) ? res.getString(R.string.MATOME_TYPE_08_17):
																						( randomPercent() > 54 && randomPercent() < 58 ) ? res.getString(R.string.MATOME_TYPE_08_18):
																							( randomPercent() > 57 && randomPercent() < 61 ) ? res.getString(R.string.MATOME_TYPE_08_19):
																								( randomPercent() > 60 && randomPercent() < 64 ) ? res.getString(R.string.MATOME_TYPE_08_20):
																									( randomPercent() > 63 && randomPercent() < 67 ) ? res.getString(R.string.MATOME_TYPE_08_21):
																										( randomPercent() > 66 && randomPercent() < 70 ) ? res.getString(R.string.MATOME_TYPE_08_22):
																											( randomPercent() > 69 && randomPercent() < 73 ) ? res.getString(R.string.MATOME_TYPE_08_23):
																												( randomPercent() > 72 && randomPercent() < 76 ) ? res.getString(R.string.MATOME_TYPE_08_24):
																													( randomPercent() > 75 && randomPercent() < 79 ) ? res.getString(R.string.MATOME_TYPE_08_25):
																														( randomPercent() > 78 && randomPercent() < 82 ) ? res.getString(R.string.MATOME_TYPE_08_26):
																															( randomPercent() > 81 && randomPercent() < 85 ) ? res.getString(R.string.MATOME_TYPE_08_27):
																																( randomPercent() > 84 && randomPercent() < 88 ) ? res.getString(R.string.MATOME_TYPE_08_28):
																																	( randomPercent() > 87 && randomPercent() < 91 ) ? res.getString(R.string.MATOME_TYPE_08_29):
																																		( randomPercent() > 90 && randomPercent() < 94 ) ? res.getString(R.string.MATOME_TYPE_08_30):
																																			( randomPercent() > 93 && randomPercent() < 97 ) ? res.getString(R.string.MATOME_TYPE_08_31):
																																				( randomPercent() > 96 && randomPercent() < 99 ) ? res.getString(R.string.MATOME_TYPE_08_32):
																																					res.getString(R.string.MATOME_TYPE_08_33);			
			}
			break;			
		}
			
		return result;
	}
	
	/**
	 * Picks the time band from the device's local hour: 1–5 gives band 0, 6–10 band 1, 11–17 band
	 * 2, and 18–23 plus midnight band 3. For example, 14:xx calls getMatomeText(2, categoryIndex).
	 */
	public String getMatomeTextForNow( int categoryIndex ){
		
		Date currentDate = new Date();
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("HH");
		String currentHo = dateFormatter.format(currentDate);
		int h = Integer.parseInt(currentHo);
		String result = "";
		
		switch ( h ){
		case 0: case 18: case 19: case 20: case 21: case 22: case 23:
			result = getMatomeText( 3, categoryIndex );
			break;
		case 1: case 2: case 3: case 4: case 5:
			result = getMatomeText( 0, categoryIndex );
			break;
		case 6: case 7: case 8: case 9: case 10:
			result = getMatomeText( 1, categoryIndex );
			break;
		case 11: case 12: case 13: case 14: case 15: case 16: case 17:
			result = getMatomeText( 2, categoryIndex );
			break;			
		}

		return result;		
	}
	
	public void setMatomeLimit( int limit ){
		this.matomeLimit = limit;
	}
	
	public int getMatomeLimit()
	{
		return matomeLimit;
	}
	
	/**
	 * Only the years are compared: the first four characters of dateStr are subtracted from the
	 * current year, so for a birth year of 1990 in 2020 the text is "30" plus the AGE_METRIC
	 * suffix, even before the birthday. It needs a main activity to have been set.
	 */
	public String getAgeText( String dateStr ) throws ParseException{
		int i = Integer.parseInt(dateStr.substring(0, 4));
				
		long current = System.currentTimeMillis();
		Date currentDate = new Date( current );
		
		int currentYear = Integer.parseInt( new SimpleDateFormat("yyyy").format(currentDate) );
		String stringAge = String.valueOf( currentYear - i );
		return stringAge + getMainActivity().getResources().getString(R.string.AGE_METRIC);
	}
	
	public void setCameraFilePath( String path )
	{
		this.cameraFilePath = path;
	}
	
	public LinkedHashMap<String, JSONObject> getChatRoomMap(){ 
		return chatRoomMap;
	}
	
	/**
	 * Index 10 shifts slots down and appends: slot i receives the macro and info from slot i+1 for
	 * i from 0 to 8, slot 9 gets the new value, and the old slot 0 is overwritten. Any other index
	 * writes the value straight into that slot as a user_custom macro.
	 */
	protected boolean saveChatMacro( int indexOfType, String value ) throws JSONException{
		
		SharedPreferences sharedPreferences = this.getCurrentActivity().getSharedPreferences("app.evrimex.android", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		if ( indexOfType == 10 ){
			for ( int i = 0; i < 10; i++ ){
				JSONObject object = new JSONObject();			
				
				if ( i != 9 ){
					// An empty slot i+1 yields "", which the JSONObject constructor rejects with
					// JSONException. That escapes before commit, so none of the shifted slots are
					// saved.
					JSONObject temp = new JSONObject( sharedPreferences.getString("chat_macro_0" + String.valueOf( i + 1 ), "" ) );
					object.put("macro", temp.getString("macro"));
					object.put("info", temp.getString("info"));
					object.put("index", i);
				}
				else{
					object.put("macro", value);					
					object.put("info", "user_custom");
					object.put("index", 9);
				}
				// Keys are "chat_macro_0" joined with the decimal index, so slot 3 is
				// chat_macro_03 and slot 10 would be chat_macro_010.
				editor.putString( "chat_macro_0" + String.valueOf(i), String.valueOf(object) );
			}			
			editor.commit();
		}
		else {
			JSONObject object = new JSONObject();
			object.put("macro", value);					
			object.put("info", "user_custom");
			object.put("index", indexOfType);
			editor.putString( "chat_macro_0" + String.valueOf(indexOfType), String.valueOf(object) );
			editor.commit();
		}
		
		return true;
	}
	
	/**
	 * Removes one slot and closes the gap: with slots 0–5 filled, deleting 2 leaves five entries;
	 * slots 3, 4 and 5 are copied into 2, 3 and 4, and slot 5 is removed. This assumes the filled
	 * slots run without gaps from 0.
	 */
	protected boolean deleteChatMacro( int indexOfType ) throws JSONException{
		
		SharedPreferences sharedPreferences = this.getCurrentActivity().getSharedPreferences("app.evrimex.android", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// Reading the slot first means that deleting an empty slot throws JSONException before
		// anything is removed.
		JSONObject object = new JSONObject( sharedPreferences.getString("chat_macro_0" + String.valueOf(indexOfType), "" ) );
		
		editor.remove( "chat_macro_0" + String.valueOf(indexOfType) );
		editor.apply();
		
		HashMap<String, JSONObject> temp = new HashMap<String, JSONObject>();
		// apply updates the in-memory preferences at once, so this read already sees the removed
		// slot and its size is the count left.
		temp = this.readChatMacros();
		
		// shift the following macros down by one slot
		for ( int i = indexOfType; i < temp.size(); i++ ){
			// The reads here still return the uncommitted original values, so each slot gets the
			// macro that sat one place above it before the shift.
			if ( !sharedPreferences.getString("chat_macro_0" + String.valueOf( i + 1 ), "" ).equals("") ){
				editor.putString( "chat_macro_0" + String.valueOf( i ), sharedPreferences.getString("chat_macro_0" + String.valueOf( i + 1 ), "" ) );
			}
		}
		editor.commit();
		// The last slot now duplicates the one below it, so it is dropped. Its number equals the
		// count left after removal.
		editor.remove("chat_macro_0" + String.valueOf(temp.size()));
		editor.apply();
		
		return true;
	}
	
	/**
	 * On first use, the six default macros are written and has_chat_macro is set before the read,
	 * so the returned map is never empty because of a missing setup.
	 */
	protected HashMap<String, JSONObject> loadMacrosIfNeeded() throws JSONException{
		HashMap<String,JSONObject> temp = new HashMap<String, JSONObject>();
		
		if ( this.hasChatMacros() ){
			temp = this.readChatMacros();
		}
		else{
			this.initDefaultMacros();
			temp = this.readChatMacros();
		}
		return temp;
	}
	
	// reading chat macro from SharedPreferences
	protected HashMap<String, JSONObject> readChatMacros() throws JSONException{		
		// Returned keys are the slot numbers as strings, "0" to "9"; empty slots are left out, so
		// the map size counts only filled slots.
		HashMap<String, JSONObject> temp = new HashMap<String, JSONObject>();
		SharedPreferences sharedPreferences = this.getCurrentActivity().getSharedPreferences("app.evrimex.android", Context.MODE_PRIVATE);
		
		for ( int i = 0; i < 10; i++ ){			
			if ( !sharedPreferences.getString( "chat_macro_0" + String.valueOf(i), "" ).equals("") ){
				JSONObject rawJson = new JSONObject( sharedPreferences.getString( "chat_macro_0" + String.valueOf(i), "" ) );
				temp.put( String.valueOf(i), rawJson );
			}
		}		
		return temp;
	}
	
	public void setLastActivity( Activity activity ) {
		lastActivity = activity;
	}
	public Activity getLastActivity() {
		return lastActivity;
	}
	
	/**
	 * Only types 0–5 have resource strings; any other index returns "".
	 */
	protected String getDefaultMacro( int indexOfType ){		
		String result = "";
		Resources r = getCurrentActivity().getApplicationContext().getResources();
		
		switch ( indexOfType ){
		case 0:
			result = r.getString(R.string.CHAT_MACRO_00);
			break;
		case 1:
			result = r.getString(R.string.CHAT_MACRO_01);
			break;
		case 2:
			result = r.getString(R.string.CHAT_MACRO_02);
			break;
		case 3:
			result = r.getString(R.string.CHAT_MACRO_03);
			break;
		case 4:
			result = r.getString(R.string.CHAT_MACRO_04);
			break;
		case 5:
			result = r.getString(R.string.CHAT_MACRO_05);
			break;
		}
		
		return result;
	}
	
	/**
	 * Writes slots 0–5 as default macros, then sets has_chat_macro in a second commit. The return
	 * value is read back from the preferences, so it reports whether the flag was actually saved.
	 */
	protected boolean initDefaultMacros() throws JSONException {
		SharedPreferences sharedPreferences = this.getCurrentActivity().getSharedPreferences("app.evrimex.android", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		for ( int i = 0; i < 6; i++ ){
			JSONObject object = new JSONObject();			
			object.put("macro", getDefaultMacro(i));
			object.put("info","default");
			object.put("index", i );
			editor.putString( "chat_macro_0" + String.valueOf( i ), String.valueOf(object) );
		}		
		editor.commit();
		editor.putBoolean("has_chat_macro", true);
		editor.commit();
		return sharedPreferences.getBoolean("has_chat_macro", false);
	}
	
	protected boolean hasChatMacros()
	{		
		SharedPreferences sharedPreferences = this.getCurrentActivity().getSharedPreferences("app.evrimex.android", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("has_chat_macro", false);
	}
	
	public void setChatRoomMap( LinkedHashMap<String, JSONObject> rooms ){
		chatRoomMap = rooms;		
	}
	
	public void addChatRooms( LinkedHashMap<String, JSONObject> rooms ){
		chatRoomMap.putAll(rooms);
	}
	
	public void clearChatRooms(){
		chatRoomMap.clear();
	}

	protected void setMatomeMode( boolean flag ) {
		matomeMode = flag;
	}
	
	protected void resetMatomeMode(){
		matomeMode = false;
	}
	
	protected boolean isMatomeMode(){
		return matomeMode;
	}
	
	protected String getPlatform(){
		return "android";
	}
		
	/**
	 * Synchronized so only one instance is built. Only the Context passed to the first call is
	 * kept; later calls ignore their argument.
	 */
	public static synchronized AppSession getInstance( Context context )
	{
		if ( instance == null )
		{
			instance = new AppSession( context );
		}
		return instance;
	}
	
	/**
	 * Turns a server UTC timestamp into a local HH:mm string.
	 */
	public String convertToLocalTime( String dateStr ) throws ParseException{
		SimpleDateFormat df = new SimpleDateFormat( dateFormatPattern );
		Date x = df.parse(dateStr);
		
		// Minus the device zone's offset at that time, summer time included.
		Long offSet = (long) -TimeZone.getDefault().getOffset( x.getTime() );
		Long offMinutes = offSet / 1000 / 60;

		// Reverse of formatCurrentTime. The parsed time is treated as UTC and the offset is
		// subtracted, so at UTC+9 "…T09:00:00.000Z" is returned as "18:00". Input must match
		// dateFormatPattern, or ParseException is thrown.
		x.setMinutes( x.getMinutes() - offMinutes.intValue() );
		return new SimpleDateFormat("HH:mm").format(x);
	}
	
	/**
	 * Codes group by multiples of 256, each group with its own prefix string, and the low bits
	 * pick the sub-area from 1 upward. For example, 515 = 2×256 + 3 gives KT + "/" + KT_04. A code
	 * outside the listed ones returns "".
	 */
	public String getRegionLabel( int regionCode ){
		String result = "";
		Resources res = context.getResources();		
		
		if ( regionCode == 0 )
			result = res.getString(R.string.HKD) + "/" + res.getString(R.string.HKD_01);
		else if ( regionCode == 256 )
			result = res.getString(R.string.TH) + "/" + res.getString(R.string.TH_01);
		else if ( regionCode == 257 )
			result = res.getString(R.string.TH) + "/" + res.getString(R.string.TH_02);
		else if ( regionCode == 258 )
			result = res.getString(R.string.TH) + "/" + res.getString(R.string.TH_03);
		else if ( regionCode == 259 )
			result = res.getString(R.string.TH) + "/" + res.getString(R.string.TH_04);
		else if ( regionCode == 260 )
			result = res.getString(R.string.TH) + "/" + res.getString(R.string.TH_05);
		else if ( regionCode == 261 )
			result = res.getString(R.string.TH) + "/" + res.getString(R.string.TH_06);		
		else if ( regionCode == 512 )
			result = res.getString(R.string.KT) + "/" + res.getString(R.string.KT_01);
		else if ( regionCode == 513 )
			result = res.getString(R.string.KT) + "/" + res.getString(R.string.KT_02);
		else if ( regionCode == 514 )
			result = res.getString(R.string.KT) + "/" + res.getString(R.string.KT_03);
		else if ( regionCode == 515 )
			result = res.getString(R.string.KT) + "/" + res.getString(R.string.KT_04);
		else if ( regionCode == 516 )
			result = res.getString(R.string.KT) + "/" + res.getString(R.string.KT_05);
		else if ( regionCode == 517 )
			result = res.getString(R.string.KT) + "/" + res.getString(R.string.KT_06);
		else if ( regionCode == 518 )
			result = res.getString(R.string.KT) + "/" + res.getString(R.string.KT_07);
		else if ( regionCode == 768 )
			result = res.getString(R.string.GS) + "/" + res.getString(R.string.GS_01);
		else if ( regionCode == 769 )
			result = res.getString(R.string.GS) + "/" + res.getString(R.string.GS_02);
		else if ( regionCode == 770 )
			result = res.getString(R.string.GS) + "/" + res.getString(R.string.GS_03);
		else if ( regionCode == 771 )
			result = res.getString(R.string.GS) + "/" + res.getString(R.string.GS_04);
		else if ( regionCode == 772 )
			result = res.getString(R.string.GS) + "/" + res.getString(R.string.GS_05);
		else if ( regionCode == 773 )
			result = res.getString(R.string.GS) + "/" + res.getString(R.string.GS_06);		
		else if ( regionCode == 1024 )
			result = res.getString(R.string.DH) + "/" + res.getString(R.string.DH_01);
		else if ( regionCode == 1025 )
			result = res.getString(R.string.DH) + "/" + res.getString(R.string.DH_02);
		else if ( regionCode == 1026 )
			result = res.getString(R.string.DH) + "/" + res.getString(R.string.DH_03);
		else if ( regionCode == 1027 )
			result = res.getString(R.string.DH) + "/" + res.getString(R.string.DH_04);
		else if ( regionCode == 1280 )
			result = res.getString(R.string.KS) + "/" + res.getString(R.string.KS_01);
		else if ( regionCode == 1281 )
			result = res.getString(R.string.KS) + "/" + res.getString(R.string.KS_02);
		else if ( regionCode == 1282 )
			result = res.getString(R.string.KS) + "/" + res.getString(R.string.KS_03);
		else if ( regionCode == 1283 )
			result = res.getString(R.string.KS) + "/" + res.getString(R.string.KS_04);			
		else if ( regionCode == 1284 )
			result = res.getString(R.string.KS) + "/" + res.getString(R.string.KS_05);
		else if ( regionCode == 1285 )
			result = res.getString(R.string.KS) + "/" + res.getString(R.string.KS_06);		
		else if ( regionCode == 1536 )
			result = res.getString(R.string.JK) + "/" + res.getString(R.string.JK_01);
		else if ( regionCode == 1537 )
			result = res.getString(R.string.JK) + "/" + res.getString(R.string.JK_02);
		else if ( regionCode == 1538 )
			result = res.getString(R.string.JK) + "/" + res.getString(R.string.JK_03);
		else if ( regionCode == 1539 )
			result = res.getString(R.string.JK) + "/" + res.getString(R.string.JK_04);
		else if ( regionCode == 1540 )
			result = res.getString(R.string.JK) + "/" + res.getString(R.string.JK_05);		
		else if ( regionCode == 1792 )
			result = res.getString(R.string.SK) + "/" + res.getString(R.string.SK_01);
		else if ( regionCode == 1793 )
			result = res.getString(R.string.SK) + "/" + res.getString(R.string.SK_02);
		else if ( regionCode == 1794 )
			result = res.getString(R.string.SK) + "/" + res.getString(R.string.SK_03);
		else if ( regionCode == 1795 )
			result = res.getString(R.string.SK) + "/" + res.getString(R.string.SK_04);
		else if ( regionCode == 2048 )
			result = res.getString(R.string.GJ) + "/" + res.getString(R.string.GJ_01);
		else if ( regionCode == 2049 )
			result = res.getString(R.string.GJ) + "/" + res.getString(R.string.GJ_02);
		else if ( regionCode == 2050 )
			result = res.getString(R.string.GJ) + "/" + res.getString(R.string.GJ_03);
		else if ( regionCode == 2051 )
			result = res.getString(R.string.GJ) + "/" + res.getString(R.string.GJ_04);
		else if ( regionCode == 2052 )
			result = res.getString(R.string.GJ) + "/" + res.getString(R.string.GJ_05);
		else if ( regionCode == 2053 )
			result = res.getString(R.string.GJ) + "/" + res.getString(R.string.GJ_06);
		else if ( regionCode == 2054 )
			result = res.getString(R.string.GJ) + "/" + res.getString(R.string.GJ_07);
		else if ( regionCode == 2055 )
			result = res.getString(R.string.GJ) + "/" + res.getString(R.string.GJ_08);		
		
		return result;
	}
	
	/**
	 * Compares the text against sub-area strings only, never against the combined "prefix/sub"
	 * text that getRegionLabel returns. The first equal string wins, and no match gives -1.
	 */
	public int getRegionCode( String region ){
		int regionCode = -1;
		Resources res = context.getResources();		
		
		if ( region.equals( res.getString(R.string.HKD_01) ) )
			regionCode = 0;
		else if ( region.equals( res.getString(R.string.TH_01) ) )
			regionCode = 256;
		else if ( region.equals( res.getString(R.string.TH_02) ) )
			regionCode = 257;
		else if ( region.equals( res.getString(R.string.TH_03) ) )
			regionCode = 258;
		else if ( region.equals( res.getString(R.string.TH_04) ) )
			regionCode = 259;
		else if ( region.equals( res.getString(R.string.TH_05) ) )
			regionCode = 260;
		else if ( region.equals( res.getString(R.string.TH_06) ) )
			regionCode = 261;
		else if ( region.equals( res.getString(R.string.KT_01) ) )
			regionCode = 512;
		else if ( region.equals( res.getString(R.string.KT_02) ) )
			regionCode = 513;
		else if ( region.equals( res.getString(R.string.KT_03) ) )
			regionCode = 514;
		else if ( region.equals( res.getString(R.string.KT_04) ) )
			regionCode = 515;
		else if ( region.equals( res.getString(R.string.KT_05) ) )
			regionCode = 516;
		else if ( region.equals( res.getString(R.string.KT_06) ) )
			regionCode = 517;
		else if ( region.equals( res.getString(R.string.KT_07) ) )
			regionCode = 518;
		else if ( region.equals( res.getString(R.string.GS_01) ) )
			regionCode = 768;
		else if ( region.equals( res.getString(R.string.GS_02) ) )
			regionCode = 769;
		else if ( region.equals( res.getString(R.string.GS_03) ) )
			regionCode = 770;
		else if ( region.equals( res.getString(R.string.GS_04) ) )
			regionCode = 771;
		else if ( region.equals( res.getString(R.string.GS_05) ) )
			regionCode = 772;
		else if ( region.equals( res.getString(R.string.GS_06) ) )
			regionCode = 773;			
		else if ( region.equals( res.getString(R.string.DH_01) ) )
			regionCode = 1024;
		else if ( region.equals( res.getString(R.string.DH_02) ) )
			regionCode = 1025;
		else if ( region.equals( res.getString(R.string.DH_03) ) )
			regionCode = 1026;
		else if ( region.equals( res.getString(R.string.DH_04) ) )
			regionCode = 1027;
		else if ( region.equals( res.getString(R.string.KS_01) ) )
			regionCode = 1280;
		else if ( region.equals( res.getString(R.string.KS_02) ) )
			regionCode = 1281;
		else if ( region.equals( res.getString(R.string.KS_03) ) )
			regionCode = 1282;
		else if ( region.equals( res.getString(R.string.KS_04) ) )
			regionCode = 1283;			
		else if ( region.equals( res.getString(R.string.KS_05) ) )
			regionCode = 1284;
		else if ( region.equals( res.getString(R.string.KS_06) ) )
			regionCode = 1285;			
		else if ( region.equals( res.getString(R.string.JK_01) ) )
			regionCode = 1536;
		else if ( region.equals( res.getString(R.string.JK_02) ) )
			regionCode = 1537;
		else if ( region.equals( res.getString(R.string.JK_03) ) )
			regionCode = 1538;
		else if ( region.equals( res.getString(R.string.JK_04) ) )
			regionCode = 1539;
		else if ( region.equals( res.getString(R.string.JK_05) ) )
			regionCode = 1540;		
		else if ( region.equals( res.getString(R.string.SK_01) ) )
			regionCode = 1792;
		else if ( region.equals( res.getString(R.string.SK_02) ) )
			regionCode = 1793;
		else if ( region.equals( res.getString(R.string.SK_03) ) )
			regionCode = 1794;
		else if ( region.equals( res.getString(R.string.SK_04) ) )
			regionCode = 1795;
		else if ( region.equals( res.getString(R.string.GJ_01) ) )
			regionCode = 2048;
		else if ( region.equals( res.getString(R.string.GJ_02) ) )
			regionCode = 2049;
		else if ( region.equals( res.getString(R.string.GJ_03) ) )
			regionCode = 2050;
		else if ( region.equals( res.getString(R.string.GJ_04) ) )
			regionCode = 2051;
		else if ( region.equals( res.getString(R.string.GJ_05) ) )
			regionCode = 2052;
		else if ( region.equals( res.getString(R.string.GJ_06) ) )
			regionCode = 2053;
		else if ( region.equals( res.getString(R.string.GJ_07) ) )
			regionCode = 2054;
		else if ( region.equals( res.getString(R.string.GJ_08) ) )
			regionCode = 2055;
		
		return regionCode;
	}
	
	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	/**
	 * Returned as a plain Activity. Code that needs MainActivity methods uses the mainActivity
	 * field directly.
	 */
	public Activity getMainActivity() {
		return mainActivity;
	}
	
	/**
	 * Unlike getInstance, this never creates the instance, so it needs no Context and returns null
	 * before the first getInstance call.
	 */
	public static synchronized AppSession peekInstance(){
		if ( instance != null ){
			return instance;
		}
		return null;
	}
	
	public DelayedCache getDelayedCache(){		
		return delayedCache;
	}
	
	public ApiClient getRequestClient(){
		return requestClient;
	}
	
	public GcmManager getGcmManager(){
		return gcmManager;
	}
	
	public Date getCurrentDate(){
		long current = System.currentTimeMillis();		
		Date currentDate = new Date(current);
		return currentDate;
	}
	
	/**
	 * Matches the text against the five age-bracket strings, giving codes 0 to 4. Unrecognised
	 * text also yields 0, the same as the first bracket.
	 */
	public int getAgeCode( String str ){
		int code = 0;
		if ( str.equals( getMainActivity().getApplicationContext().getResources().getString(R.string.AGE_METRIC_10) ) ){
			code = 0;
		}
		else if ( str.equals( getMainActivity().getApplicationContext().getResources().getString(R.string.AGE_METRIC_20) ) ){
			code = 1;
		}
		else if ( str.equals( getMainActivity().getApplicationContext().getResources().getString(R.string.AGE_METRIC_30) ) ){
			code = 2;
		}
		else if ( str.equals( getMainActivity().getApplicationContext().getResources().getString(R.string.AGE_METRIC_40) ) ){
			code = 3;
		}
		else if ( str.equals( getMainActivity().getApplicationContext().getResources().getString(R.string.AGE_METRIC_50) ) ){
			code = 4;
		}
		return code;
	}
	
	/**
	 * Only an exact match with the male label gives 'm'; any other text, including an empty
	 * string, gives 'f'.
	 */
	public char getGenderChar( String gender ){
		char result = ' ';
		result = ( gender.equals( getMainActivity().getApplicationContext().getResources().getString(R.string.GENDER_MALE) ) ) ?
			'm': 'f';
		return result;
	}
	
	public String getGenderLabel( String gender ){
		String result = "";
		// Only "m" maps to the male label; every other value, including "", gets the female label.
		result = ( gender.equals("m") ) ? 
				getMainActivity().getApplicationContext().getResources().getString(R.string.GENDER_MALE):
				getMainActivity().getApplicationContext().getResources().getString(R.string.GENDER_FEMALE);
		return result;
	}
	
	public boolean isDrawerOpen(){
		return drawerOpen;
	}
	
	public void setDrawerOpen( boolean open ){
		drawerOpen = open;
	}
	
	public Activity getCurrentActivity(){
		return currentActivity;
	}
	
	/**
	 * A space is appended before splitting so the split always yields a first token, and only that
	 * token is decoded. So "aGk= extra" decodes to "hi". If decoding fails, the exception is
	 * printed and the input string is returned unchanged.
	 */
	public String decodeBase64( String base64 ) throws UnsupportedEncodingException{
		String TWO_SPACE = " ";
		byte[] bits = null;		
		String sResult = base64;
				
		try{
			String sTemp = sResult + TWO_SPACE; 
			String[] s = sTemp.split(" ");
			bits = Base64.decode( s[0], Base64.DEFAULT );
			sResult = new String( bits, "UTF-8" );
		}
		catch( Exception e ){
			e.printStackTrace();
		}		
		return sResult;
	}
	
	public String encodeBase64( String encodeStr ) throws UnsupportedEncodingException{				
		// NO_WRAP keeps the output on one line, with no newline characters inserted.
		String encoded = Base64.encodeToString( encodeStr.getBytes("UTF-8"), Base64.NO_WRAP );
		return encoded;
	}
	
	public void setCurrentTab( int tab ){
		currentTab = tab;
	}
	
	public int getCurrentTab(){
		return currentTab;
	}
	
	public void setDeleteMode( boolean flag ){
		deleteMode = flag;
	}
	
	public boolean isDeleteMode(){
		return deleteMode;
	}
	
	public void setCurrentActivity( Activity activity ) {
		currentActivity = activity;
	}	
	
	public int getSelectedIndex(){
		return selectedIndex;
	}
	
	public void setSelectedIndex( int index ){
		selectedIndex = index;
	}
	
	public int getErrorCount(){
		return errorCount;
	}
	
	public void incrementErrorCount(){
		errorCount++;
	}
	
	public void resetErrorCount(){
		errorCount = 0;
	}
	
	public boolean isSessionActive(){
		return sessionActive;
	}
	
	public void setSessionActive( boolean flag ){
		this.sessionActive = flag;
	}
	
	public boolean isReady(){
		return ready;
	}
	
	public void setReady( boolean flag ){
		this.ready = flag;
	}
		
	public char getGenderCode()
	{
		return this.genderCode;
	}
	
	public void setGenderCode( char code )
	{
		this.genderCode = code;
	}
	
	public void setHomeUsers( ArrayList<UserProfile> list ){
		this.homeUsers = list;
	}
	
	public void addHomeUsers( ArrayList<UserProfile> list ){
		this.homeUsers.addAll( list );
	}
	
	public void setUserInfo( JSONObject obj ){
		this.userInfo = obj;
	}
	
	public JSONObject getUserInfo(){
		return this.userInfo;
	}
	
	public void clearHomeUsers( boolean oldPage ){
		if ( oldPage ){
			homeUsers.clear();
		}
	}
	
	public void clearPosts( boolean oldPage ){
		if ( oldPage ){
			posts.clear();
		}
	}
	
	/**
	 * Seeds a new Random from the current millisecond on each call, so calls in the same
	 * millisecond return the same value. nextInt(100) is already 0 to 99, so abs does not change
	 * it.
	 */
	protected int randomPercent(){
		int result = 0;
		long current = System.currentTimeMillis();
		Random generator = new Random( current );
		result = Math.abs( generator.nextInt(100) );		
		return result;
	}
	
	/**
	 * Picks an ad network by cumulative weight. With ratioKeys {0:"a",1:"b"}, a at "0.3" and b at
	 * "0.7", a draw of 45 fails 45 <= 30, the cursor becomes 30, then 45 <= 100 selects b with
	 * "0.7". Before any ratio table is set, a fixed fallback pair is returned instead.
	 */
	protected String [] pickRatioEntry() throws JSONException{
		String [] pair = new String[2];		
		int index = randomPercent();
		
		if ( ratioKeys == null ){
			pair[0] = "nend";
			pair[1] = "1";			
		}
		else{
			float[] ratios = new float[ratioKeys.size()];
			
			for ( int i = 0; i < ratioKeys.size(); i++ ){
				// Every value must parse as a float, or NumberFormatException escapes. A key
				// missing from ratioJson throws JSONException.
				ratios[i] = Float.parseFloat( ratioJson.getString( ratioKeys.get(i) ) );
			}
			
			// cursor is an int, so the compound addition drops fractions. If the ratios add up to
			// less than the draw, nothing matches and both cells of the pair stay null.
			int cursor = 0;
			for ( int i = 0; i < ratioKeys.size(); i++ ){
				if ( index <= ( cursor + (ratios[i] * 100) ) ){
					pair[0] = ratioKeys.get(i);
					pair[1] = ratioJson.getString(ratioKeys.get(i));
					// Setting i past the end stops the loop after the first match.
					i = ratioKeys.size(); // break;
				}
				else{
					cursor += (ratios[i] * 100);
				}
			}			
		}
		return pair;		
	}
	
	protected void setRatios( HashMap<Integer, String> rKeys, JSONObject rRatios ){
		this.ratioKeys = rKeys;
		this.ratioJson = rRatios;
	}
	
	public void setRatioReady( boolean flag ){
		this.ratioReady = flag;
	}
	
	public boolean isRatioReady(){
		return this.ratioReady;
	}
	
	/**
	 * Asks the server for status. On success it stores the ad ratio table if one is present, shows
	 * a notice through the main activity unless the notice is the text "null", and clears
	 * needsAgreement when flag4 is false. Any other success value leaves all state as it was.
	 */
	protected void fetchAdRatio(){		
		getRequestClient()
		.checkStatus(new ApiCallback() {
					
			@Override
			public void onResult(int code, int success, JSONObject response, Error err)
					throws org.json.JSONException {
				
				Log.d("BANNER_999", "RESPONSE DATA : " + response.toString());
				
				switch (success) {
				case 1:
				
					if( response.has("adwhirlRatio") ){
						
						HashMap<Integer, String> adRatioIndex = new HashMap<Integer, String>();
						int cursor = 0;
						Iterator<?> set = response.getJSONObject("adwhirlRatio").keys();
						while ( set.hasNext() ){
							// Positions come from the key iterator, so index 0 is the first key
							// returned; pickRatioEntry walks the ratios in this order.
							adRatioIndex.put( cursor++, set.next().toString() );
						}
						setRatios( adRatioIndex, response.getJSONObject("adwhirlRatio") );
					}					
						// getString throws JSONException when notice is absent, which ends the
						// callback before the flag4 check runs. The mainActivity field must be set
						// for the dialog call.
						if( !response.getString("notice").equals("null") )
					{
						mainActivity.showNewsDialog( response.getString("notice") );
					}
					
					if ( !response.getBoolean("flag4") ){
						setNeedsAgreement(false);
					}
					
					break;
				}
			}
		});
	}
	
	public void setNeedsAgreement( boolean neededAgreement ){
		this.needsAgreement = neededAgreement;
	}
	
	/**
	 * Posting is allowed once the server status has cleared needsAgreement (flag4 false).
	 */
	public boolean isPostAllowed(){
		return !needsAgreement;
	}
	
	public void setEditMode( boolean flag ){
		editMode = flag;
	}
	
	public boolean isEditMode(){
		return editMode;
	}
	
	public void setPosts( ArrayList<UserProfile> list ){
		this.posts = list;
	}
	
	public void addPosts( ArrayList<UserProfile> list ){
		this.posts.addAll(list);
	}
	
	public ArrayList<UserProfile> getHomeUsers(){
		return homeUsers;
	}
	
	public ArrayList<UserProfile> getPosts(){
		return posts;
	}
	
	/**
	 * These lifecycle hooks only return early for activities other than the tracked current one;
	 * for the current activity they do nothing else.
	 */
	protected void onActivityCreated(Activity activity, Bundle savedInstanceState){
		if ( (currentActivity != null) && (!currentActivity.equals(activity)) ){
			return;
		}
	}
	
	protected void onActivityStarted(Activity activity){
		if ( (currentActivity != null) && (!currentActivity.equals(activity)) ){
			return;
		}
	}
	
	/**
	 * When the tracked activity resumes while the app is not marked as backgrounded, recentFlag is
	 * set to true.
	 */
	protected void onActivityResumed(Activity activity){		
		if ( (currentActivity != null) && (!currentActivity.equals(activity)) ){
			return;
		}
		else if ( (currentActivity != null) && currentActivity.equals(activity) ){
			
			
			if (!backgrounded) {
				setRecentFlag(true);
			}
		}
	}
	
	/**
	 * The only hook here that changes currentActivity; the other hooks compare against whatever it
	 * last set.
	 */
	protected void onActivityAttached(Activity activity){
		setCurrentActivity(activity);
	}
	
	protected void onActivityDestroyed(Activity activity){
		if ( (currentActivity != null) && (!currentActivity.equals(activity)) ){
			return;
		}
	}
	
	/**
	 * Applies only when no activity is tracked or the caller is the tracked one. Going to the
	 * background from the foreground clears recentFlag, then backgrounded takes the new value. So
	 * suspending twice in a row clears recentFlag only once, and resuming sets backgrounded to
	 * false without touching recentFlag.
	 */
	public void updateSuspendFlag(Activity activity, boolean isSuspend) {
		if ( (currentActivity == null) || (currentActivity.equals(activity)) ) {
			
			if (isSuspend) {
				if (!backgrounded) {
					
					setRecentFlag(false);					
				}
			}
			backgrounded = isSuspend;
		}
	}
	
	/**
	 * Set by onActivityResumed and cleared by updateSuspendFlag; nothing shown here reads it.
	 */
	private boolean recentFlag;
	
	private void setRecentFlag(boolean flag){
		recentFlag = flag;
	}
	
	protected boolean hasUserId(){
		return getUserId() > 0;
	}	
	
	/**
	 * Zero means not loaded, so the stored id is re-read on every call while it is still 0, and a
	 * stored 0 never gets cached.
	 */
	protected Integer getUserId(){
		if ( userId == 0 ){			
			userId = prefStore.getInt("sircleUserId", 0);
		}
		return userId;
	}
	
	/**
	 * 18 or more counts as adult. dateStr is "yyyy/MM/dd"; in the year that turns 18 the birthday
	 * must have come by today.
	 */
	public boolean isAdult( String dateStr ){

		int i = Integer.parseInt(dateStr.substring(0, 4));
		 		
		long current = System.currentTimeMillis();
		Date currentDate = new Date( current );
		
		int currentYear = Integer.parseInt( new SimpleDateFormat("yyyy").format(currentDate) );
		int y = currentYear - i;

		// In the eighteenth year the month and day decide. For "2006/08/15", the text "08/15"
		// becomes "0815". On a day whose MMdd is "0601", "0815" compares greater, so the result is
		// false. The string comparison works because both sides are four zero-padded digits.
		if ( y == 18 && dateStr.substring(5, 10).replaceAll("[^0-9]", "").compareTo( new SimpleDateFormat("MMdd").format(currentDate) ) > 0 )
			return false;
		if ( y >= 18 )
			return true;
		return false;
	}
	
	/**
	 * Type 0 handles the EULA and type 1 the policy; any other type does nothing. The bundled file
	 * is copied into the fixed directory only if it is not there yet, and then opened. Nothing
	 * happens unless external storage is mounted, and a current activity must be set.
	 */
	public void prepareDocument( int type ) throws IOException{
		
		File f;
		String state = Environment.getExternalStorageState();
		String extName = "";
		boolean exists = false;
		
		switch( type ){
		case 0:
			if ( state.equals( Environment.MEDIA_MOUNTED ) ) {
				f = new File("/sdcard/android/data/app.evrimex.android/table");
				Resources r = this.getCurrentActivity().getApplicationContext().getResources();
				
				if ( !f.exists() ){
					f.mkdirs();
					extName = "/eula_hm.docx";
					exists = fileExists( f.getPath() + extName );
					
					if ( !exists ){
						copyEula(r);
					}
				}
				else{
					extName = "/eula_hm.docx";
					exists = fileExists( f.getPath() + extName );
					
					if ( !exists ){
						copyEula(r);
					}
				}						
				
				openDocument( f.getPath() + extName ); // eula
			}
			break;
		case 1:
			if ( state.equals( Environment.MEDIA_MOUNTED ) ) {
				f = new File("/sdcard/android/data/app.evrimex.android/table");
				Resources r = this.getCurrentActivity().getApplicationContext().getResources();			
				
				if ( !f.exists() ){
					f.mkdirs();
					extName = "/hm_policy.docx";
					exists = fileExists( f.getPath() + extName );
					
					if ( !exists ){
						copyPolicy(r);
					}
				}
				else{
					extName = "/hm_policy.docx";
					exists = fileExists( f.getPath() + extName );
					
					if ( !exists ){
						copyPolicy(r);
					}
				}						

				openDocument( f.getPath() + extName ); // policy
			}
			break;
		}
	}	
	
	private void copyEula( Resources r ) throws IOException {		
		copyRawResource(r, R.raw.eula_hm, "/eula_hm.docx" );		
	}
	
	private void copyPolicy( Resources r ) throws IOException{
		copyRawResource(r, R.raw.hm_policy, "/hm_policy.docx" );
	}
	
	/**
	 * NEW_TASK is set because the intent may be started from a context outside an activity task.
	 * The file is offered as application/msword through a file URI.
	 */
	private void openDocument( String extName ){
		
		Intent intent = new Intent();
		File file = new File( extName );		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType( Uri.fromFile(file), "application/msword" );
		
		this.getCurrentActivity().startActivity(intent);
	}
	
	private boolean fileExists( String path ){
		File f = new File(path);
		return f.exists();		
	}
	
	/**
	 * Copies the raw resource in 8 KB chunks to the fixed directory joined with filename. The
	 * directory must already exist, which prepareDocument ensures with mkdirs. An existing file is
	 * overwritten.
	 */
	private void 
	copyRawResource ( Resources r, int resId, String filename ) throws IOException {
		
		byte[] buf = new byte[ 8192 ];
		InputStream ip = r.openRawResource( resId );
		BufferedInputStream bis = new BufferedInputStream(ip);
				
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( "/sdcard/android/data/app.evrimex.android/table" + filename );
			int count = 0;
		
			// read returns -1 at the end of the stream. With a non-empty buffer it never returns
			// 0, so the loop ends only at end of input.
			while ( (count = bis.read(buf)) >= 0 ){
				fos.write(buf, 0, count);
			}
		
			fos.flush();
		} finally {
			// Both streams are closed however the copy ends.
			bis.close();
			if ( fos != null )
				fos.close();
		}
		
	}
	
	/**
	 * Set only by applyUser, which also keeps userId and the stored id in step with it.
	 */
	private UserProfile currentUser;
	private Activity lastActivity;
	
	/**
	 * A null user logs out: the cached id becomes 0, so hasUserId turns false, and the stored id
	 * and login gender are cleared. Otherwise the user's id is cached and stored.
	 */
	protected void applyUser(UserProfile user) {
		currentUser = user;
		if ( currentUser == null ) {
			userId = 0;
			prefStore.putInt("sircleUserId", 0);
			prefStore.putString("LoginUserGender", "");
		} else {
			userId = currentUser.getId();
			prefStore.putInt("sircleUserId", userId.intValue());
		}
	}
	
	protected void setLoginGender( String gender ){
		prefStore.putString("LoginUserGender", gender);
	}
	
	protected String getLoginGender(){
		return prefStore.getString("LoginUserGender", "");
	}
	
	/**
	 * The device id is built once and stored. A UUID is derived from the Android ID, or from the
	 * telephony device id when the Android ID equals a fixed literal, or chosen at random when no
	 * device id exists. The UUID text and the Wi-Fi MAC text are hashed with SHA-1 and written as
	 * 40 upper-case hex digits.
	 */
	public String getDeviceUdid()
	{
		String udid = prefStore.get("sirclePreferencesUDIDKey");
		if (udid == null) {
			String androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
			String hashedId = null;
			UUID deviceUuid;
			try {
				if (!"9774d56d682e549c".equals(androidId)) {
					deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				} else {
					// The cast and getDeviceId call need the phone service and its permission; the
					// null check only covers a missing id.
					String deviceId = ((TelephonyManager)context.getSystemService("phone")).getDeviceId();
					deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")): UUID.randomUUID();
				}
				hashedId = deviceUuid.toString();
				
				WifiManager manager = (WifiManager)this.context.getSystemService(context.WIFI_SERVICE);
				WifiInfo info = manager.getConnectionInfo();
				String address = info.getMacAddress();

				MessageDigest digest = MessageDigest.getInstance("SHA-1");
				byte[] result = digest.digest((hashedId + address).getBytes("utf8"));
				StringBuilder sb = new StringBuilder();
				for (byte b : result) {
					// %02X writes each signed byte as two hex digits; for example, byte -1 becomes
					// FF.
					sb.append(String.format("%02X", b ));
				}
				
				hashedId = sb.toString();
			} catch (UnsupportedEncodingException e){
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e){
				e.printStackTrace();
			}

			// The stored value is "evriMexProd|" followed by the hash.
			udid = "evriMexProd" + "|" + hashedId;
			prefStore.putString("sirclePreferencesUDIDKey", udid);
		}
		return udid;
	}

	protected PrefStore getPrefStore(){
		return prefStore;
	}

	/**
	 * "NONE" is returned when no session key is stored; the constructor relies on this value.
	 */
	protected String getSessionKey(){
		return prefStore.getString("sessionKey", "NONE");
	}
	
	protected void setSessionKey( String sessionKey ){
		prefStore.putString("sessionKey", sessionKey);
	}
	
	/**
	 * A JSONException from the main activity is printed and swallowed, so callers never see it.
	 * The mainActivity field must be set.
	 */
	protected void forwardToMain( String type, JSONObject obj ){
		try{
			mainActivity.updateBadgeCounts(type, obj);
		}
		catch( JSONException e ){
			e.printStackTrace();
		}
	}
	
	protected void setGcmRegistrationId( String registrationId ){
		prefStore.putString("sircleGCMRegistrationId", registrationId);		
	}
	
	/**
	 * Returns true for -2 and -9 even when no activity is tracked and no alert can be shown; any
	 * other code returns false so the caller can handle it. The alert runs on the UI thread
	 * because this may be called from a network callback.
	 */
	protected boolean handleErrorCode( Integer errorCode, final JSONObject response ){
		boolean handled = true;		
	  	switch ( errorCode ){
  		case -2: // LOGIN REQUIRED EXCEPTION
  			if ( getCurrentActivity() != null ){
				getCurrentActivity().runOnUiThread(
					new Runnable(){
						@Override
	  							public void run()
	  							{								
									showAlert( getCurrentActivity().getApplicationContext().getResources().getString(R.string.PLEASE_LOGIN) );									
	  							}
	  						}			
	  					);
	  				}
	  				break;
	  			case -9: // USER SUSPENDED EXCEPTION
	  				if ( getCurrentActivity() != null ){
	  					getCurrentActivity().runOnUiThread(
	  						new Runnable(){
	  							@Override
	  							public void run()
	  							{
	  								showAlert( getCurrentActivity().getApplicationContext().getResources().getString(R.string.ALERT_SUSPENDED) );	  							
	  							}
	  						}			
	  					);
	  				}
	  				break;	  			
	  			default:
	  				handled = false;
	  				break;
	  		}
		
	    return handled;
	}	
	
	/**
	 * Must run on the UI thread with a current activity set. The message view is looked up only
	 * after show, because the dialog creates its views when it is first shown; centring it earlier
	 * would find no view.
	 */
	private void showAlert( String msg )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( getCurrentActivity() );
		builder.setMessage(msg)
			   .setCancelable(false)
			   .setPositiveButton(getCurrentActivity().getApplicationContext().getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		if ( getCurrentActivity() instanceof BaseActivity ){
			// The request was stopped here, so the screen's progress dialog goes with it.
			((BaseActivity) getCurrentActivity()).dismissProgress();
		}
		alert.show();
		TextView alertMessage = (TextView)alert.findViewById(android.R.id.message);
		alertMessage.setGravity(Gravity.CENTER);
	}
	
	public JSONObject cachedJson;
	public int detailOpenCount;
	public int pending;
	final String logTag = "evriMexProd_Util";
	private final int errorCodeA = 9999;
	private final int errorCodeB = 8888;
	private final int errorCodeC = 7777;
	private final int errorCodeD = 6666;
}
