/*
 * Small working replacement for Clusterkraf (map marker clustering): the app's info window clicks;
 * returning true consumes the click.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnInfoWindowClickDownstreamListener {

	boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
