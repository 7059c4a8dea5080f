/*
 * Small working replacement for Clusterkraf (map marker clustering): points nearer than the
 * options' pixel distance at the camera's zoom join one cluster (greedily, in list order); each
 * cluster gets one marker from the MarkerOptionsChooser; clusters are rebuilt when the zoom
 * changes; marker and info window clicks go to the downstream listeners first.
 */
package com.twotoasters.clusterkraf;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class Clusterkraf {

	private final GoogleMap map;
	private final Options options;
	private final ArrayList<InputPoint> points;
	private final HashMap<Marker, ClusterPoint> clusters = new HashMap<Marker, ClusterPoint>();
	private float clusteredZoom;

	public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
		this.map = map;
		this.options = options;
		this.points = new ArrayList<InputPoint>(points);
		MapListener listener = new MapListener();
		map.setOnMarkerClickListener(listener);
		map.setOnInfoWindowClickListener(listener);
		map.setOnCameraChangeListener(listener);
		map.setInfoWindowAdapter(listener);
		showClusters();
	}

	/**
	 * Opens the marker's info window. With "displayHeight" and "cameraOffset" (pixels) in
	 * cameraOptions, the camera first centres the marker horizontally and moves it to cameraOffset
	 * from the top of a map displayHeight tall.
	 */
	public void showInfoWindow(Marker marker, ClusterPoint clusterPoint, HashMap<String, Object> cameraOptions) {
		Object height = cameraOptions == null ? null : cameraOptions.get("displayHeight");
		Object offset = cameraOptions == null ? null : cameraOptions.get("cameraOffset");
		if (height instanceof Number && offset instanceof Number) {
			Projection projection = map.getProjection();
			Point at = projection.toScreenLocation(marker.getPosition());
			at.y += Math.round(((Number) height).floatValue() / 2 - ((Number) offset).floatValue());
			map.animateCamera(CameraUpdateFactory.newLatLng(projection.fromScreenLocation(at)));
		}
		marker.showInfoWindow();
	}

	/**
	 * Clustering runs at once on the calling thread and markers are not animated, while the
	 * library clusters in a background task and animates markers between clusterings.
	 */
	private void showClusters() {
		for (Marker marker : clusters.keySet()) {
			marker.remove();
		}
		clusters.clear();
		clusteredZoom = map.getCameraPosition().zoom;
		Projection projection = map.getProjection();
		long joinDistance = (long) options.pixelDistanceToJoinCluster * options.pixelDistanceToJoinCluster;
		ArrayList<ClusterPoint> found = new ArrayList<ClusterPoint>();
		for (InputPoint point : points) {
			Point at = projection.toScreenLocation(point.getMapPosition());
			ClusterPoint joined = null;
			for (ClusterPoint cluster : found) {
				long dx = at.x - cluster.anchor.x;
				long dy = at.y - cluster.anchor.y;
				if (dx * dx + dy * dy < joinDistance) {
					joined = cluster;
					break;
				}
			}
			if (joined != null) {
				joined.add(point);
			} else {
				found.add(new ClusterPoint(point, at));
			}
		}
		for (ClusterPoint cluster : found) {
			MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
			if (options.markerOptionsChooser != null) {
				options.markerOptionsChooser.choose(markerOptions, cluster);
			}
			clusters.put(map.addMarker(markerOptions), cluster);
		}
	}

	private void zoomToBounds(ClusterPoint cluster) {
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBoundsOfInputPoints(),
				options.pixelDistanceToJoinCluster));
	}

	private class MapListener implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
			GoogleMap.OnCameraChangeListener, GoogleMap.InfoWindowAdapter {

		@Override
		public boolean onMarkerClick(Marker marker) {
			ClusterPoint cluster = clusters.get(marker);
			if (options.onMarkerClickDownstreamListener != null
					&& options.onMarkerClickDownstreamListener.onMarkerClick(marker, cluster)) {
				return true;
			}
			if (cluster == null) {
				return false;
			}
			if (cluster.size() == 1) {
				if (options.singlePointClickBehavior == Options.SinglePointClickBehavior.SHOW_INFO_WINDOW) {
					marker.showInfoWindow();
				}
			} else if (options.clusterClickBehavior == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
				zoomToBounds(cluster);
			}
			return true;
		}

		@Override
		public void onInfoWindowClick(Marker marker) {
			ClusterPoint cluster = clusters.get(marker);
			if (options.onInfoWindowClickDownstreamListener != null
					&& options.onInfoWindowClickDownstreamListener.onInfoWindowClick(marker, cluster)) {
				return;
			}
			if (cluster != null && cluster.size() > 1
					&& options.clusterInfoWindowClickBehavior == Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS) {
				zoomToBounds(cluster);
			}
		}

		@Override
		public void onCameraChange(CameraPosition position) {
			if (position.zoom != clusteredZoom) {
				showClusters();
			}
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return options.infoWindowDownstreamAdapter == null ? null
					: options.infoWindowDownstreamAdapter.getInfoWindow(marker, clusters.get(marker));
		}

		@Override
		public View getInfoContents(Marker marker) {
			return options.infoWindowDownstreamAdapter == null ? null
					: options.infoWindowDownstreamAdapter.getInfoContents(marker, clusters.get(marker));
		}
	}
}
