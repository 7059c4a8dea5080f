/*
 * Small working replacement for Clusterkraf (map marker clustering): the app's info window views,
 * given the marker's cluster.
 */
package com.twotoasters.clusterkraf;

import android.view.View;

import com.google.android.gms.maps.model.Marker;

public interface InfoWindowDownstreamAdapter {

	View getInfoWindow(Marker marker, ClusterPoint clusterPoint);

	View getInfoContents(Marker marker, ClusterPoint clusterPoint);
}
