/*
 * Drives check-in end to end under Robolectric: each test builds an AppHost over a JSON fixture
 * served by a stub server, signs in at a chosen position, opens the scan screen and feeds it a QR
 * code. Each test then reads the resulting fragment, dialogs, views and the server's recorded
 * check-in attempts. AppHost keeps the live activity in host.current and the server in
 * host.server. The constructor adds a back camera before any test runs, and stopServer shuts the
 * server after each one. Tests vary location, sensors, network state and timing to reach the shake
 * screen, the too-far dialog, the location-off dialog, the network error dialog or the wait
 * screen.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.pelrivia.fragments.AboutPlaceFragment;
import com.pelrivia.fragments.ScanFragmentEnhanced;
import com.pelrivia.fragments.ShakeFragment;
import com.pelrivia.fragments.WaitFragment;
import com.pelrivia.json.Place;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

/**
 * Checking in by holding a place's QR code to the camera (src/test/resources/checkin.json): Blue Cup
 * Coffee (first location 12 Tverskaya 55.7617,37.6085, 5 visit points, Anna holds 120) and Green Leaf
 * (20 Arbat 55.7502,37.5935, 10 visit points, Anna holds 35; no hot hours, no newsletter).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
	private static final String BLUE_CUP = "http://qr.example/api/qr/bluecup-7f3a21";
	private static final String GREEN_LEAF = "http://qr.example/api/qr/greenleaf-c41d09";
	/**
	 * Both points share the first place's longitude, so only latitude sets the distance: NEAR_LAT
	 * is 0.0004 degrees north (about 45 m) and FAR_LAT is 0.018 degrees north (about 2 km).
	 */
	private static final double NEAR_LAT = 55.7621, FAR_LAT = 55.7797, LNG = 37.6085;
	private final AppHost host;

	/**
	 * JUnit builds a new instance per test method, so every test gets its own host and server.
	 */
	public CheckInTest() throws Exception {
		host = new AppHost("src/test/resources/checkin.json");
		AppHost.addBackCamera();
	}

	@After
	public void stopServer() {
		host.stop();
	}

	/**
	 * The location is set before launch so the app's first fix is already at that point; it
	 * returns the main activity reached after sign-in.
	 */
	private BaseActivity signInAt(double latitude, double longitude) {
		AppHost.setLocation(latitude, longitude);
		host.launch();
		host.follow();
		return (BaseActivity) host.signInWithFacebook("fb-token-anna");
	}

	/**
	 * Read again after every step, since host.current and the shown fragment change as the flow
	 * moves on.
	 */
	private Fragment screen() {
		return ((BaseActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private void scan(String code) throws Exception {
		host.click(R.id.scan_btn);
		// Checking for the scan screen before scanning makes sure the code goes to the scanner;
		// the fragment's toString is the failure message.
		assertTrue(String.valueOf(screen()), screen() instanceof ScanFragmentEnhanced);
		host.scanQrCode(code);
	}

	@Test
	public void aCodeScannedNearThePlaceChecksInToTheShakeScreenWhoseShakeShowsThePoints() throws Exception {
		// The accelerometer must exist before launch for the shake screen to have a sensor to
		// listen to.
		AppHost.addAccelerometer();
		signInAt(NEAR_LAT, LNG);
		scan(BLUE_CUP);
		assertTrue(String.valueOf(screen()), screen() instanceof ShakeFragment);
		assertFalse(host.current.findViewById(R.id.bottom_bar).isShown());
		// The -1 default makes a missing key fail, so this proves Facebook sign-in stored 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(host.current).getInt("social_type", -1));
		List<Map<String, Object>> attempts = host.server.checkinAttempts();
		assertEquals(1, attempts.size());
		assertEquals("1", attempts.get(0).get("company_id"));
		assertEquals(Build.MODEL, attempts.get(0).get("device"));
		// The fix set by signInAt reaches the server under the gps key of the locations map.
		assertTrue(attempts.toString(), ((Map<?, ?>) attempts.get(0).get("locations")).containsKey("gps"));

		AppHost.accelerate(150, 9.8f, 60f, 9.8f);
		// The shake reveals the place's 5 visit points, and the hint adds them to the 120 held:
		// 120 + 5 = 125.
		assertEquals("5", host.text(R.id.s_points_got_value));
		assertEquals("You now have 125 points here", host.text(R.id.s_hint2_text));
		host.click(R.id.s_details_btn);
		assertTrue(String.valueOf(screen()), screen() instanceof AboutPlaceFragment);
		// The place screen shows the same 125, and the bottom bar hidden during the shake is back.
		assertEquals("125", host.text(R.id.ap_blue_points_number));
		assertTrue(host.current.findViewById(R.id.bottom_bar).isShown());
	}

	@Test
	public void shakeNeedsTwoStrongSamplesWithinTheTimeout() throws Exception {
		AppHost.addAccelerometer();
		BaseActivity main = signInAt(NEAR_LAT, LNG);
		// A Place built in code opens the shake screen directly, so no scan or server call takes
		// part.
		Place place = new Place();
		place.setVisitPoints(1);
		place.setUserPoints(21);
		Bundle args = new Bundle();
		args.putSerializable(ShakeFragment.PLACE_KEY, place);
		main.setExternalFragment(ShakeFragment.class, args, true);
		// Idling lets the fragment attach and start listening before samples arrive.
		AppHost.idle(300);
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);

		// Readings only slightly above gravity never count as strong.
		AppHost.accelerate(150, 9.8f, 10.4f, 9.8f, 10.4f);
		AppHost.accelerate(600, 60f, 9.8f);
		// One strong sample alone ends nothing: the main text stays and the vibrator has run for 0
		// ms.
		assertTrue(host.current.findViewById(R.id.s_main_text).isShown());
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		// Real time has to pass between the strong samples, so the test sleeps instead of only
		// idling the looper.
		Thread.sleep(600);
		AppHost.accelerate(150, 60f, 9.8f);
		assertFalse(host.current.findViewById(R.id.s_main_text).isShown());
		// The second strong sample within the timeout ends the shake with a 300 ms vibration.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		assertEquals("1", host.text(R.id.s_points_got_value));
		assertEquals("point", host.text(R.id.s_points_got));
		// The hint shows the user points as set, 21, not 21 + 1, while the unit word follows the
		// single visit point, giving "point".
		assertEquals("You now have 21 point here", host.text(R.id.s_hint2_text));
	}

	/**
	 * Builds a GPS fix at the given latitude on the place's longitude, stamped with the current
	 * time so it counts as new, and idles 20 ms so listeners receive it.
	 */
	private void gpsFix(double latitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) host.current.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		AppHost.idle(20);
	}

	@Test
	public void farFromThePlaceTheFixesAreAskedTenTimesThenTheTooFarDialogShowsAndANearFixChecksIn() throws Exception {
		signInAt(FAR_LAT, LNG);
		scan(BLUE_CUP);
		// the check-in asks for up to 10 new fixes, each counted once; a fix that doesn't come within
		// 10 s is the last one again, once
		for (int i = 0; i < 5; i++) {
			gpsFix(FAR_LAT);
		}
		// Idling past 10 s makes one awaited fix time out, so the last fix stands in for it once.
		AppHost.idle(10500);
		for (int i = 0; i < 4; i++) {
			gpsFix(FAR_LAT);
		}
		// No dialog shows until the final fix of the sequence has come in.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		gpsFix(FAR_LAT);
		AlertDialog tooFar = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.current.getString(R.string.scan_too_far), shadowOf(tooFar).getMessage().toString());
		tooFar.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		// The too-far dialog leaves the scanner open, so the code is scanned again without
		// pressing scan_btn.
		host.scanQrCode(BLUE_CUP);
		assertTrue(screen() instanceof ScanFragmentEnhanced);
		gpsFix(NEAR_LAT);
		AppHost.idle(1500);
		assertTrue(String.valueOf(screen()), screen() instanceof AboutPlaceFragment);
		assertEquals("125", host.text(R.id.ap_blue_points_number));
		// The count covers every request the flow sent across both scans.
		assertEquals(3, host.server.checkinAttempts().size());
	}

	@Test
	public void locationSwitchedOnAfterTheStartIsWhatTheNextScanChecksInWith() throws Exception {
		LocationManager manager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are off before launch, so the app starts with no location at all.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		host.launch();
		host.follow();
		host.signInWithFacebook("fb-token-anna");
		scan(BLUE_CUP);
		AlertDialog locationOff = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.current.getString(R.string.location_services_not_active), shadowOf(locationOff).getTitle().toString());
		locationOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AppHost.setLocation(FAR_LAT, LNG);
		host.scanQrCode(BLUE_CUP);
		// The static BaseActivity.location now holds the far latitude set after the start, and the
		// far check-in keeps the scanner shown.
		assertEquals(FAR_LAT, Double.parseDouble(BaseActivity.location.lbsLatitude), 1e-9);
		assertTrue(String.valueOf(screen()), screen() instanceof ScanFragmentEnhanced);
		// The scan made while location was off sent no attempt, so only the later one is counted.
		assertEquals(1, host.server.checkinAttempts().size());
	}

	@Test
	public void eachFocusIsAskedOnTheOneFocusThreadWhichGoesWithTheScanScreen() throws Exception {
		signInAt(NEAR_LAT, LNG);
		// This is the thread count before the scan screen opens.
		int threads = AppHost.executorThreads();
		host.click(R.id.scan_btn);
		Camera camera = host.previewCamera();
		for (int i = 0; i < 3; i++) {
			// a focus that ends asks for the next one 1.5 s later
			shadowOf(camera).invokeAutoFocusCallback(true, camera);
			// 1100 ms of looper time plus 600 ms of real time passes the 1.5 s delay, so the next
			// focus has been asked for.
			AppHost.idle(1100);
			Thread.sleep(600);
			assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		}
		// Three focus cycles used exactly one extra thread, so every request shares it.
		assertEquals(threads + 1, AppHost.executorThreads());
		host.current.onBackPressed();
		AppHost.idle(300);
		// Leaving the scan screen ends that thread.
		assertEquals(threads, AppHost.executorThreads());
	}

	@Test
	public void aScanThatCannotReachTheServerSaysSoAndScansAgainOfflineAndOnline() throws Exception {
		signInAt(NEAR_LAT, LNG);
		host.click(R.id.scan_btn);
		// With the server stopped and mobile data marked disconnected, the app sees itself
		// offline.
		host.stop();
		ConnectivityManager connectivity = (ConnectivityManager) host.current.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network info is kept so it can be restored for the online part.
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		host.scanQrCode(BLUE_CUP);
		AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.current.getString(R.string.network_error), shadowOf(offline).getMessage().toString());
		// After the error the progress bar is hidden again.
		assertEquals(View.INVISIBLE, host.current.findViewById(R.id.scan_progressbar).getVisibility());
		offline.dismiss();

		// online with the server still away: a few tries, then the same
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		host.scanQrCode(BLUE_CUP);
		AlertDialog failing = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(offline, failing);
		assertEquals(host.current.getString(R.string.network_error), shadowOf(failing).getMessage().toString());
		assertEquals(View.INVISIBLE, host.current.findViewById(R.id.scan_progressbar).getVisibility());
	}

	@Test
	public void scanningAgainAtOnceShowsTheWaitScreenWithThePlacesLogo() throws Exception {
		// This position is 0.0004 degrees north of the second place, close enough to check in.
		signInAt(55.7506, 37.5935);
		scan(GREEN_LEAF);
		assertTrue(String.valueOf(screen()), screen() instanceof AboutPlaceFragment);
		// The second place gives 10 visit points: 35 + 10 = 45.
		assertEquals("45", host.text(R.id.ap_blue_points_number));
		scan(GREEN_LEAF);
		assertTrue(String.valueOf(screen()), screen() instanceof WaitFragment);
		assertTrue(host.texts().contains("Not so fast!"));
		// The wait screen gets the place under the "place" argument and shows its logo from it.
		assertEquals("https://static.example/logos/green-leaf.png",
				((Place) screen().getArguments().getSerializable("place")).getLogoUrl());
		// The refused second scan still reached the server.
		assertEquals(2, host.server.checkinAttempts().size());
	}
}
