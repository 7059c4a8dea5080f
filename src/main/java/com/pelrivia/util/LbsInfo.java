/*
 * Stores a fix's coordinates as Double.toString text, e.g. 55.75 becomes "55.75", ready to append
 * to query strings.
 */
package com.pelrivia.util;

/**
 * A location fix as the screens read it: latitude and longitude as strings.
 */
public class LbsInfo {
	public String lbsLatitude;
	public String lbsLongitude;

	public LbsInfo(double latitude, double longitude) {
		this.lbsLatitude = String.valueOf(latitude);
		this.lbsLongitude = String.valueOf(longitude);
	}
}
