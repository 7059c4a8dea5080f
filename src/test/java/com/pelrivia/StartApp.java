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
 * login page redirects to), start.launches (how many times the app is started).
 * In start.clicks, view_id=text types the text into that view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	private int screens;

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
		int launches = Integer.getInteger("start.launches", 1);
		for (int i = 0; i < launches; i++) {
			host.launch();
			show(host, host.follow());
			for (String click : System.getProperty(i == 0 ? "start.clicks" : "start.clicksAgain", "").split(",")) {
				if (click.isEmpty()) {
					continue;
				}
				String[] typed = click.split("=", 2);
				if (typed.length == 2) {
					((android.widget.TextView) host.current.findViewById(AppHost.app().getResources()
							.getIdentifier(typed[0], "id", AppHost.app().getPackageName()))).setText(typed[1]);
					continue;
				}
				Activity before = host.current;
				host.click(AppHost.app().getResources().getIdentifier(click, "id", AppHost.app().getPackageName()));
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
		System.out.println("  screenshot: " + host.screenshot(screens + "-" + activity.getClass().getSimpleName()));
	}
}
