/*
 * Extends the general places row with a strip of friend tiles: the base adapter builds and binds
 * the row, then this class fills its fb_friend_list layout. Up to place_friend_tiles_number
 * friends each get a tile with a square, cropped picture, their first name and a click that opens
 * their profile. A "more friends" button follows the tiles. The strip's holder is stored under a
 * keyed tag, apart from the view's plain tag.
 */
package com.pelrivia;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrivia.fragments.ProfileFragment;
import com.pelrivia.json.Place;
import com.pelrivia.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PopularPlacesListAdapter extends GeneralPlacesListAdapter {

	public PopularPlacesListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		ViewHolder holder;
		// Both branches use the same key, since ViewHolder.ID is R.id.TAG_ONLINE_ID.
		if (!BaseActivity.IS_TESTING){
			holder =  (ViewHolder)view.getTag(ViewHolder.ID);
		}else{			
			holder =  (ViewHolder)view.getTag(R.id.TAG_ONLINE_ID);
		}

		Place place = getItem(position);

		// A null holder means this row has not been bound here before, so the strip is looked up
		// once and cached.
		if (holder == null) {
			holder = new ViewHolder();
			holder.horizontialFBList = (LinearLayout)view.findViewById(R.id.fb_friend_list);

			if (!BaseActivity.IS_TESTING){
				view.setTag(ViewHolder.ID, holder);
			}else{
				view.setTag(R.id.TAG_ONLINE_ID, holder);
			}
		}

		int margin = getContext().getResources().getDimensionPixelSize(R.dimen.between_fb_list_pic_margin);
		int px =  getContext().getResources().getDimensionPixelSize(R.dimen.fb_list_pic_height);

		holder.horizontialFBList.setVisibility(View.VISIBLE);
		int maxTiles = getContext().getResources().getInteger(R.integer.place_friend_tiles_number);

		//hide all
		holder.horizontialFBList.removeAllViews();

		//and fill others
		List<Place.AccountFriend> friends = place.getFriends();

		// The strip was just emptied, so the tiles are rebuilt on every bind. A place with no
		// friends leaves the strip visible but empty. getFriends() must not return null.
		if (!friends.isEmpty() && holder.horizontialFBList.getChildCount() == 0){
			// With 5 friends and a limit of 3, tiles 0 to 2 are added.
			for (int i = 0; i < friends.size() && i<maxTiles; i++){

				final Place.AccountFriend friend = friends.get(i);
				View fbTile = LayoutInflater.from(getContext()).inflate(R.layout.fb_friend_tile, null);

				//load pic
				ImageView prof = (ImageView) fbTile.findViewById(R.id.fb_pic);
				Picasso.with(getContext()).load(friend.userpic).resize(px,px).centerCrop().into(prof);
				
				//set name
				TextView nm = (TextView) fbTile.findViewById(R.id.fb_name);
				String fullName = friend.username;
				// Only the text before the first space is shown, so "Ann Lee" becomes "Ann".
				String name = fullName.split(" ")[0];
				nm.setText(name);

				fbTile.setOnClickListener(
						new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								Bundle args = new Bundle();
								args.putString(ProfileFragment.PROFILE_ID_KEY, friend.userId);
								
								((BaseActivity) getContext()).setExternalFragment(ProfileFragment.class, args, true);
							}
						}
						);

				// The first tile gets no leading margin and each later one gets
				// between_fb_list_pic_margin, so space appears only between tiles.
				holder.horizontialFBList.addView(fbTile,Utils.yieldParmsWithMargin(i==0 ? 0 : margin));
			}

			ImageView moreFriends= new ImageView(getContext());
			moreFriends.setImageDrawable(getContext().getResources().getDrawable(R.drawable.more_friends_btn));

			// The more-friends button is sized to the tile picture height and pinned to the top,
			// so it lines up with the pictures.
			LinearLayout.LayoutParams p = Utils.yieldParmsWithMargin(margin);
			p.height = px;
			p.width = px;
			p.gravity = Gravity.TOP;

			holder.horizontialFBList.addView(moreFriends, p);
		} 

		return view;
	}

	/**
	 * Content holder class
	 */
	private static class ViewHolder {
		/**
		 * A tag key must be an app resource id (View.setTag throws on other keys).
		 */
		public static final int ID = R.id.TAG_ONLINE_ID;
		LinearLayout horizontialFBList;
	}
}
