/*
 * Holds one VK sign-in in memory and moves it to and from the default shared preferences: save
 * writes both values in one commit, and restore overwrites both fields.
 */
package com.pelrivia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The VK sign-in: access token and user id, kept in the default shared preferences.
 */
public class VkAccount {
	private static final String TOKEN_KEY = "vk_access_token";
	private static final String USER_ID_KEY = "vk_user_id";

	private String accessToken;
	private long userId;

	public VkAccount() {
	}

	public VkAccount(String accessToken, long userId) {
		this.accessToken = accessToken;
		this.userId = userId;
	}

	public void save(Context context) {
		// commit writes synchronously, so a restore right after a save reads the new values.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(TOKEN_KEY, accessToken).putLong(USER_ID_KEY, userId).commit();
	}

	public void restore(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// When nothing is stored, restore yields a null token and a user id of 0.
		accessToken = prefs.getString(TOKEN_KEY, null);
		userId = prefs.getLong(USER_ID_KEY, 0);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getUserId() {
		return userId;
	}
}
