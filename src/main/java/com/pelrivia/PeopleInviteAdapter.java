/*
 * Shows each profile as a row with picture, name and advice, place and reward counts, plus an
 * invite button. Pressing the button builds a Facebook apprequests web dialog on the active
 * session, addressed to that profile's id. The dialog carries the localized invite text, with
 * "#name#" replaced by the current user's full name. Rows are recycled through a view holder, so
 * every bind resets the picture, name and click listener.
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

import com.pelrivia.json.Profile;
import com.pelrivia.util.Utils;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.squareup.picasso.Picasso;

public class PeopleInviteAdapter extends ArrayAdapter<Profile> {

	public PeopleInviteAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Profile profile = getItem(position); 
		
		// Inflation and holder setup happen only for a new row; the fancy typeface set here stays
		// on recycled rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.people_list_entity_button, null);
			
			ViewHolder holder = new ViewHolder();
			holder.logoImageView = (ImageView) convertView.findViewById(R.id.pf_logo);
			holder.nameView = (TextView) convertView.findViewById(R.id.pf_name);
			holder.advicesNum = (TextView) convertView.findViewById(R.id.pf_advices);
			holder.placesNum = (TextView) convertView.findViewById(R.id.pf_places);
			holder.rewardsNum = (TextView) convertView.findViewById(R.id.pf_rewards);
			holder.inviteBtnText = (TextView) convertView.findViewById(R.id.pfe_invite_text);
			holder.inviteBtn = (ImageView) convertView.findViewById(R.id.pfe_invite_btn); 

			Utils.setFancyTypeface(holder.nameView);
			Utils.setFancyTypeface(holder.inviteBtnText);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		final String logoUrl = profile.getLogoUrl(); 
		// Without a logo URL the image is cleared, so the row does not keep a previous profile's
		// picture.
		if (logoUrl != null) {
			Picasso.with(getContext()).load(logoUrl).placeholder(null).into(holder.logoImageView);
		} else {
			holder.logoImageView.setImageDrawable(null);
		}
		
		// The listener is set again on each bind, so the dialog targets the profile this row
		// currently shows.
		holder.inviteBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				String myName = AWApplication.getInstance().getFbProfile(true).getFullName();
				
				String message = getContext().getResources().getString(R.string.pf_invite_msg).replace("#name#", myName);
				
				Bundle params = new Bundle();
			    params.putString("message", message);
			    params.putString("to", String.valueOf(profile.getId()));

				// The "to" parameter addresses the request to this one profile. The dialog uses
				// Session.getActiveSession(), so a Facebook session must already be open.
				WebDialog.Builder builder = new WebDialog.Builder(getContext(),Session.getActiveSession(),"apprequests",params);

				builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error == null) {
							// When the request completes successfully, the values Bundle will contain
							// the request ID and the invited friends' IDs:
							values.getString("request");
						}
					}
				});		        
				WebDialog webDialog = builder.build();
				webDialog.show();
			}
		});
		
		if (profile.getFullName() != null) {
			holder.nameView.setText(profile.getFullName());
		} else {
			holder.nameView.setText(null);
		}
		
		// String.valueOf is needed because TextView.setText(int) would treat a count as a string
		// resource id.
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
		TextView nameView, advicesNum, placesNum, rewardsNum, inviteBtnText;
		ImageView inviteBtn;
	}
}
