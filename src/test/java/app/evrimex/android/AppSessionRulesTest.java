/*
 * Tests the rules behind AppSession's helpers on the harness's fresh session. Region codes are
 * checked against the resource arrays, and age against today's date. Chat-time conversion and the
 * hour-based choice of bulk texts are checked under substituted default time zones, which each
 * test restores in `finally` because the JVM default is shared. Other tests cover chat macros in
 * the preference store, the weighted ad pick with a fixed random draw, the stored UDID, and the -2
 * login alert. The static `settle` is also used by ApiClientTest to wait until the OkHttp
 * dispatcher has no running or queued calls.
 */
package app.evrimex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.widget.TextView;

import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules AppSession's jobs rest on: regions, age, chat times, bulk texts, macros, ad pick, UDID, the -2 answer. */
public class AppSessionRulesTest extends AppHarness {

    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** Sign-up and profiles: every residence the spinners offer maps to group*256+item and back. */
    @Test
    public void regionCodeAndLabelAgreeForEveryResidence() {
        // These sub-arrays must follow the order of `residence_main_class`, since index g is the
        // group number.
        int[] subs = {R.array.residence_sub_zero, R.array.residence_sub_one, R.array.residence_sub_two,
                R.array.residence_sub_three, R.array.residence_sub_four, R.array.residence_sub_five,
                R.array.residence_sub_six, R.array.residence_sub_seven, R.array.residence_sub_eight};
        String[] groups = res.getStringArray(R.array.residence_main_class);
        assertEquals(subs.length, groups.length);
        for (int g = 0; g < groups.length; g++) {
            String[] items = res.getStringArray(subs[g]);
            for (int i = 0; i < items.length; i++) {
                // For example, group 2 item 3 must give 2*256+3 = 515, and label 515 must read
                // "group/item".
                assertEquals(items[i], g * 256 + i, session.getRegionCode(items[i]));
                assertEquals(groups[g] + "/" + items[i], session.getRegionLabel(g * 256 + i));
            }
            // One item past the end of a group has no label.
            assertEquals("", session.getRegionLabel(g * 256 + items.length));
        }
        assertEquals(-1, session.getRegionCode("Atlantis"));
        // A group number past the last group has no label either.
        assertEquals("", session.getRegionLabel(groups.length * 256));
    }

