/*
 * Every server or Graph API call becomes one raw Volley request built by send. Jackson writes the
 * body map, the headers carry the language, user agent and, when signed, the ApiKey header, and
 * the response body is decoded as UTF-8 and given to a per-call Parser. The public methods only
 * choose the method, URL, body, signing and parser. A parser exception turns a successful HTTP
 * answer into onError with its status. Each request starts QueryStateChecker and both outcomes
 * stop it, and nothing is cached or retried.
 */
package com.pelrivia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.Const;
import com.pelrivia.R;
import com.pelrivia.SplashActivity;
import com.pelrivia.VkLoginActivity;
import com.pelrivia.json.Comment;
import com.pelrivia.json.JsonHelper;
import com.pelrivia.json.Place;
import com.pelrivia.json.Profile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's calls to its API server (a Tastypie API) and to Facebook, on AWApplication's Volley
 * queue. Answers reach DeliverResultRunnable.deliver on the main thread, failures its onError with
 * the HTTP status (0 without one).
 */
public class NetworkManager {

	/**
	 * The API server's base URL; runs and tests point it at their own server.
	 */
	public static String SERVER_URL = "https://rewards.example";
	/**
	 * The Facebook Graph API's base URL, for looking up pages by name.
	 */
	public static String FB_GRAPH_URL = "https://graph.facebook.com";

	/**
	 * One shared Jackson mapper with default settings: a Map body becomes a JSON object, and a
	 * post answer becomes a Map of Jackson's default value types.
	 */
	public static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Sent as Accept-Language; it starts as the default locale's language, and init replaces it
	 * with the resources' locale language, e.g. "de".
	 */
	public static String language = Locale.getDefault().getLanguage();
	public static final int DIALOG_NETWORK_ERROR = 1;
	/**
	 * Page size for place and comment lists; offset counts items, so the second page starts at
	 * offset 20.
	 */
	private static final int PAGE_LIMIT = 20;
	private static final int TIMEOUT_MS = 30 * 1000;

	/**
	 * The callback of one request; onError does nothing by default, so callers that ignore
	 * failures need only implement deliver.
	 */
	public static abstract class DeliverResultRunnable<T> {
		public abstract void deliver(T result);

		public void onError(int errorCode) {
		}
	}

	/**
	 * Turns the decoded body and its status into the delivered result; any exception it throws is
	 * reported through onError with that status.
	 */
	private interface Parser<T> {
		T parse(String body, int status) throws Exception;
	}

