/*
 * Drives the app under Robolectric against a local ApiServer. The constructor clears the previous
 * session and location, starts the server and points NetworkManager's URLs at it, so it must run
 * before the app makes any request. Whichever helper brings up a screen leaves the front activity
 * in current, and the reading and clicking helpers act on that field. Nearly every action ends in
 * idle, which runs the main looper against the real clock so that answers from the server's thread
 * and delayed work arrive. Static helpers feed the device fake locations, sensors, camera frames
 * and pushes.
 */
package com.pelrivia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrivia.util.NetworkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;

/**
 * The host's part of a run under Robolectric: the replacement server, the location, the activities
 * that the app asks for, and what each screen shows.
 */
public class AppHost {
	public final ApiServer server;
	/**
	 * The front activity; each start replaces it, and returnResult sets it back to the caller.
	 */
	public Activity current;

	public AppHost(String dataFile) throws Exception {
		com.facebook.Session.setActiveSession(null); // as in a new process: an earlier test's session is gone
		BaseActivity.location = null; // and so is its location
		server = ApiServer.start(0, dataFile);
		// Static fields, so every later request in the run goes to this server, Graph calls
		// included.
		NetworkManager.SERVER_URL = "http://127.0.0.1:" + server.getPort();
		NetworkManager.FB_GRAPH_URL = NetworkManager.SERVER_URL + "/graph";
	}

