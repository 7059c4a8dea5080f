/*
 * Single-method callback that receives a place query string.
 */
package com.pelrivia;

public interface IPlaceQueryListener {
	public void onQuery(final String query);	
}
