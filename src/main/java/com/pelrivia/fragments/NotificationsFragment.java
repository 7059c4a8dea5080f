/*
 * Lists the application's cached notifications, opens the place a tapped notification refers to,
 * and reports notifications as read to the server. A tap on an unviewed row and a local
 * READ_NOTIFICATION broadcast both lead to readNotification. The broadcast carries the
 * notification as a serializable extra. The receiver is registered each time the view is built and
 * unregistered in onDestroyView, so broadcasts are handled only while a view exists.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.NotificationsListAdapter;
import com.pelrivia.R;
import com.pelrivia.json.AWNotification;
import com.pelrivia.json.Place;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;

public class NotificationsFragment extends BaseFragment {
	private View mView;
	public static final String READ_NOTIFICATION = "com.pelrivia.READ_NOTIFICATION";
	private NotificationsListAdapter mAdapter;
	private Activity mActivity;
	/** Read calls that failed in a row: each is tried again, READ_RETRIES times at most. */
	private static final int READ_RETRIES = 3;
	/**
	 * Counts consecutive failed read calls across all notifications. Only a successful delivery
	 * sets it back to zero.
	 */
	private int mReadErrors = 0;
	
	private BroadcastReceiver bReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent must carry the notification under the "notification" extra.
			if (intent.getAction().equals(READ_NOTIFICATION)) {
				AWNotification notification = (AWNotification)intent.getSerializableExtra("notification");
				readNotification(notification);
			}
		}
      
	};
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.notifications_fragment,
			container, false);
		
		ListView notificationsList = (ListView) mView.findViewById(R.id.n_list);
		mAdapter = new NotificationsListAdapter(mActivity);
		// Copies the application-wide collection by index, so the adapter holds a snapshot taken
		// when the view is built.
		for (int i=0; i<AWApplication.getInstance().notifications.size(); i++) {
			mAdapter.add(AWApplication.getInstance().notifications.valueAt(i));
		}
		notificationsList.setAdapter(mAdapter);
		notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AWNotification notification = mAdapter.getItem(position);
				// Viewed notifications skip the server call, but every tap still opens the place.
				if (!notification.isViewed()) {
					readNotification(notification);
				}
				Place place = notification.getPlace();
				Bundle b = new Bundle();
				b.putSerializable(AboutPlaceFragment.PLACE_KEY, place);
				((BaseActivity)mActivity).setExternalFragment(AboutPlaceFragment.class, b, true);				
			}
			
		});

		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(mActivity);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(READ_NOTIFICATION);
		bManager.registerReceiver(bReceiver, intentFilter);
		
		return mView;
	}
	
	private void readNotification(final AWNotification notification) {
		mAdapter.notifyDataSetChanged();
		// The counter comes from the size of the whole notification collection, not from unread
		// ones. An empty collection tells the activity to stop the counter.
		boolean stopCounter = AWApplication.getInstance().notifications.size() == 0;
		((BaseActivity)mActivity).setRedCounter(stopCounter, AWApplication.getInstance().notifications.size());
		NetworkManager.readNotification(mActivity, String.valueOf(notification.getId()), new NetworkManager.DeliverResultRunnable<Boolean>() {

			@Override
			public void deliver(Boolean viewed) {
				// Any answer from the server ends a run of errors. The row is marked viewed and
				// redrawn only when the server answers true.
				mReadErrors = 0;
				if (viewed) {
					notification.setViewed(true);
					mAdapter.notifyDataSetChanged();
				}
			}

			// An error repeats the whole method, including the adapter refresh and counter
			// update, a few times at most.
			@Override
			public void onError(int errorCode) {
				// just try another time
				if (mReadErrors++ < READ_RETRIES) {
					// With the counter at zero, errors one to three each start a new call and the
					// fourth gives up. The counter then stays at 4 until a later success.
					readNotification(notification);
				}
			}

		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// registered again with the next view
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(bReceiver);
	}
	
	@Override
    public void onDestroy(){
	   super.onDestroy();
	   Utils.unbindDrawables(mView);
	   System.gc();
    }
}