	/** A finger drags the list down from its top and lets go. */
	public static void pull(View pullToRefresh) {
		long t = android.os.SystemClock.uptimeMillis();
		// A press at y 20, moves every 10 px down to 400, then a release: a drag of 380 px, all
		// with one event time.
		pullToRefresh.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 30; y <= 400; y += 10) {
			pullToRefresh.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pullToRefresh.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 100, 400, 0));
		idle(1000);
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void setLocation(double latitude, double longitude) {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(manager);
		// Both providers get the same fix, so a listener on either one sees it.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadow.setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(latitude);
			fix.setLongitude(longitude);
			fix.setAccuracy(10);
			// Stamped with the current time, so a comparison by time prefers it to older cached
			// fixes.
			fix.setTime(System.currentTimeMillis());
			shadow.simulateLocation(fix);
		}
		idle(50);
	}

	/**
	 * Runs the main looper for about the given time, so that the server's answers are delivered;
	 * its clock moves on with the time that passes, so that delayed work runs as on a device.
	 */
	public static void idle(long millis) {
		long start = System.currentTimeMillis();
		long end = start + millis;
		do {
			long now = System.currentTimeMillis();
			// Advances the looper's clock by the wall time since the previous pass and runs
			// whatever came due. A call of 300 ms therefore moves the clock about 300 ms. The
			// first pass advances 0 and runs only what is ready.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - start));
			start = now;
			try {
				// The 10 ms sleep lets other threads, such as the server's, post their results
				// between passes.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Starts the manifest's launcher activity as the launcher does.
	 */
	public Activity launch() {
		// Taken from the manifest's launcher entry, so this follows whatever activity the manifest
		// names.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	public Activity start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup runs create, start, post-create, resume and makes the activity visible.
			current = Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		idle(300);
		return current;
	}

	/**
	 * Starts the activity that the current one asked for, if any; an activity that finishes hands
	 * its result to the one that started it for a result.
	 */
	public Activity follow() {
		// At most 20 hops, so activities that keep starting each other cannot loop forever.
		for (int i = 0; i < 20; i++) {
			idle(800);
			Intent next = shadowOf(current).getNextStartedActivity();
			// Stops at no intent, an intent without a component, or an activity of another package
			// such as a browser; current then stays as it is.
			if (next == null || next.getComponent() == null || !app().getPackageName().equals(next.getComponent().getPackageName())) {
				return current;
			}
			start(next);
		}
		return current;
	}

	/**
	 * Hands a finished activity's result back to the activity that asked for it.
	 */
	public Activity returnResult(Activity caller) {
		Activity finished = current;
		// The caller's pending startActivityForResult intent is answered through onActivityResult,
		// with the finished activity's result code and data.
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		current = caller;
		// The caller is in front again, and anything it starts in response is followed.
		return follow();
	}

	/**
	 * The text of the current screen's view with this id.
	 */
	public String text(int viewId) {
		// The id must belong to a TextView on the current screen.
		return ((TextView) current.findViewById(viewId)).getText().toString();
	}

	public void click(int viewId) {
		current.findViewById(viewId).performClick();
		idle(300);
	}

	/**
	 * The texts that the current screen shows, action bar included.
	 */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		collectTexts(current.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden or gone view is skipped along with all its children, so only texts actually
		// shown are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so a blank label adds nothing to the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	public File screenshot(String name) throws Exception {
		View decor = current.getWindow().getDecorView();
		// At least 1×1, since createBitmap rejects a zero size before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Under target/screens relative to the working directory; a second shot with the same name
		// overwrites the first.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	public void stop() {
		server.stop();
	}

	/**
	 * Opens a link as a browser hands it to the app: the activity that the manifest's filters
	 * choose for it, then the activities that the app asks for.
	 */
	public Activity openLink(String url) {
		// The BROWSABLE category limits the match to activities whose filters accept links from a
		// browser.
		Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		// If no filter matches, resolveActivity gives null and this line throws.
		android.content.pm.ActivityInfo info = app().getPackageManager().resolveActivity(link, 0).activityInfo;
		start(link.setClassName(info.packageName, info.name));
		return follow();
	}

	/**
	 * The user leaves the app for another one (a browser, Facebook) and comes back.
	 */
	public void leaveAndReturn() {
		android.app.Instrumentation instrumentation = new android.app.Instrumentation();
		instrumentation.callActivityOnPause(current);
		// Pause then resume on the same activity, without a stop, followed by a second's wait for
		// whatever the resume starts.
		instrumentation.callActivityOnResume(current);
		idle(1000);
	}

	/**
	 * Sets the device's clock, which starts in 1970 under Robolectric, to the host's time.
	 */
	public static void setClockToNow() {
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/**
	 * The text of a view in the dialog shown last.
	 */
	public static String dialogText(int viewId) {
		return ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
	}

	public static void dialogClick(int viewId) {
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(viewId).performClick();
		idle(1000);
	}

	/**
	 * On the splash screen: the Facebook login with the stand-in's token of a user in the data.
	 */
	public Activity signInWithFacebook(String token) {
		// Set before the click, so the login flow that the button starts finds this token.
		com.facebook.Session.standInAccessToken = token;
		click(R.id.fb_login_btn);
		return follow();
	}

	/**
	 * On the splash screen: the VK login, whose page redirects with the VK user id given.
	 */
	public Activity signInWithVk(String vkUserId) {
		Activity splash = current;
		click(R.id.vk_login_btn);
		// The login page is the first child of the content view of the activity that the click led
		// to.
		android.webkit.WebView webView = (android.webkit.WebView) ((ViewGroup) follow().findViewById(android.R.id.content)).getChildAt(0);
		// Hands the page's client the redirect address, whose fragment carries the token and the
		// user id.
		shadowOf(webView).getWebViewClient().onPageStarted(webView,
				"https://oauth.vk.com/blank.html#access_token=vk-t&expires_in=0&user_id=" + vkUserId, null);
		// The login activity's result goes back to the splash screen, which then continues.
		return returnResult(splash);
	}

	/**
	 * A tap on the view with this id, as a touch goes: on the view or its nearest clickable
	 * ancestor, in the dialog shown last when the screen has no such view.
	 */
	public void tap(int viewId) {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View view = current.findViewById(viewId);
		// The dialog is searched only when the screen lacks the id and a dialog is showing; the id
		// must be found in one of the two.
		if (view == null && dialog != null && dialog.isShowing()) {
			view = dialog.findViewById(viewId);
		}
		// Climbs to the first clickable ancestor, e.g. a label inside a clickable row clicks the
		// row; at the root it stops even if the root is not clickable.
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle(1000);
	}

	/**
	 * The shown view under root whose text is the given one, or null.
	 */
	public static View viewWithText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		// Depth first in child order: a parent is checked before its children, and the first match
		// wins.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The texts shown under root, e.g. a dialog's window.
	 */
	public static List<String> textsOf(View root) {
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		return texts;
	}

	/**
	 * Sends a push to the app's receiver as GCM would, runs the services that the app starts for it,
	 * and waits for the server's answers.
	 */
	public void push(String newsletterId, String addressId, String message) {
		// The action, the category and the from value make the broadcast look like a GCM receive.
		// The extras carry the newsletter, the address and the message.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
				.setPackage(app().getPackageName()).putExtra("newsletter_id", newsletterId)
				.putExtra("address_id", addressId).putExtra("message", message).putExtra("from", "100000000001");
		app().sendBroadcast(gcm);
		// A short idle lets the receiver run and start its services.
		idle(50);
		// Services are taken one at a time until none are left, so a service started while another
		// is handled is run too.
		for (Intent service; (service = shadowOf((android.app.Application) app()).getNextStartedService()) != null;) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
				// Each one goes through create, onHandleIntent and destroy on this thread.
				Robolectric.buildIntentService(cls, service).create().handleIntent().destroy();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Then waits for the requests that those services made.
		idle(800);
	}

	/** Gives the device a back camera, as the scan screens look for one. */
	public static void addBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registered as camera id 0.
		ShadowCamera.addCameraInfo(0, info);
	}

	/**
	 * Gives the device an accelerometer. The shake screen that it leads to pulses its prompt
	 * endlessly: view animations then run in the views' draws, or idle() would never return.
	 */
	public static void addAccelerometer() {
		ShadowView.setUseRealViewAnimations(true);
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/**
	 * Moves the device: one accelerometer sample (on the z axis) a given time after another.
	 */
	public static void accelerate(long gapMillis, float... samples) throws InterruptedException {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (float z : samples) {
			// Sleeps before each sample, so samples arrive gapMillis apart in real time; e.g. a
			// gap of 100 ms and 3 samples span about 300 ms. The looper runs only after the last
			// sample.
			Thread.sleep(gapMillis);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { 0, 0, z }).build());
		}
		idle(50);
	}

	/**
	 * Holds a QR code of the text to the scan screen's camera: the preview's surface is created,
	 * then the camera hands its preview callback an NV21 frame (luminance plane first) showing the code.
	 */
	public void scanQrCode(String text) throws Exception {
		Camera camera = previewCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A square code as tall as the frame, so it fits along the frame's shorter side.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		// NV21 holds width×height luminance bytes plus half as many interleaved chroma bytes. For
		// 640×480 that is 307200 + 153600 = 460800.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// All chroma bytes at 128, a neutral value, so only the luminance carries the picture.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules become 0 and everything else 255, including the strip to the right
				// where x is at or past the code's width.
				nv21[y * size.width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
		idle(1500);
	}

	/** The scan screen's camera, once its preview's surface is there. */
	public Camera previewCamera() {
		SurfaceView preview = (SurfaceView) ((ViewGroup) current.findViewById(R.id.cameraPreview)).getChildAt(0);
		// The callbacks are copied first, since surfaceCreated may add or remove callbacks while
		// the list is walked.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(
				shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(preview.getHolder());
		}
		// Reads the preview view's field mCamera by reflection, so the camera exists only once
		// surfaceCreated has opened it.
		return ReflectionHelpers.getField(preview, "mCamera");
	}

	/** The live threads of the executors that the app makes (java.util.concurrent's names), a moment later. */
	public static int executorThreads() throws InterruptedException {
		// Gives threads of finished pools 200 ms to end.
		Thread.sleep(200);
		int threads = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Executors' default thread factory names its threads pool-N-thread-M, so only those
			// threads are counted.
			threads += thread.isAlive() && thread.getName().startsWith("pool-") ? 1 : 0;
		}
		return threads;
	}

	/** The listeners to the layout passes of the activity's window. */
	public static int layoutListeners(Activity activity) {
		// The observer's private list, read by reflection; it is null while no listener has ever
		// been added.
		Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(),
				"mOnGlobalLayoutListeners");
		return listeners == null ? 0 : (Integer) ReflectionHelpers.callInstanceMethod(listeners, "size");
	}

	/** Counts the app's requests whose address holds the given part, from now on. */
	public static java.util.concurrent.atomic.AtomicInteger countRequests(final String part) {
		final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
		// Counts requests only when they finish, so a request still in flight is not yet included.
		AWApplication.getInstance().requestQueue.addRequestFinishedListener(new com.android.volley.RequestQueue.RequestFinishedListener<Object>() {
			@Override
			public void onRequestFinished(com.android.volley.Request<Object> request) {
				// Matches by substring, e.g. the part /api/places/ also counts /api/places/1/.
				if (request.getUrl().contains(part)) {
					count.incrementAndGet();
				}
			}
		});
		return count;
	}

}
