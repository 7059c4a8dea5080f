/*
 * Watches a running network request and warns the user if it takes too long. start() records the
 * start time and schedules a check on a main-thread Handler; stop() cancels it. The check
 * reschedules itself: past 10 s it shows a slow-network toast once, and past 25 s it shows a
 * dialog offering wireless settings and stops. All state is static, so one request is tracked at a
 * time, and a new start() resets the timer.
 */
package com.pelrivia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.R;

public class QueryStateChecker {
	
	private static Activity mActivity;
	private static boolean mRunningQuery = false;
    private static Handler mHandler;
    private static long mStartTime;
    
    private static final int FIRST_TIMEOUT = 10 * 1000;
    private static final int SECOND_TIMEOUT = 25 * 1000;
    private static boolean mToastShown = false;
	
	private static Runnable mCheckRunnable = new Runnable() {
		@Override
		public void run() {
			if(mRunningQuery) {
				long diff = System.currentTimeMillis() - mStartTime;
				if(diff > SECOND_TIMEOUT) {
					showDialog();
					stop();
				} else if(diff > FIRST_TIMEOUT) {
					showToast();
					// Example: a check just after 10 s shows the toast, and the next check lands
					// about 15 s later, just past SECOND_TIMEOUT, so the dialog follows at roughly
					// 25 s.
					mHandler.postDelayed(mCheckRunnable, FIRST_TIMEOUT + 5000);
				} else {
					mHandler.postDelayed(mCheckRunnable, FIRST_TIMEOUT);
				}				
			} else {
				// Reached when a check fires after mRunningQuery went false; it also drops any
				// other pending check.
				mHandler.removeCallbacks(mCheckRunnable);
			}
		}
	};

	public static void start(Activity activity) {
		mActivity = activity;
		mStartTime = System.currentTimeMillis();
		
		if (mHandler == null) {
			// the handler has to be created on the UI thread
			mActivity.runOnUiThread(new Runnable () {
				@Override
				public void run() {
					mHandler = new Handler();
					mRunningQuery = true;
			        mHandler.postDelayed(mCheckRunnable, FIRST_TIMEOUT);
				}
			});
		} else {
			// A repeated start() while running posts another check, and every pending check reads
			// the new start time.
			mRunningQuery = true;
	        mHandler.postDelayed(mCheckRunnable, FIRST_TIMEOUT);
		}
	}
	
	
	/**
	 * mHandler is used directly, so this needs a start() whose handler has been created. Clearing
	 * mToastShown lets the next slow request show its toast again.
	 */
	public static void stop() {
		mRunningQuery = false;
		mToastShown = false;
		mHandler.removeCallbacks(mCheckRunnable);
	}
	
	private static void showToast() {
		if (!mToastShown) {
			Toast.makeText(mActivity, R.string.slow_network, Toast.LENGTH_SHORT).show();
			mToastShown = true;
		}
		
	}
	
	private static void showDialog() {
		// dialogShown is shared app-wide and this class clears it only in the button and cancel
		// handlers, so at most one slow-network dialog is up at a time.
		if (!AWApplication.getInstance().dialogShown) {
			if (mActivity != null) {
				try {
					// The cast needs a BaseActivity; any exception here, the cast's included, is
					// swallowed and no dialog appears.
					if (((BaseActivity)mActivity).IS_ACTIVE) {
						AWApplication.getInstance().dialogShown = true;
						new AlertDialog.Builder(mActivity)
			    		.setTitle(R.string.connection)
			    	    .setMessage(R.string.super_slow_network)
			    	    .setIcon(android.R.drawable.ic_dialog_alert)
			    	    .setNeutralButton(R.string.connection_settings, new DialogInterface.OnClickListener() {
			    	        @Override
			    	        public void onClick(DialogInterface dialog, int which) { 
			    	        	dialog.dismiss();
			    	        	AWApplication.getInstance().dialogShown = false;
			    	        	mActivity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			    	        }
			    	     })
			    	     .setOnCancelListener(new DialogInterface.OnCancelListener() {
			    	    	 @Override
			    	    	 public void onCancel(DialogInterface dialog) {
			    	    		 dialog.dismiss();
			    	        	 AWApplication.getInstance().dialogShown = false;
			    	    	 }
			    	     })
			    	     .show();
					}
				} catch (Exception ex) {
					
				}

			}
		}		
	}
}
