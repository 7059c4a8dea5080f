/*
 * Gathers location fixes from every non-passive provider and hands them out. start remembers the
 * listener, takes the newest cached fix as a first answer, and registers for updates. Each
 * onLocationChanged stores the fix, tells the start listener, then answers and clears every
 * listener queued by requestMyLocation. A listener that gets no fix before its timeout is answered
 * from mLastFix instead. start must precede any update, since onLocationChanged calls mListener
 * unchecked.
 */
package com.pelrivia.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.pelrivia.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects location fixes from every provider of Android's LocationManager but the passive one
 * (which repeats the others' fixes), also those enabled later: each new fix goes to the listener
 * given to start() and to those waiting in requestMyLocation().
 */
public class WifiAndCellCollector implements LocationListener {
	private final LocationManager mLocationManager;
	/**
	 * Created on the constructing thread, which must have a looper; the timeout runnables run
	 * there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Listeners still owed one answer. Each leaves either on the next fix or on its own timeout,
	 * so it is answered at most once.
	 */
	private final List<LbsLocationListener> mWaiting = new ArrayList<LbsLocationListener>();
	private LbsLocationListener mListener;
	/**
	 * Newest fix known. In start it is the latest by time among the cached fixes; afterwards it is
	 * simply the last one delivered.
	 */
	private Location mLastFix;

	public WifiAndCellCollector(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void start(LbsLocationListener listener) {
		mListener = listener;
		// Passing false lists disabled providers too, so updates are requested from them and flow
		// once they are enabled.
		for (String provider : mLocationManager.getProviders(false)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				continue;
			}
			Location fix = mLocationManager.getLastKnownLocation(provider);
			if (fix != null && (mLastFix == null || fix.getTime() > mLastFix.getTime())) {
				mLastFix = fix;
			}
			// Zero minimum time and distance: every fix a provider produces is passed on.
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		if (mLastFix != null) {
			// The cached fix with the greatest time wins, e.g. time 2000 over time 1000; with no
			// cached fix the listener waits for the first update.
			listener.onLocationChange(toLbsInfo(mLastFix));
		}
	}

	public void stop() {
		mLocationManager.removeUpdates(this);
		// All timeouts share this handler, so every pending one is cancelled here too.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Hands the next fix to the listener; without one within Const.LOCATION_FIX_TIMEOUT, the last
	 * known fix.
	 */
	public void requestMyLocation(final LbsLocationListener listener) {
		mWaiting.add(listener);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// remove returns false when a fix already served this listener, so a late timeout
				// does nothing. With no fix ever seen, the listener is dropped unanswered.
				if (mWaiting.remove(listener) && mLastFix != null) {
					listener.onLocationChange(toLbsInfo(mLastFix));
				}
			}
		}, Const.LOCATION_FIX_TIMEOUT);
	}

	@Override
	public void onLocationChanged(Location fix) {
		mLastFix = fix;
		LbsInfo lbsInfo = toLbsInfo(fix);
		mListener.onLocationChange(lbsInfo);
		// Copied and cleared before calling out, so a listener that asks again from its callback
		// waits for the next fix instead of being served in this loop.
		List<LbsLocationListener> waiting = new ArrayList<LbsLocationListener>(mWaiting);
		mWaiting.clear();
		// every waiting listener is served now: their timeouts go
		mHandler.removeCallbacksAndMessages(null);
		for (LbsLocationListener listener : waiting) {
			listener.onLocationChange(lbsInfo);
		}
	}

	private static LbsInfo toLbsInfo(Location fix) {
		return new LbsInfo(fix.getLatitude(), fix.getLongitude());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
