/*
 * Stand-in for Google Maps (Google Play Services; a renderer can't be had here): the map keeps its
 * markers, camera, listeners and the shown info window in memory and draws nothing but the plain
 * view SupportMapFragment gives it. The shown info window is put on that view. Runs and tests
 * drive the map with getMarkers(), clickMarker(Marker), getShownInfoWindow() and clickInfoWindow().
 */
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final FrameLayout view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
	private boolean myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;
	private Marker shownMarker;
	private View shownInfoWindow;

	GoogleMap(FrameLayout view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		// Only stored in this stub, while the Maps API shows the device location layer and its
		// button.
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, density(), width(), height());
	}

	/** Moves at once (nothing is animated here) and tells the camera change listener. */
	public void animateCamera(CameraUpdate update) {
		camera = update.apply(this);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		// This stub draws nothing for the marker and never reads its icon, while the Maps API
		// draws it on the map.
		Marker marker = new MapMarker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		hideInfoWindow();
		markers.clear();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** The stand-in's driving: the markers now on the map. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * The stand-in's driving: a tap on the marker. Unless the listener takes it, the camera
	 * centres on the marker and its info window opens.
	 */
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		marker.showInfoWindow();
	}

	/** The stand-in's driving: the info window on the map, or null. */
	public View getShownInfoWindow() {
		return shownInfoWindow;
	}

	/** The stand-in's driving: a tap on the shown info window. */
	public void clickInfoWindow() {
		if (shownMarker != null && onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(shownMarker);
		}
	}

	float density() {
		return view.getResources().getDisplayMetrics().density;
	}

	/** The view's size, or the display's while the view is not laid out. */
	int width() {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		return view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
	}

	int height() {
		DisplayMetrics metrics = view.getResources().getDisplayMetrics();
		return view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
	}

	private void showInfoWindow(Marker marker) {
		hideInfoWindow();
		// The marker counts as shown only once its window is built, as the adapter may re-show it.
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView text = new TextView(view.getContext());
			text.setBackgroundColor(0xFFFFFFFF);
			text.setText(marker.getSnippet() == null ? marker.getTitle()
					: marker.getTitle() + "\n" + marker.getSnippet());
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickInfoWindow();
			}
		});
		// Placed with its bottom centre on the marker, kept inside the view.
		window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		android.graphics.Point at = getProjection().toScreenLocation(marker.getPosition());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.TOP);
		params.leftMargin = Math.max(0, Math.min(width() - window.getMeasuredWidth(),
				at.x - window.getMeasuredWidth() / 2));
		params.topMargin = Math.max(0, at.y - window.getMeasuredHeight());
		// The window is added as a live view, so views inside it get their own touches, while the
		// Maps API draws the info window as a still image and reports only a click on the whole
		// window.
		view.addView(window, params);
		shownMarker = marker;
		shownInfoWindow = window;
	}

	private void hideInfoWindow() {
		if (shownInfoWindow != null) {
			view.removeView(shownInfoWindow);
		}
		shownMarker = null;
		shownInfoWindow = null;
	}

	private class MapMarker extends Marker {

		MapMarker(MarkerOptions options) {
			super(options);
		}

		@Override
		public void showInfoWindow() {
			if (markers.contains(this)) {
				GoogleMap.this.showInfoWindow(this);
			}
		}

		@Override
		public void hideInfoWindow() {
			if (shownMarker == this) {
				GoogleMap.this.hideInfoWindow();
			}
		}

		@Override
		public boolean isInfoWindowShown() {
			return shownMarker == this;
		}

		@Override
		public void remove() {
			hideInfoWindow();
			markers.remove(this);
		}
	}
}
