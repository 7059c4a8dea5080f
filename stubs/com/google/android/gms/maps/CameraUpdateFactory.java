/*
 * Stand-in for Google Maps (Google Play Services): the camera moves the app uses.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				return CameraPosition.fromLatLngZoom(latLng, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
			}
		};
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				return CameraPosition.fromLatLngZoom(latLng, map.getCameraPosition().zoom);
			}
		};
	}

	/** The highest zoom at which the bounds fit in the map view less the padding on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(GoogleMap map) {
				// Unlike the Maps API, which throws while the map view has no size yet, this stub
				// falls back to the display size through width() and height().
				double tile = 256 * map.density();
				double spanX = Projection.worldX(bounds.northeast.longitude)
						- Projection.worldX(bounds.southwest.longitude);
				double spanY = Projection.worldY(bounds.southwest.latitude)
						- Projection.worldY(bounds.northeast.latitude);
				double zoomX = log2(Math.max(1, map.width() - 2 * padding) / (spanX * tile));
				double zoomY = log2(Math.max(1, map.height() - 2 * padding) / (spanY * tile));
				float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
				return CameraPosition.fromLatLngZoom(bounds.getCenter(), zoom);
			}
		};
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
