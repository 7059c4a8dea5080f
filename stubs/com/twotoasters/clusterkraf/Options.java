/*
 * Small working replacement for Clusterkraf (map marker clustering): how points join and what
 * clicks do. Nothing is animated here, so the durations and the interpolator are accepted and
 * unused; every point is clustered, so the bounds factor is unused too.
 */
package com.twotoasters.clusterkraf;

import android.view.animation.Interpolator;

public class Options {

	public enum SinglePointClickBehavior {
		SHOW_INFO_WINDOW, NO_OP
	}

	public enum ClusterClickBehavior {
		ZOOM_TO_BOUNDS, NO_OP
	}

	public enum ClusterInfoWindowClickBehavior {
		ZOOM_TO_BOUNDS, NO_OP
	}

	int pixelDistanceToJoinCluster = 100;
	SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.SHOW_INFO_WINDOW;
	ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
	ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS;
	MarkerOptionsChooser markerOptionsChooser;
	InfoWindowDownstreamAdapter infoWindowDownstreamAdapter;
	OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;
	OnInfoWindowClickDownstreamListener onInfoWindowClickDownstreamListener;

	/**
	 * Does nothing, unlike Clusterkraf, which animates markers between clusterings.
	 */
	public void setTransitionDuration(int duration) {
	}

	public void setTransitionInterpolator(Interpolator interpolator) {
	}

	public void setZoomToBoundsAnimationDuration(int duration) {
	}

	public void setShowInfoWindowAnimationDuration(int duration) {
	}

	/**
	 * Does nothing, unlike Clusterkraf, which uses this factor to widen the area of points it
	 * clusters.
	 */
	public void setExpandBoundsFactor(double factor) {
	}

	public void setPixelDistanceToJoinCluster(int pixels) {
		pixelDistanceToJoinCluster = pixels;
	}

	public void setSinglePointClickBehavior(SinglePointClickBehavior behavior) {
		singlePointClickBehavior = behavior;
	}

	public void setClusterClickBehavior(ClusterClickBehavior behavior) {
		clusterClickBehavior = behavior;
	}

	public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior behavior) {
		clusterInfoWindowClickBehavior = behavior;
	}

	public void setMarkerOptionsChooser(MarkerOptionsChooser chooser) {
		markerOptionsChooser = chooser;
	}

	public void setInfoWindowDownstreamAdapter(InfoWindowDownstreamAdapter adapter) {
		infoWindowDownstreamAdapter = adapter;
	}

	public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
		onMarkerClickDownstreamListener = listener;
	}

	public void setOnInfoWindowClickDownstreamListener(OnInfoWindowClickDownstreamListener listener) {
		onInfoWindowClickDownstreamListener = listener;
	}
}
