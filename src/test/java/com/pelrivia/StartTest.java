/*
 * Two Robolectric checks of a start without sign-in. The first checks that the launcher leads to
 * the splash with its three-page carousel, both login buttons and the app's fonts loaded, and that
 * destroying the splash ends one executor thread. The second checks that a stored locale
 * preference sets the configuration's locale when AWApplication starts.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppHost host;

	public StartTest() throws Exception {
		host = new AppHost("stubs/apiserver/data.json");
	}

	@After
	public void stopServer() {
		host.stop();
	}

	@Test
	public void withoutSignInTheLauncherShowsTheSplashCarouselAndLogins() throws Exception {
		host.launch();
		SplashActivity splash = (SplashActivity) host.follow();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.friendsPager);
		assertEquals(3, pager.getAdapter().getCount());
		// Jumps to the third page without scrolling, then idles briefly so that its views are laid
		// out before the texts are collected.
		pager.setCurrentItem(2, false);
		AppHost.idle(50);
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.contains("Save money"));
		assertNotNull(splash.findViewById(R.id.indicator));
		assertTrue(splash.findViewById(R.id.fb_login_btn).isShown());
		assertTrue(splash.findViewById(R.id.vk_login_btn).isShown());
		assertNotNull(splash.getSupportActionBar().getCustomView());
		assertNotNull(AWApplication.getInstance().awFont);
		assertNotNull(AWApplication.getInstance().awFontBold);

		// the carousel's timer goes with the splash
		int threads = AppHost.executorThreads();
		// Calls onDestroy directly; the thread count taken just before is the baseline, so exactly
		// one thread must end.
		new android.app.Instrumentation().callActivityOnDestroy(splash);
		assertEquals(threads - 1, AppHost.executorThreads());
	}

	@Test
	public void aSavedLocalePreferenceSetsTheLocaleAtStart() {
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("locale", "ru").commit();
		// Run again because the preference is read when the application is created; "ru" must give
		// ru_RU.
		AWApplication.getInstance().onCreate();
		assertEquals(new Locale("ru", "RU"), AppHost.app().getResources().getConfiguration().locale);
	}
}
