/*
 * Carries the status, remaining time and first-visit flag returned by check-in.
 */
package com.pelrivia.util;

public class AWCheckInResponse {

	public String status;
	public double time_left;
	public boolean first_time;
}
