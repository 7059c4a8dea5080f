/*
 * Renders each notification as a row with its place logo and title, an hours-ago label, the
 * message and an optional points bar, plus a close button that deletes it. Deleting removes the
 * entry from the application's shared SparseArray and rebuilds this adapter from that array. It
 * then updates the activity's red counter, broadcasts the notification locally if it was unread,
 * and goes back when none remain. The adapter's context must be the hosting activity, since the
 * click handler casts it to BaseActivity and SherlockFragmentActivity.
 */
package com.pelrivia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelrivia.json.AWNotification;
import com.pelrivia.json.Place;
import com.pelrivia.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

public class NotificationsListAdapter extends ArrayAdapter<AWNotification> {

	public NotificationsListAdapter(Context context) {
		super(context, 0);
	}
	
	
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AWNotification notification = getItem(position);
		
		// A row is inflated only when none is offered for reuse; the holder caches the child
		// lookups, and the app fonts set here stay on recycled rows.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.notification_item, null);
			
			ViewHolder holderView = new ViewHolder();
			holderView.placeLogo = (ImageView) convertView.findViewById(R.id.n_place_logo);
			holderView.placeTitle = (TextView) convertView.findViewById(R.id.n_place_title);
			holderView.notifDate = (TextView) convertView.findViewById(R.id.n_notification_date);
			holderView.deleteNotif = (ImageView) convertView.findViewById(R.id.n_close_notification);
			holderView.message = (TextView) convertView.findViewById(R.id.n_message);
			holderView.pointsBar = (RelativeLayout) convertView.findViewById(R.id.n_points_bar);
			holderView.points = (TextView) convertView.findViewById(R.id.n_points);
			holderView.due = (TextView) convertView.findViewById(R.id.n_date_due);
			
			AWApplication app = (AWApplication)getContext().getApplicationContext();
            holderView.placeTitle.setTypeface(app.awFontBold);
            holderView.points.setTypeface(app.awFontBold);
            holderView.notifDate.setTypeface(app.awFont);
            holderView.due.setTypeface(app.awFont);
            
			convertView.setTag(holderView);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		Place place = notification.getPlace(); 
		
		// A missing logo clears the image, so a recycled row does not keep the previous place's
		// logo.
		final String logoUrl = place.getLogoUrl(); 
		if (logoUrl != null) {
			Picasso.with(getContext()).load(logoUrl).placeholder(null).into(holder.placeLogo);
		} else {
			holder.placeLogo.setImageDrawable(null);
		}

		holder.placeTitle.setText(place.getTitle());

		Time currTime = new Time();
		currTime.setToNow();
		Time notifTime = new Time();
		notifTime.set(notification.getDate());
		
		// toHours truncates: a notification 90 minutes old gives 1, one 59 minutes old gives 0,
		// and a date in the future gives a negative value.
		final long timeDiffernce = TimeUnit.MILLISECONDS.toHours(currTime.toMillis(true)-notifTime.toMillis(true));
		
		// Only 1 or more whole hours replace "#" in the hours-ago text; 0 or negative values show
		// the "recently" text instead.
		if (timeDiffernce > 0) 
			holder.notifDate.setText(getContext().getString(R.string.n_X_hours_ago).replace("#", String.valueOf(timeDiffernce)));
		else 
			holder.notifDate.setText(getContext().getString(R.string.n_recently));

		// The listener is set on every bind, so a recycled row's button deletes the notification
		// it now shows.
		holder.deleteNotif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared array is keyed by notification id, so the adapter is cleared and
				// refilled from it in key order rather than dropping one item.
				AWApplication.getInstance().notifications.remove(notification.getId());

				//refresh list
				clear();
				SparseArray<AWNotification> notifications = ((AWApplication)getContext().getApplicationContext()).notifications;
				for (int i = 0; i < notifications.size(); i++) 
					NotificationsListAdapter.this.add(notifications.valueAt(i));
				((BaseActivity) getContext()).setRedCounter(notifications.size() == 0, notifications.size());
				
				// Only notifications not yet viewed send the READ_NOTIFICATION local broadcast,
				// with the notification itself as the extra.
				if (!notification.isViewed()){		
					Intent notifyActivityIntent = new Intent("com.pelrivia.READ_NOTIFICATION");			        
					notifyActivityIntent.putExtra("notification", notification);
					LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(notifyActivityIntent);
				}	

				boolean emptyList = (AWApplication.getInstance().notifications.size() == 0);

				// With nothing left, the activity goes back and leaves the notifications screen.
				if (emptyList){					
					FragmentTransaction ft = ((SherlockFragmentActivity) getContext()).getSupportFragmentManager().beginTransaction();
						
					((BaseActivity) getContext()).onBackPressed();
						
					ft.commitAllowingStateLoss();										
				}
			}
		});

		holder.message.setText(notification.getMessage());
		
		// A zero points value hides the bar. Otherwise Utils.getCase receives the count and the
		// three entries of R.array.points and picks the word that follows the count, and the due
		// value is appended to the n_due label.
		if (notification.getPoints()!=0) {
			holder.pointsBar.setVisibility(View.VISIBLE);
			String[] pointsNames = getContext().getResources().getStringArray(R.array.points);
			holder.points.setText(notification.getPoints()+" "+Utils.getCase(notification.getPoints(), pointsNames[0], pointsNames[1], pointsNames[2]));
			holder.due.setText(getContext().getString(R.string.n_due)+" "+notification.getDue());					
		} else {
			holder.pointsBar.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	
	/*
	 * Content holder class
	 */
	private static class ViewHolder {
		ImageView placeLogo, deleteNotif;
		TextView placeTitle, notifDate, message, points, due;
		RelativeLayout pointsBar;
	}
}
