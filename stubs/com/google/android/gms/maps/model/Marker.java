/*
 * Stand-in for Google Maps (Google Play Services): a marker on the map; the map (GoogleMap)
 * supplies the info window and removal.
 */
package com.google.android.gms.maps.model;

public abstract class Marker {

	private final MarkerOptions options;

	protected Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		// The value is read from the options object itself, so changing that object after
		// addMarker changes this marker, which does not happen in the Maps API.
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public abstract void showInfoWindow();

	public abstract void hideInfoWindow();

	public abstract boolean isInfoWindowShown();

	public abstract void remove();
}
