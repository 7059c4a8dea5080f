/*
 * Shows ranked profiles with picture, name, rating and advice, place and reward counts. Tapping
 * the picture, or the name when one is present, opens ProfileFragment on the hosting BaseActivity
 * with that profile's server id. The fragment is added through setExternalFragment with true as
 * its last argument. The adapter's context must therefore be that activity.
 */
package com.pelrivia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivia.fragments.ProfileFragment;
import com.pelrivia.json.Profile;
import com.pelrivia.util.Utils;
import com.squareup.picasso.Picasso;

public class PeopleRatingAdapter extends ArrayAdapter<Profile> {

	public PeopleRatingAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Profile profile = getItem(position); 

		// Only new rows are inflated; the cached holder and the name typeface carry over when a
		// row is recycled.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.people_list_entity_score, null);

			ViewHolder holder = new ViewHolder();
			holder.logoImageView = (ImageView) convertView.findViewById(R.id.pf_logo);
			holder.nameView = (TextView) convertView.findViewById(R.id.pf_name);
			holder.ratingView = (TextView) convertView.findViewById(R.id.pf_rating);
			holder.advicesNum = (TextView) convertView.findViewById(R.id.pf_advices);
			holder.placesNum = (TextView) convertView.findViewById(R.id.pf_places);
			holder.rewardsNum = (TextView) convertView.findViewById(R.id.pf_rewards);

			Utils.setFancyTypeface(holder.nameView);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		final String logoUrl = profile.getLogoUrl(); 
		// A missing logo clears the image, so a recycled row never shows another profile's
		// picture.
		if (logoUrl != null) {
			Picasso.with(getContext()).load(logoUrl).placeholder(null).into(holder.logoImageView);
		} else {
			holder.logoImageView.setImageDrawable(null);
		}

		// Passes the server id as text under PROFILE_ID_KEY, the same key friend tiles use with
		// the friend's user id.
		holder.logoImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Bundle args = new Bundle();
				args.putString(ProfileFragment.PROFILE_ID_KEY, String.valueOf(profile.getServerId()));

				((BaseActivity) getContext()).setExternalFragment(ProfileFragment.class, args, true);
			}
		});
		
		// The name listener is set only when there is a name, which is why the other branch must
		// remove it.
		if (profile.getFullName() != null) {
			holder.nameView.setText(profile.getFullName());
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Bundle args = new Bundle();
					args.putString(ProfileFragment.PROFILE_ID_KEY, String.valueOf(profile.getServerId()));

					((BaseActivity) getContext()).setExternalFragment(ProfileFragment.class, args, true);
				}
			});
		} else {
			// A recycled row drops the previous profile's name and click.
			holder.nameView.setText(null);
			holder.nameView.setOnClickListener(null);
		}

		// Each number goes through String.valueOf because setText(int) would look it up as a
		// resource id; a rating of 42 becomes the text "42".
		holder.ratingView.setText(String.valueOf(profile.getRating()));
		holder.advicesNum.setText(String.valueOf(profile.getAdvicesNum()));
		holder.placesNum.setText(String.valueOf(profile.getPlacesNum()));
		holder.rewardsNum.setText(String.valueOf(profile.getRewardsNum()));

		return convertView;
	}

	/**
	 * Content holder class
	 */
	private static class ViewHolder {
		ImageView logoImageView;
		TextView nameView, ratingView, advicesNum, placesNum, rewardsNum;
	}
}
