/*
 * Runs the VK implicit OAuth flow in a full-screen WebView. It loads the authorize page with the
 * app id, permissions and the blank redirect, then checks each page start for that redirect and
 * ends the activity with a result.
 */
package com.pelrivia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * VK sign-in through its OAuth page: returns RESULT_OK with the "token" and "user_id" extras once
 * the page redirects to the blank page with an access token, else RESULT_CANCELED.
 */
public class VkLoginActivity extends Activity {
	private static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith(REDIRECT_URL)) {
					// The token arrives after '#'; turning that into '?' lets Uri read it as query
					// parameters, e.g. "blank.html#access_token=abc&user_id=7" gives "abc" and
					// "7".
					onRedirect(Uri.parse(url.replace('#', '?')));
				}
			}
		});
		webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + getString(R.string.vk_app_id)
				+ "&scope=" + Const.VK_PERMISSIONS + "&redirect_uri=" + REDIRECT_URL
				+ "&display=mobile&response_type=token");
	}

	private void onRedirect(Uri uri) {
		String token = uri.getQueryParameter("access_token");
		// A redirect without access_token ends with RESULT_CANCELED and no extras.
		if (token == null) {
			setResult(RESULT_CANCELED);
		} else {
			// user_id goes out as a long extra, the type VkAccount stores.
			setResult(RESULT_OK, new Intent().putExtra("token", token)
					.putExtra("user_id", Long.parseLong(uri.getQueryParameter("user_id"))));
		}
		finish();
	}
}
