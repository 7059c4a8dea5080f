/*
 * Runs a camera preview whose frames go to a ZBar scanner, and turns decoded barcodes into place
 * visits sent with the device's location. onResume opens the camera, picks the tallest preview
 * size, wires torch and autofocus, and adds a CameraPreview whose frame callback scans. onPause
 * tears all of it down through releaseCamera. A decoded frame sets mGotBarcode, detaches the frame
 * callback and runs processBarcode, which checks mock locations and providers, waits for a fix if
 * none is held, then calls visitPlace. The status from the server, read in parseResponse, chooses
 * between scanning again, a too-far alert, or a waiting or next screen.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.LbsLocationListener;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.SoundPlayer;
import com.pelrivia.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScanFragment extends BaseFragment {
	private View mView;
	private View mFlashView;
	private Activity mActivity;
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler mAutoFocusHandler;
	private ImageScanner mScanner;
	/**
	 * Single-thread scheduler for the delayed autoFocus calls; delayedAutoFocus creates it on
	 * first use and releaseCamera shuts it down and nulls it.
	 */
	private ScheduledExecutorService mExecutor;
	/**
	 * Set only when onResume finds FOCUS_MODE_AUTO; it gates every autoFocus and cancelAutoFocus
	 * call in this class.
	 */
	private boolean mIsAutoFocusSupported = false;
	private boolean mIsFlashActive = false;
	private boolean mHasFlashFeature = false;
	/**
	 * True while frames should be scanned and focus cycles repeated; doAutoFocus stops
	 * rescheduling once it is false, and releaseCamera checks it before cancelling focus.
	 */
	private boolean mPreviewing;
	/**
	 * Set when a frame decodes. Later frames then only detach the callback, and onResume resumes
	 * processing of the held barcodes; each path back to scanning clears it.
	 */
	private boolean mGotBarcode;
	private ProgressDialog mProgress = null;
	private ImageView mScanBtn;
	/**
	 * Results of the last successful scan; visitPlace iterates it, so it must be set before
	 * processBarcode can reach visitPlace.
	 */
	private SymbolSet mBarcodes;

	static {
		try {
			System.loadLibrary("iconv");
		} catch (UnsatisfiedLinkError e) {
			// the library is only mandatory on Dalvik
			if ("Dalvik".equals(System.getProperty("java.vm.name")))
				throw e;
		}
	}

	public ScanFragment() {
		mAutoFocusHandler = null;
		mGotBarcode = false;
		mBarcodes = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mActivity and mFlashView are cached here and used by onResume and every callback, so
		// those all depend on onCreateView having run first.
		mView = inflater.inflate(R.layout.scan_fragment,container, false);
		
		mActivity = getActivity();
        TextView scanText = (TextView) mView.findViewById(R.id.scan_text);
        scanText.setTypeface(AWApplication.getInstance().awFontBold);
		mFlashView = mView.findViewById(R.id.flash_view);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Swiping the sliding menu open is blocked while scanning; onPause turns it back on.
		enableSlidingMenu(false);
		// setup action bar back button
		if (!BaseActivity.IS_TESTING) {
			final SherlockFragmentActivity sherlockActivity = 
					(SherlockFragmentActivity) this.mActivity;		
			ImageView btn = (ImageView) sherlockActivity.getSupportActionBar()
					.getCustomView().findViewById(R.id.button_ab);
			btn.setImageResource(R.drawable.back_btn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The transaction is begun before the back press and committed after it with
					// commitAllowingStateLoss, which does not throw if the activity state was
					// already saved.
					FragmentTransaction transaction = sherlockActivity.getSupportFragmentManager().beginTransaction();
					mActivity.onBackPressed();
					transaction.commitAllowingStateLoss();
				}
			});
		}
		// The activity's scan button stays disabled while this fragment is resumed and is enabled
		// again in onPause.
		mScanBtn = (ImageView) mActivity.findViewById(R.id.scan_btn);
		mScanBtn.setEnabled(false);
		// getCameraInstance yields null instead of throwing when the camera can't be opened; the
		// dialog's OK then leaves this screen.
		mCamera = getCameraInstance();
		if (mCamera == null)
			// error: propmt to user !!!
			new AlertDialog.Builder(mActivity)
					.setTitle(R.string.camera_error_title)
					.setMessage(R.string.camera_error_text)
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										 int which) {
									dialog.dismiss();
									mActivity.onBackPressed();
								}
							}).show();
		else {
			// Marked as previewing before the CameraPreview is built, so focus callbacks arriving
			// from it keep rescheduling.
			mPreviewing = true;
			if( !BaseActivity.IS_TESTING )
				setRightPreviewOrientation();
			Camera.Parameters parameters = mCamera.getParameters();
			
			// set auto-focus callback
			List<String> focus = parameters.getSupportedFocusModes();
			// The Handler is created here, on the main thread, so doAutoFocus later runs on that
			// thread.
			if (!focus.isEmpty() && focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				mIsAutoFocusSupported = true;
				mAutoFocusHandler = new Handler();
			}
			
			// set preview size
            Camera.Size optimalSize = getBestPreviewSize(mCamera);
            parameters.setPreviewSize(optimalSize.width, optimalSize.height);
            mCamera.setParameters(parameters);

			// init flash button
			List<String> flashes = parameters.getSupportedFlashModes();
			// The torch button is offered only if the device reports a flash and the camera lists
			// FLASH_MODE_TORCH.
			mHasFlashFeature = mActivity.getPackageManager().
					hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) 
					&& !flashes.isEmpty() && flashes.contains(Camera.Parameters.FLASH_MODE_TORCH);
			if (mHasFlashFeature) {
				// Each tap flips between torch and off; the icon shows the action of the next tap,
				// so flash_on is shown while the torch is off.
				mFlashView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// flash
						if (mIsFlashActive) {
							((ImageView)mFlashView).setImageDrawable(getResources().getDrawable(R.drawable.flash_on));
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							mIsFlashActive = false;
						} else {
							((ImageView)mFlashView).setImageDrawable(getResources().getDrawable(R.drawable.flash_off));
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							mIsFlashActive = true;
						}
						// Focus is cancelled before the parameters change and started again after,
						// so the focus loop goes on under the new flash mode.
						try {
							if (mIsAutoFocusSupported)
								mCamera.cancelAutoFocus();
							mCamera.setParameters(parameters);
							if (mIsAutoFocusSupported)
								mCamera.autoFocus(autoFocusCallback);
						} catch (Exception ex) {
							// the flash mode could not be applied: hide the flash button
							mFlashView.setVisibility(View.GONE);
						}
					}					
				});
			} else 
				mFlashView.setVisibility(View.GONE);
			if( !BaseActivity.IS_TESTING ) {
			    // A density of 3 on both axes makes ZBar scan every third row and column; config
			    // symbol 0 applies the setting to all symbologies.
			    mScanner = new ImageScanner();
			    mScanner.setConfig(0, Config.X_DENSITY, 3);
			    mScanner.setConfig(0, Config.Y_DENSITY, 3);
			}
			mPreview = new CameraPreview(mActivity, mCamera, previewCallback,
					autoFocusCallback);
			FrameLayout preview =
					(FrameLayout) getView().findViewById(R.id.cameraPreview);			
			preview.addView(mPreview);
			// if we got a barcode and the view was not destroyed, continue processing
			if (mGotBarcode) 
				processBarcode();
		}
	}

    /**
     * Picks the supported size with the greatest height; only a strictly taller size replaces the
     * current one, so ties keep the earlier entry. For 640x480, 1280x720, 960x720 the result is
     * 1280x720.
     */
    private Camera.Size getBestPreviewSize(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size result = sizes.get(0);

        for (Camera.Size size : sizes) {
        	if( size.height > result.height )
        		result = size;
        }

        return result;
    }

	@Override
	public void onPause() {
		super.onPause();
		// releaseCamera drops the camera and its torch, so the icon and flag are reset to match
		// the off state.
		if (mHasFlashFeature && mIsFlashActive) {
			((ImageView)mFlashView).setImageDrawable(getResources().getDrawable(R.drawable.flash_on));
			mIsFlashActive = false;
		}
		enableSlidingMenu(true);
		mScanBtn.setEnabled(true);
		// releaseCamera needs the fragment's view to remove the preview, so it runs here while the
		// view still exists.
		releaseCamera();
		// The wait for a location is shown again on resume, as the barcode is still held.
		if (mProgress != null)
			mProgress.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drawables are unbound from the whole view tree so their bitmaps are not held by this
		// fragment after destroy.
		Utils.unbindDrawables( mView );
		System.gc();
	}

	private void enableSlidingMenu(boolean bool) {
		SlidingMenu sm = 
		((SlidingFragmentActivity) mActivity).getSlidingMenu();
		// FULLSCREEN lets a swipe anywhere open the menu; NONE blocks swiping it open.
		sm.setTouchModeAbove( bool ?
				SlidingMenu.TOUCHMODE_FULLSCREEN : 
				SlidingMenu.TOUCHMODE_NONE);
	}

	/**
	 * Camera.open opens the first back-facing camera; any exception, such as the camera being held
	 * elsewhere, becomes a null return.
	 */
	private static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Returns at once if no camera is held, so a second call after a release does nothing.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			if (mIsAutoFocusSupported && mPreviewing && mPreview != null) {
				try {
				mCamera.cancelAutoFocus();
				} catch( Exception e ) {}
			}
			// The frame callback is detached before stopping and releasing, so no frame is handed
			// to the scanner after it is destroyed below.
			mCamera.setPreviewCallback(null);
			FrameLayout preview =
					(FrameLayout) getView().findViewById(R.id.cameraPreview);
			preview.removeView(mPreview);
			mPreviewing = false;
			mCamera.stopPreview();
			mCamera.release();
			// A pending focus would reach the released camera. The next preview makes a new
			// executor.
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
			if( !BaseActivity.IS_TESTING )
				mScanner.destroy();
			// Nulling these lets the next onResume build fresh objects and makes startPreview do
			// nothing in between.
			mCamera = null;
			mPreview = null;
			mScanner = null;
		}
	}

	/**
	 * Called for each preview frame. The buffer is wrapped as a Y800 (greyscale) image of the
	 * chosen preview size, so ZBar reads only the luminance bytes at the start of the frame.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(final byte[] data, Camera camera) {
			// Frames that arrive after a decode only detach the callback and stop the focus loop.
			if (mGotBarcode) {
				mPreviewing = false;
				mCamera.setPreviewCallback(null);
			} else {
				Camera.Size size = getBestPreviewSize(camera);

				Image barcode = new Image(size.width, size.height, "Y800");
				barcode.setData(data);
				if( BaseActivity.IS_TESTING )
					return;
				// scanImage returns the number of symbols found; any nonzero count ends scanning
				// and passes the results to processBarcode.
				int result = mScanner.scanImage(barcode);

				if (result != 0) {
					mGotBarcode = true;
					mPreviewing = false;
					mCamera.setPreviewCallback(null);
					mBarcodes = mScanner.getResults();
					processBarcode();
				}
			}
		}
	};

	/**
	 * Every finished focus, successful or not, posts doAutoFocus one second later, which schedules
	 * the next focus 500 ms after that, so focus repeats roughly every 1.5 s plus focus time.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			if (mIsAutoFocusSupported && mAutoFocusHandler != null) 
				mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
		    // The focus loop ends here once mPreviewing is false.
		    if ( mPreviewing )
		    	delayedAutoFocus();
		}
	};

	/**
	 * An empty or missing status restarts scanning. Any other status clears mGotBarcode, saves the
	 * social type and sends check-in attempts for the company id; too_far, wait and success also
	 * get their own handling below.
	 */
	private void parseResponse( final String code, Map<String, Object> response ) {
		if (response != null) {
			String status = (String) response
					.get("status");
			if (TextUtils.isEmpty(status))
				startPreview();
			else {
				mGotBarcode = false;
				// A missing company_id becomes the string "null" through String.valueOf.
				final String companyId = String.valueOf(response.get("company_id"));
				
				if (status.equals("too_far")) {
					// Both OK and cancelling with the back key restart the preview, so scanning
					// resumes either way.
					new AlertDialog.Builder(mActivity)
					.setMessage(R.string.scan_too_far)
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startPreview();
									dialog.dismiss();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							startPreview();
							dialog.dismiss();
						}
					})
					.show();
				} if (status.equals("wait")) {
				    NetworkManager.fetchPlace(mActivity, companyId, new NetworkManager.DeliverResultRunnable<Place>() {
						@Override
						public void deliver(Place result) {
							// The fetch may finish after the user has left, so the place is used
							// only while the fragment is attached and has a view.
							if (isAdded() && getView() != null) {
								Bundle b = new Bundle();
								b.putSerializable("place", result);
								BaseActivity parentActivity = (BaseActivity) mActivity;
								parentActivity.setExternalFragment(
										WaitFragment.class 
										,
										b, true);
							}
						}
					});
				} if (status.equals("success")) {
					NetworkManager.fetchPlace(mActivity, 
					companyId, new NetworkManager.DeliverResultRunnable<Place>() {
						@Override
						public void deliver(Place result) {
							if (isAdded() && getView() != null) {
								if (result != null) {
									final BaseActivity parentActivity = (BaseActivity) mActivity;
									Class<? extends Fragment> nextFragment;
									Bundle b = new Bundle();
									// With an accelerometer the user goes to ShakeFragment,
									// otherwise straight to AboutPlaceFragment; each gets the
									// place under its own PLACE_KEY.
									if (Utils.isAccelerometerAvailable(mActivity)) {
										nextFragment = ShakeFragment.class;
										b.putSerializable(ShakeFragment.PLACE_KEY, result);
									} else {
										nextFragment = AboutPlaceFragment.class;
										b.putSerializable(AboutPlaceFragment.PLACE_KEY, result);
									}
									// Only when IS_ACTIVE is set is this screen popped, the next
									// one pushed and the place lists reloaded.
									if (BaseActivity.IS_ACTIVE) {
										
										// remove current fragment
										parentActivity.getSupportFragmentManager().popBackStackImmediate();
										
										// show next fragment
										parentActivity.setExternalFragment(nextFragment, b, true);
										
										// force places to be loaded again to update visited places
										AWApplication.getInstance().places.clear();
										// The cached lists and counts are reset and loadingPlaces
										// is set before loadPlacesLists fills them again.
										AWApplication.getInstance().placesCount = -1;
										AWApplication.getInstance().placesVisited.clear();
										AWApplication.getInstance().placesVisitedCount = 0;
										AWApplication.getInstance().loadingPlaces = true;
										parentActivity.loadPlacesLists();
									}
								}
							}
						}
					});
				}

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mActivity);
				// commit writes the preference synchronously before the check-in attempts are
				// sent.
				prefs.edit()
						.putInt("social_type", BaseActivity.SOCIAL_TYPE)
						.commit();
				Utils.sendCheckinAttempts(mActivity, companyId);
			}
		}
	}

	/**
	 * Does nothing once the camera is released. Otherwise it reattaches the frame callback,
	 * restarts the preview, sets mPreviewing and starts a fresh focus cycle.
	 */
	private void startPreview() {
        if (mCamera != null) {
  		  mPreviewing = false;
  		  mCamera.setPreviewCallback(previewCallback);
          mCamera.startPreview();
          mPreviewing = true;
          if (mIsAutoFocusSupported)
        	  delayedAutoFocus();
      }
	}

	private void delayedAutoFocus() {
		if (mIsAutoFocusSupported) {
			// Runs autoFocus on a separate thread after a 500 ms delay. It is only reached when
			// FOCUS_MODE_AUTO is supported. One executor serves every cycle until the camera goes.
			if (mExecutor == null)
				mExecutor = Executors.newScheduledThreadPool(1);
			// Each call schedules one focus; autoFocusCallback then chains the next cycle.
			mExecutor.schedule(new Runnable() {
				public void run() {
					mCamera.autoFocus(autoFocusCallback);
				}
			}, 500, TimeUnit.MILLISECONDS);
		}
	}

	// process selected barcode - make location visit
	private void processBarcode() {
	// Is mock location enabled
	if (Utils.isMockLocationEnabled(mActivity)) {
		// The mock-location dialog's OK opens developer settings and clears mGotBarcode, so the
		// barcode is dropped.
		showDevelopmentSettingsDialog();
		
	}	else{
		// every location provider must be enabled before visiting
		LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		boolean isLocationEnabled = true;

		// One disabled provider makes the flag false; an empty provider list leaves it true.
		for (String provider : lm.getAllProviders() ){
			isLocationEnabled = isLocationEnabled && lm.isProviderEnabled(provider);
		}
		     
		if (!isLocationEnabled) {
			showLocationSourceSettingsDialog();
		}	else { 
				// With no stored fix the visit waits for one; otherwise it is sent at once.
				if (BaseActivity.location == null) {
					waitForLocation();
				} else {
					visitPlace();
				}
			} 
	}
	}

	
	private void showLocationSourceSettingsDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
		alertDialog.setTitle(getString(R.string.location_services_not_active));
		alertDialog.setMessage(getString(R.string.please_enable_location_services));
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Opening settings covers this screen, so onPause releases the camera; with
				// mGotBarcode cleared, the next onResume scans afresh instead of reprocessing.
				startActivity(intent);
				mGotBarcode = false;
				mPreviewing = true;
			}
		});
		Dialog dialog = alertDialog.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}	

	private void showDevelopmentSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(mActivity.getString( R.string.turn_off_mock_locations))
		.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				try {
					// If the settings action has no handler, the explicit action string is tried;
					// a failure of that second start is not caught.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Intent intent = new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
					startActivity(intent);
				}
				mGotBarcode = false;
				mPreviewing = true;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	// asks the user to turn on the given location providers; currently unused
	private void askForLocationServices(List<String> nullProviders) {
		String message = getResources().getString(R.string.turn_on_providers);
		// Each GPS or network entry adds a bullet line; other provider names add nothing to the
		// message.
		for (String p : nullProviders) {
			if (p.equals(LocationManager.GPS_PROVIDER))
				message += "\n-"
						+ getResources().getString(R.string.gps);
			else if (p.equals(LocationManager.NETWORK_PROVIDER))
				message += "\n-"
						+ getResources().getString(R.string.network);
		}
		new AlertDialog.Builder(mActivity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent myIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								mActivity.startActivity(myIntent);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mGotBarcode = false;
								FragmentTransaction transaction = ((SherlockFragmentActivity) mActivity)
										.getSupportFragmentManager().beginTransaction();
								mActivity.onBackPressed();
								transaction.commitAllowingStateLoss();
							}
						}).show();
	}
	
	// show progress dialog during wait
	private void waitForLocation() {
		// check if no provider is disabled 
	    LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
	    // If GPS or network is off it returns with no dialog and no request, and mGotBarcode stays
	    // set.
	    if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
	    		|| !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
	    	return; 
		mProgress = new ProgressDialog(mActivity);
		mProgress.show();
		// The layout is set after show so it replaces the content the dialog installs when first
		// shown.
		mProgress.setContentView(R.layout.loading_progressbar);
		// The next fix ends the wait and sends the visit, if the wait is still shown.
		BaseActivity.wifiAndCellCollector.requestMyLocation(new LbsLocationListener() {
			@Override
			public void onLocationChange(LbsInfo lbsInfo) {
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
					visitPlace();
				}
			}
		});
		// Cancelling the wait with the back key shows a no-location notice; its OK drops the
		// barcode and restarts scanning.
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				new AlertDialog.Builder(mActivity)
				.setMessage(R.string.no_location)
				.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// resume scan
								mGotBarcode = false;
								startPreview();
							}
						}).show();
			}
		});
	}
	
	/**
	 * Sends one visit request per decoded symbol and shows the spinner until a reply comes.
	 * Replies are handled only while the fragment is attached; an error drops the barcode and
	 * restarts scanning.
	 */
	private void visitPlace() {
		final View v = getView();
		if (v != null) {
			final ProgressBar progressBar = (ProgressBar) v
					.findViewById(R.id.scan_progressbar);
			progressBar.setVisibility(View.VISIBLE);
			for (Symbol sym : mBarcodes) {
				LbsInfo location = BaseActivity.location;
				// Without a stored fix, "1" is sent as both latitude and longitude.
				String latitude = "1", longitude = "1";
				boolean forceVisit = false;
				if (location != null) {
					latitude = location.lbsLatitude;
					longitude = location.lbsLongitude;
				}
				final String code = sym.getData();
				NetworkManager.visitPlace(mActivity, 
						code, latitude, longitude, forceVisit, 
						new NetworkManager.DeliverResultRunnable<Map<String, Object>>() {
					@Override
					public void deliver(Map<String, Object> result) {
						progressBar.setVisibility(View.GONE);
						// A null result only hides the spinner; a non-null one plays the scan
						// sound, goes through parseResponse, then clears mGotBarcode.
						if( isAdded() && getView() != null && result != null) {
							SoundPlayer sp = new SoundPlayer(mActivity);
							sp.playCodeScanned();
							parseResponse(code, result);
							mGotBarcode = false;
						}
					}

					@Override
					public void onError(int errorCode) {
						progressBar.setVisibility(View.GONE);
						if (isAdded() && getView() != null) {
							mGotBarcode = false;
							startPreview();
						}
					}
				});
			}
		}
	}
	
	private void setRightPreviewOrientation() {
		// CameraInfo and getCameraInfo exist only from API level 9, hence the version check.
		if (mActivity != null && mCamera != null && android.os.Build.VERSION.SDK_INT >= 9) {
			android.hardware.Camera.CameraInfo info =
					new android.hardware.Camera.CameraInfo();
			int cameraId = getCameraId();
			android.hardware.Camera.getCameraInfo(cameraId, info);
			int rotation = mActivity.getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch (rotation) {
			case 0:
				degrees = 0;
				break;
			case 1:
				degrees = 90;
				break;
			case 2:
				degrees = 180;
				break;
			case 3:
				degrees = 270;
				break;
			}

			int result;
			if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
				// Front camera, sensor orientation 270, display rotation 0: (270+0)%360 = 270,
				// then (360-270)%360 = 90.
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else { // back-facing
				// Back camera, sensor orientation 90, display rotated 90: (90-90+360)%360 = 0;
				// adding 360 keeps the value non-negative before the modulo.
				result = (info.orientation - degrees + 360) % 360;
			}
			mCamera.setDisplayOrientation(result);
		}
	}

	/**
	 * Returns the index of the first back-facing camera, or -1 when none is listed.
	 */
	private int getCameraId() {
		int cameraId = -1;
		android.hardware.Camera.CameraInfo info;
		int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			info = new android.hardware.Camera.CameraInfo();
			android.hardware.Camera.getCameraInfo(i, info);
			if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		return cameraId;
	}
}
