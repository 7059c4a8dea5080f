/*
 * Stand-in for BugSense (crash-report service): nothing is reported, the start is only logged.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * The apiKey argument is ignored here.
 */
public class BugSenseHandler {
	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("BugSenseHandler", "stand-in: crash reporting not started");
	}
}
