/*
 * Stand-in for Google Cloud Messaging (push service): message types and a registration id made
 * from the sender id and the package; nothing is sent to or received from a push server.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging sInstance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return sInstance;
	}

	/** The intent's "message_type" extra; a plain message when it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_PARAMETERS");
		}
		// Unlike GCM, no server is asked here: the id comes only from the first sender id and the
		// package, so repeated calls give the same id.
		String key = senderIds[0] + ":" + context.getPackageName();
		return "stand-in-" + UUID.nameUUIDFromBytes(key.getBytes("UTF-8"));
	}

	/** Nothing is held by a push server here, so there is nothing to undo. */
	public void unregister() throws IOException {
	}
}