    /** Age counts calendar years; the adult check also wants the 18th birthday to have come. */
    @Test
    public void ageCountsYearsAndAdultWaitsForTheEighteenthBirthday() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Set to UTC so the Calendar built here and the session agree on today's date.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            startMain();
            Calendar day = Calendar.getInstance();
            int year = day.get(Calendar.YEAR);
            SimpleDateFormat monthDay = new SimpleDateFormat("/MM/dd");
            // December 31 of year-18 gives 18, although that birthday is still to come this year.
            // The age is the difference in calendar years.
            assertEquals("18" + res.getString(R.string.AGE_METRIC), session.getAgeText((year - 18) + "-12-31"));
            // A birthday falling exactly today, 18 years back, counts as adult. These dates use
            // the "/MM/dd" form.
            assertTrue(session.isAdult((year - 18) + monthDay.format(day.getTime())));
            assertFalse(session.isAdult((year - 17) + "/01/01"));
            // Tomorrow's date 18 years back is not yet adult. The check is skipped on December 31,
            // when tomorrow falls in the next year.
            day.add(Calendar.DATE, 1);
            if (day.get(Calendar.YEAR) == year) {
                assertFalse(session.isAdult((year - 18) + monthDay.format(day.getTime())));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Chat times: UTC stamps and local times differ by the zone's offset on that day, summer time and half hours included. */
    @Test
    public void chatTimesUseTheZonesOffsetOnTheDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // Berlin is UTC+2 in July, so 09:00Z is 11:00. In January it is UTC+1, giving 10:00.
            // Kolkata is UTC+5:30, giving 14:30.
            assertEquals("11:00", session.convertToLocalTime("2026-07-01T09:00:00.000Z"));
            assertEquals("10:00", session.convertToLocalTime("2026-01-15T09:00:00.000Z"));
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("14:30", session.convertToLocalTime("2026-07-01T09:00:00.000Z"));
            // Chooses a zone now in summer time, Berlin in its summer or Sydney otherwise.
            // `formatCurrentTime` must still give a UTC stamp within a minute of the real clock.
            boolean berlinSummer = TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date());
            TimeZone.setDefault(TimeZone.getTimeZone(berlinSummer ? "Europe/Berlin" : "Australia/Sydney"));
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            assertTrue(Math.abs(utc.parse(session.formatCurrentTime()).getTime() - System.currentTimeMillis()) < 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Bulk texts: each time band and category draws from its own strings; the hour picks the band. */
    @Test
    public void matomeTextsComeFromTheBandsStrings() throws Exception {
        for (int band = 0; band < 4; band++) {
            // Band b takes category 0 from MATOME_TYPE_0(b+1)_ strings and category 2 from
            // MATOME_TYPE_0(b+5)_. Category 1 yields "".
            assertTrue(texts(band + 1).contains(session.getMatomeText(band, 0)));
            assertTrue(texts(band + 5).contains(session.getMatomeText(band, 2)));
            assertEquals("", session.getMatomeText(band, 1));
        }
        // Hour 0 maps to band 3, hours 1–5 to band 0, 6–10 to band 1, 11–17 to band 2, and 18–23
        // to band 3.
        int[] bandOfHour = {3, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3};
        TimeZone zone = TimeZone.getDefault();
        long day = 86400000L, half = day / 2;
        try {
            for (int hour = 0; hour < 24; hour++) {
                // a zone in which it is now hour:30, whatever the clock says
                long offset = hour * 3600000L + 1800000L - System.currentTimeMillis() % day;
                // Folds the offset into [−12 h, +12 h) so `SimpleTimeZone` gets a plausible value.
                // For example, +20 h becomes −4 h, and −6:45 stays.
                TimeZone.setDefault(new SimpleTimeZone((int) (((offset % day) + day + half) % day - half), "T"));
                assertTrue("hour " + hour, texts(bandOfHour[hour] + 1).contains(session.getMatomeTextForNow(0)));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Chat macros: six defaults once, add, delete keeps slots contiguous, a full list drops the oldest. */
    @Test
    public void chatMacrosSeedAddDeleteAndRollWhenFull() throws Exception {
        session.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        List<String> expected = new ArrayList<String>();
        for (int id : new int[]{R.string.CHAT_MACRO_00, R.string.CHAT_MACRO_01, R.string.CHAT_MACRO_02,
                R.string.CHAT_MACRO_03, R.string.CHAT_MACRO_04, R.string.CHAT_MACRO_05}) {
            expected.add(res.getString(id));
        }
        // The first load seeds the six default macros into slots 0–5.
        assertEquals(expected, macros());
        session.saveChatMacro(6, "six");
        expected.add("six");
        assertEquals(expected, macros());
        // Deleting slot 2 shifts the later macros down, so the keys stay 0..n−1.
        session.deleteChatMacro(2);
        expected.remove(2);
        assertEquals(expected, macros());
        // After the deletion there are 6 macros, and slots 6–9 bring the list to 10.
        for (int slot = 6; slot < 10; slot++) {
            session.saveChatMacro(slot, "m" + slot);
            expected.add("m" + slot);
        }
        // An eleventh macro drops slot 0 and is appended last, so the list stays at 10.
        session.saveChatMacro(10, "newest");
        expected.remove(0);
        expected.add("newest");
        assertEquals(expected, macros());
    }

    /** Ad pick: without ratios "nend"; otherwise the running total of the ratios picks the network. */
    @Test
    public void adRatioPickWalksTheRunningTotal() throws Exception {
        // With no ratios set, the pick falls back to this fixed default entry.
        assertArrayEquals(new String[]{"nend", "1"}, session.pickRatioEntry());
        HashMap<Integer, String> keys = new HashMap<Integer, String>();
        keys.put(0, "a");
        keys.put(1, "b");
        JSONObject ratios = new JSONObject().put("a", "0.3").put("b", "0.7");
        // With a = 0.3 and b = 0.7, the running total is 30 and then 100. Draw 30 still picks a,
        // draw 31 picks b, and draw 99 is covered only by b's share of the total.
        int[] draws = {30, 31, 99}; // last of a, first of b, only reached through the running total
        String[][] picks = {{"a", "0.3"}, {"b", "0.7"}, {"b", "0.7"}};
        for (int i = 0; i < draws.length; i++) {
            final int draw = draws[i];
            // The subclass makes `randomPercent` return a fixed draw, so the pick is
            // deterministic.
            AppSession fixed = new AppSession(RuntimeEnvironment.getApplication()) {
                @Override
                protected int randomPercent() {
                    return draw;
                }
            };
            fixed.setRatios(keys, ratios);
            assertArrayEquals("draw " + draw, picks[i], fixed.pickRatioEntry());
        }
    }

    /** UDID: "evriMexProd|" + 40 hex, kept in the store and read back when the android id changes. */
    @Test
    public void deviceUdidIsStoredAndStable() {
        String udid = session.getDeviceUdid();
        // The UDID is the prefix followed by 40 uppercase hex digits.
        assertTrue(udid, udid.matches("evriMexProd\\|[0-9A-F]{40}"));
        assertEquals(udid, session.getPrefStore().get("sirclePreferencesUDIDKey"));
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "f0e1d2c3");
        // A new ANDROID_ID does not change the UDID while the stored value exists.
        assertEquals(udid, session.getDeviceUdid());
        // Removing the stored key forces the UDID to be derived again, now from the new
        // ANDROID_ID, so it differs.
        app.getSharedPreferences("app.evrimex.android", Context.MODE_PRIVATE).edit().remove("sirclePreferencesUDIDKey").commit();
        assertNotEquals(udid, session.getDeviceUdid());
    }

    /** The server's -2 (login required): the current screen shows PLEASE_LOGIN and the caller hears nothing. */
    @Test
    public void loginRequiredAnswerShowsAlertAndStopsTheCallback() throws Exception {
        session.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        final int[] answered = {0};
        // No user is signed in, so the server answers -2. The lambda leaves `answered[0]` at 0
        // unless it is called.
        session.getRequestClient().listMessages(0, (id, code, json, error) -> answered[0] = code);
        waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(res.getString(R.string.PLEASE_LOGIN), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, answered[0]);
    }

    /** Waits until the app's HTTP client has no call left running, so any callback would have run. */
    static void settle() throws Exception {
        Field field = ApiClient.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        // The dispatcher of the session's current client, read through the private `httpClient`
        // field.
        final Dispatcher dispatcher = ((OkHttpClient) field.get(AppSession.peekInstance().getRequestClient())).getDispatcher();
        // Both running and queued calls must be zero, since a queued call could still deliver a
        // callback.
        waitFor("calls to finish", () -> dispatcher.getRunningCallCount() + dispatcher.getQueuedCallCount() == 0);
    }

    private Set<String> texts(int type) throws Exception {
        Set<String> texts = new HashSet<String>();
        for (Field f : R.string.class.getFields()) {
            // Matches names such as MATOME_TYPE_03_…, where the type has two digits.
            if (f.getName().startsWith(String.format("MATOME_TYPE_%02d_", type))) {
                texts.add(res.getString(f.getInt(null)));
            }
        }
        // An empty set would make every `contains` check fail, so a type with no strings is
        // reported here.
        assertFalse(texts.isEmpty());
        return texts;
    }

    private List<String> macros() throws Exception {
        HashMap<String, JSONObject> stored = session.loadMacrosIfNeeded();
        String[] texts = new String[stored.size()];
        for (int i = 0; i < texts.length; i++) {
            // Expects keys "0" to "n−1" with no gap. A missing slot fails with the full key set in
            // the message.
            assertNotNull("slot " + i + " of " + stored.keySet(), stored.get(String.valueOf(i)));
            texts[i] = stored.get(String.valueOf(i)).getString("macro");
        }
        return Arrays.asList(texts);
    }
}
