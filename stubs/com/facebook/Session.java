/*
 * Stand-in for the Facebook SDK (sign-in service): a login opens the session at once with the
 * token in standInAccessToken, which is kept in the default shared preferences so that
 * openActiveSessionFromCache restores it. No network and no Facebook app are involved.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Session {

	/** The token every login gets; runs and tests set it to a token the server replacement knows. */
	public static String standInAccessToken = "stand-in-facebook-token";

	private static final String PREF_TOKEN = "stand_in_facebook_token";
	private static final String STATE_TOKEN = "com.facebook.stand_in.token";

	private static Session activeSession;

	private final Context context;
	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	/** The activity and the permissions are not needed: every login is granted. */
	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	/**
	 * Every login gets standInAccessToken whatever applicationId is given, because no server sees
	 * it.
	 */
	Session(Context context, String applicationId) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** An OPENED session made active when a token was saved by an earlier login, else null. */
	public static Session openActiveSessionFromCache(Context context) {
		if (activeSession != null && activeSession.isOpened()) {
			return activeSession;
		}
		String token = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TOKEN, null);
		if (token == null) {
			return null;
		}
		Session session = new Session(context, activeSession != null ? activeSession.applicationId : null);
		session.accessToken = token;
		session.state = SessionState.OPENED;
		setActiveSession(session);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			// Only the token string is put in the bundle, and nothing here reads it back. Unlike
			// the SDK, which can restore the whole session from saved state, this stub restores a
			// session only from preferences.
			bundle.putString(STATE_TOKEN, session.accessToken);
		}
	}

	/** The login: opens at once, saves the token and calls the callbacks on the calling thread. */
	public void openForRead(OpenRequest request) {
		if (request != null && request.callback != null) {
			addCallback(request.callback);
		}
		// There is no login screen and no OPENING step: the state goes straight from CREATED to
		// OPENED. A second call reopens with the current standInAccessToken.
		accessToken = standInAccessToken;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_TOKEN, accessToken).commit();
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_TOKEN).commit();
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	/** Nothing is pending: a login completes inside openForRead. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}
}
