/*
 * Builds the custom map popup for a clustered marker: the marker's snippet is the key into a map
 * of address/place pairs, and the popup shows the place's logo, title, type, short description,
 * address and user points. The logo loads asynchronously through Picasso. A map info window is
 * drawn once from the returned view, so when the logo arrives while the window is open, the window
 * is hidden and shown again to redraw it. refreshedMarker stops that second pass, which finds the
 * logo cached and succeeds at once, from triggering a third.
 */
package com.pelrivia.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.R;
import com.pelrivia.json.Place;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.InfoWindowDownstreamAdapter;

import java.util.HashMap;
import java.util.Map;

public class AWInfoWindowDownstreamAdapter implements InfoWindowDownstreamAdapter {

    /**
     * Keyed by marker snippet; each value holds the address at index ADDRESS and the Place at
     * index PLACE. Entries are copied in the constructor, so later changes to the caller's map are
     * not seen here.
     */
    private Map<String, Object[]> infoMap = new HashMap<String, Object[]>();
    private Context context;
    /**
     * The marker whose window was last re-shown for its loaded logo. The re-shown window finds the
     * logo in the cache and succeeds again, which must not re-show it once more.
     */
    private Marker refreshedMarker;

    /**
     * Positions inside each infoMap value array.
     */
    public static final int ADDRESS = 0;
    public static final int PLACE = 1;
   

	public AWInfoWindowDownstreamAdapter(Context context, Map<String, Object[]> locationMap) {
        infoMap.putAll(locationMap);
        this.context = context;
    }

    @Override
    public View getInfoContents(Marker marker, ClusterPoint pin) {
        return null; // always use default info contents
    }

    @Override
    public View getInfoWindow(final Marker marker, ClusterPoint pin) {

        // A snippet with no entry gives null here and the next line throws, so every marker's
        // snippet must be a key of the constructor map.
        final Object[] container = infoMap.get(marker.getSnippet());
        final String address = (String) container[ADDRESS];
        final Place place =  (Place) container[PLACE];
        
        // Getting layout inflater for inflating the popup layout
        LayoutInflater inflater = LayoutInflater.from(context);
        
        // Inflate the layout into a view
        View view = inflater.inflate(R.layout.map_popup_layout, null);
        
        ImageView popupPlaceLogo = (ImageView) view.findViewById(R.id.popup_place_logo);
		int size = context.getResources().getDimensionPixelSize(R.dimen.map_popup_place_logo_size);
        // The logo is scaled to a square of the popup logo dimension; the view is returned before
        // it loads, so the first window may show without it.
        Picasso.with(context).load(place.getLogoUrl()).resize(size, size).into(popupPlaceLogo, 
        		new Callback() {
					
					@Override
					public void onSuccess() {
						// re-show the info window once so it picks up the loaded logo
						if (marker != null && marker.isInfoWindowShown() && !marker.equals(refreshedMarker)) {
							refreshedMarker = marker;
	        				marker.hideInfoWindow();
	        				marker.showInfoWindow();
	        			}						
					}
					
					@Override
					public void onError() {
					}
				});
        
        TextView popupPlaceNameView = (TextView) view.findViewById(R.id.popup_place_name);
        TextView popupPlaceTypeView = (TextView) view.findViewById(R.id.popup_place_type); 
        TextView popupDescrView = (TextView) view.findViewById(R.id.popup_description); 
        TextView popupAddressView = (TextView) view.findViewById(R.id.popup_address); 
		
		// Text fields come straight from the Place, while the address comes from the map entry
		// rather than the Place.
		popupPlaceNameView.setText(place.getTitle());
		popupPlaceTypeView.setText(place.getType());
		popupDescrView.setText(place.getShortDescription());
		popupAddressView.setText(address);
		
		TextView badgeCounterView = (TextView) view.findViewById(R.id.popup_counter_number);
		Typeface awFontBold = AWApplication.getInstance().awFontBold;
		badgeCounterView.setTypeface(awFontBold);
		
		badgeCounterView.setText(String.valueOf(place.getUserPoints()));

		return view;        
    }
}
