/*
 * Shows places on a Google map as clustered markers: either every nearby place, or the locations
 * of one place passed in the arguments. onResume picks the mode. With coordinates and a place in
 * the arguments it draws that place alone; otherwise it reuses the application-wide place list or
 * fetches a new one, polling with timers until the device location or the background load is
 * ready. Each place list goes through parsePlaces and addMarkers into initCluster, which builds
 * the Clusterkraf over mMarkers and mLocationMap, so both must be filled first. onPause stops the
 * timers and restores the sliding menu.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.R;
import com.pelrivia.SMOpenListener;
import com.pelrivia.json.Place;
import com.pelrivia.util.AWInfoWindowDownstreamAdapter;
import com.pelrivia.util.AWMarkerOptionsChooser;
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.MarkerData;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AWMapFragment extends SupportMapFragment {

	public static final String TAG = "AWMapFragment";

	public static final String PLACE_KEY = "placeKey";
	public static final String B_LOCATION_LAT_KEY = "locationLATKey";
	public static final String B_LOCATION_LNG_KEY = "locationLNGKey";
	public static final String SHOW_MENU_KEY = "showMenu";

	/**
	 * Polls every second for a device location, started only in the nearby-places mode; it acts
	 * only while mLoading is true.
	 */
	private Timer mTimerLocation;
	/**
	 * Polls every five seconds for the application-wide place load to finish; any previous
	 * instance is cancelled before a new one is made.
	 */
	private Timer mTimerPlaces;
	private GoogleMap mMap;
	private int scale = 15;
	/**
	 * One MarkerData per place location; this same list is handed to each Clusterkraf built here,
	 * so it must be complete before initCluster runs.
	 */
	private ArrayList<InputPoint> mMarkers = new ArrayList<InputPoint>();
	private Clusterkraf mClusterkraf;

	/** Your root view */
	private View mView;

	/**
	 * Ratios for calculating {@link com.google.android.gms.maps.CameraUpdate}'s
	 */
	private final float mapHeightRatio = 0.57f;
	private final float markerIdialRatio = 0.8f;

	/**
	 * Flag which indicates that user was asked to turn on Location services.
	 */
	private boolean askForLocationServices = true;

	/**
	 * Location the nearby places were last fetched or compared for; parsePlaces stores it as the
	 * application's placesMapLocation.
	 */
	private LbsInfo mLocation;

	/**
	 * Keyed by location.location.toString(); each value is {address, place}, read by index through
	 * AWInfoWindowDownstreamAdapter. It is rebuilt before each cluster so the info window adapter
	 * and click listener see the current places.
	 */
	private Map<String, Object[]> mLocationMap;

	/**
	 * True while a fetch waits for BaseActivity.location; the location timer clears it once a
	 * location arrives, and addMarkers and onPause clear it too.
	 */
	private boolean mLoading = false;

	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		// Return a LinearLayout with custom View as
		// a Child with background.
		LinearLayout layout = new LinearLayout(container.getContext());
		// If Play services are unavailable the empty layout is returned and mView stays null;
		// onResume then shows the error dialog instead of drawing.
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mActivity);
		if (status == ConnectionResult.SUCCESS) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			layout.setBackgroundResource(R.drawable.bg_transparent);
			View v = super.onCreateView(inflater, container, savedInstanceState);
			layout.addView(v, params);
			// Searches the map's view tree so every SurfaceView in it gets a transparent
			// background, matching the wrapper's transparent drawable.
			setMapTransparent((ViewGroup) v);
			mView = layout;
		}
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		mMap = getMap();
		mMarkers.clear();

		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(mActivity);
		// Either missing Play services or a map that is not ready ends onResume here, and the
		// dialog's only button leaves the map. If the AllPlacesFragment is visible it switches to
		// MyPlacesFragment; otherwise it goes back.
		if (status != ConnectionResult.SUCCESS || mMap == null) {
			new AlertDialog.Builder(mActivity)
					.setCancelable(false)
					.setMessage(getString(R.string.no_play_services))
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									BaseActivity baseActivity = ((BaseActivity) mActivity);
									AllPlacesFragment fragment = (AllPlacesFragment) baseActivity
											.getSupportFragmentManager()
											.findFragmentByTag(
													AllPlacesFragment.class
															.getName());
									if (fragment.isVisible())
										fragment.replaceFragment(
												MyPlacesFragment.class.getName(),
												null);
									else
										baseActivity.onBackPressed();
								}
							}).show();
			return;
		}

		SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) mActivity;
		final ImageView mMenuBtn = (ImageView) sherlockActivity
				.getSupportActionBar().getCustomView()
				.findViewById(R.id.button_ab);

		SlidingMenu menu = ((SlidingFragmentActivity) mActivity)
				.getSlidingMenu();

		// Single-place mode needs all three keys; if any is missing the fragment falls through to
		// the nearby-places mode.
		Bundle b = getArguments();
		if (b != null && b.containsKey(B_LOCATION_LAT_KEY)
				&& b.containsKey(B_LOCATION_LNG_KEY)
				&& b.containsKey(PLACE_KEY)) {
			double lat = b.getDouble(B_LOCATION_LAT_KEY);
			double lng = b.getDouble(B_LOCATION_LNG_KEY);

			Place place = (Place) b.getSerializable(PLACE_KEY);
			// Clears any markers from an earlier resume, then builds mLocationMap before
			// addMarkers, because initCluster hands that map to the info window adapter.
			mMap.clear();
			mLocationMap = new HashMap<String, Object[]>();
			for (Place.PlaceLocation location : place.getLocations()) {
				String latLongString = location.location.toString();

				mLocationMap.put(latLongString, new Object[] { location.address, place });
			}
			addMarkers(place);
			setCameraAtLocation(lat, lng);

			// In single-place mode the action bar button becomes a back button instead of opening
			// the sliding menu.
			mMenuBtn.setImageResource(R.drawable.back_btn);
			mMenuBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mActivity.onBackPressed();
				}
			});

			BaseActivity baseActivity = (BaseActivity)mActivity;
			if(baseActivity != null){
				baseActivity.setCurrentFragment(this);
			}
		} else {
			// The timer starts with no delay and runs on its own thread, so all map and view work
			// is posted to the UI thread. It cancels itself once the activity is inactive, the
			// fragment is detached or its view is gone.
			mLocation = BaseActivity.location;
			mTimerLocation = new Timer();
			mTimerLocation.schedule(new TimerTask() {
				@Override
				public void run() {
					if (BaseActivity.IS_ACTIVE && isAdded()
							&& getView() != null) {
						if (mLoading) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mLocation = BaseActivity.location;
									if (mLocation != null) {
										Utils.setLoading(mActivity, false);
										mLoading = false;
										setCameraAtLocation(
												Double.valueOf(mLocation.lbsLatitude),
												Double.valueOf(mLocation.lbsLongitude));
										fetchNearbyPlaces();
									}
								}
							});
						}
					} else
						mTimerLocation.cancel();
				}
			}, 0, 1000);
			// A non-empty application list is shown at once, even while more places are still
			// loading, so the map is not blank during the poll.
			if (AWApplication.getInstance().places.size() != 0) {
				setUpLoadedPlaces();
			}
			// A load is already running elsewhere: show the loading indicator and redraw from the
			// shared list every five seconds until loadingPlaces turns false.
			if (AWApplication.getInstance().loadingPlaces) {
				Utils.setLoading(mActivity, true);
				if (mTimerPlaces != null) {
					mTimerPlaces.cancel();
					mTimerPlaces.purge();
				}
				mTimerPlaces = new Timer();
				mTimerPlaces.schedule(new TimerTask() {

					@Override
					public void run() {
						if (BaseActivity.IS_ACTIVE && isAdded()
								&& getView() != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Stops polling once the application-wide load is over.
									// setUpLoadedPlaces still runs on that final tick.
									if (!AWApplication.getInstance().loadingPlaces) {
										mTimerPlaces.cancel();
										Utils.setLoading(mActivity, false);
									}
									setUpLoadedPlaces();
								}
							});
						} else
							mTimerPlaces.cancel();
					}
				}, 0, 5000);
			} else if (AWApplication.getInstance().places.size() < AWApplication
					.getInstance().placesCount) {
				if (!AWApplication.getInstance().loadingPlaces) {
					AWApplication.getInstance().places.clear();
					AWApplication.getInstance().placesVisited.clear();
					AWApplication.getInstance().loadingPlaces = true;
					((BaseActivity) mActivity).loadPlacesLists();
				}
				Utils.setLoading(mActivity, true);
				if (mTimerPlaces != null) {
					mTimerPlaces.cancel();
					mTimerPlaces.purge();
				}
				mTimerPlaces = new Timer();
				mTimerPlaces.schedule(new TimerTask() {

					@Override
					public void run() {
						if (BaseActivity.IS_ACTIVE && isAdded()
								&& getView() != null) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (!AWApplication.getInstance().loadingPlaces) {
										mTimerPlaces.cancel();
										Utils.setLoading(mActivity, false);
									}
									setUpLoadedPlaces();
								}
							});
						} else
							mTimerPlaces.cancel();
					}
				}, 0, 5000);
			} else {
				setUpLoadedPlaces();
			}

			// In the nearby-places mode the button opens the sliding menu.
			mMenuBtn.setImageResource(R.drawable.btn);
			mMenuBtn.setOnClickListener(new SMOpenListener(menu));
		}
		// Swipes over the map no longer open the sliding menu while the fragment is resumed;
		// onPause sets full-screen touch mode back.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		getView().bringToFront();
	}

	@Override
	public void onPause() {
		super.onPause();
		((SlidingFragmentActivity) mActivity).getSlidingMenu()
				.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// Both timers are cancelled here, and onResume creates new ones, so no poll outlives a
		// pause.
		Utils.setLoading(mActivity, false);
		if (mTimerLocation != null) {
			mTimerLocation.cancel();
		}
		if (mTimerPlaces != null) {
			mTimerPlaces.cancel();
		}
		mLoading = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int padding = getResources().getDimensionPixelOffset(
				R.dimen.padding_left_right);
		// Padding goes on the left, top and right; the bottom stays at zero.
		view.setPadding(padding, padding, padding, 0);
		// A new view brings a new map, which is set up as the first one was.
		mMap = null;
		setUpMapIfNeeded();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the cluster and the marker list, then unbinds the drawables under the wrapper
		// layout.
		mClusterkraf = null;
		mMarkers.clear();
		Utils.unbindDrawables(mView);
		System.gc();
	}

	private void setMapTransparent(ViewGroup group) {
		// Depth-first walk: nested view groups are searched recursively, and each SurfaceView
		// found at any depth gets a fully transparent background.
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			} else if (child instanceof SurfaceView) {
				child.setBackgroundColor(0x00000000);
			}
		}
	}

	/**
	 * Sets up the map if it has not already been instantiated: disables the
	 * zoom controls, enables the my-location layer and moves the camera to the
	 * last known location, if there is one.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				// mLocation is refreshed here, and the camera moves only when both coordinate
				// strings are non-empty, since Double.valueOf needs numeric text.
				mLocation = BaseActivity.location;
				// The Map is verified. It is now safe to manipulate the map.
				mMap.getUiSettings().setZoomControlsEnabled(false);
				mMap.setMyLocationEnabled(true);
				if (mLocation != null
						&& !TextUtils.isEmpty(mLocation.lbsLatitude)
						&& !TextUtils.isEmpty(mLocation.lbsLongitude)) {
					setCameraAtLocation(
							Double.valueOf(mLocation.lbsLatitude),
							Double.valueOf(mLocation.lbsLongitude));
				}
			}
		}
	}

	private void setCameraAtLocation(double lat, double lng) {
		// The zoom comes from scale, 15 here.
		CameraUpdate yourLocation = CameraUpdateFactory
				.newLatLngZoom(new LatLng(lat, lng), scale);
		mMap.animateCamera(yourLocation);
	}

	private void setUpLoadedPlaces() {
		// The cached list is reused only when the location it was fetched for matches the current
		// one to two decimals. Without a stored fetch location or a current location, places are
		// fetched again.
		if (AWApplication.getInstance().placesMapLocation != null
				&& mLocation != null) {

			// RoundingMode.UP rounds away from zero: 52.341 and 52.349 both become 52.35, so they
			// count as the same place, while -0.121 becomes -0.13.
			double placesMapLatitude = new BigDecimal(
					AWApplication.getInstance().placesMapLocation.lbsLatitude)
					.setScale(2, RoundingMode.UP).doubleValue();
			double placesMapLongitude = new BigDecimal(
					AWApplication.getInstance().placesMapLocation.lbsLongitude)
					.setScale(2, RoundingMode.UP).doubleValue();

			double currentLocationLatitude = new BigDecimal(
					mLocation.lbsLatitude).setScale(2, RoundingMode.UP)
					.doubleValue();
			double currentLocationLongitude = new BigDecimal(
					mLocation.lbsLongitude).setScale(2, RoundingMode.UP)
					.doubleValue();

			if (currentLocationLatitude == placesMapLatitude
					&& currentLocationLongitude == placesMapLongitude) {
				parsePlaces(AWApplication.getInstance().places, false);
			} else {
				fetchNearbyPlaces();
			}
		} else
			fetchNearbyPlaces();
	}

	/**
	 * Finds places near stored coordinates.
	 */
	private void fetchNearbyPlaces() {
		// With no location yet, it only raises the loading flags; the one-second location timer
		// then calls this method again once BaseActivity.location is set.
		if (BaseActivity.location == null) {
			Utils.setLoading(mActivity, true);
			mLoading = true;
		} else {
			mLocation = BaseActivity.location;
			Utils.setLoading(mActivity, true);
			// The empty string and 0 are passed to NetworkManager as given, together with the
			// current location.
			NetworkManager.fetchPlaces(mActivity, "", 0,
					mLocation,
					new NetworkManager.DeliverResultRunnable<List<Place>>() {

						@Override
						public void deliver(List<Place> result) {
							// Results are dropped if the fragment was detached or the request
							// returned null. Otherwise the shared list and count are reset, and
							// parsePlaces with add set to true refills the list from this result.
							if (isAdded() && result != null) {
								if (mMap == null)
									mMap = getMap();
								AWApplication.getInstance().places.clear();
								AWApplication.getInstance().placesCount = 0;
								parsePlaces(result, true);
							}
						}

					});
		}
	}

	/**
	 * add is true for a fresh network result, which is appended to the shared list, and false when
	 * redrawing from that list itself, which would otherwise be duplicated.
	 */
	private void parsePlaces(List<Place> places, boolean add) {
		// clearing the markers, before
		// displaying the "fresh" ones
		mMap.clear();
		mMarkers.clear();
		// Records the location these places belong to, which setUpLoadedPlaces compares against on
		// the next resume.
		AWApplication.getInstance().placesMapLocation = mLocation;
		if (mLocationMap != null) {
			mLocationMap.clear();
		}
		mLocationMap = new HashMap<String, Object[]>();

		if (add) {
			AWApplication.getInstance().places.addAll(places);
		}
		for (Place place : places) {
			for (Place.PlaceLocation location : place.getLocations()) {
				String latLongString = location.location.toString();

				mLocationMap.put(latLongString, new Object[] { location.address, place });
			}
		}
		// This default-options Clusterkraf is replaced when addMarkers calls initCluster, which
		// builds the configured one over the same mMarkers list.
		mClusterkraf = new Clusterkraf(mMap, new Options(), mMarkers);
		addMarkers(places.toArray(new Place[0]));
	}

	/**
	 * Initializes all Clusterkraf's settings.
	 */
	private void initCluster() {
		Options options = new Options();

		options.setTransitionDuration(500);
		options.setTransitionInterpolator(new DecelerateInterpolator());
		options.setZoomToBoundsAnimationDuration(500);
		options.setShowInfoWindowAnimationDuration(500);
		// The transition, zoom and info window animations each last 500 ms.
		options.setExpandBoundsFactor(0.5);
		options.setSinglePointClickBehavior(Options.SinglePointClickBehavior.SHOW_INFO_WINDOW);
		options.setClusterClickBehavior(Options.ClusterClickBehavior.ZOOM_TO_BOUNDS);
		options.setClusterInfoWindowClickBehavior(Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS);

		// The adapter reads mLocationMap, so the map must be filled before this method runs; both
		// callers of addMarkers fill it first.
		options.setInfoWindowDownstreamAdapter(new AWInfoWindowDownstreamAdapter(
				mActivity, mLocationMap));
		
		// Markers closer than 100 pixels on screen join into one cluster.
		options.setPixelDistanceToJoinCluster(100);

		options.setMarkerOptionsChooser(new AWMarkerOptionsChooser(mActivity));

		options.setOnMarkerClickDownstreamListener(new OnMarkerClickDownstreamListener() {

			@Override
			public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {

				// A single-point cluster opens a custom info window and consumes the click. A
				// multi-point cluster or a null point returns false, leaving Clusterkraf's
				// ZOOM_TO_BOUNDS behaviour.
				if (clusterPoint != null && clusterPoint.size() == 1) {

					float displayHeight = mView.getHeight();
					// The offset is a fraction of the wrapper's height: a 1000 px tall view gives
					// 1000 × 0.57 × 0.8 = 456 px. Both values go to showInfoWindow under the keys
					// below.
					float cameraOffset = displayHeight * mapHeightRatio
							* markerIdialRatio;

					HashMap<String, Object> cameraOptions = new HashMap<String, Object>();
					cameraOptions.put("displayHeight", displayHeight);
					cameraOptions.put("cameraOffset", cameraOffset);

					mClusterkraf.showInfoWindow(marker, clusterPoint,
							cameraOptions);
					return true;
				} else {
					return false;
				}
			}
		});

		options.setOnInfoWindowClickDownstreamListener(new OnInfoWindowClickDownstreamListener() {

			@Override
			public boolean onInfoWindowClick(Marker marker,
					ClusterPoint clusterPoint) {

				// The marker snippet is used as the key into mLocationMap, which holds
				// location.location.toString() mapped to {address, place}.
				Object[] container = mLocationMap.get(marker.getSnippet());
				// The place stored with that location is serialized into the arguments of the
				// AboutPlaceFragment, which the activity then shows.
				Place place = (Place) container[AWInfoWindowDownstreamAdapter.PLACE];
				Bundle b = new Bundle();
				b.putSerializable(AboutPlaceFragment.PLACE_KEY, place);

				BaseActivity baseActivity = (BaseActivity) mActivity;
				baseActivity.setExternalFragment(
						AboutPlaceFragment.class, b, true);
				return true;
			}
		});

		mClusterkraf = new Clusterkraf(mMap, options, mMarkers);
	}

	private void askForLocationServices(List<String> disabledProviders) {
		// Clearing the flag records that the user has been asked.
		askForLocationServices = false;

		String message = getString(R.string.turn_on_providers);
		// Only the GPS and network providers add a line to the message; any other disabled
		// provider is skipped.
		for (String p : disabledProviders) {
			if (p.equals(LocationManager.GPS_PROVIDER)) {
				message = message + "\n-" + getString(R.string.gps);
			} else if (p.equals(LocationManager.NETWORK_PROVIDER)) {
				message = message + "\n-" + getString(R.string.network);
			}
		}

		new AlertDialog.Builder(mActivity).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK opens the system location settings screen with request code 0; the
						// dialog cannot be cancelled any other way.
						Intent myIntent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mActivity.startActivityForResult(
								myIntent, 0);
						dialog.dismiss();
					}
				}).show();

	}

	/**
	 * Add markers for input Place object.
	 * 
	 * @param places places whose locations get a marker each
	 */
	private void addMarkers(Place... places) {
		// A place with several locations gets one marker per location, so one place can appear in
		// several clusters.
		for (Place place : places) {
			for (Place.PlaceLocation location : place.getLocations())
				mMarkers.add(new MarkerData(location.location,
					place));
		}

		// Runs after the loop so the Clusterkraf it creates receives the complete marker list; the
		// loading indicator is then cleared.
		initCluster();

		Utils.setLoading(mActivity, false);
		mLoading = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Reflection sets the support Fragment's private mChildFragmentManager field to null
			// after detaching. If that field is absent or cannot be written, a RuntimeException is
			// thrown.
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
