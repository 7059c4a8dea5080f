/*
 * Stand-in for Google Maps (Google Play Services): the map's UI switches, kept in memory.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		// Only stored in this stub, while the Maps API shows or hides zoom buttons on the map.
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
