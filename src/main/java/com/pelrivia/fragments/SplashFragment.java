/*
 * Shows a splash screen with a background image and a caption, both supplied as arguments.
 * onCreate reads the drawable resource id and the text before any view exists. onViewCreated then
 * applies them to the inflated layout with the app's bold font.
 */
package com.pelrivia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.pelrivia.AWApplication;
import com.pelrivia.R;
import com.pelrivia.util.Utils;

public class SplashFragment extends SherlockFragment {
	public static final String BG_DRAWABLE_KEY = "bgDrawable";
	public static final String INSCRIPTION_TEXT_KEY = "inscriptionDrawable";
	private int backgroundDrawable;
	private String inscriptionText;
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		backgroundDrawable = getArguments().getInt(BG_DRAWABLE_KEY);
		inscriptionText = getArguments().getString(INSCRIPTION_TEXT_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout attributes are not resolved against the
		// container.
		mView = inflater.inflate(R.layout.splash_layout, null);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageView splashBackgroundView = (ImageView) view
				.findViewById(R.id.splash_bg);
		// The resource id comes from BG_DRAWABLE_KEY, so callers must put a valid drawable id
		// there.
		splashBackgroundView.setImageResource(backgroundDrawable);

		TextView splashTextView = (TextView) view
				.findViewById(R.id.splash_inscription);
		splashTextView.setText(inscriptionText);
		splashTextView.setTypeface(AWApplication.getInstance().awFontBold);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.unbindDrawables(mView);
		System.gc();
	}
}
