/*
 * Runs a camera barcode scanner: once a QR code carrying a server path is read, it asks the server
 * which company the code names, fetches that place and submits a check-in with the device's
 * location. onResume opens the camera, sizes the preview and attaches a CameraPreview that
 * receives the preview and autofocus callbacks, and onPause releases all of it. A decoded code
 * flows through processBarcode, visitPlace, fetchPlaceAndProcess and checkIn. Each dead end clears
 * mGotBarcode and calls startPreview so scanning resumes. mGotBarcode, mPreviewing and mRetries
 * are shared by these steps and by their asynchronous callbacks.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.CameraPreview;
import com.pelrivia.R;
import com.pelrivia.json.Place;
import com.pelrivia.json.Profile;
import com.pelrivia.util.AWCheckInResponse;
import com.pelrivia.util.AWPlace;
import com.pelrivia.util.AWQRCodeResponse;
import com.pelrivia.util.AWServer;
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.LbsLocationListener;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.SoundPlayer;
import com.pelrivia.util.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ScanFragmentEnhanced extends BaseFragment {

	private final String TAG = "ScanActivity";

	/**
	 * True while frames should keep flowing. doAutoFocus checks it, so the autofocus loop stops
	 * once a code is decoded or the camera is released.
	 */
	private boolean mPreviewing;
	private Camera mCamera;

	private CameraPreview mPreview;
	private ImageScanner mScanner;
	private View mView;
	private Activity mActivity;
	private ImageView mScanBtn;
	private View mFlashView;
	private ProgressBar mProgressBar;
	private AWServer mServer;
	private String mAuthToken;

	/**
	 * Set in onResume only when the camera lists FOCUS_MODE_AUTO. Every cancelAutoFocus and
	 * autoFocus call is gated on it.
	 */
	private boolean mIsAutoFocusSupported = false;
	/**
	 * Single-thread scheduler that delayedAutoFocus creates on first use.
	 */
	private ScheduledExecutorService mExecutor;

	private Handler mAutoFocusHandler = null;
	private boolean mIsFlashActive = false;
	private boolean mHasFlashFeature = false;
	/**
	 * Becomes true as soon as one frame decodes, so queued frames are ignored until a path that
	 * resumes scanning clears it.
	 */
	private boolean mGotBarcode = false;
	/** Failed server calls of the code in hand: each is tried again, MAX_RETRIES times at most. */
	private static final int MAX_RETRIES = 3;
	/**
	 * Reset to 0 only when a new code is decoded. visitPlace, fetchPlaceAndProcess and checkIn all
	 * increment this one counter, so every failure for one scanned code draws on the same budget.
	 */
	private int mRetries = 0;

	static {
		// Runs once when the class loads. A link failure is rethrown only on the Dalvik VM, so on
		// any other VM the class still loads without the library.
		try {
			System.loadLibrary("iconv");
		} catch (UnsatisfiedLinkError e) {
			if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
				throw e;
			}
		}
	}

	/**
	 * Inflates the layout and builds the Retrofit AWServer client. It also forms the auth value
	 * "ApiKey user:key" from the profile that BaseActivity.SOCIAL_TYPE selects: 0 means
	 * getFbProfile, anything else getVkProfile. For example, username "ann" with key "k1" yields
	 * "ApiKey ann:k1".
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.scan_fragment, container, false);
		mActivity = getActivity();
		final TextView scanText = (TextView) mView
				.findViewById(R.id.scan_text);
		scanText.setTypeface(AWApplication.getInstance().awFontBold);

		mFlashView = mView.findViewById(R.id.flash_view);
		this.mProgressBar = (ProgressBar) mView
				.findViewById(R.id.scan_progressbar);

		// The interceptor runs for every request, so the User-Agent is computed afresh from
		// mActivity each time.
		RequestInterceptor requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				request.addHeader("User-Agent", NetworkManager.getUserAgent(mActivity));
			}
		};

		RestAdapter restAdapter = new RestAdapter.Builder()
				.setEndpoint(NetworkManager.SERVER_URL)
				.setRequestInterceptor(requestInterceptor)
				.build();

		mServer = restAdapter.create(AWServer.class);

		Profile profile;
		if (BaseActivity.SOCIAL_TYPE == 0) {
			profile = AWApplication.getInstance().getFbProfile(true);
		} else {
			profile = AWApplication.getInstance().getVkProfile(true);
		}
		mAuthToken = "ApiKey " + profile.getUsername() + ":"
				+ profile.getApiKey();

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		enableSlidingMenu(false);
		final SherlockFragmentActivity sherlockActivity = (SherlockFragmentActivity) mActivity;
		final ImageView btn = (ImageView) sherlockActivity.getSupportActionBar()
				.getCustomView().findViewById(R.id.button_ab);
		btn.setImageResource(R.drawable.back_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = sherlockActivity.getSupportFragmentManager().beginTransaction();
				mActivity.onBackPressed();
				transaction.commitAllowingStateLoss();
			}
		});
		mScanBtn = (ImageView) mActivity.findViewById(R.id.scan_btn);
		mScanBtn.setEnabled(false);
		mCamera = getCameraInstance();
		if (mCamera == null) {
			// Create the dialog box
			new AlertDialog.Builder(mActivity)
					// Set the dialog title
					.setTitle(R.string.camera_error_title)
					// Set the dialog message
					.setMessage(R.string.camera_error_text)
					// Add a neutral button
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
					public void onClick(
							final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
								mActivity.onBackPressed();
					}
							}).show();
		} else {
			// Set before the preview is attached so the first autofocus result already continues
			// the focus loop through doAutoFocus.
			mPreviewing = true;
			setRightPreviewOrientation();
			final Camera.Parameters parameters = mCamera.getParameters();
			final List<String> focusModes = parameters
					.getSupportedFocusModes();
			if (!focusModes.isEmpty()
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				mIsAutoFocusSupported = true;
				// Created here on the main thread, so the doAutoFocus posts from autoFocusCallback
				// run there.
				mAutoFocusHandler = new Handler();
			}
			// The preview callback decodes each frame at the size getBestPreviewSize returns. It
			// calls that method again, so the preview must be set to exactly that size.
			final Camera.Size bestPreviewSize = getBestPreviewSize(mCamera);
			parameters.setPreviewSize(bestPreviewSize.width,
					bestPreviewSize.height);
			mCamera.setParameters(parameters);

			final List<String> flashModes = parameters
					.getSupportedFlashModes();
			// The torch toggle is offered only when the device reports a camera flash and the
			// camera lists FLASH_MODE_TORCH. Otherwise the button is hidden.
			mHasFlashFeature = mActivity.getPackageManager()
					.hasSystemFeature(
							PackageManager.FEATURE_CAMERA_FLASH) &&
					!flashModes.isEmpty() && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
			if (mHasFlashFeature) {
				// Each tap flips the shared Parameters object captured above between torch and
				// off. Autofocus is cancelled before setParameters and restarted after it. If any
				// camera call throws, the flash button is hidden.
				mFlashView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The icon shows what the next tap will do: flash_on is drawn while the
						// torch is off.
						if (mIsFlashActive) {
							((ImageView) mFlashView)
									.setImageDrawable(getResources()
											.getDrawable(R.drawable.flash_on));
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							mIsFlashActive = false;
						} else {
							((ImageView) mFlashView)
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.flash_off));
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							mIsFlashActive = true;
						}
						try {
							if (mIsAutoFocusSupported) {
								mCamera.cancelAutoFocus();
							}
							mCamera.setParameters(parameters);
							if (mIsAutoFocusSupported) {
								mCamera.autoFocus(autoFocusCallback);
							}
						} catch (Exception e) {
							mFlashView.setVisibility(View.GONE);
						}
					}
				});
			} else {
				mFlashView.setVisibility(View.GONE);
			}

			mScanner = new ImageScanner();
			// Density 3 on both axes makes ZBar scan every third line of the image, which speeds
			// up each frame.
			mScanner.setConfig(0, Config.X_DENSITY, 3);
			mScanner.setConfig(0, Config.Y_DENSITY, 3);
			mPreview = new CameraPreview(mActivity, mCamera,
					previewCallback, autoFocusCallback);

			// getView() is the mView returned by onCreateView, so the preview container is found
			// in this fragment's own layout.
			final FrameLayout preview = (FrameLayout) getView().findViewById(
					R.id.cameraPreview);
			preview.addView(mPreview);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The camera is reopened in onResume with fresh parameters that have the torch off, so the
		// icon and flag are reset to match.
		if (mHasFlashFeature && mIsFlashActive) {
			((ImageView) mFlashView).setImageDrawable(getResources()
					.getDrawable(R.drawable.flash_on));
			mIsFlashActive = false;
		}
		enableSlidingMenu(true);
		mScanBtn.setEnabled(true);
		releaseCamera();
	}

	public void onDestroy() {
		super.onDestroy();
		Utils.unbindDrawables(mView);
		System.gc();
	}

	/**
	 * Returns the supported preview size with the greatest height, keeping the earlier one on
	 * ties. For example, 640x480, 1280x720 and 960x720 give 1280x720, because 720 does not exceed
	 * 720. sizes.get(0) throws if the list is empty.
	 */
	private Size getBestPreviewSize(Camera camera) {
		final Camera.Parameters parameters = camera.getParameters();
		final List<Size> sizes = parameters.getSupportedPreviewSizes();
		Size bestPreviewSize = sizes.get(0);
		for (final Size size : sizes) {
			if (size.height > bestPreviewSize.height) {
				bestPreviewSize = size;
			}
		}
		return bestPreviewSize;
	}

	private void enableSlidingMenu(final boolean enable) {
		final SlidingMenu slidingMenu = ((SlidingFragmentActivity) mActivity)
				.getSlidingMenu();
		// TOUCHMODE_NONE stops the menu from opening by swipe while the camera view is shown.
		slidingMenu.setTouchModeAbove(enable ? SlidingMenu.TOUCHMODE_FULLSCREEN
				: SlidingMenu.TOUCHMODE_NONE);
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	private static Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open() with no id opens the first back-facing camera, so a device with only a
			// front camera also gets null here.
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Clean up when need to stop camera
	 */
	private void releaseCamera() {
		// The steps run in this order: cancel autofocus while the camera is still open, clear the
		// preview callback so no frame reaches the scanner being destroyed, detach the view, then
		// stop and release. Nulling the fields makes a second call a no-op and lets onResume
		// rebuild everything.
		if (mCamera != null) {
			if (mIsAutoFocusSupported && mPreviewing && mPreview != null) {
				try {
					mCamera.cancelAutoFocus();
				} catch (Exception e) {
				}
			}
			mCamera.setPreviewCallback(null);
			((FrameLayout) getView().findViewById(R.id.cameraPreview))
					.removeView(mPreview);
			mPreviewing = false;
			mCamera.stopPreview();
			mCamera.release();
			mScanner.destroy();
			// no focus is asked of the released camera; the next preview makes a new executor
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
			mCamera = null;
			mPreview = null;
			mScanner = null;
		}
	}

	private void startPreview() {
		// Reinstalls the preview callback, which is cleared when a code is decoded, and restarts
		// the preview. It then schedules focus. It does nothing once the camera is released.
		if (mCamera != null) {
			mPreviewing = false;
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mPreviewing = true;
			if (mIsAutoFocusSupported) {
				delayedAutoFocus();
			}
		}
	}

	/**
	 * Schedules an autofocus request after a short delay.
	 */
	private void delayedAutoFocus() {
		// Together with autoFocusCallback this forms a loop: a focus result waits 1000 ms on the
		// main handler, then 500 ms on the executor, then autofocus runs again. The loop ends when
		// mPreviewing is false or the executor is shut down.
		if (mIsAutoFocusSupported) {
			if (mExecutor == null) {
				mExecutor = Executors.newScheduledThreadPool(1);
			}
			mExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					// This runs on the executor thread, not on the main thread.
					mCamera.autoFocus(autoFocusCallback);
				}
			}, 500, TimeUnit.MILLISECONDS);
		}
	}

	private void setRightPreviewOrientation() {
		// Computes display rotation from sensor orientation and screen rotation. A back camera
		// with orientation 90 on a screen rotated 90 gives (90 - 90 + 360) % 360 = 0. A front
		// camera with orientation 270 at rotation 0 gives 270, and mirroring turns it into (360 -
		// 270) % 360 = 90.
		if (mActivity == null || mCamera == null) {
			return;
		}
		if (Build.VERSION.SDK_INT < 9) {
			return; // camera info is not available below API 9
		}
		final CameraInfo info = new CameraInfo();
		// Uses the first back-facing camera's info, matching the camera that Camera.open() opened.
		Camera.getCameraInfo(getCameraId(), info);

		final int rotation = mActivity.getWindowManager()
				.getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(result);
	}

	/**
	 * Returns the index of the first back-facing camera, or -1 when there is none.
	 */
	private int getCameraId() {
		int cameraId = -1;
		final int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			final CameraInfo camerainfo = new CameraInfo();
			Camera.getCameraInfo(i, camerainfo);
			if (camerainfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}

	/**
	 * Frames arrive by default in NV21, whose first width*height bytes are luminance. That is why
	 * the buffer can be handed to ZBar as Y800 grayscale at the preview size.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames already queued after a successful decode land here and only stop delivery
			// again.
			if (mGotBarcode) {
				mPreviewing = false;
				mCamera.setPreviewCallback(null);
			} else {
				final Camera.Size size = getBestPreviewSize(camera);
				final Image barcode = new Image(size.width, size.height, "Y800");
				barcode.setData(data);

				final int result = mScanner.scanImage(barcode);

				// A non-zero result means at least one symbol decoded. Scanning stops before the
				// server round-trip so no second code starts a parallel chain.
				if (result != 0) {
					mGotBarcode = true;
					mRetries = 0;
					mPreviewing = false;
					mCamera.setPreviewCallback(null);
					processBarcode(mScanner.getResults());
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Called after each focus attempt, successful or not, so focusing keeps repeating
			// while previewing.
			if (mIsAutoFocusSupported && mAutoFocusHandler != null) {
				mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
			}
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (mPreviewing) {
				delayedAutoFocus();
			}
		}
	};

	/**
	 * Keyed by the company_id the QR check returns. Repeat scans within this fragment instance
	 * skip the getPlace request.
	 */
	private Map<String, AWPlace> placeCache = new HashMap<String, AWPlace>();

	/**
	 * Every coordinate pair sent to checkIn is recorded here. The list is logged as distances and
	 * cleared only on a successful check-in.
	 */
	List<LatLng> trials = new ArrayList<LatLng>();

	/**
	 * Rejects the code when mock locations are enabled or any location provider is off. These two
	 * returns leave mGotBarcode true, and the dialogs' OK buttons clear it. Otherwise it extracts
	 * the code after "/api/qr/" and sends it to visitPlace.
	 */
	private void processBarcode(final SymbolSet barcodes) {
		// check mock locations (from fake apps)
		if (Utils.isMockLocationEnabled(mActivity)) {
			showDevelopmentSettingsDialog();
			return;
		}

		// every location provider has to be enabled
		boolean isLocationEnabled = true;
		final LocationManager lm = (LocationManager) mActivity
				.getSystemService(Context.LOCATION_SERVICE);
		final List<String> providers = lm.getAllProviders();
		for (String provider : providers) {
			// Every provider must be on. For example, GPS on with network off fails the check.
			isLocationEnabled = isLocationEnabled && lm.isProviderEnabled(provider);
		}
		if (isLocationEnabled == false) {
			showLocationSourceSettingsDialog();
			return;
		}

		if (barcodes.isEmpty() == false && barcodes.size() > 1) {
			Log.i(TAG, "Some shit happened, barcode have multiple symbols");
		}
		// Only the first decoded symbol is used.
		String url = barcodes.iterator().next().getData();
		if (URLUtil.isValidUrl(url) == false) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mGotBarcode = false;
			startPreview();
		} else {
			try {
				// A URL ending in /api/qr/abc yields "abc". A URL without that segment, or ending
				// right after it, splits into a single element, so index 1 throws and scanning
				// resumes.
				url = url.split("/api/qr/")[1];
			} catch (Exception e) {
				mProgressBar.setVisibility(View.INVISIBLE);
				mGotBarcode = false;
				startPreview();
				return;
			}
			// The literal text "null" is also treated as no code.
			if (!TextUtils.isEmpty(url) && !url.equals("null")) {
				visitPlace(url);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				mGotBarcode = false;
				startPreview();
			}
		}
	}

	/**
	 * Asks the server to resolve the code. A non-empty company_id plays the scan sound and moves
	 * on to the place. An empty one resumes scanning.
	 */
	private void visitPlace(final String url) {
		Log.i(TAG, "visitPlace, checkQrCodeUrl request url: " + url);
		mProgressBar.setVisibility(View.VISIBLE);
		mServer.checkQrCodeUrl(mAuthToken, url, new Callback<AWQRCodeResponse>() {
			@Override
			public void success(AWQRCodeResponse codeResponse, Response response) {
				Log.i(TAG, "visitPlace checkQrCodeUrl success");
				if (!TextUtils.isEmpty(codeResponse.company_id)) {
					// on successful recognition
					SoundPlayer sp = new SoundPlayer(mActivity);
					sp.playCodeScanned();
					fetchPlaceAndProcess(codeResponse.company_id);
				} else {
					// can't recognize
					mProgressBar.setVisibility(View.INVISIBLE);
					mGotBarcode = false;
					startPreview();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// With no network it gives up at once. Otherwise mRetries is compared before it is
				// incremented: values 0, 1 and 2 retry, and 3 gives up. That allows three retries
				// shared with the later steps.
				if (!Utils.isNetworkConnected(mActivity) || mRetries++ >= MAX_RETRIES) {
					NetworkManager.errorDialog(mActivity, NetworkManager.DIALOG_NETWORK_ERROR);
					mProgressBar.setVisibility(View.INVISIBLE);
					mGotBarcode = false;
					startPreview();
				} else {
					Log.i(TAG, "checkQrCodeUrl failure " + error.getMessage());
					visitPlace(url);
				}
			}
		});
	}

	private void fetchPlaceAndProcess(final String placeId) {
		// Both paths check in with BaseActivity.location, the last location stored there.
		AWPlace place = placeCache.get(placeId);
		if (place != null) {
			Log.i(TAG, "got place from cache");
			checkIn(place, BaseActivity.location);
		} else {
			mServer.getPlace(mAuthToken, placeId, new Callback<AWPlace>() {
				@Override
				public void success(AWPlace awPlace, Response response) {
					Log.i(TAG, "place fetched");
					if (!awPlace.getPlaceId().equals(placeId))
						Log.e(TAG, "Smth went wrong: fetched place id doesn't match cache");
					// The place is cached under the requested id even when the returned id
					// differs, which is only logged.
					placeCache.put(placeId, awPlace);
					checkIn(awPlace, BaseActivity.location);
				}

				@Override
				public void failure(RetrofitError error) {
					if (!Utils.isNetworkConnected(mActivity) || mRetries++ >= MAX_RETRIES) {
						NetworkManager.errorDialog(mActivity, NetworkManager.DIALOG_NETWORK_ERROR);
						mProgressBar.setVisibility(View.INVISIBLE);
						mGotBarcode = false;
						startPreview();
					} else {
						Log.i(TAG, "fetchPlaceAndProcess failure: "
								+ error.getMessage());
						fetchPlaceAndProcess(placeId);
					}
				}
			});
		}
	}

	private void checkIn(final AWPlace place, final LbsInfo location) {
		// When location is null, the check-in sends "1","1" with forceVisit true. When location
		// exists but a coordinate is empty, it sends "1","1" with forceVisit false.
		String lat = "1";
		String lng = "1";
		boolean forceVisit = false;
		if (location != null) {
			if (!TextUtils.isEmpty(location.lbsLatitude)
					&& !TextUtils.isEmpty(location.lbsLongitude)) {
				lat = location.lbsLatitude;
				lng = location.lbsLongitude;
			}
		} else {
			forceVisit = true;
		}

		// This test always passes: lat and lng start as "1" and are replaced only by non-empty
		// strings. Double.valueOf throws on non-numeric coordinates.
		if (!lat.isEmpty() && !lng.isEmpty())
			trials.add(new LatLng(Double.valueOf(lat), Double.valueOf(lng)));

		// Used only in the failure log.
		final String attempt = place.getPlaceId() + lat + " " + lng;
		// api request
		Log.i(TAG, "checkIn request");
		mServer.checkIn(mAuthToken, place.getPlaceId(), lat, lng,
				String.valueOf(forceVisit), new Callback<AWCheckInResponse>() {
					@Override
					public void success(AWCheckInResponse checkInResponse,
										Response response) {
						// An empty status counts against the shared mRetries budget like a network
						// failure.
						if (TextUtils.isEmpty(checkInResponse.status)) {
							// got no status: asked again, a few times at most
							if (mRetries++ < MAX_RETRIES) {
								checkIn(place, location);
							} else {
								mProgressBar.setVisibility(View.INVISIBLE);
								mGotBarcode = false;
								startPreview();
							}
						} else {
							// The server judged the location too far. A fresh fix is requested. A
							// fix within 300 m of place.location triggers checkIn with that fix,
							// and otherwise another fix is requested, up to 10 times, before
							// tooFarDialog. For example, fixes at 450, 320 and 280 m check in on
							// the third.
							if (checkInResponse.status.equals("too_far")) {
								Log.i(TAG, "response too_far");

								// refetch location and try again
								// with maximum of 10 attempts
								BaseActivity.wifiAndCellCollector
										.requestMyLocation(new LbsLocationListener() {

											// Kept per listener instance. Because the listener
											// passes itself back to requestMyLocation, the count
											// persists across the re-requests.
											private int tries = 0;

											@Override
											public void onLocationChange(
													LbsInfo lbsInfo) {
												Log.i(TAG, "onLocationChange");
												float radius = 300;
												float distance = getDistance(
														place, lbsInfo);
												if (distance < radius) {
													Log.i(TAG,
															"distance seems to be ok: "
																	+ distance);
													checkIn(place,
															lbsInfo);
												} else if (tries < 10) {
													tries++;
													Log.i(TAG,
															"request location again, distance: "
																	+ distance
																	+ ", trying "
																	+ tries
																	+ " time");
													BaseActivity.wifiAndCellCollector
															.requestMyLocation(this);
												} else {
													tooFarDialog();
												}
											}
										});
							}
							// These status tests are independent. For any non-empty status,
							// mGotBarcode is cleared and sendCheckinAttempts runs after them, even
							// while a too_far retry is still pending.
							if (checkInResponse.status.equals("wait")) {
								tooFastCheckIn(place);
							}
							if (checkInResponse.status.equals("success")) {
								successfulCheckIn(place);
								// log the distance of every tried location to the place
								Log.i(TAG, "checkIn response success");
								// Logs the distance in meters from each tried fix to the place's
								// location.
								for (LatLng loc : trials) {
									float[] result = new float[1];
									Location.distanceBetween(loc.latitude,
											loc.longitude,
											place.location.latitude,
											place.location.longitude,
											result);
									float dist = result[0];
									Log.i(TAG, "trial: " + dist);
								}
								trials.clear();
							}

							mGotBarcode = false;
							Utils.sendCheckinAttempts(mActivity,
									place.company_id);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						if (!Utils.isNetworkConnected(mActivity) || mRetries++ >= MAX_RETRIES) {
							NetworkManager
									.errorDialog(mActivity, NetworkManager.DIALOG_NETWORK_ERROR);
							mProgressBar.setVisibility(View.INVISIBLE);
							mGotBarcode = false;
							startPreview();
						} else {
							Log.i(TAG, "checkIn failure: " + attempt);
							checkIn(place, location);
						}
					}
				});
	}

	private float getDistance(AWPlace place, LbsInfo location) {
		// Parses the LbsInfo coordinate strings as doubles. distanceBetween writes the distance in
		// meters into result[0].
		final float[] result = new float[1];
		Location.distanceBetween(Double.valueOf(location.lbsLatitude),
				Double.valueOf(location.lbsLongitude),
				place.location.latitude, place.location.longitude, result);
		return result[0];
	}

	private void tooFarDialog() {
		// Posted to the UI thread because it is reached from the location listener callback. Both
		// OK and cancel restart the preview.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.INVISIBLE);
				new AlertDialog.Builder(mActivity).setMessage(R.string.scan_too_far)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startPreview();
								dialog.dismiss();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								startPreview();
								dialog.dismiss();
							}
						}).show();
			}
		});
	}

	private void successfulCheckIn(AWPlace awPlace) {
		// Copies the AWPlace into a Place only while the fragment is attached and has a view. Then
		// it opens the next screen.
		mProgressBar.setVisibility(View.INVISIBLE);
		if (isAdded() && getView() != null) {
			final Bundle b = new Bundle();
			final BaseActivity parentActivity = (BaseActivity) mActivity;
			final Class<? extends Fragment> nextFragment;
			final Place place = new Place();
			place.setAddress(awPlace.address);
			place.setLogoUrl(awPlace.logo);
			place.setTitle(awPlace.title);
			place.setType(awPlace.type);
			place.setShortDescription(awPlace.short_description);
			place.setDiscountPoints(awPlace.user_points);
			place.setLikePoints(awPlace.like_points);
			// The user's total shown is the current points plus this visit's reward. For example,
			// user_points 40 and place_visit_points 10 give 50. Discount points keep the raw 40.
			place.setUserPoints(awPlace.user_points + awPlace.place_visit_points);
			place.setVisitPoints(awPlace.place_visit_points);
			place.setSiteUrl(awPlace.site);
			place.setFbUrl(awPlace.facebook);
			place.setFsUrl(awPlace.foursquare);
			place.setPhone(awPlace.phone);
			if (awPlace.locations != null) {
				for (AWPlace.Locations location : awPlace.locations) {
					place.addLocation(location.address, location.latitude, location.longitude);
				}
			}
			if (awPlace.hot_hours != null) {
				Place.HotHours hotHours = new Place.HotHours();
				hotHours.weekDays = new ArrayList<>();
				for (int weekday : awPlace.hot_hours.weekdays) {
					hotHours.weekDays.add(weekday);
				}
				hotHours.bonusPoints = awPlace.hot_hours.bonus_points;
				String s = awPlace.hot_hours.since_time;
				// Drops the last three characters, so "18:00:00" becomes "18:00". A string shorter
				// than three characters throws.
				s = s.substring(0, s.length() - 3);
				hotHours.sinceTime = s;
				s = awPlace.hot_hours.until_time;
				s = s.substring(0, s.length() - 3);
				hotHours.untilTime = s;
				place.setHotHours(hotHours);
			}
			// Integer.valueOf throws NumberFormatException if company_id is not numeric.
			place.setCompanyId(Integer.valueOf(awPlace.company_id));
			place.setId(awPlace.getPlaceId());
			if (awPlace.news_letter != null) {
				Place.NewsLetter newsLetter = new Place.NewsLetter();
				newsLetter.dueDate = awPlace.news_letter.due_date;
				newsLetter.points = awPlace.news_letter.points;
				place.setNewsLetter(newsLetter);
			}
			// Devices with an accelerometer go to ShakeFragment, others to AboutPlaceFragment.
			// Each gets the place under its own PLACE_KEY.
			if (Utils.isAccelerometerAvailable(mActivity)) {

				nextFragment = ShakeFragment.class;
				b.putSerializable(ShakeFragment.PLACE_KEY, place);
			} else {
				b.putSerializable(AboutPlaceFragment.PLACE_KEY, place);
				nextFragment = AboutPlaceFragment.class;
			}
			// If main screen is running, navigate to given place fragment
			if (BaseActivity.IS_ACTIVE) {
				parentActivity.getSupportFragmentManager()
						.popBackStackImmediate();
				parentActivity.setExternalFragment(nextFragment, b, true);
				AWApplication.getInstance().places.clear();
				AWApplication.getInstance().placesCount = -1;
				AWApplication.getInstance().placesVisited.clear();
				AWApplication.getInstance().placesVisitedCount = 0;
				AWApplication.getInstance().loadingPlaces = true;
				parentActivity.loadPlacesLists();
				PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
						.putInt("social_type", BaseActivity.SOCIAL_TYPE)
						.commit();
			}
		}
	}

	private void tooFastCheckIn(AWPlace awPlace) {
		// Opens WaitFragment with a Place that carries only the logo, under the key "place".
		if (isAdded() && getView() != null) {
			final Bundle b = new Bundle();
			final Place place = new Place();
			place.setLogoUrl(awPlace.logo);
			b.putSerializable("place", place);
			final BaseActivity parentActivity = (BaseActivity) mActivity;
			parentActivity.setExternalFragment(WaitFragment.class, b, true);
		}
	}

	private void showDevelopmentSettingsDialog() {
		// The dialog is not cancelable, so OK is the only way out. Leaving for settings pauses
		// this fragment, releasing the camera. On return, onResume builds a new preview, and the
		// cleared mGotBarcode lets its frames be scanned.
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(mActivity.getString(R.string.turn_off_mock_locations))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface
											dialog,
									@SuppressWarnings("unused") final int id) {
								Intent intent;
								try {
									// Falls back to the settings action string if no activity
									// handles the standard developer-settings action.
									intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
									startActivity(intent);
								}
								mGotBarcode = false;
								mPreviewing = true;
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void showLocationSourceSettingsDialog() {
		// Same flow as the mock-location dialog, but it opens location source settings. A touch
		// outside the dialog does not dismiss it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.location_services_not_active));
		builder.setMessage(getString(R.string.please_enable_location_services));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				mGotBarcode = false;
				mPreviewing = true;
			}
		});

		Dialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

}
