/*
 * Builds and sends the app's HTTP API calls through one OkHttp client. Each request method turns
 * its arguments into either a GET path under buildUrl or a multipart POST form. It passes the
 * request builder through addCommonHeaders, then hands the built request to enqueue together with
 * a callback from createCallback. enqueue and that callback keep pendingRequests in step, and the
 * callback turns each reply into a (request id, result code, JSON, error) call on the caller's
 * ApiCallback, sending codes other than 1 to AppSession.handleErrorCode first. Some methods check
 * their input first and call the callback directly with a negative code, without touching the
 * network. serverUrl lets one system property send every request to another host, and
 * registerImageClient gives Glide its own client with fixed headers.
 */
package app.evrimex.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns a single OkHttpClient with its own cookie store, so every request sent through
 * the same instance shares the cookies the server has set.
 */
public class ApiClient {

	final String networkName = "evriMexProd_CoppiaNetwork";

	private OkHttpClient httpClient = null;

	private String sessionId = null;

	/**
	 * Kept for updateUser, which reads its default comment text from this context's resources.
	 */
	private Context context = null;

	private FcmListenerService pushHandler = null;

	/**
	 * Incremental identifier for http requests
	 */
	private Integer requestCounter = 0;

	/**
	 * Count of calls handed to OkHttp whose callback has not started yet. It is atomic because
	 * enqueue runs on the caller's thread while the decrements run in OkHttp's callback threads.
	 */
	private AtomicInteger pendingRequests = new AtomicInteger(0);

	public ApiClient(Context context) {
		this.context = context;
		// The HTTP client is created here, so any request method can be called as soon as the
		// constructor returns.
		this.initClient();
	}

	/**
	 * A call counts as pending from enqueue until its onFailure or onResponse begins. Requests
	 * that a method rejects before sending never add to this count.
	 */
	public Integer getPendingRequests() {
		return pendingRequests.get();
	}

	protected void enqueue(Request request, Callback callback) {
		// The count goes up before the call is queued. Otherwise a fast reply could decrement it
		// first and briefly leave it one too low.
		pendingRequests.incrementAndGet();
		httpClient.newCall(request).enqueue(callback);
	}

	String getSessionId() {
		return sessionId;
	}

	/**
	 * Adds headers to the builder it is given and returns that same builder, so calls can chain.
	 * It needs AppSession.peekInstance() to return a session, because every header value is read
	 * from it on each call.
	 */
	protected Request.Builder addCommonHeaders(Request.Builder builder) {
		builder.addHeader("X-VERSION", AppSession.peekInstance().getAppVersion())
			   .addHeader("X-KEY", "YOUR_API_KEY")
			   .addHeader("Accept", "application/json; q=0.5")
			   .addHeader("platform", AppSession.peekInstance().getPlatform());

		// The user id goes into User-Agent only once one exists, e.g.
		// "<http.agent>/user_id/42/package_name/app.evrimex.android".
		if (AppSession.peekInstance().hasUserId()) {
			builder.addHeader("User-Agent", System.getProperty("http.agent") +
					"/user_id/" +
					AppSession.peekInstance().getUserId() +
					"/package_name/app.evrimex.android");

			// The gender header is only considered once a user id exists, and it is added only for
			// "f"; any other value adds no header.
			if (AppSession.peekInstance().getLoginGender().equals("f")) {
				builder.addHeader("X-USER-GENDER", "f");
			}
		}

		// With no session key, for example before login, the request goes out without X-AUTH and
		// the server sees it as anonymous.
		String sessionKey = AppSession.peekInstance().getSessionKey();
		if (sessionKey != null) {
			builder.addHeader("X-AUTH", sessionKey);
		}

		return builder;
	}

