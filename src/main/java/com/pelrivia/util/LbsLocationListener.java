package com.pelrivia.util;

/**
 * Defines Application Location Listener.
 *
 */
public interface LbsLocationListener {

    /**
     * Receives the updated LbsInfo when the location changes.
     */
    public void onLocationChange(LbsInfo lbsInfo);
    
}
