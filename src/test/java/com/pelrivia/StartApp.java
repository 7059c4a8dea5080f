/*
 * One Robolectric run that sets up the device and server from system properties, then for each
 * launch opens the app and replays a comma-separated click script. Each click goes by its form to
 * tapMap, pushedNews or press. After a press the next activity is followed, a VK redirect is
 * injected when the VK login page appears, and scanAndShake uses up queued QR texts or shakes.
 * show prints every screen with a counter kept across launches. At the end the server's read marks
 * and check-in attempts are printed and the host is stopped.
 */
package com.pelrivia;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.webkit.WebView;

import com.facebook.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelrivia.fragments.AWMapFragment;
import com.pelrivia.fragments.AllPlacesFragment;
import com.pelrivia.fragments.ScanFragmentEnhanced;
import com.pelrivia.fragments.ShakeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (README: the start command). Settings, as -D properties:
 * start.data (the server's data file), start.locale (the "locale" preference), start.location
 * ("latitude,longitude"), start.fbToken (the token the Facebook stand-in signs in with),
 * start.clicks (view ids that the user presses in turn, a grid's id taps its first tile, "id=text" types
 * into that field; start.clicksAgain on the later starts), start.vkRedirect (the address that VK's
 * login page redirects to), start.launches (how many times the app is started), start.pushes (pushed news
 * that the clicks "push", "notification" and "list_id:row" send and open: pushedNews; "marker:<title>" and
 * "info_window" tap the map's marker and info window), start.scan (the texts
 * of the QR codes held in turn to the camera of the scan screen; the device keeps reporting its location
 * fix meanwhile), start.shake=true (the device has an accelerometer and is shaken on the shake screen),
 * start.mockLocations=1, start.url (a link that
 * the first start opens, e.g. http://rewards.example/places/1/). A click taps the view's nearest
 * clickable ancestor, or the view in the dialog shown last; dialogs, toasts and outside starts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * Counts screens across all launches; it numbers both the printed screens and the screenshot
	 * files, which keeps their names distinct.
	 */
	private int screens;
	/**
	 * Index of the next start.pushes entry; each "push" click takes one, so there must be at least
	 * as many ';'-separated entries as push clicks.
	 */
	private int pushes;
	/**
	 * Robolectric keeps returning the latest toast, so comparing it with the one printed last
	 * prints each toast only once.
	 */
	private android.widget.Toast lastToast;

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost(System.getProperty("start.data", "stubs/apiserver/data.json"));
		System.out.println("server: " + com.pelrivia.util.NetworkManager.SERVER_URL);
		Session.standInAccessToken = System.getProperty("start.fbToken", Session.standInAccessToken);
		String locale = System.getProperty("start.locale");
		if (locale != null) {
			PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("locale", locale).commit();
			// The preference is committed synchronously first, and onCreate runs again so that the
			// application reads it and sets the locale.
			AWApplication.getInstance().onCreate();
		}
		String location = System.getProperty("start.location");
		if (location != null) {
			String[] latLng = location.split(",");
			AppHost.setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
		}
		AppHost.addBackCamera();
		if (Boolean.getBoolean("start.shake")) {
			AppHost.addAccelerometer();
		}
		if (System.getProperty("start.mockLocations") != null) {
			Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION,
					System.getProperty("start.mockLocations"));
		}
		// split gives [""] for an empty property and remove("") drops the first empty entry, so an
		// unset start.scan yields an empty queue; "a,b" yields [a, b], which is used up from the
		// front.
		List<String> scans = new ArrayList<String>(Arrays.asList(System.getProperty("start.scan", "").split(",")));
		scans.remove("");
		System.out.println("locale: " + AppHost.app().getResources().getConfiguration().locale);
		AppHost.setClockToNow();
		String url = System.getProperty("start.url");
		int launches = Integer.getInteger("start.launches", 1);
		for (int i = 0; i < launches; i++) {
			// Only the first launch can open start.url; later launches start from the launcher.
			if (i == 0 && url != null) {
				show(host, host.openLink(url));
			} else {
				host.launch();
				show(host, host.follow());
			}
			// Empty entries, such as the single one an unset property splits into, are skipped.
			for (String click : System.getProperty(i == 0 ? "start.clicks" : "start.clicksAgain", "").split(",")) {
				if (click.isEmpty()) {
					continue;
				}
				// Checked before the ':' test below, because "marker:<title>" also contains ':'
				// and would otherwise be read as a list row.
				if (click.startsWith("marker:") || click.equals("info_window")) {
					tapMap(host, click);
					show(host, host.follow());
					continue;
				}
				// Any click containing ':' is taken as "list_id:row", so text typed with "id=text"
				// cannot contain ':'.
				if (click.equals("push") || click.equals("notification") || click.contains(":")) {
					show(host, pushedNews(host, click));
					continue;
				}
				// Kept so that after a VK redirect the login result goes back to the activity the
				// click came from.
				Activity before = host.current;
				press(host, click.split("=", 2));
				// peek does not consume the intent, so follow still sees it; an intent with no
				// component targets another app and is only printed.
				android.content.Intent next = shadowOf(host.current).peekNextStartedActivity();
				if (next != null && next.getComponent() == null) {
					System.out.println(click + " starts: " + next.getAction() + " " + next.getDataString());
				}
				Activity shown = host.follow();
				String redirect = System.getProperty("start.vkRedirect");
				if (shown instanceof VkLoginActivity && redirect != null) {
					show(host, shown);
					WebView webView = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
					shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
					shown = host.returnResult(before);
				}
				show(host, shown);
				// Runs after every press, so a click that opens the scan or shake screen goes on
				// to scan or shake at once.
				scanAndShake(host, scans, location);
			}
		}
		if (System.getProperty("start.pushes") != null) {
			System.out.println("server read marks: " + host.server.table("notifications_read"));
		}
		if (!host.server.checkinAttempts().isEmpty()) {
			System.out.println("server's check-in attempts: " + host.server.checkinAttempts());
		}
		host.stop();
	}

	/**
	 * "id" taps that view, or the first item of a grid; "id=text" types the text into that field.
	 */
	private void press(AppHost host, String[] click) {
		// click[0] is a resource entry name such as "fb_login_btn", looked up among the ids of the
		// app's package.
		int id = AppHost.app().getResources().getIdentifier(click[0], "id", AppHost.app().getPackageName());
		View view = host.current.findViewById(id);
		// The split in start used a limit of 2, so only the first '=' separates: "search=a=b"
		// types "a=b".
		if (click.length == 2) {
			((TextView) view).setText(click[1]);
			AppHost.idle(300);
		} else if (view instanceof AdapterView) {
			((AdapterView<?>) view).performItemClick(((AdapterView<?>) view).getChildAt(0), 0, 0);
			AppHost.idle(300);
		} else {
			host.tap(id);
		}
	}

	/**
	 * Clicks of the pushed news: "push" sends the next of start.pushes ("newsletter_id:address_id:message",
	 * ";" between them) to the app's receiver as GCM would; "notification" taps the latest system
	 * notification; "<list id>:<row>" taps a list's row.
	 */
	private Activity pushedNews(AppHost host, String click) {
		NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		if (click.equals("push")) {
			// Prints the device ids the server holds, which shows whether the app has registered
			// for pushes.
			for (JsonNode user : host.server.table("users")) {
				if (user.has("device_ids")) {
					System.out.println("server: " + user.get("username").asText() + "'s device ids " + user.get("device_ids"));
				}
			}
			// The limit of 3 keeps colons inside the message, so "7:3:Now: 10% off" sends the ids
			// "7" and "3" and the message "Now: 10% off".
			String[] push = System.getProperty("start.pushes").split(";")[pushes++].split(":", 3);
			host.push(push[0], push[1], push[2]);
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				System.out.println("system notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT));
			}
			TextView counter = (TextView) host.current.findViewById(R.id.sm_red_counter);
			System.out.println("red counter: " + (counter.getVisibility() == View.VISIBLE ? counter.getText() : "hidden"));
			// A push starts no activity here; the printed notifications and counter show its
			// effect.
			return host.current;
		}
		if (click.equals("notification")) {
			List<Notification> posted = shadowOf(manager).getAllNotifications();
			try {
				// The last notification that the shadow lists is the one posted most recently.
				posted.get(posted.size() - 1).contentIntent.send();
			} catch (PendingIntent.CanceledException e) {
				System.out.println("notification: opens nothing");
			}
			return host.follow();
		}
		String[] row = click.split(":");
		AdapterView<?> list = (AdapterView<?>) host.current.findViewById(AppHost.app().getResources().getIdentifier(row[0], "id", AppHost.app().getPackageName()));
		int position = Integer.parseInt(row[1]);
		// getChildAt counts only visible children, so the row is shifted by the first visible
		// position: row 5, with row 3 first visible, is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		return host.follow();
	}

	private void scanAndShake(AppHost host, List<String> scans, String location) throws Exception {
		// Only a BaseActivity holds a fragment container to look in.
		Fragment screen = host.current instanceof BaseActivity ? ((BaseActivity) host.current)
				.getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null;
		if (screen instanceof ScanFragmentEnhanced && !scans.isEmpty()) {
			System.out.println("scanning: " + scans.get(0));
			host.scanQrCode(scans.remove(0));
			// a check-in too far from the place asks for up to 10 more fixes (each setLocation gives 2: GPS and network)
			String[] fix = location == null ? null : location.split(",");
			// Six calls give twelve fixes, two more than the ten a distant check-in may ask for;
			// without start.location no fixes are sent.
			for (int i = 0; i < 6 && fix != null; i++) {
				AppHost.setLocation(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
			}
			show(host, host.follow());
			// Recurses while the screen that follows is again the scan screen and texts remain, so
			// one click can lead to several scans.
			scanAndShake(host, scans, location);
		} else if (screen instanceof ShakeFragment && Boolean.getBoolean("start.shake")) {
			System.out.println("shaking");
			AppHost.accelerate(150, 9.8f, 60f, 9.8f);
			show(host, host.current);
		}
	}

	/**
	 * The map that the screen shows, on the places screen's Nearby tab or alone, or null.
	 */
	private static GoogleMap map(AppHost host) {
		if (!(host.current instanceof BaseActivity)) {
			return null;
		}
		Fragment screen = ((BaseActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// The Nearby tab's child fragment is looked up only once the places fragment has a view.
		if (screen instanceof AllPlacesFragment && screen.getView() != null) {
			screen = screen.getChildFragmentManager().findFragmentById(R.id.place_fragment_container);
		}
		// isVisible leaves out a map fragment that is added but hidden.
		return screen instanceof AWMapFragment && screen.isVisible() ? ((AWMapFragment) screen).getMap() : null;
	}

	/**
	 * "marker:<title>" taps the map's marker of that title; "info_window" taps the info window shown.
	 */
	private void tapMap(AppHost host, String click) {
		GoogleMap map = map(host);
		if (click.equals("info_window")) {
			map.clickInfoWindow();
		}
		for (Marker marker : map.getMarkers()) {
			if (click.equals("marker:" + marker.getTitle())) {
				map.clickMarker(marker);
				break;
			}
		}
		// Lets the click's handlers run before the caller follows to the next activity.
		AppHost.idle(300);
	}

	private void show(AppHost host, Activity activity) throws Exception {
		// screens is increased first, so the first screen is numbered 1.
		System.out.println("screen " + (++screens) + ": " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		for (String text : host.texts()) {
			System.out.println("  " + text);
		}
		GoogleMap map = map(host);
		if (map != null) {
			System.out.println("  map camera: " + map.getCameraPosition().target);
			for (Marker marker : map.getMarkers()) {
				System.out.println("  marker: " + marker.getTitle() + " " + marker.getPosition());
			}
			if (map.getShownInfoWindow() != null) {
				System.out.println("  info window: " + AppHost.textsOf(map.getShownInfoWindow()));
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog stays reported after it is dismissed, so only a dialog that is still
		// showing is printed.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog: " + AppHost.textsOf(dialog.getWindow().getDecorView()));
		}
		if (org.robolectric.shadows.ShadowToast.getLatestToast() != lastToast) {
			lastToast = org.robolectric.shadows.ShadowToast.getLatestToast();
			System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		// The file is named from the counter and the class, e.g. "3-SplashActivity".
		System.out.println("  screenshot: " + host.screenshot(screens + "-" + activity.getClass().getSimpleName()));
	}
}
