package com.pelrivia;

import android.os.Bundle;
import android.view.View;

import com.pelrivia.fragments.AWMapFragment;
import com.pelrivia.json.Place;

/**
 * Opens the map fragment for one place, with its coordinates and the place under AWMapFragment's
 * keys.
 */
public class OpenMapClickListener implements View.OnClickListener{
	
	private BaseActivity context; 
	private Place place;
	private double lat, lng;


	public OpenMapClickListener(BaseActivity context, Place place, double lat, double lng) {
		this.context = context;
		this.place = place;
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public void onClick(View view) {
		//open map fragment with required coordinates
		Bundle mapDeliveryBundle = new Bundle();
		mapDeliveryBundle.putDouble(AWMapFragment.B_LOCATION_LAT_KEY, lat);
		mapDeliveryBundle.putDouble(AWMapFragment.B_LOCATION_LNG_KEY, lng);
		mapDeliveryBundle.putSerializable(AWMapFragment.PLACE_KEY, place);
		
		context.setExternalFragment(AWMapFragment.class, mapDeliveryBundle, true);
	}
}
