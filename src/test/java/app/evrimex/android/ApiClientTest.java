/*
 * Tests the requests ApiClient sends and the answers it passes back. One end-to-end test goes
 * through the harness's replacement server; the others go through a capturing server that records
 * each request and returns whatever `answer` currently holds. Each call runs through the session's
 * client via `await`, which pumps the main looper until the `Got` callback fires. A test can swap
 * `answer` between calls because the capture handler reads it again on every exchange. The checks
 * cover result-code mapping, validation before sending, the suspended alert, common headers, and
 * the multipart fields of registration, messaging, comments, update and timeline.
 */
package app.evrimex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.util.Base64;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The server protocol of ApiClient, on the wire and through the replacement server. */
public class ApiClientTest extends AppHarness {

    /**
     * Minimal success body, with result 1 and an empty data object, for tests that only inspect
     * what was sent.
     */
    private static final String OK = "{\"result\":1,\"data\":{}}";

    /** Collects what a request's callback was handed. */
    static class Got implements ApiCallback {
        /**
         * Volatile because `waitFor` polls it on the test thread while the callback may run on
         * another thread. It is written last in `onResult`, so once it reads true the other three
         * fields are already visible.
         */
        volatile boolean called;
        int code;
        JSONObject json;
        Error error;

        @Override
        public void onResult(int requestId, int resultCode, JSONObject data, Error error) {
            code = resultCode;
            json = data;
            this.error = error;
            called = true;
        }
    }

    /** End to end: fetchUser of a registered user through the replacement server. */
    @Test
    public void fetchUserReachesCallerThroughTheServer() throws Exception {
        // Signing in installs Ken as the session user with his server session key, so the fetch
        // that follows is authenticated.
        signIn("Ken", "m");
        // `register` returns `{id, sessionKey}` as strings. The id is parsed as a long for
        // `fetchUser` and as an int for the comparison.
        String[] aki = register("Aki", "f", "1995-01-01", true);
        Got got = await((c, g) -> c.fetchUser(Long.parseLong(aki[0]), g));
        assertEquals(1, got.code);
        assertEquals(Integer.parseInt(aki[0]), got.json.getJSONObject("data").getInt("id"));
        // The server stores the nickname exactly as it was posted, which is Base64, so the
        // expected value is `b64("Aki")`.
        assertEquals(b64("Aki"), got.json.getJSONObject("data").getString("nickname"));
    }

    /** Result codes: 1 and other codes go to the caller with the JSON, the 502 page as 502, a body that isn't JSON or no server as -10. */
    @Test
    public void resultCodesReachTheCaller() throws Exception {
        // Only `answer` changes after this call, because the capture handler reads it anew for
        // each request.
        capture("{\"result\":1,\"data\":{\"n\":5}}");
        Got got = await((c, g) -> c.getBadges(g));
        assertEquals(1, got.code);
        assertEquals(5, got.json.getJSONObject("data").getInt("n"));
        answer = "{\"result\":-4,\"data\":\"unknown user\"}";
        got = await((c, g) -> c.getBadges(g));
        assertEquals(-4, got.code);
        assertEquals("unknown user", got.json.getString("data"));
        // The capture server answers HTTP 200 even here, so the 502 the caller gets is derived
        // from this page body, not from the status line.
        answer = "<html><body><h1>502 Bad Gateway</h1></body></html>";
        got = await((c, g) -> c.getBadges(g));
        assertEquals(502, got.code);
        assertNull(got.json);
        answer = "not json";
        got = await((c, g) -> c.getBadges(g));
        assertEquals(-10, got.code);
        assertNull(got.json);
        // Binds a free local port and then closes it, so a connection to that port is refused.
        // That yields -10 with no JSON and a non-null error.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        // Redirecting the property halfway through the test only works if the client reads
        // `evrimex.server` for each request, which this test relies on.
        System.setProperty("evrimex.server", "http://127.0.0.1:" + closed.getLocalPort());
        got = await((c, g) -> c.getBadges(g));
        assertEquals(-10, got.code);
        assertNull(got.json);
        assertNotNull(got.error);
    }

