/*
 * Renders Place items as list rows, reusing inflated rows through a ViewHolder stored as the
 * view's plain tag. getView sets the badges, loads the logo with Picasso, then fills title, type,
 * a shortened description, either the address or a "network of N addresses" label, the distance
 * through setUpDistanceTextView, and the likes count. MyPlacesListAdapter calls this getView first
 * and keeps its own holder under a keyed tag, so the plain tag belongs to this class. The
 * constructor passes no list and resource 0, so items are added through ArrayAdapter's add methods
 * and rows come only from the layout inflated here.
 */
package com.pelrivia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivia.json.Place;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class GeneralPlacesListAdapter extends ArrayAdapter<Place> {
		    
    /**
     * Holds child views so the findViewById lookups run only when a row is first inflated.
     */
    private static class ViewHolder {
        ImageView hotHoursBadgeImageView;
        ImageView rewardsBadgeImageView;
        ImageView logoImageView;
        TextView titleView;
        TextView distanceView;
        TextView typeView;
        TextView descriptionView;
        TextView addressView;
        TextView likesCount;
    }
    
    public GeneralPlacesListAdapter(Context context) {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Place place = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.universal_place_list_entity, null);
            holder = new ViewHolder();
            holder.logoImageView = (ImageView) convertView.findViewById(R.id.place_logo);
            holder.titleView = (TextView) convertView.findViewById(R.id.place_title);
            holder.distanceView = (TextView) convertView.findViewById(R.id.distance_to_place);
            holder.typeView = (TextView) convertView.findViewById(R.id.place_type);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.place_description);
            holder.addressView = (TextView) convertView.findViewById(R.id.place_address);
            holder.likesCount = (TextView) convertView.findViewById(R.id.likes_count);
            holder.hotHoursBadgeImageView = (ImageView) convertView.findViewById(R.id.hot_hours_badge);
            holder.rewardsBadgeImageView = (ImageView) convertView.findViewById(R.id.reward_badge);
            // This view is not kept in the holder; its bold typeface is set once per inflated row,
            // and MyPlacesListAdapter fills its text.
            TextView discountText = (TextView) convertView.findViewById(R.id.discount_points);
            discountText.setTypeface(AWApplication.getInstance().awFontBold);
            convertView.setTag(holder);
        }
        // Read back for both new and recycled rows.
        holder = (ViewHolder) convertView.getTag();
        
        // Each field is set on every call, including the empty and GONE cases, because a recycled
        // row still shows the previous place's values.
        holder.hotHoursBadgeImageView.setVisibility(place.hasHotHours() ? View.VISIBLE : View.GONE);
        holder.rewardsBadgeImageView.setVisibility(place.isEnoughForReward() ? View.VISIBLE : View.GONE);

        // Download the place logo
        String srcString = place.getLogoUrl();
        if (srcString != null) {
            // placeholder(null) shows no image while the logo loads.
            Picasso.with(getContext()).load(srcString).placeholder(null).into(holder.logoImageView);
        } else {
            // Clears a logo left from a recycled row.
            holder.logoImageView.setImageDrawable(null);
        }
        
        // Set the title
        if (place.getTitle() != null) {
            holder.titleView.setText(place.getTitle());
        } else {
            holder.titleView.setText("");
        }


        // Set type
        if (place.getType() != null) {
            holder.typeView.setText(place.getType());
        } else {
            holder.typeView.setText("");
        }

        
        // Set description
        if (place.getShortDescription() != null) {
            String shortDesc = place.getShortDescription();
            // Longer than 40 chars becomes the first 37 plus "...", exactly 40.
            if (shortDesc.length() > 40) {
                shortDesc = shortDesc.substring(0, 37) + "...";
            }
            holder.descriptionView.setText(shortDesc);
        } else {
            holder.descriptionView.setText("");
        }
        
        // Set the address and the distance
        if (place.getLocations() != null) {
            int locationsSize = place.getLocations().size();
            // Shows the network of addresses instead of the address if has more than one location
            if (locationsSize > 1) {
                String addresses;
                // Counts of 2 to 4 use the singular-form string, 5 and up the plural one; with 3
                // locations the "#" in network_of_X_adresses becomes "3".
                if (locationsSize < 5) {
                    addresses = this.getContext().getResources().getString(R.string.network_of_X_adresses);
                } else {
                    addresses = this.getContext().getResources().getString(R.string.network_of_X_adresses_plural);
                }
                holder.addressView.setText(addresses.replace("#", String.valueOf(locationsSize)));
            } else if (place.getAddress() != null) {
                String address = place.getAddress();
                // Same rule as the description at 50: a longer address becomes its first 47
                // characters plus "...".
                if (address.length() > 50) {
                    address = address.substring(0, 47) + "...";
                }
                holder.addressView.setText(address);
            }
            // The distance is shown only when the place has a locations list; otherwise it is
            // cleared below.
            setUpDistanceTextView(place, holder);
        } else {
            holder.distanceView.setText("");
        }

        holder.likesCount.setText(String.valueOf(place.getLikesCount()));

        return convertView;
    }

    private void setUpDistanceTextView(Place place, GeneralPlacesListAdapter.ViewHolder holder) {
        // Set the distance below the logo
        String kmText = getContext().getResources().getString(R.string.km);
        // A null distance counts as 0, which leaves the text empty.
        double distance = place.getDistance() != null ? place.getDistance() : 0;
        // 0 distance
        if (distance == 0) {
            holder.distanceView.setText("");
            // Whole distance
        } else if (distance == Math.floor(distance)) {
            holder.distanceView.setText((int) distance + " " + kmText);
            // Fractional distance, one decimal place
        } else {
            // "#.#" keeps at most one decimal and drops a trailing zero: 2.46 gives "2.5", and
            // 2.96 rounds to "3".
            DecimalFormat f = new DecimalFormat("#.#");
            holder.distanceView.setText(f.format(distance) + " " + kmText);
        }
    }
}
