/*
 * Small working replacement for Clusterkraf (map marker clustering): the input points that one
 * marker stands for.
 */
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class ClusterPoint {

	private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
	/** Screen location of the first point, which later points are measured against. */
	final Point anchor;

	ClusterPoint(InputPoint first, Point anchor) {
		this.anchor = anchor;
		points.add(first);
	}

	void add(InputPoint point) {
		points.add(point);
	}

	public int size() {
		return points.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return points.get(index);
	}

	/** A single point's own position; the mean of the points' positions for a cluster. */
	public LatLng getMapPosition() {
		if (points.size() == 1) {
			return points.get(0).getMapPosition();
		}
		double latitude = 0;
		double longitude = 0;
		for (InputPoint point : points) {
			latitude += point.getMapPosition().latitude;
			longitude += point.getMapPosition().longitude;
		}
		return new LatLng(latitude / points.size(), longitude / points.size());
	}

	public LatLngBounds getBoundsOfInputPoints() {
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for (InputPoint point : points) {
			builder.include(point.getMapPosition());
		}
		return builder.build();
	}
}
