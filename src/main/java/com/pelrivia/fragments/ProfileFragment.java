/*
 * Shows a user's profile screen. On each resume it reads a profile id from the fragment arguments
 * and fills the header and a fixed-size grid of place tiles, fetching the profile and the visited
 * places through NetworkManager unless they are already cached. The cached mProfile and mVisited
 * survive between resumes and are dropped when the requested id changes. The grid adapters always
 * report rows × columns tiles, drawing real pictures for added items and a default picture for the
 * rest. A back stack listener, added in onResume and removed in onPause, sets up the action bar
 * button whenever a ProfileFragment is on top.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.R;
import com.pelrivia.SMOpenListener;
import com.pelrivia.json.Place;
import com.pelrivia.json.Profile;
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.RoundedTransformation;
import com.pelrivia.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment {
	
	// profile id key for launching different profiles
	public static final String PROFILE_ID_KEY = "profileIdKey";
	
	private final String TAG = "ProfileFragment";
	
	/** Our current profile(if present) */
	private Profile mProfile;
	private View mView;
	/** Our current account type */
	private int mAccountType;
	private int roundedRadius;
	private int picSize;
	private Activity mActivity;
	private String profileId;
	
	private FragmentManager.OnBackStackChangedListener listener;
	
	private TextView counterNumberView;
	private TextView fullNameView;
	private TextView placesCounter;
	private TextView profileCityView;
	private ImageView profilePicView;
	
	/**
	 * Cache of the visited places; while it is non-empty, fetchAndFillAdapters refills the grid
	 * from it instead of fetching again.
	 */
	private List<Place> mVisited = new ArrayList<Place>();
	
	private PlacesGridAdapter placesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pixel sizes are resolved once here and reused by fillProfile for the rounded, square
		// profile logo.
		roundedRadius = getResources().getDimensionPixelSize(R.dimen.radius);
		picSize = getResources().getDimensionPixelSize(R.dimen.profile_pic_size);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		// The account type is set to SOCIAL_TYPE here whatever the profile turns out to be.
		mAccountType = BaseActivity.SOCIAL_TYPE;
		Log.i(TAG,
				"Account type: "
						+ BaseActivity.SOCIAL_TYPE);
		
		mView = inflater.inflate(R.layout.profile_fragment, container, false);
		return mView;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		profilePicView = (ImageView) view.findViewById(R.id.profile_logo);
		counterNumberView = (TextView) view.findViewById(R.id.profile_counter_number);
		// Assumes the application context is an AWApplication; otherwise this cast throws
		// ClassCastException.
		AWApplication app = (AWApplication)mActivity.getApplicationContext();
		counterNumberView.setTypeface(app.awFontBold);
		fullNameView = (TextView) view.findViewById(R.id.profile_name);
		profileCityView = (TextView) view.findViewById(R.id.profile_city);
		// Rows and columns fix the tile count: if they were 3 and 4, the grid would show 12 tiles
		// even when only 5 places are visited.
		final int rowNumber = getResources().getInteger(R.integer.grid_rows);
		final int columnNumber = getResources().getInteger(R.integer.grid_columns);
		placesAdapter = new PlacesGridAdapter(mActivity, rowNumber, columnNumber, R.drawable.profile_place_default_pic);
		// The returned section heading view is kept so fetchAndFillAdapters can later overwrite
		// its text with the visited-places count.
		placesCounter = initProfileSection(view, R.id.places_section, placesAdapter, R.string.profile_places);
		View followMeBar = view.findViewById(R.id.follow_me_section);
		followMeBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Nothing to open until the profile has arrived.
				if (mProfile != null) {
					Utils.openFacebookProfile(mActivity, String.valueOf(mProfile.getId()));
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		Utils.setLoading(mActivity, false);
		// getListener returns the same instance that onResume added, so this removal matches that
		// registration.
		getFragmentManager().removeOnBackStackChangedListener(getListener());
	}

	@Override
	public void onResume() {
		super.onResume();
		getFragmentManager().addOnBackStackChangedListener(getListener());
		// getArguments must be non-null, or this line throws NullPointerException.
		profileId = (String) getArguments().get(PROFILE_ID_KEY);
		// The cached profile is discarded when no id is given or the id differs from the cached
		// one. For example, a cached server id of 42 with arguments holding "17" clears the
		// profile, the places and the tiles, so both get fetched again. A non-numeric id makes
		// Long.valueOf throw NumberFormatException.
		if (mProfile != null && (TextUtils.isEmpty(profileId) || mProfile.getServerId() != Long.valueOf(profileId))) {
			mProfile = null;
			mVisited.clear();
			placesAdapter.clear();
		}
		if (mProfile == null) {
			Utils.setLoading(mActivity, true);
			NetworkManager.fetchProfile(mActivity, profileId, new NetworkManager.DeliverResultRunnable<Profile>() {

				@Override
				public void deliver(Profile result) {
					// The result can arrive after the fragment was detached or its view destroyed,
					// so views are touched only while both are still present.
					if (ProfileFragment.this.isAdded() && getView() != null) {
						if (result != null) {
							mProfile = result;
							fillProfile();
							Utils.setLoading(mActivity, false);
						}
					}
				}	

				@Override
				public void onError(int errorCode) {
					Utils.setLoading(mActivity, false);					
				}
			});
		} else {
			fillProfile();
		}
		// Places are loaded on every resume, whichever branch ran for the profile, using the same
		// profileId.
		fetchAndFillAdapters();
		getView().bringToFront();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mVisited.clear();
		Utils.unbindDrawables(mView);
		System.gc();
	}
	

	
	/**
	 * Needs a non-null mProfile. Empty name, city or logo fields leave whatever the views already
	 * show, while the points counter is always rewritten.
	 */
	private void fillProfile() {
		if (!TextUtils.isEmpty(mProfile.getLogoUrl())) {
			Picasso.with(mActivity).load(mProfile.getLogoUrl()).transform(new RoundedTransformation(roundedRadius))
					.resize(picSize, picSize).into(profilePicView);
		}
		if (!TextUtils.isEmpty(mProfile.getFullName())) {
			fullNameView.setText(mProfile.getFullName());
		}
		if (!TextUtils.isEmpty(mProfile.getCity())) {
			profileCityView.setText(mProfile.getCity());
		}
		counterNumberView.setText(String.valueOf(mProfile.getPoints()));
	}
	
	/**
	 * Wires the section's grid for tile clicks, attaches the adapter and sets the heading text. It
	 * returns the heading view so the caller can reuse it as a counter.
	 */
	private TextView initProfileSection(View rootView, int sectionId, BaseAdapter adapter, int sectionNameResource) {
		View profileSection = rootView.findViewById(sectionId);
		final GridView gridView = (GridView) profileSection.findViewById(R.id.profile_grid_view);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> v, View returnView,
					int position, long id) {
				// Only place tiles lead anywhere: the Place is read back from the tag that
				// inflateRealPicture set, and default tiles carry a null tag, so tapping them does
				// nothing.
				if(gridView.getAdapter() instanceof PlacesGridAdapter) {
					Place item = (Place)returnView.getTag(PlacesGridAdapter.ID_KEY);
					if (item != null) {
						Bundle b = new Bundle();
						b.putSerializable(AboutPlaceFragment.PLACE_KEY, item);
						((BaseActivity)mActivity).setExternalFragment(AboutPlaceFragment.class, b, true);
					}
				}
			}
		});
		gridView.setAdapter(adapter);
		TextView sectionNameView = (TextView) profileSection.findViewById(R.id.profile_section_name);
		sectionNameView.setText(sectionNameResource);
		return sectionNameView;
	}
	
	/**
	 * On the first load this fetches the visited places for profileId and fills both the adapter
	 * and mVisited. Later calls rebuild the tiles from mVisited without any network call. In both
	 * paths the count and the string Utils.getCase returns for it are written to placesCounter.
	 */
	private void fetchAndFillAdapters() {
		final String[] placeNames = mActivity.getResources().getStringArray(R.array.places);
		if (mVisited.isEmpty()) {
			// Uses the location held in a static field on BaseActivity, which is shared across the
			// app.
			LbsInfo location = BaseActivity.location;	
			Utils.setLoading(mActivity, true);
			NetworkManager.fetchPlaces(mActivity,
					Place.FILTER_VISITED, profileId, 0, location,
					new NetworkManager.DeliverResultRunnable<List<Place>>() {

						@Override
						public void deliver(List<Place> result) {

							if (ProfileFragment.this.isAdded() && getView() != null) {
								if (result != null) {
									// Cleared first so repeated deliveries do not duplicate tiles
									// or places.
									placesAdapter.clear();
									mVisited.clear();
									for (Place place : result) {
										// Places are added one at a time because only this add
										// override advances realTileCounter, which decides which
										// tiles show real pictures.
										placesAdapter.add(place);
									}
									mVisited.addAll(result);
									// R.array.places must hold at least three entries, or indexing
									// throws ArrayIndexOutOfBoundsException.
									placesCounter.setText(String.valueOf(mVisited.size()) + " " +
											Utils.getCase(mVisited.size(), placeNames[0], placeNames[1], placeNames[2]));
									Utils.setLoading(mActivity, false);
								}
							}
						}

						@Override
						public void onError(int errorCode) {
							Utils.setLoading(mActivity, false);							
						}
					});
		} else {
			// The adapter is cleared before refilling so that tiles and realTileCounter are not
			// doubled on each resume.
			placesAdapter.clear();
			for (Place place : mVisited) {
				placesAdapter.add(place);
			}
			placesCounter.setText(String.valueOf(mVisited.size()) + " " +
					Utils.getCase(mVisited.size(), placeNames[0], placeNames[1], placeNames[2]));
		}
	}
	
	/**
	 * Created lazily and then kept, so addOnBackStackChangedListener and
	 * removeOnBackStackChangedListener always receive the same object.
	 */
	private FragmentManager.OnBackStackChangedListener getListener() {
        if (listener == null) {
            listener = new FragmentManager.OnBackStackChangedListener() {
                public void onBackStackChanged() {
                    FragmentManager manager = getFragmentManager();
                    if (manager != null) {                
                        // Acts on whichever ProfileFragment now sits in the container, which may
                        // be a different instance from this one.
                        Fragment currFrag = manager.findFragmentById(R.id.fragment_container);
                        if (currFrag instanceof ProfileFragment) {
                        	((ProfileFragment) currFrag).onFragmentResume();
                        }
                    }
                }
            };
        }
        return listener;
    }
    
	/*
	 * Called when the back stack changes and this fragment
	 * is the current one, to set up the action bar button
	 */
    private void onFragmentResume() {
    	// In test mode the action bar is left alone.
    	if (!BaseActivity.IS_TESTING) {
	    	final ImageView buttonView = (ImageView) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.button_ab);
			if (!TextUtils.isEmpty(profileId)) {
				// we're not on first place, we can move back
				buttonView.setImageResource(R.drawable.back_btn);
				buttonView.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View view) {
						((BaseActivity)mActivity).getSupportFragmentManager().popBackStack();
						
					}
				});
			} else {
				// lets paint logo
				buttonView.setImageResource(R.drawable.btn);
				SlidingMenu sm = ((SlidingFragmentActivity)mActivity).getSlidingMenu();
				buttonView.setOnClickListener(new SMOpenListener(sm));
			}
    	}
    }
    
    static class PlacesGridAdapter extends DefaultPictureGridAdapter<Place> {

		/**
		 * The key under which a tile view stores its Place. The grid click listener reads it, and
		 * getView clears it on default tiles.
		 */
		public static final int ID_KEY = 987654321;

		public PlacesGridAdapter(Context context, int rows, int columns, int defaultPicId) {
			super(context, rows, columns, defaultPicId);
		}

		@Override
		public void inflateRealPicture(View rootView, ImageView view, Place place) {
			// The size is read from resources each time a tile is bound, then used to resize and
			// center-crop the picture before rounding it.
			int gridPicSize = getContext().getResources().getDimensionPixelSize(R.dimen.profile_pic_size);
			Picasso.with(getContext()).load(place.getLogoUrl()).resize(gridPicSize, gridPicSize).centerCrop().transform(roundedTransformation).into(view);
			rootView.setTag(ID_KEY, place);
		}
		
    }
    
    static class ProfilesGridAdapter extends DefaultPictureGridAdapter<Profile> {
    	
/**
 * Profile tiles store the profile id as a Long under this key rather than the whole object.
 */
public static final int ID_KEY = 123456789;
		
		public ProfilesGridAdapter(Context context, int rows, int columns, int defaultPicId) {
			super(context, rows, columns, defaultPicId);
		}

		@Override
		public void inflateRealPicture(View rootView, ImageView view, Profile profile) {
			int gridPicSize = getContext().getResources().getDimensionPixelSize(R.dimen.profile_pic_size);
			Picasso.with(getContext()).load(profile.getLogoUrl()).resize(gridPicSize, gridPicSize).centerCrop().transform(roundedTransformation).into(view);
			rootView.setTag(ID_KEY, Long.valueOf(profile.getId()));
		}
    	
    }
	
	/**
	 * A fixed-size grid adapter: it always reports rows × columns cells and shows a default
	 * picture in every cell that has no item.
	 */
	static abstract class DefaultPictureGridAdapter<T> extends ArrayAdapter<T> {
		
		private int rows;
		private int columns;
		private int defaultPicId;
		/**
		 * Counts the items added through this class's add and is reset by clear; getView compares
		 * positions against it.
		 */
		private int realTileCounter;
		
		protected Transformation roundedTransformation;

		public DefaultPictureGridAdapter(Context context, int rows,
				int columns, int defaultPicId) {
			// A layout resource of 0 is enough because getView inflates its own layout.
			super(context, 0);
			this.rows = rows;
			this.columns = columns;
			this.defaultPicId = defaultPicId;
			int radius = getContext().getResources().getDimensionPixelSize(R.dimen.grid_pic_radius);
			roundedTransformation = new RoundedTransformation(radius);
			
		}

		@Override
		public void add(T t) {
			super.add(t);
			realTileCounter++;
		}

		@Override
		public void clear() {
			super.clear();
			realTileCounter = 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext())
						.inflate(R.layout.profile_grid_entity, null);
				// The plain tag holds the picture view as a holder so recycled tiles skip
				// findViewById; keyed tags like ID_KEY are stored separately and do not overwrite
				// it.
				convertView.setTag(convertView.findViewById(R.id.grid_pic));
			}
			ImageView pictureView = (ImageView) convertView.getTag();
			// With 5 real items in 12 cells, positions 0 to 4 get real pictures and 5 to 11 the
			// default one. Items beyond rows × columns are never shown, because getCount caps the
			// grid.
			if (position <= realTileCounter - 1) {
				T object = getItem(position);
				inflateRealPicture(convertView, pictureView, object);
			} else {
				pictureView.setImageResource(defaultPicId);
				// A recycled tile no longer opens the place it showed before.
				convertView.setTag(PlacesGridAdapter.ID_KEY, null);
			}
			return convertView;
		}
		
		public abstract void inflateRealPicture(View rootView, ImageView pictureView, T object);

		@Override
		public int getCount() {
			// A constant count makes the grid reserve every cell, even when the adapter holds no
			// items.
			return rows * columns;
		}
		
	}

}