    /** -1 for invalid registration parameters and -2 for a token update without a user, both before sending. */
    @Test
    public void invalidRequestsAnswerBeforeSending() throws Exception {
        capture(OK);
        // These two calls are not wrapped in `await`, and `called` is checked without waiting.
        // Both callbacks must therefore run synchronously, before the call returns.
        ApiClient client = session.getRequestClient();
        Got register = new Got();
        // An empty nickname is what makes the registration parameters invalid.
        client.registerUser(registration("", image()), register);
        Got token = new Got();
        // No user has been applied to the fresh session in this test, which is why the token
        // update answers -2.
        client.updateGcmToken("token-1", token);
        assertTrue(register.called && token.called);
        assertEquals(-1, register.code);
        assertEquals(-2, token.code);
        // A pending count of 0 and an empty capture log show that neither request reached the
        // network.
        assertEquals(0, (int) client.getPendingRequests());
        assertTrue(sent.isEmpty());
    }

    /** The server's -9 (suspended): the current screen shows ALERT_SUSPENDED and the caller hears nothing. */
    @Test
    public void suspendedAnswerShowsAlertAndStopsTheCallback() throws Exception {
        // The alert needs a current activity to be shown on.
        session.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        capture("{\"result\":-9,\"data\":\"suspended\"}");
        Got got = new Got();
        session.getRequestClient().getBadges(got);
        // Waiting for the dialog is not enough. `settle` then lets every HTTP call finish, so a
        // late callback would already have set `called` before the final assertion.
        waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AppSessionRulesTest.settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ALERT_SUSPENDED),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertFalse(got.called);
    }

    /** Common headers; the user id in User-Agent only with a user; X-USER-GENDER only for "f". */
    @Test
    public void commonHeadersFollowTheSession() throws Exception {
        capture(OK);
        await((c, g) -> c.getBadges(g));
        // No user is set yet, so this is the anonymous header set.
        Headers anonymous = last("/3/user/badge").headers;
        String version = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("app.evrimex.android", 0).versionName;
        assertEquals(version, anonymous.getFirst("X-VERSION"));
        assertEquals("YOUR_API_KEY", anonymous.getFirst("X-KEY"));
        assertEquals("android", anonymous.getFirst("platform"));
        // Without a user, the User-Agent carries no user-id segment.
        assertFalse(anonymous.getFirst("User-Agent").contains("/user_id/"));
        UserProfile me = new UserProfile();
        me.setId(42);
        session.applyUser(me);
        session.setSessionKey("key-42");
        // Gender "m" must leave the X-USER-GENDER header out entirely, not send it with an empty
        // value.
        session.setLoginGender("m");
        await((c, g) -> c.getBadges(g));
        Headers man = last("/3/user/badge").headers;
        assertTrue(man.getFirst("User-Agent").endsWith("/user_id/42/package_name/app.evrimex.android"));
        assertEquals("key-42", man.getFirst("X-AUTH"));
        assertFalse(man.containsKey("X-USER-GENDER"));
        session.setLoginGender("f");
        await((c, g) -> c.getBadges(g));
        assertEquals("f", last("/3/user/badge").headers.getFirst("X-USER-GENDER"));
    }

    /** Registration: nickname in Base64, the profile image as a file part. */
    @Test
    public void registerSendsBase64NicknameAndImageFile() throws Exception {
        capture(OK);
        File image = image();
        await((c, g) -> c.registerUser(registration("Ken", image), g));
        // The body was decoded as ISO-8859-1, so each byte is one char and the multipart text can
        // be matched exactly.
        String body = last("/3/user/register").body;
        // `trim` tolerates whitespace, such as a line break, around the encoded value.
        assertEquals(b64("Ken"), field(body, "nickname").trim());
        assertTrue(body.contains("name=\"profileImage\"; filename=\"profile.png\"\r\nContent-Type: image/png"));
        // The file part carries the text that `image()` wrote into the temporary file.
        assertEquals("PNG-BYTES", field(body, "profileImage"));
    }

    /** messageFromProfilePage and commentFromMyPage are sent only when their flag is 1. */
    @Test
    public void pageFlagsAreSentOnlyWhenSet() throws Exception {
        capture(OK);
        Bundle post = new Bundle();
        post.putString("content", "hello");
        // Flag 0 and then flag 1. `f` is the effectively final copy the lambdas need.
        for (int flag = 0; flag < 2; flag++) {
            final int f = flag;
            await((c, g) -> c.sendMessage("7", "hi", f, g));
            // `field` returns null when the part is absent, which is what flag 0 must produce.
            assertEquals(flag == 1 ? "1" : null, field(last("/3/message/send").body, "messageFromProfilePage"));
            await((c, g) -> c.postComment(post, f, g));
            assertEquals(flag == 1 ? "1" : null, field(last("/3/comment").body, "commentFromMyPage"));
        }
    }

    /** Update: kakaoId always sent (empty Base64 when absent); an empty comment becomes the hint text. */
    @Test
    public void updateSendsKakaoIdAndHintForEmptyComment() throws Exception {
        capture(OK);
        Bundle update = new Bundle();
        update.putString("comment", "");
        await((c, g) -> c.updateUser(update, g));
        String body = last("/3/user/update").body;
        // `trim()` on a null result would throw, so this also proves that the kakaoId part is
        // present, although empty.
        assertEquals("", field(body, "kakaoId").trim());
        // The MIME decoder accepts line breaks inside the Base64 text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.TSUBUYAKI_HINT),
                new String(Base64.getMimeDecoder().decode(field(body, "comment"))));
    }

    /** Timeline: skip = page*20, limit 20; age and gender only with request code 2. */
    @Test
    public void timelinePagesAndFilters() throws Exception {
        capture(OK);
        Bundle filtered = new Bundle();
        filtered.putInt("page", 2);
        filtered.putInt("request_code", 2);
        filtered.putInt("age", 3);
        filtered.putChar("gender", 'f');
        await((c, g) -> c.fetchTimeline(filtered, g));
        String body = last("/3/timeline").body;
        // Page 2 gives skip 2*20 = 40. Type was not given and is expected to default to 0.
        String[][] fields = {{"skip", "40"}, {"limit", "20"}, {"type", "0"}, {"age", "3"}, {"gender", "f"}};
        for (String[] f : fields) {
            // The field name serves as the assertion message, so a failure names the field.
            assertEquals(f[0], f[1], field(body, f[0]));
        }
        Bundle posts = new Bundle();
        posts.putInt("request_code", 1);
        posts.putInt("type", 3);
        posts.putInt("age", 3);
        // Request code 1 and no page: skip is 0, type 3 passes through, and age is dropped even
        // though it was given.
        await((c, g) -> c.fetchTimeline(posts, g));
        body = last("/3/timeline").body;
        assertEquals("0", field(body, "skip"));
        assertEquals("3", field(body, "type"));
        assertNull(field(body, "age"));
        assertNull(field(body, "gender"));
    }

    // ---------------------------------------------------------------- helpers

    private interface Request {
        /**
         * A functional interface whose `send` may throw, so test lambdas can call client methods
         * that declare checked exceptions.
         */
        void send(ApiClient client, Got got) throws Exception;
    }

    /** Sends one request through the app's client and waits for its callback. */
    private Got await(Request request) throws Exception {
        // A fresh `Got` per call, so an earlier answer can't satisfy the wait.
        final Got got = new Got();
        request.send(session.getRequestClient(), got);
        waitFor("callback", () -> got.called);
        return got;
    }

    /** The value of a multipart form field, or null when the field is absent. */
    private static String field(String body, String name) {
        // Matches `name="x"`, an optional `; filename="…"`, CRLF, then any header lines such as
        // Content-Type, a blank line, and lazily the content up to the next CRLF followed by `--`.
        // DOTALL lets the content span lines. For `name="skip"\r\n\r\n40\r\n--b`, group 2 is "40".
        // Only the first part with that name is returned.
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"(; filename=\"[^\"]*\")?\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--",
                Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(2) : null;
    }

    private static File image() throws Exception {
        // A temporary file with known text rather than a real image, so the sent part can be
        // compared as a string.
        File image = File.createTempFile("profile", ".png");
        image.deleteOnExit();
        Files.write(image.toPath(), "PNG-BYTES".getBytes(StandardCharsets.ISO_8859_1));
        return image;
    }

    private static Bundle registration(String nickname, File image) {
        Bundle b = new Bundle();
        b.putString("nickname", nickname);
        // Region 512 is group 2, item 0 under the group*256+item coding tested in
        // AppSessionRulesTest (2*256+0 = 512).
        b.putInt("region", 512);
        b.putString("gender", "m");
        b.putString("birth", "1990-04-05");
        b.putString("profileImage", image.getPath());
        b.putString("comment", "hi");
        return b;
    }
}
