/*
 * Stand-in for the Facebook SDK (sign-in service): ties the active Session to an activity's
 * lifecycle; its callback is on the active session from onCreate until onPause/onDestroy and
 * again after onResume.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/** Makes sure an active session exists (a new CREATED one with the app_id string) and adds the callback. */
	public void onCreate(Bundle savedInstanceState) {
		// savedInstanceState is ignored, unlike the SDK, which restores a saved session from it.
		// The id comes from an app_id string resource, not manifest meta-data.
		Session session = Session.getActiveSession();
		if (session == null) {
			int id = activity.getResources().getIdentifier("app_id", "string", activity.getPackageName());
			session = new Session.Builder(activity).setApplicationId(id != 0 ? activity.getString(id) : null).build();
			Session.setActiveSession(session);
		}
		session.addCallback(callback);
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(callback);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(callback);
		}
	}

	public void onDestroy() {
		onPause();
	}
}