	/**
	 * Until this is called, the default locale's language is sent.
	 */
	public static void init(Context context) {
		language = context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Gives the package name, a slash and versionName, then the Android release and device model
	 * in parentheses; an unknown package leaves the version part empty.
	 */
	public static String getUserAgent(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	public static void errorDialog(Activity activity, int dialogId) {
		// Only DIALOG_NETWORK_ERROR shows a dialog; any other id does nothing.
		if (dialogId == DIALOG_NETWORK_ERROR) {
			new AlertDialog.Builder(activity).setTitle(R.string.connection).setMessage(R.string.network_error)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * The new session becomes the active one before opening, so Session.getActiveSession finds it
	 * once the callback reports the login.
	 */
	public static void loginToFacebook(Activity activity, Session.StatusCallback callback) {
		Session session = new Session.Builder(activity).setApplicationId(activity.getString(R.string.app_id)).build();
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(activity).setPermissions(Const.FB_PERMISSIONS_READ)
				.setCallback(callback));
	}

	public static void loginToVk(Activity activity) {
		// The result comes back to the caller's onActivityResult under
		// SplashActivity.REQUEST_LOGIN, carrying VkLoginActivity's extras.
		activity.startActivityForResult(new Intent(activity, VkLoginActivity.class), SplashActivity.REQUEST_LOGIN);
	}

	/**
	 * Signs in to the server with the social network's token; delivers the "myself" JSON.
	 */
	public static void login(Activity activity, String social, String accessToken, String userId,
			DeliverResultRunnable<String> runnable) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("social", social);
		body.put("access_token", accessToken);
		body.put("user_id", userId);
		// Unsigned, since no profile exists yet; the raw body is delivered untouched for the
		// caller to store and parse.
		send(activity, Request.Method.POST, SERVER_URL + "/api/login/", body, false, new Parser<String>() {
			@Override
			public String parse(String body, int status) {
				return body;
			}
		}, runnable);
	}

	public static void registerDevice(Activity activity, String registrationId) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("registration_id", registrationId);
		// Only a successful answer marks the id as sent; on failure the default onError does
		// nothing and the flag stays false.
		post(activity, "/api/device/", body, new DeliverResultRunnable<Map<String, Object>>() {
			@Override
			public void deliver(Map<String, Object> result) {
				AWApplication.getInstance().gcmTokenSent = true;
			}
		});
	}

	public static void fetchPlaces(Activity activity, String filter, int offset, LbsInfo location,
			DeliverResultRunnable<List<Place>> runnable) {
		// With no profile id, the parser records the signed-in user's totals.
		fetchPlaces(activity, filter, "", offset, location, runnable);
	}

	/**
	 * A page of places by distance from the location; filter "visited" keeps the places that the
	 * user, or the profile given, visited. The signed-in user's totals go to AWApplication.
	 */
	public static void fetchPlaces(Activity activity, final String filter, final String profileId, int offset,
			LbsInfo location, DeliverResultRunnable<List<Place>> runnable) {
		// E.g. filter "visited" and profile "5" at offset 20 build
		// "offset=20&filter=visited&user=5"; getPlaces then adds the limit and location.
		String query = "offset=" + offset;
		// filter must not be null, since isEmpty is called on it; profileId may be null because
		// TextUtils accepts it.
		if (!filter.isEmpty()) {
			query += "&filter=" + Uri.encode(filter);
		}
		if (!TextUtils.isEmpty(profileId)) {
			query += "&user=" + Uri.encode(profileId);
		}
		getPlaces(activity, query, location, new Parser<List<Place>>() {
			@Override
			public List<Place> parse(String body, int status) throws Exception {
				JSONObject json = new JSONObject(body);
				// Totals are stored only for the signed-in user's lists. Any non-empty filter is
				// stored as the visited count.
				if (TextUtils.isEmpty(profileId)) {
					int total = json.getJSONObject("meta").getInt("total_count");
					if (filter.isEmpty()) {
						AWApplication.getInstance().placesCount = total;
					} else {
						AWApplication.getInstance().placesVisitedCount = total;
					}
				}
				return toPlaces(json);
			}
		}, runnable);
	}

	public static void searchPlaces(Activity activity, String query, DeliverResultRunnable<List<Place>> runnable) {
		// A search always starts at offset 0, uses the static location and stores no totals.
		getPlaces(activity, "offset=0&search=" + Uri.encode(query), BaseActivity.location, new Parser<List<Place>>() {
			@Override
			public List<Place> parse(String body, int status) throws Exception {
				return toPlaces(new JSONObject(body));
			}
		}, runnable);
	}

	public static void fetchPlace(Activity activity, String placeId, DeliverResultRunnable<Place> runnable) {
		// A signed GET for one place; the whole body is parsed as a single place object.
		send(activity, Request.Method.GET, SERVER_URL + "/api/places/" + Uri.encode(placeId) + "/", null, true,
				new Parser<Place>() {
					@Override
					public Place parse(String body, int status) throws Exception {
						return JsonHelper.jsonObjectToPlace(new JSONObject(body));
					}
				}, runnable);
	}

	public static void likePlace(Activity activity, String companyId, DeliverResultRunnable<Map<String, Object>> runnable) {
		// A null body sends no content; the answer is parsed into a Map.
		post(activity, "/api/places/" + Uri.encode(companyId) + "/like/", null, runnable);
	}

	/**
	 * Looks up the id of a Facebook page by the page's name.
	 */
	public static void getFbPageId(Activity activity, String pageName, String accessToken,
			DeliverResultRunnable<String> runnable) {
		// Unsigned, since the token goes in the query. A body without "id" fails the parser and
		// reaches onError with the HTTP status, e.g. 200.
		send(activity, Request.Method.GET, FB_GRAPH_URL + "/" + Uri.encode(pageName) + "?access_token="
				+ Uri.encode(accessToken), null, false, new Parser<String>() {
			@Override
			public String parse(String body, int status) throws Exception {
				return new JSONObject(body).getString("id");
			}
		}, runnable);
	}

	public static void fetchRewards(Activity activity, String companyId, DeliverResultRunnable<List<Place.Reward>> runnable) {
		// No offset or limit is sent; the parser reads every entry of the answer's "objects"
		// array.
		send(activity, Request.Method.GET, SERVER_URL + "/api/rewards/?company=" + Uri.encode(companyId), null, true,
				new Parser<List<Place.Reward>>() {
					@Override
					public List<Place.Reward> parse(String body, int status) throws Exception {
						JSONArray objects = new JSONObject(body).getJSONArray("objects");
						List<Place.Reward> rewards = new ArrayList<Place.Reward>();
						for (int i = 0; i < objects.length(); i++) {
							rewards.add(JsonHelper.jsonObjectToReward(objects.getJSONObject(i)));
						}
						return rewards;
					}
				}, runnable);
	}

	public static void likeReward(Activity activity, String rewardId) {
		// With a null callback, send neither delivers the answer nor reports errors.
		post(activity, "/api/rewards/" + Uri.encode(rewardId) + "/like/", null, null);
	}

	public static void fetchRewardComments(Activity activity, String rewardId, int offset,
			DeliverResultRunnable<List<Comment>> runnable) {
		// The same offset and PAGE_LIMIT paging as the place lists, e.g. offset 40 asks for the
		// third page of 20.
		send(activity, Request.Method.GET, SERVER_URL + "/api/rewards/" + Uri.encode(rewardId) + "/comments/?offset="
				+ offset + "&limit=" + PAGE_LIMIT, null, true, new Parser<List<Comment>>() {
			@Override
			public List<Comment> parse(String body, int status) throws Exception {
				JSONArray objects = new JSONObject(body).getJSONArray("objects");
				List<Comment> comments = new ArrayList<Comment>();
				for (int i = 0; i < objects.length(); i++) {
					comments.add(JsonHelper.jsonObjectToComment(objects.getJSONObject(i)));
				}
				return comments;
			}
		}, runnable);
	}

	/**
	 * Delivers the HTTP status of the post, 201 when the comment was made.
	 */
	public static void postRewardComment(Activity activity, String rewardId, String comment,
			DeliverResultRunnable<Integer> runnable) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("comment_text", comment);
		send(activity, Request.Method.POST, SERVER_URL + "/api/rewards/" + Uri.encode(rewardId) + "/comments/", body,
				true, new Parser<Integer>() {
					@Override
					public Integer parse(String body, int status) {
						return status;
					}
				}, runnable);
	}