	private void initClient() {
		// The client is built with OkHttp's defaults; no timeouts or interceptors are set here.
		httpClient = new OkHttpClient();

		try {
			// Resolves the server host once when the client is set up and discards the result. A
			// lookup failure is only printed, so the constructor still finishes and later requests
			// try again on their own.
			InetAddress.getByName(Uri.parse(serverUrl("https://192.168.0.5")).getHost());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		CookieManager cookieManager = new CookieManager();
		// ACCEPT_ALL stores cookies from every response and sends them back on later requests from
		// this client, whatever host set them.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		httpClient.setCookieHandler(cookieManager);
	}

	/**
	 * Get a page of messages
	 *
	 * @param messageReportId
	 * @param skipCount
	 * @param callback
	 */
	protected void fetchMessages(String messageReportId, int skipCount, ApiCallback callback) {
		// The page size is fixed at 100, so the offset is skipCount times 100. For example,
		// skipCount 2 with report "R" requests "message/get/R/200/100".
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/get/" + messageReportId + "/" + Integer.toString(skipCount * 100) + "/" + Integer.toString(100)))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void ackMessage(String messageId, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/ack/" + messageId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void sendMessage(String msgReportId, String msgBody, int sentFromProfilePage, ApiCallback callback) {
		MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
		// The current time in milliseconds serves as the multipart boundary, so each form gets its
		// own boundary string.
		String boundary = String.valueOf(System.currentTimeMillis());

		MultipartBuilder formRequest = new MultipartBuilder(boundary).type(MultipartBuilder.FORM);

		formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"target\""),
				RequestBody.create(MEDIA_TYPE_TEXT, msgReportId))
				   .addPart(Headers.of("Content-Disposition", "form-data; name=\"content\""),
					RequestBody.create(MEDIA_TYPE_TEXT, msgBody));

		// The profile-page flag is added only when the value is exactly 1; any other value leaves
		// the part out instead of sending 0.
		if(sentFromProfilePage == 1)
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"messageFromProfilePage\""),
					RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(sentFromProfilePage)));

		RequestBody data = formRequest.build();

		// Attaching a body with post() makes this a POST; the methods that never call post() send
		// GET requests.
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/send")).post(data)).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	/**
	 * Sends the same two-part form as sendMessage, target and content, but to "message/macro/send"
	 * and never with the profile-page flag.
	 */
	protected void sendMacroMessage(String msgReportId, String msgBody, ApiCallback callback) {

		MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
		String boundary = String.valueOf(System.currentTimeMillis());

		MultipartBuilder formRequest = new MultipartBuilder(boundary).type(MultipartBuilder.FORM);

		formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"target\""),
				RequestBody.create(MEDIA_TYPE_TEXT, msgReportId))
				   .addPart(Headers.of("Content-Disposition", "form-data; name=\"content\""),
							RequestBody.create(MEDIA_TYPE_TEXT, msgBody));

		RequestBody data = formRequest.build();

		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/macro/send")).post(data)).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void deleteMessage(int msgId, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/delete/" + msgId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void listMessages(int skipCount, ApiCallback callback) {
		// Pages here hold 20 entries, so skipCount 3 requests "message/list/60/20". fetchMessages
		// uses pages of 100 instead.
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/list/" + Integer.toString(skipCount * 20) + "/" + Integer.toString(20)))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void markMessageRead(String messageId, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/rid/" + messageId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void reportMessage(String messageId, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/report/" + messageId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void fetchMessagesAfter(String reportId, String messageId, ApiCallback callback) {
		// Ids are joined into the path as given, without URL encoding, so they must not contain
		// characters that change the path.
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/get/" + reportId + "/after/" + messageId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void fetchLatestMessages(String reportId, ApiCallback callback) {
		// The same path shape as fetchMessages with offset 0 and limit 5, so it returns at most
		// the first five messages of the report.
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("message/get/" + reportId + "/0/5"))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	/**
	 * Get a new id for the request
	 */
	protected Integer nextRequestId() {
		// The counter is post-incremented, so the first id handed out is 0 and each later call
		// returns one more. Ids also go to callbacks that fail before any network call.
		return requestCounter++;
	}

	/**
	 * Wraps a caller's ApiCallback so that every outcome reaches it as onResult(requestId, code,
	 * json, error). The requestId is captured here, so the caller can match replies to the
	 * requests that caused them even when replies arrive out of order.
	 */
	protected Callback createCallback(final Integer requestId, final ApiCallback callback) {
		return new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {

				// Decremented first, so the pending count drops even if printing or the caller's
				// handler then throws.
				pendingRequests.decrementAndGet();

				e.printStackTrace();
				try {
					// Transport failures such as no connection or a timeout reach the caller as
					// code -10, with no JSON and an Error holding the URL and the cause.
					callback.onResult(requestId, -10, null, new Error(request.httpUrl().toString(), e));
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {

				pendingRequests.decrementAndGet();

				boolean parsed = false;
				try {
					// The body is read into one String, which also consumes and closes the
					// response stream. A large reply is held in memory in full.
					String responseBody = response.body().string();
					// A gateway error page is HTML rather than JSON, so it is caught by this text
					// match and reported as 502 with no JSON, before any parse is tried.
					if(responseBody.contains("502 Bad Gateway")){
						parsed = true;
						callback.onResult(requestId, 502, null, null);
					} else {
						JSONObject jsonResult = new JSONObject(responseBody);
						// The reply must be a JSON object with an integer "result". If it is
						// missing or not a number, getInt throws and the caller gets -10.
						Integer result = jsonResult.getInt("result");

						// "data" may be a plain string instead of an object
						JSONObject data = jsonResult.optJSONObject("data");
						if (data == null) {
							// getString throws when the reply has no "data" key at all, so such a
							// reply also ends in the catch below and reaches the caller as -10.
							String errorStr = jsonResult.getString("data");
							data = new JSONObject();
							data.put("msg", errorStr);
						}

						parsed = true;
						// Result 1 always goes straight to the caller with the whole JSON object.
						switch (result) {
							case 1:
								callback.onResult(requestId, result, jsonResult, null);
								break;
							default:
								// For any other result, AppSession gets the first chance to act.
								// The caller's callback runs only when handleErrorCode returns
								// false, so a code it handles never reaches the caller at all.
								if (!AppSession.peekInstance().handleErrorCode(result, jsonResult)) {
									callback.onResult(requestId, result, jsonResult, null);
								}
								break;
						}
					}
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					// A body that is not the expected JSON reaches the caller as -10, like a
					// transport failure; an exception from the caller's own handler does not.
					if (!parsed) {
						try {
							callback.onResult(requestId, -10, null, new Error(response.request().httpUrl().toString(), jsonException));
						} catch (JSONException callbackException) {
							callbackException.printStackTrace();
						}
					}
				}
			}
		};
	}

	/**
	 * With the system property evrimex.server set (e.g. http://127.0.0.1:8080), every server URL the
	 * app names goes to that host instead; without it the URL stays as written.
	 */
	static String serverUrl(String url) {
		String server = System.getProperty("evrimex.server");
		return server == null ? url : url.replaceFirst("^https://[^/]+", server);
	}

	/**
	 * Glide fetches images through an OkHttp client that adds the API's version and key headers,
	 * as the list adapters set it up.
	 */
	static void registerImageClient(Context context) {
		// This client is separate from httpClient: it has no cookie store, and its requests do not
		// go through addCommonHeaders.
		OkHttpClient client = new OkHttpClient();
		client.interceptors().add(new com.squareup.okhttp.Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				// The interceptor adds fixed version and key headers to every image request. The
				// version is the literal "1.0.0", not the app version that addCommonHeaders sends.
				return chain.proceed(chain.request().newBuilder().addHeader("x-version", "1.0.0").addHeader("x-key", "YOUR_API_KEY").build());
			}
		});
		// Registering a loader factory for GlideUrl to InputStream makes this client carry Glide's
		// URL-based loads. It has to run before the image loads it should cover.
		com.bumptech.glide.Glide.get(context).register(com.bumptech.glide.load.model.GlideUrl.class, java.io.InputStream.class, new com.bumptech.glide.integration.okhttp.OkHttpUrlLoader.Factory(client));
	}

	protected String buildUrl(String path) {
		String baseUrl = serverUrl("https://api.example/" + "3/");
		return baseUrl + path;
	}

	protected void getBadges(ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/badge"))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	/**
	 * Posts one index to the same "user/badge" path that getBadges reads with a GET. requestType
	 * selects the form field name.
	 */
	protected void updateBadge(String requestType, int index, ApiCallback callback) {
		MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");

		MultipartBuilder formRequest;
		RequestBody data;

		formRequest = new MultipartBuilder(String.valueOf(System.currentTimeMillis())).type(MultipartBuilder.FORM);
		if(requestType.equals("visit")) {
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"visitIndex\""),
					RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(index)));
		}else if(requestType.equals("type")) {
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"typeIndex\""),
					RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(index)));
		}
		// A requestType other than "visit" or "type" leaves the form without parts. OkHttp's
		// MultipartBuilder.build() throws IllegalStateException for an empty form, so the request
		// is never sent.
		data = formRequest.build();


		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/badge")).post(data)).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void fetchBanners(int type, int placement, ApiCallback callback) {

		Request request;

		// Placement 1 selects the timeline banner list; any other placement uses the general list.
		// For example, type 2 with placement 1 requests "banner/list/api/timeline/2".
		switch(placement) {
			case 1:
				request = addCommonHeaders(new Request.Builder().url(buildUrl("banner/list/api/timeline/" + String.valueOf(type)))).build();
				break;
			default:
				request = addCommonHeaders(new Request.Builder().url(buildUrl("banner/list/api/" + String.valueOf(type)))).build();
				break;
		}

		enqueue(request, createCallback(nextRequestId(), callback));
	}

	/**
	 * The server status: ad network ratios ("adwhirlRatio"), the "notice" text and "flag4".
	 */
	protected void checkStatus(ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("status"))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	/**
	 * A page (1-based, 20 a page) of the users who sent the user an action of the given type (2 is a
	 * "type"), each with id, gender and nickname.
	 */
	protected void fetchActions(int type, int page, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("action/" + type + "/" + page))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void sendType(long id, ApiCallback callback) {
		// A GET with only the target id in the path; no form body is sent.
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("type/" + String.valueOf(id)))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void updateGcmToken(String gcmToken, final ApiCallback callback) {

		// Without a user id, no request is made. The callback runs at once, on the calling thread,
		// with code -2.
		if (!AppSession.peekInstance().hasUserId()) {
			try {
				callback.onResult(nextRequestId(), -2, null, new Error("session expired", new InvalidParameterException()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return;
		}


		Bundle deviceBundle = new Bundle();

		deviceBundle.putString("gcm", gcmToken);

		// The token travels in a Bundle under "gcm", the key that updateDeviceToken reads.
		this.updateDeviceToken(deviceBundle, callback);
	}

	protected void updateDeviceToken(Bundle bundle, ApiCallback callback) {
		// param initialization
		String gcmToken = bundle.getString("gcm");
		String udid = AppSession.peekInstance().getDeviceUdid();

		// The device udid is the only thing required. A missing token just leaves out the "gcm"
		// part.
		boolean valid = (udid != null);

		if (valid) {
			MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");

			MultipartBuilder formRequest = new MultipartBuilder(String.valueOf(System.currentTimeMillis())).type(MultipartBuilder.FORM);
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"udid\""),
					RequestBody.create(MEDIA_TYPE_TEXT, udid));
			if (gcmToken != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"gcm\""),
						RequestBody.create(MEDIA_TYPE_TEXT, gcmToken));
			}
			RequestBody data = formRequest.build();

			// Posts to the same "user/update" path as updateUser, but with only the device fields.
			Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/update")).post(data)).build();
			enqueue(request, createCallback(nextRequestId(), callback));
		} else {
			try {
				// A null udid sends nothing and reports -1 to the callback at once, still using up
				// a request id.
				callback.onResult(nextRequestId(), -1, null, new Error("invalid parameter", new InvalidParameterException()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Post a comment
	 *
	 * @param bundle
	 * @param callback
	 */
	protected void postComment(Bundle bundle, int sentFromMyPage, ApiCallback callback) {
		MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");

		MultipartBuilder formRequest = new MultipartBuilder(String.valueOf(System.currentTimeMillis())).type(MultipartBuilder.FORM);
		formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"content\""),
				RequestBody.create(MEDIA_TYPE_TEXT, bundle.getString("content")));

        // Type 1 attaches the file at the bundle's "image" path as a PNG part. OkHttp reads that
        // file when it sends the body, so a missing file shows up as a transport failure, code
        // -10.
        if(bundle.getInt("type") == 1) {
            formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"image\"; filename=\"image.png\""),
                    RequestBody.create(MediaType.parse("image/png"), new File(bundle.getString("image"))));
        }

        // The flag part is only added when sentFromMyPage is 1, in the same way as the
        // profile-page flag in sendMessage.
        if(sentFromMyPage == 1)
            formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"commentFromMyPage\""),
                    RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(sentFromMyPage)));

		RequestBody data = formRequest.build();


		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("comment")).post(data)).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	/**
	 * Fetch timeline
	 *
	 * @param bundle
	 * @param callback
	 */
	protected void fetchTimeline(Bundle bundle, ApiCallback callback) {
		MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");

		MultipartBuilder formRequest = new MultipartBuilder(String.valueOf(System.currentTimeMillis())).type(MultipartBuilder.FORM);
		// Pages here hold 20 entries, so bundle page 3 gives skip 60 and limit 20.
		formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"skip\""),
				RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(bundle.getInt("page") * 20)));

		formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"limit\""),
				RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(20)));

		// request_code selects which filters are sent. Code 0 sends type only when it is 0, code 1
		// only when it is 3, code 2 always sends type, age and gender, and any other code sends
		// just skip and limit.
		switch(bundle.getInt("request_code")){
			case 0:
				if(bundle.getInt("type") == 0) {
					formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"type\""),
							RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(bundle.getInt("type"))));
				}
				break;
			case 1:
				if(bundle.getInt("type") == 3) {
					formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"type\""),
							RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(bundle.getInt("type"))));
				}
				break;
			case 2:
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"type\""),
						RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(bundle.getInt("type"))));
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"age\""),
						RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(bundle.getInt("age"))));
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"gender\""),
						RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(bundle.getChar("gender"))));
				break;
		}

		RequestBody data = formRequest.build();

		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("timeline")).post(data)).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void visitUser(long userId, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/visit/" + userId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void reportItem(String reportId, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("report/" + reportId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void reportComment(String commentReportId, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("comment/report/" + commentReportId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void fetchUser(long userId, ApiCallback callback) {
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/" + userId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void fetchUserDetail(long userId, ApiCallback callback) {
		// Sends the same GET to "user/<id>" as fetchUser.
		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/" + userId))).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void unregisterUser(Integer userId, ApiCallback callback) {
		MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
		String boundary = String.valueOf(System.currentTimeMillis());

		MultipartBuilder formRequest = new MultipartBuilder(boundary).type(MultipartBuilder.FORM);

		// The id is sent as a form field in a POST body, not as part of the path.
		formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"id\""),
				RequestBody.create(MEDIA_TYPE_TEXT, String.valueOf(userId)));
		RequestBody data = formRequest.build();

		Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/unregister")).post(data)).build();
		enqueue(request, createCallback(nextRequestId(), callback));
	}

	protected void registerUser(Bundle userInfo, ApiCallback callback) {
		// param initialization
		String nickname = userInfo.getString("nickname");
		int region = userInfo.getInt("region");
		String gender = userInfo.getString("gender");
		String birth = userInfo.getString("birth");
		String profileImage = userInfo.getString("profileImage");
		String kakaoId = userInfo.getString("kakaoId");
		String gcmToken = userInfo.getString("gcm");
		String lineId = userInfo.getString("lineId");
		String skypeId = userInfo.getString("skypeId");
		String wechatId = userInfo.getString("wechatId");
		String tsubuyakiComment = userInfo.getString("comment");
		// The bundle must hold a "comment" string. An empty one is replaced by the default message
		// resource, which is read through the current activity, so that activity must not be null
		// here.
		if (tsubuyakiComment.equals("")) {
			tsubuyakiComment = AppSession.peekInstance().getCurrentActivity()
					.getApplicationContext().getResources().getString(R.string.TSUBUYAKI_DEFAULT_MSG);
		}

		// When a key is absent, terms agreement defaults to false and every notification or listen
		// flag defaults to true.
		boolean termAgreed = userInfo.getBoolean("termAgreed", false);
		boolean msgNotify = userInfo.getBoolean("msgNotify", true);
		boolean visitNotify = userInfo.getBoolean("visitNotify", true);
		boolean typeNotify = userInfo.getBoolean("typeNotify", true);
		boolean allowListen = userInfo.getBoolean("allowListenFlg", true);

		String udid = AppSession.peekInstance().getDeviceUdid();

		// Registration needs a udid, a non-empty nickname, a profile image path, a region of 0 or
		// more and a non-empty birth. If any check fails, nothing is sent and the callback gets
		// -1.
		boolean valid = (udid != null);
		// confirm
		valid &= (!(nickname == null || nickname.length() == 0));
		valid &= !(profileImage == null || Uri.parse(profileImage) == null);
		valid &= !(region < 0);
		valid &= !(birth == null || birth.length() == 0);

		if (valid) {
			MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
			// A blank string is not a valid media type, so OkHttp's parse yields null, and the
			// parts built with it carry no Content-Type header.
			MediaType MEDIA_TYPE_NONE = MediaType.parse(" ");

			String boundary = String.valueOf(System.currentTimeMillis());

			MultipartBuilder formRequest = new MultipartBuilder(boundary).type(MultipartBuilder.FORM);

			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"udid\""),
					RequestBody.create(MEDIA_TYPE_TEXT, udid));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"nickname\""),
					RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(nickname)));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"gender\""),
					RequestBody.create(MEDIA_TYPE_TEXT, gender));

			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"region\""),
					RequestBody.create(MEDIA_TYPE_NONE, String.valueOf(region)));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"birth\""),
					RequestBody.create(MEDIA_TYPE_TEXT, birth));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"termAgreed\""),
					RequestBody.create(MEDIA_TYPE_NONE, (termAgreed) ? "1" : "0"));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"allowListenFlg\""),
					RequestBody.create(MEDIA_TYPE_NONE, (allowListen) ? "1" : "0"));


			// optional fields
			if (kakaoId != null) {
				// Each optional id field is added only when its key is present in the bundle; a
				// missing one is left out, not sent as empty.
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"kakaoId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(kakaoId)));
			}

			if (skypeId != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"skypeId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(skypeId)));
			}

			if (lineId != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"lineId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(lineId)));
			}

			if (wechatId != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"wechatId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(wechatId)));
			}

			if (tsubuyakiComment != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"comment\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(tsubuyakiComment)));
			}

			if (gcmToken != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"gcm\""),
						RequestBody.create(MEDIA_TYPE_TEXT, gcmToken));
			}

			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"msgNotify\""),
					RequestBody.create(MEDIA_TYPE_NONE, (msgNotify) ? "1" : "0"));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"visitNotify\""),
					RequestBody.create(MEDIA_TYPE_NONE, (visitNotify) ? "1" : "0"));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"typeNotify\""),
					RequestBody.create(MEDIA_TYPE_NONE, (typeNotify) ? "1" : "0"));

			// The profile image is always sent, as a PNG file part read from the given path when
			// the request is written.
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"profileImage\"; filename=\"profile.png\""),
					RequestBody.create(MediaType.parse("image/png"), new File(profileImage)));

			RequestBody data = formRequest.build();

			Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/register")).post(data)).build();
			enqueue(request, createCallback(nextRequestId(), callback));
		} else {
			try {
				callback.onResult(nextRequestId(), -1, null, new Error("invalid parameter", new InvalidParameterException()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void updateUser(Bundle userInfo, ApiCallback callback) {
		// param initialization
		String nickname = userInfo.getString("nickname");
		int region = userInfo.getInt("region");
		String gender = userInfo.getString("gender");
		String birth = userInfo.getString("birth");
		String profileImage = userInfo.getString("profileImage");
		boolean newProfileImage = userInfo.getBoolean("newProfileImage");
		String kakaoId = userInfo.getString("kakaoId");
		String gcmToken = userInfo.getString("gcm");
		String lineId = userInfo.getString("lineId");
		String skypeId = userInfo.getString("skypeId");
		String wechatId = userInfo.getString("wechatId");
		String tsubuyakiComment = userInfo.getString("comment");
		// Unlike registerUser, a missing comment is allowed here: it becomes empty and is then
		// replaced by the hint string, so the comment part is always sent.
		if(tsubuyakiComment == null) {
			tsubuyakiComment = "";
		}

		if (tsubuyakiComment.equals("")) {
			tsubuyakiComment = context.getResources().getString(R.string.TSUBUYAKI_HINT);
		}

		boolean msgNotify = userInfo.getBoolean("msgNotify", true);
		boolean visitNotify = userInfo.getBoolean("visitNotify", true);
		boolean typeNotify = userInfo.getBoolean("typeNotify", true);
		boolean allowListen = userInfo.getBoolean("allowListenFlg", true);

		String udid = AppSession.peekInstance().getDeviceUdid();

		// Update checks are looser than registration: a null nickname or birth passes and that
		// field is simply not sent, but an empty string fails with -1.
		boolean valid = (udid != null);
		// confirm
		valid &= (!(nickname != null && nickname.length() == 0));
		if (valid && newProfileImage) {
			valid &= !(profileImage != null && profileImage.length() == 0);
			if (valid) {
				// a missing image path makes this throw
				Uri.parse(profileImage);
			}
		}
		// A missing "region" key reads as 0. Since a negative region fails here, the later region
		// check always passes and region is always sent.
		valid &= !(region < 0);
		valid &= !(birth != null && birth.length() == 0);

		if (valid) {
			MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
			MediaType MEDIA_TYPE_NONE = MediaType.parse(" ");

			String boundary = String.valueOf(System.currentTimeMillis());

			MultipartBuilder formRequest = new MultipartBuilder(boundary).type(MultipartBuilder.FORM);

			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"udid\""),
					RequestBody.create(MEDIA_TYPE_TEXT, udid));

			if (nickname != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"nickname\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(nickname)));
			}
			if (gender != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"gender\""),
						RequestBody.create(MEDIA_TYPE_TEXT, gender));
			}

			if (region >= 0) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"region\""),
						RequestBody.create(MEDIA_TYPE_NONE, String.valueOf(region)));
			}
			if (birth != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"birth\""),
						RequestBody.create(MEDIA_TYPE_TEXT, birth));
			}

			// optional fields
			if (kakaoId != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"kakaoId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(kakaoId)));
			} else {
				// kakaoId is the one optional id that is always sent. When the bundle lacks it, an
				// encoded empty value goes instead, so the field is sent blank rather than left
				// out.
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"kakaoId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64("")));
			}

			if (skypeId != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"skypeId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(skypeId)));
			}

			if (lineId != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"lineId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(lineId)));
			}

			if (wechatId != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"wechatId\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(wechatId)));
			}

			if (tsubuyakiComment != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"comment\""),
						RequestBody.create(MEDIA_TYPE_TEXT, encodeBase64(tsubuyakiComment)));
			}

			if (gcmToken != null) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"gcm\""),
						RequestBody.create(MEDIA_TYPE_TEXT, gcmToken));
			}

			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"allowListenFlg\""),
					RequestBody.create(MEDIA_TYPE_NONE, (allowListen) ? "1" : "0"));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"msgNotify\""),
					RequestBody.create(MEDIA_TYPE_NONE, (msgNotify) ? "1" : "0"));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"visitNotify\""),
					RequestBody.create(MEDIA_TYPE_NONE, (visitNotify) ? "1" : "0"));
			formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"typeNotify\""),
					RequestBody.create(MEDIA_TYPE_NONE, (typeNotify) ? "1" : "0"));

			// The image is uploaded only when newProfileImage is true; otherwise the path in the
			// bundle is ignored.
			if (newProfileImage) {
				formRequest.addPart(Headers.of("Content-Disposition", "form-data; name=\"profileImage\"; filename=\"profile.png\""),
						RequestBody.create(MediaType.parse("image/png"), new File(profileImage)));
			}

			RequestBody data = formRequest.build();

			Request request = addCommonHeaders(new Request.Builder().url(buildUrl("user/update")).post(data)).build();
			enqueue(request, createCallback(nextRequestId(), callback));
		} else {
			try {
				callback.onResult(nextRequestId(), -1, null, new Error("invalid parameter", new InvalidParameterException()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static String encodeBase64(String text) {
		// getBytes() uses the platform default charset. Base64.DEFAULT wraps lines at 76
		// characters and adds a trailing newline, so "ab" encodes as "YWI=" followed by a newline.
		// A null text throws NullPointerException.
		return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
	}
}
