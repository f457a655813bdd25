/*
 * Gives each Robolectric test a freshly started app. The replacement ApiServer runs on a free
 * port, and the `evrimex.server` system property points the app at it. Reflection clears the
 * AppSession and GcmManager singletons, and the application's `onCreate` is run again, leaving
 * `session` for subclasses. Subclasses can then act as other users over raw HTTP, swap in a
 * capturing server, record and delay the app's own requests through an OkHttp interceptor, and
 * drive screens and dialogs. Each UI helper pumps the main looper, because HTTP answers arrive on
 * other threads. `stopServer` stops both servers after every test.
 */
package app.evrimex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server, points the app at it and starts the app as the host does
 * (AppController.onCreate on fresh singletons); helpers act as other users over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /** A 1x1 PNG, as a profile photo. */
    protected static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    protected ApiServer server;
    protected AppSession session;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets the OS choose a free port, so parallel or repeated runs don't collide.
        server = ApiServer.start(0);
        System.setProperty("evrimex.server", server.baseUrl());
        // The server property and a fixed ANDROID_ID are set before `onCreate` runs, so the app
        // starts against this server and with a known device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Nulling each class's static `instance` makes `onCreate` build new singletons instead of
        // reusing those left by an earlier test in the same JVM.
        for (Class<?> c : new Class<?>[]{AppSession.class, GcmManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Static UI state also survives between tests and is reset by hand.
        MainActivity.isVisible = false;
        CameraActivity.loadedBitmap = null;
        ((AppController) RuntimeEnvironment.getApplication()).onCreate();
        // `peekInstance` returns the session that `onCreate` just built.
        session = AppSession.peekInstance();
    }

    /** One request as the capturing server (capture) saw it. */
    static class Sent {
        String path;
        Headers headers;
        String body;
    }

    /**
     * Stays null unless `capture` runs, which is why `stopServer` checks it.
     */
    private HttpServer wire;
    /**
     * Volatile because the server's handler thread reads it while a test may reassign it between
     * requests.
     */
    protected volatile String answer;
    /**
     * Synchronized because handler threads append while the test thread reads. Iterating it still
     * needs a lock on the list itself, as `last` takes.
     */
    protected final List<Sent> sent = Collections.synchronizedList(new ArrayList<Sent>());

    @After
    public void stopServer() {
        server.stop();
        if (wire != null) {
            wire.stop(0);
        }
    }

    /** Points the app at a server that records each request and answers the given body. */
    protected void capture(String body) throws Exception {
        answer = body;
        // Binds to loopback on a free port, with the default backlog.
        wire = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wire.createContext("/", exchange -> {
            Sent s = new Sent();
            s.path = exchange.getRequestURI().getPath();
            s.headers = exchange.getRequestHeaders();
            // ISO-8859-1 maps each byte to one char, so binary file parts survive and regexes see
            // the exact bytes.
            s.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            sent.add(s);
            // Reads `answer` on every exchange and always replies with status 200, whatever the
            // body says.
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        wire.start();
        // Set after `start()`, so the port is bound. From here on the app talks to this server
        // instead of the replacement one.
        System.setProperty("evrimex.server", "http://127.0.0.1:" + wire.getAddress().getPort());
    }

    protected Sent last(String path) {
        // Holds the list's lock for the whole scan, which a synchronized list requires during
        // iteration.
        synchronized (sent) {
            for (int i = sent.size() - 1; i >= 0; i--) {
                if (sent.get(i).path.equals(path)) {
                    return sent.get(i);
                }
            }
        }
        // `fail` throws, so the `return null` below only satisfies the compiler.
        fail("nothing sent to " + path);
        return null;
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Up to 800 rounds with a 10 ms sleep each, about 8 s plus idle time, before failing.
        // `idle()` runs tasks posted to the main looper, where callbacks and dialogs are handled.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    protected static String b64(String text) {
        // `getBytes()` uses the platform default charset.
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    /** A request as another client makes it: fields make it a multipart POST. */
    protected JSONObject http(String sessionKey, String path, String... fields) throws Exception {
        // Every path is placed under `/3/` on the replacement server, not the capture server.
        Request.Builder request = new Request.Builder().url(server.baseUrl() + "/3/" + path);
        if (sessionKey != null) {
            request.addHeader("X-AUTH", sessionKey);
        }
        // With no fields the request stays a GET; with fields it becomes a multipart POST.
        if (fields.length > 0) {
            MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
            // Fields come as name/value pairs, so an odd count throws on `fields[i + 1]`.
            for (int i = 0; i < fields.length; i += 2) {
                // A `profileImage` value is Base64 and is decoded to bytes, then sent as a PNG
                // file part named profile.png.
                if (fields[i].equals("profileImage")) {
                    form.addFormDataPart(fields[i], "profile.png", RequestBody.create(MediaType.parse("image/png"), Base64.getDecoder().decode(fields[i + 1])));
                } else {
                    form.addFormDataPart(fields[i], fields[i + 1]);
                }
            }
            request.post(form.build());
        }
        // Parses the whole body as JSON, so a non-JSON answer throws here.
        return new JSONObject(new OkHttpClient().newCall(request.build()).execute().body().string());
    }

    /** Registers a user through the server's register request; answers {id, sessionKey}. */
    protected String[] register(String nickname, String gender, String birth, boolean acceptsMessages) throws Exception {
        // The udid is built from the nickname, so each nickname registers as its own device. The
        // birth date gets a fixed 09:00 time.
        JSONObject data = http(null, "user/register", "udid", "udid-" + nickname, "nickname", b64(nickname),
                "gender", gender, "region", "512", "birth", birth + " 09:00", "comment", b64("Hi from " + nickname),
                "allowListenFlg", acceptsMessages ? "1" : "0", "profileImage", PNG).getJSONObject("data");
        return new String[]{data.getString("id"), data.getString("sessionKey")};
    }

    /** The app's own account, as sign-up leaves it. */
    protected String[] signIn(String nickname, String gender) throws Exception {
        // Signing in always uses the same birth date, and the profile applied to the session
        // carries only the id.
        String[] user = register(nickname, gender, "1990-04-05", true);
        UserProfile profile = new UserProfile();
        profile.setId(Integer.parseInt(user[0]));
        session.applyUser(profile);
        session.setSessionKey(user[1]);
        return user;
    }

    /**
     * Set by `startMain`. `cover` uses it, so `startMain` must run first.
     */
    protected ActivityController<MainActivity> mainScreen;

    protected MainActivity startMain() throws Exception {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        final MainActivity main = mainScreen.get();
        waitFor("main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The main screen counts as ready once a fragment occupies `main_container`.
                return main.getSupportFragmentManager().findFragmentById(R.id.main_container) != null;
            }
        });
        return main;
    }

    /**
     * From now on, records each request the app sends, in order: its path, then each form field as
     * " name=value "; each answer is held back by delayMillis, as on a slow network.
     */
    protected List<String> recordRequests(final long delayMillis) throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // Reaches the client's private `httpClient` so the interceptor sees every request that
        // client makes from now on.
        Field client = ApiClient.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        ((OkHttpClient) client.get(session.getRequestClient())).interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The body is copied into a separate buffer. The original request then proceeds
                // unchanged.
                Buffer body = new Buffer();
                if (chain.request().body() != null) {
                    chain.request().body().writeTo(body);
                }
                // Each multipart part, `--boundary CRLF Content-Disposition: form-data; name="n"…
                // CRLF CRLF value CRLF`, becomes " n=value ". An entry thus reads like
                // "/3/timeline  skip=40  limit=20 …".
                log.add(chain.request().httpUrl().encodedPath() + " " + body.readUtf8()
                        .replaceAll("(?s)--[^\r\n]*\r\nContent-Disposition: form-data; name=\"([^\"]*)\".*?\r\n\r\n(.*?)\r\n", " $1=$2 "));
                try {
                    // Sleeping before `proceed` delays the whole exchange. An interrupt turns into
                    // an IOException, so that call fails.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return chain.proceed(chain.request());
            }
        });
        return log;
    }

    /** How many recorded requests start with the given path and fields. */
    protected static int count(List<String> log, String... pathAndFields) {
        int n = 0;
        synchronized (log) {
            for (String request : log) {
                // The first element must be the path followed by a space. Every other one must
                // appear with a space on each side, so "skip=4" does not match " skip=40 ".
                boolean all = request.startsWith(pathAndFields[0] + " ");
                for (int i = 1; i < pathAndFields.length; i++) {
                    all &= request.contains(" " + pathAndFields[i] + " ");
                }
                n += all ? 1 : 0;
            }
        }
        return n;
    }

    /** Opens a screen over the main screen as Android does: main paused, the screen resumed, main stopped. */
    protected <T extends Activity> T cover(Class<T> screen, Intent intent) {
        // Lifecycle order as Android does it: main paused, the new screen created and resumed,
        // then main stopped.
        mainScreen.pause();
        T top = Robolectric.buildActivity(screen, intent).setup().visible().get();
        mainScreen.stop();
        return top;
    }

    /** Reports from a screen's menu as a user does: its first item, yes, then OK on "report done". */
    protected static void reportThroughMenu(Activity screen, int menu) throws Exception {
        // The menu click is expected to open a list dialog. Item 0 opens a confirmation, and its
        // positive button is pressed.
        click(screen, menu);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String done = screen.getString(R.string.REPORT_DONE);
        // The "report done" alert appears only after the report's HTTP answer arrives, hence the
        // wait.
        waitFor("report done", new Callable<Boolean>() {
            public Boolean call() {
                return done.equals(alertMessage());
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest alert dialog, if it has one. */
    protected static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no dialog or the dialog has no message view.
        View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(((TextView) message).getText());
    }

    protected static void click(Activity activity, int id) {
        // An id not present in the activity makes `view` null, and `performClick` then throws.
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the given one starts. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        // A one-element array lets the anonymous class store its result. `getNextStartedActivity`
        // consumes the intent, so it is kept as soon as it appears.
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
