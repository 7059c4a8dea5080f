/*
 * Stand-in for Google Maps (Google Play Services; a renderer can't be had here): a support
 * Fragment whose view is a plain light-coloured FrameLayout and whose getMap() gives the
 * in-memory GoogleMap of that view (null before the view is made).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A plain coloured FrameLayout, where the Maps API's fragment shows a rendered map.
		FrameLayout view = new FrameLayout(getActivity());
		view.setBackgroundColor(0xFFE8E4D8);
		mMap = new GoogleMap(view);
		return view;
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
