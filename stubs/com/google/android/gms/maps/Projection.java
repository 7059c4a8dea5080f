/*
 * Stand-in for Google Maps (Google Play Services): Web-Mercator pixel maths at the camera's zoom
 * (256 px tiles * 2^zoom, scaled by the display density); screen points are relative to the map
 * view, whose centre is the camera target.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final double worldSize;
	private final double centreX;
	private final double centreY;
	private final int width;
	private final int height;

	/**
	 * Bearing and tilt are not taken into account here, while the Maps API's projection follows
	 * both.
	 */
	Projection(CameraPosition camera, float density, int width, int height) {
		this.worldSize = 256 * Math.pow(2, camera.zoom) * density;
		this.centreX = worldX(camera.target.longitude) * worldSize;
		this.centreY = worldY(camera.target.latitude) * worldSize;
		this.width = width;
		this.height = height;
	}

	/** Longitude as a fraction (0..1) of the world's width. */
	static double worldX(double longitude) {
		return longitude / 360 + 0.5;
	}

	/** Latitude as a fraction (0..1) of the world's height, north at 0. */
	static double worldY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point(
				(int) Math.round(worldX(location.longitude) * worldSize - centreX + width / 2.0),
				(int) Math.round(worldY(location.latitude) * worldSize - centreY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = (point.x - width / 2.0 + centreX) / worldSize;
		double y = (point.y - height / 2.0 + centreY) / worldSize;
		double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
		return new LatLng(latitude, (x - 0.5) * 360);
	}
}
