/*
 * Small working replacement for Clusterkraf (map marker clustering): fills in a cluster's marker
 * (icon, title, snippet); the position is already set.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {

	public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
