package com.pelrivia;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would (README: the start command). Settings, as -D properties:
 * start.data (the server's data file), start.locale (the "locale" preference), start.location
 * ("latitude,longitude"), start.fbToken (the token the Facebook stand-in signs in with),
 * start.clicks (view ids that the user presses in turn; start.clicksAgain on the later starts), start.vkRedirect (the address that VK's
 * login page redirects to), start.launches (how many times the app is started), start.url (a link that
 * the first start opens, e.g. http://rewards.example/places/1/). A click taps the view's nearest
 * clickable ancestor, or the view in the dialog shown last; dialogs, toasts and outside starts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	private int screens;
	private android.widget.Toast lastToast;

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost(System.getProperty("start.data", "stubs/apiserver/data.json"));
		System.out.println("server: " + com.pelrivia.util.NetworkManager.SERVER_URL);
		Session.standInAccessToken = System.getProperty("start.fbToken", Session.standInAccessToken);
		String locale = System.getProperty("start.locale");
		if (locale != null) {
			PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("locale", locale).commit();
			AWApplication.getInstance().onCreate();
		}
		String location = System.getProperty("start.location");
		if (location != null) {
			String[] latLng = location.split(",");
			AppHost.setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
		}
		System.out.println("locale: " + AppHost.app().getResources().getConfiguration().locale);
		AppHost.setClockToNow();
		String url = System.getProperty("start.url");
		int launches = Integer.getInteger("start.launches", 1);
		for (int i = 0; i < launches; i++) {
			if (i == 0 && url != null) {
				show(host, host.openLink(url));
			} else {
				host.launch();
				show(host, host.follow());
			}
			for (String click : System.getProperty(i == 0 ? "start.clicks" : "start.clicksAgain", "").split(",")) {
				if (click.isEmpty()) {
					continue;
				}
				Activity before = host.current;
				host.tap(AppHost.app().getResources().getIdentifier(click, "id", AppHost.app().getPackageName()));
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
			}
		}
		host.stop();
	}

	private void show(AppHost host, Activity activity) throws Exception {
		System.out.println("screen " + (++screens) + ": " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		for (String text : host.texts()) {
			System.out.println("  " + text);
		}
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog: " + AppHost.textsOf(dialog.getWindow().getDecorView()));
		}
		if (org.robolectric.shadows.ShadowToast.getLatestToast() != lastToast) {
			lastToast = org.robolectric.shadows.ShadowToast.getLatestToast();
			System.out.println("  toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		System.out.println("  screenshot: " + host.screenshot(screens + "-" + activity.getClass().getSimpleName()));
	}
}
