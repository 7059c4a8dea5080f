/*
 * Adds a discount-points badge to the general place rows. The parent builds and fills the row
 * first; this class then keeps its own ViewHolder under the keyed tag R.id.TAG_ONLINE_ID, separate
 * from the parent's holder in the plain tag, and shows or hides the badge for each place.
 */
package com.pelrivia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrivia.json.Place;

public class MyPlacesListAdapter extends GeneralPlacesListAdapter {
    
    private static class ViewHolder {
        /**
         * Equal to R.id.TAG_ONLINE_ID, so both BaseActivity.IS_TESTING branches read and write the
         * same tag key.
         */
        public static final int ID = R.id.TAG_ONLINE_ID;
        FrameLayout discountPointsBadgeView;
        TextView discountPointsTextView;
    }
    
    public MyPlacesListAdapter(final Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View defaultView = super.getView(position, convertView, parent);
        ViewHolder holder;
        if (!BaseActivity.IS_TESTING) {
            holder = (ViewHolder) defaultView.getTag(ViewHolder.ID);
        } else {
            holder = (ViewHolder) defaultView.getTag(R.id.TAG_ONLINE_ID);
        }
        // Null only on a row's first use here; recycled rows reuse the stored holder.
        if (holder == null) {
            holder = new ViewHolder();
            holder.discountPointsBadgeView = (FrameLayout) defaultView.findViewById(R.id.discount_badge);
            holder.discountPointsTextView = (TextView) defaultView.findViewById(R.id.discount_points);
            if (!BaseActivity.IS_TESTING) {
                defaultView.setTag(ViewHolder.ID, holder);
            } else {
                defaultView.setTag(R.id.TAG_ONLINE_ID, holder);
            }
        }
        
        final Place place = getItem(position);

        // Set discountPointsBadge visible
        boolean isDiscount = place.getDiscountPoints() != -1;
        // Show the discount points count
        holder.discountPointsBadgeView.setVisibility(isDiscount ? View.VISIBLE : View.GONE);
        // The text is set even when the badge is hidden, so a hidden badge holds "-1".
        holder.discountPointsTextView.setText(String.valueOf(place.getDiscountPoints()));


        return defaultView;
    }
}
