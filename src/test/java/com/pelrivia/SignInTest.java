/*
 * Robolectric tests of signing in, each on its own AppHost over the shared data file. A test
 * launches the app, follows each started activity and clicks login buttons, then checks the screen
 * reached, the account stored under Const.MYSELF_KEY and the profile AWApplication holds. VK
 * sign-in is driven by handing a redirect URL to the login WebView's client. Two more tests check
 * a wrong api key and a server that never answers.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.facebook.Session;
import com.pelrivia.fragments.AllPlacesFragment;
import com.pelrivia.json.FbProfile;
import com.pelrivia.json.Place;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * JUnit 4 builds a new instance for every test method, so each test gets its own host and
	 * server, which stopServer ends.
	 */
	private final AppHost host;

	public SignInTest() throws Exception {
		host = new AppHost("stubs/apiserver/data.json");
		AppHost.setLocation(55.7617, 37.6085);
	}

	@After
	public void stopServer() {
		host.stop();
	}

	private String myself() {
		return PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString(Const.MYSELF_KEY, "");
	}

	/**
	 * Ends by clicking the action bar's button, which leaves the sliding menu open, so call it
	 * last on an activity.
	 */
	private void assertMainScreen(Activity activity) {
		assertTrue(activity instanceof BaseActivity);
		BaseActivity main = (BaseActivity) activity;
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AllPlacesFragment);
		assertTrue(main.findViewById(R.id.bottom_bar).isShown());
		main.getSupportActionBar().getCustomView().findViewById(R.id.button_ab).performClick();
		assertTrue(main.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void facebookSignInLeadsToTheMainScreenAndAReturningStartSkipsTheLogin() {
		Session.standInAccessToken = "fb-token-anna";
		host.launch();
		host.follow();
		host.click(R.id.fb_login_btn);
		assertMainScreen(host.follow());
		assertTrue(myself(), myself().contains("5f2b9c1e7a4d4e0f9b3c8a6d2e1f0a11"));
		assertEquals("anna.petrova", AWApplication.getInstance().getFbProfile(false).getUsername());
		assertEquals(26, AWApplication.getInstance().placesCount);
		assertTrue(AWApplication.getInstance().initPlacesVisited);

		String stored = myself();
		// Dropping the in-memory profile before the second launch means the main screen and the
		// username can only come from what the first sign-in stored, and that stored value must
		// stay unchanged.
		AWApplication.getInstance().setFbProfile(null);
		host.launch();
		assertMainScreen(host.follow());
		assertEquals(stored, myself());
		assertEquals("anna.petrova", AWApplication.getInstance().getFbProfile(false).getUsername());
	}

	/**
	 * After checking that the login page carries the app's vk_app_id, onPageStarted is called
	 * directly with the given URL, as though the page had redirected there. The login must finish
	 * on that URL, and returnResult hands its result to the splash.
	 */
	private Activity vkRedirect(String url) {
		host.launch();
		Activity splash = host.follow();
		host.click(R.id.vk_login_btn);
		VkLoginActivity login = (VkLoginActivity) host.follow();
		WebView webView = (WebView) ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("client_id=" + login.getString(R.string.vk_app_id)));
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		assertTrue(login.isFinishing());
		return host.returnResult(splash);
	}

	@Test
	public void vkSignInLeadsToTheMainScreen() {
		assertMainScreen(vkRedirect("https://oauth.vk.com/blank.html#access_token=vk-t&expires_in=0&user_id=20000004"));
		assertEquals(1, BaseActivity.SOCIAL_TYPE);
		assertEquals("dmitry.volkov", AWApplication.getInstance().getVkProfile(false).getUsername());
		assertTrue(Utils.isVkAuthenticated(host.current));
	}

	@Test
	public void vkErrorRedirectReturnsToTheSplashWithNoAccount() {
		Activity shown = vkRedirect("https://oauth.vk.com/blank.html#error=access_denied&error_reason=user_denied");
		assertTrue(shown instanceof SplashActivity);
		assertFalse(shown.isFinishing());
		assertFalse(Utils.isVkAuthenticated(host.current));
		assertEquals("", myself());
	}

	@Test
	public void requestsWithoutAValidApiKeyGet401() {
		FbProfile stranger = new FbProfile();
		stranger.setUsername("anna.petrova");
		stranger.setApiKey("wrong");
		AWApplication.getInstance().setFbProfile(stranger);
		// Starts at -1 so that a callback that never runs fails with -1, while deliver writes 200
		// to tell a success apart.
		final AtomicInteger status = new AtomicInteger(-1);
		host.launch();
		NetworkManager.fetchPlaces(host.current, "", 0, null, new NetworkManager.DeliverResultRunnable<List<Place>>() {
			@Override
			public void deliver(List<Place> result) {
				status.set(200);
			}

			@Override
			public void onError(int errorCode) {
				status.set(errorCode);
			}
		});
		AppHost.idle(1000);
		assertEquals(401, status.get());
	}

	@Test
	public void aRequestHeldPastTenSecondsShowsTheSlowNetworkToast() throws Exception {
		// Port 0 binds a free port; the socket accepts the connection but never answers, so the
		// request stays open.
		ServerSocket silent = new ServerSocket(0);
		try {
			NetworkManager.SERVER_URL = "http://127.0.0.1:" + silent.getLocalPort();
			host.launch();
			NetworkManager.fetchPlace(host.current, "1", null);
			Socket held = silent.accept();
			// 10.5 s of real time passes the ten-second mark, then idling the main looper by 11 s
			// runs the main-thread tasks delayed up to then, such as the toast.
			Thread.sleep(10500);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
			assertEquals(host.current.getString(R.string.slow_network), ShadowToast.getTextOfLatestToast());
			held.close();
		} finally {
			silent.close();
		}
	}
}