	public static void useReward(Activity activity, String rewardId, double latitude, double longitude,
			DeliverResultRunnable<Map<String, Object>> runnable) {
		Map<String, Object> body = new HashMap<String, Object>();
		// Coordinates go out as JSON numbers here, while visitPlace sends them as the strings it
		// is given.
		body.put("latitude", latitude);
		body.put("longitude", longitude);
		post(activity, "/api/rewards/" + Uri.encode(rewardId) + "/use/", body, runnable);
	}

	public static void shareReward(Activity activity, String rewardId, String companyId, String comment) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("company_id", companyId);
		body.put("comment", comment);
		// No callback, so the answer and any error are dropped.
		post(activity, "/api/rewards/" + Uri.encode(rewardId) + "/share/", body, null);
	}

	/**
	 * The signed-in user's friends who use the app, with their rating.
	 */
	public static void fetchFriendList(Activity activity, DeliverResultRunnable<List<Profile>> runnable) {
		fetchProfiles(activity, "/api/friends/", true, runnable);
	}

	/**
	 * The signed-in user's Facebook friends who don't use the app yet.
	 */
	public static void fetchFbFriendList(Activity activity, DeliverResultRunnable<List<Profile>> runnable) {
		fetchProfiles(activity, "/api/friends/facebook/", false, runnable);
	}

	/**
	 * An empty or null id fetches the signed-in user's profile.
	 */
	public static void fetchProfile(Activity activity, String profileId, DeliverResultRunnable<Profile> runnable) {
		// null is encoded as "", so the URL ends in "/api/profile//".
		send(activity, Request.Method.GET, SERVER_URL + "/api/profile/" + Uri.encode(profileId == null ? "" : profileId) + "/", null, true,
				new Parser<Profile>() {
					@Override
					public Profile parse(String body, int status) throws Exception {
						return JsonHelper.jsonObjectToProfile(new JSONObject(body), null);
					}
				}, runnable);
	}

	public static void readNotification(Activity activity, String notificationId, DeliverResultRunnable<Boolean> runnable) {
		send(activity, Request.Method.POST, SERVER_URL + "/api/notifications/" + Uri.encode(notificationId) + "/read/",
				null, true, new Parser<Boolean>() {
					@Override
					public Boolean parse(String body, int status) throws Exception {
						// Delivers the answer's "viewed" flag; an answer without it reaches
						// onError with the status.
						return new JSONObject(body).getBoolean("viewed");
					}
				}, runnable);
	}

	public static void visitPlace(Activity activity, String code, String latitude, String longitude, boolean forceVisit,
			DeliverResultRunnable<Map<String, Object>> runnable) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("code", code);
		body.put("latitude", latitude);
		body.put("longitude", longitude);
		// force_visit goes out as a JSON boolean and the coordinates as the strings passed in,
		// e.g. LbsInfo's text.
		body.put("force_visit", forceVisit);
		post(activity, "/api/visit/", body, runnable);
	}

	/**
	 * Sends the last fix of each location provider at a check-in, with the device's model.
	 */
	public static void storeCheckinAttempts(Activity activity, String companyId, Map<String, Location> locations,
			String device, DeliverResultRunnable<Map<String, Object>> runnable) {
		// LinkedHashMap keeps the providers in the argument's iteration order in the JSON. time is
		// Location.getTime in milliseconds since the epoch, and accuracy is in metres.
		Map<String, Object> fixes = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Location> entry : locations.entrySet()) {
			Map<String, Object> fix = new HashMap<String, Object>();
			fix.put("latitude", entry.getValue().getLatitude());
			fix.put("longitude", entry.getValue().getLongitude());
			fix.put("accuracy", entry.getValue().getAccuracy());
			fix.put("time", entry.getValue().getTime());
			fixes.put(entry.getKey(), fix);
		}
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("company_id", companyId);
		body.put("device", device);
		body.put("locations", fixes);
		post(activity, "/api/checkin_attempts/", body, runnable);
	}

	private static void getPlaces(Activity activity, String query, LbsInfo location, Parser<List<Place>> parser,
			DeliverResultRunnable<List<Place>> runnable) {
		// Without a fix, e.g. before the collector's first report, places are requested without
		// latitude and longitude.
		if (location != null) {
			query += "&latitude=" + location.lbsLatitude + "&longitude=" + location.lbsLongitude;
		}
		// limit comes first, so the query must not start with '&', e.g.
		// "?limit=20&offset=0&latitude=...".
		send(activity, Request.Method.GET, SERVER_URL + "/api/places/?limit=" + PAGE_LIMIT + "&" + query, null, true,
				parser, runnable);
	}

	/**
	 * Throws if "objects" is missing or an entry is not an object; the exception reaches send's
	 * parse step, which calls onError.
	 */
	private static List<Place> toPlaces(JSONObject json) throws Exception {
		JSONArray objects = json.getJSONArray("objects");
		List<Place> places = new ArrayList<Place>();
		for (int i = 0; i < objects.length(); i++) {
			places.add(JsonHelper.jsonObjectToPlace(objects.getJSONObject(i)));
		}
		return places;
	}

	private static void fetchProfiles(Activity activity, String path, final boolean rating,
			DeliverResultRunnable<List<Profile>> runnable) {
		send(activity, Request.Method.GET, SERVER_URL + path, null, true, new Parser<List<Profile>>() {
			@Override
			public List<Profile> parse(String body, int status) throws Exception {
				JSONArray objects = new JSONObject(body).getJSONArray("objects");
				List<Profile> profiles = new ArrayList<Profile>();
				for (int i = 0; i < objects.length(); i++) {
					// rating picks the people parser used for friends with their rating; both
					// parsers get SET_FB whichever network the user signed in with.
					profiles.add(rating ? JsonHelper.jsonObjectToPeopleProfile(objects.getJSONObject(i), Profile.SET_FB)
							: JsonHelper.jsonObjectToProfile(objects.getJSONObject(i), Profile.SET_FB));
				}
				return profiles;
			}
		}, runnable);
	}

	/**
	 * A POST to the server whose answer is a JSON object.
	 */
	private static void post(Activity activity, String path, Object body, DeliverResultRunnable<Map<String, Object>> runnable) {
		// Always signed. The answer must be a JSON object: an array or an empty body fails
		// Jackson's read into a Map and ends in onError.
		send(activity, Request.Method.POST, SERVER_URL + path, body, true, new Parser<Map<String, Object>>() {
			@SuppressWarnings("unchecked")
			@Override
			public Map<String, Object> parse(String body, int status) throws Exception {
				return mapper.readValue(body, Map.class);
			}
		}, runnable);
	}

	private static <T> void send(final Activity activity, int method, String url, Object body, final boolean signed,
			final Parser<T> parser, final DeliverResultRunnable<T> runnable) {
		final byte[] bytes;
		try {
			// Serialized once, before the request exists, so every getBody call returns the same
			// bytes; a body Jackson cannot write throws IllegalArgumentException on the caller's
			// thread.
			bytes = body == null ? null : mapper.writeValueAsBytes(body);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		Request<NetworkResponse> request = new Request<NetworkResponse>(method, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Stops QueryStateChecker on failure as deliverResponse does on success, pairing
				// each start in send with one stop.
				QueryStateChecker.stop();
				if (runnable != null) {
					// No response at all, e.g. a timeout, gives 0; otherwise the HTTP status is
					// passed, e.g. 404.
					runnable.onError(error.networkResponse == null ? 0 : error.networkResponse.statusCode);
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Volley asks for the headers when it sends the request, so the profile and
				// language are read at send time, not when the request is queued.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept-Language", language);
				headers.put("User-Agent", getUserAgent(activity));
				if (signed) {
					// Takes the profile of the network in SOCIAL_TYPE; a signed request needs it
					// set, because its username and apiKey are read here.
					Profile profile = BaseActivity.SOCIAL_TYPE == 0 ? AWApplication.getInstance().getFbProfile(true)
							: AWApplication.getInstance().getVkProfile(true);
					headers.put("Authorization", "ApiKey " + profile.getUsername() + ":" + profile.getApiKey());
				}
				return headers;
			}

			@Override
			public String getBodyContentType() {
				// Sent for every method, including GETs that have no body.
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() {
				return bytes;
			}

			@Override
			protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
				// Volley's network passes only 2xx answers here; the body stays unparsed, so the
				// Parser runs on the main thread in deliverResponse and never on a network thread.
				return Response.success(response, null);
			}

			@Override
			protected void deliverResponse(NetworkResponse response) {
				QueryStateChecker.stop();
				T result;
				try {
					// The body is always decoded as UTF-8, whatever charset the response declares.
					result = parser.parse(new String(response.data, "UTF-8"), response.statusCode);
				} catch (Exception e) {
					if (runnable != null) {
						// E.g. a 200 answer whose JSON lacks the expected key is reported as
						// onError(200).
						runnable.onError(response.statusCode);
					}
					return;
				}
				if (runnable != null) {
					runnable.deliver(result);
				}
			}
		};
		// The cache is skipped, so every call reaches the server.
		request.setShouldCache(false);
		// A 30-second timeout with 0 retries and backoff 1, so Volley never sends a POST such as a
		// visit twice.
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
		// Started just before the request is queued; the delivery or the error listener stops it.
		QueryStateChecker.start(activity);
		// The request runs on AWApplication's queue, which must exist before any call here.
		AWApplication.getInstance().requestQueue.add(request);
	}
}
