/*
 * Clustering input point that also keeps its LatLng and the Place it stands for, so code receiving
 * clustered points can get back to the place. The three-argument constructor also passes a data
 * object up to InputPoint.
 */
package com.pelrivia.util;

import com.pelrivia.json.Place;
import com.google.android.gms.maps.model.LatLng;
import com.twotoasters.clusterkraf.InputPoint;

public class MarkerData  extends InputPoint {
    
    private final LatLng latLng;
    private final Place place;

    public MarkerData(LatLng latLng, Place place) {
        super(latLng);
        this.latLng = latLng;
        this.place = place;
    }
    
    public MarkerData(LatLng latLng, Place place, Object dataPoint) {
        super(latLng, dataPoint);
        this.latLng = latLng;
        this.place = place;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public Place getPlace() {
        return place;
    }

}
