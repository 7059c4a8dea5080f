/*
 * Stand-in for Google Play Services (device services): the availability result code.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	/**
	 * Only SUCCESS is defined in this stub, while Play Services defines a code for each kind of
	 * failure.
	 */
	public static final int SUCCESS = 0;
}
