/*
 * Small working replacement for Clusterkraf (map marker clustering): the app's marker clicks;
 * returning true consumes the click.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnMarkerClickDownstreamListener {

	boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
