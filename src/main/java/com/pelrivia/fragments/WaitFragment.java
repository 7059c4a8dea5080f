/*
 * Shows a "not so fast" message next to the logo of the Place passed in the arguments. The logo is
 * loaded by URL and resized to a square.
 */
package com.pelrivia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.R;
import com.pelrivia.json.Place;
import com.pelrivia.util.Utils;
import com.squareup.picasso.Picasso;

public class WaitFragment extends BaseFragment {

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.wait_fragment, container, false);

		// The place is read under the literal key "place", not ShakeFragment.PLACE_KEY, so callers
		// must use this exact key.
		Place place = (Place) getArguments().getSerializable("place");

		TextView notSoFastText = (TextView) mView
				.findViewById(R.id.wait_not_so_fast);
		TextView message = (TextView) mView.findViewById(R.id.wait_message);
		notSoFastText.setTypeface(AWApplication.getInstance().awFontBold);
		message.setTypeface(AWApplication.getInstance().awFontBold);

		ImageView logoImage = (ImageView) mView.findViewById(R.id.wait_logo);
		// The logo is squared to wait_logo_size pixels before it is shown.
		int picSize = getResources().getDimensionPixelSize(R.dimen.wait_logo_size);
		Picasso.with(getActivity()).load(place.getLogoUrl())
				.resize(picSize, picSize).into(logoImage);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		getView().bringToFront();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.unbindDrawables(mView);
		System.gc();
	}
}
