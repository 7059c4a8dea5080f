/*
 * Turns a received push into a stored AWNotification and a status-bar notification. For a
 * message-type push with extras it builds the notification from the newsletter_id and message
 * extras, then fetches the place named by address_id from the server, authorized with the current
 * user's API key. The response fills in the place, points and due date, stores the notification in
 * AWApplication.notifications, posts it and sends a local RECEIVE_NOTIFICATION broadcast. The wake
 * lock is released in a Volley listener when the request was queued, or at the end of
 * onHandleIntent otherwise.
 */
package com.pelrivia;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.util.SparseArray;

import com.pelrivia.json.AWNotification;
import com.pelrivia.json.JsonHelper;
import com.pelrivia.json.Place;
import com.pelrivia.json.Profile;
import com.pelrivia.util.NetworkManager;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles one push per intent on a worker thread, then releases the wake lock taken by the
 * WakefulBroadcastReceiver once the push is shown or given up.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message
             * types are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                try {
                    final AWNotification notification = new AWNotification();
                    // A missing newsletter_id becomes the text "null", so Integer.valueOf throws,
                    // the catch below logs it and nothing is shown.
                    notification.setId(Integer.valueOf(String.valueOf(extras.getString("newsletter_id"))));
                    notification.setPlace(null);
                    // The date is the time the push was received on the device, in milliseconds.
                    notification.setDate(System.currentTimeMillis());
                    notification.setMessage(String.valueOf(extras.getString("message")));

                    // 0 - facebook, otherwise vkontakte
                    final Profile userProfile = BaseActivity.SOCIAL_TYPE == 0 ? AWApplication.getInstance().getFbProfile(true) : AWApplication.getInstance().getVkProfile(true);
                    // Volley runs the listener later on the main thread, after onHandleIntent has
                    // returned; the listeners release the wake lock.
                    JsonObjectRequest req = new JsonObjectRequest(NetworkManager.SERVER_URL + "/api/places/" + Uri.encode(extras.getString("address_id")), null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Place place = JsonHelper.jsonObjectToPlace(response);
                                    notification.setPlace(place);

                                    // Without a newsletter the notification carries 0 points and
                                    // no due date.
                                    if (place.hasNewsLetter()) {
                                        notification.setPoints(Integer.valueOf(place.getNewsLetter().points));
                                        notification.setDue(place.getNewsLetter().dueDate);
                                    } else {
                                        notification.setPoints(0);
                                        notification.setDue(null);
                                    }
                                    // Created lazily with capacity 1; put replaces any entry with
                                    // the same id, so a repeated newsletter keeps only the latest
                                    // push.
                                    if (AWApplication.getInstance().notifications == null) {
                                        AWApplication.getInstance().notifications = new SparseArray<AWNotification>(1);
                                    }
                                    AWApplication.getInstance().notifications.put(notification.getId(), notification);

                                    // Posts a notification in the notification bar
                                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    Intent notificationIntent = new Intent(getApplicationContext(), InitialActivity.class);
                                    notificationIntent.putExtra("notifications_key", true);
                                    // Request code 0 with FLAG_UPDATE_CURRENT means every posted
                                    // notification shares one PendingIntent, and each opens
                                    // InitialActivity with notifications_key set to true.
                                    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
                                    mBuilder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(place.getTitle()).setContentText(place.getTitle() + ": " + notification.getMessage());
                                    mBuilder.setAutoCancel(true);
                                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                    // Pattern: wait 0 ms, then vibrate for 300 ms.
                                    mBuilder.setVibrate(new long[]{0, 300});
                                    mBuilder.setContentIntent(contentIntent);
                                    // The id is the current time cut to int, so successive pushes
                                    // normally appear as separate entries instead of replacing
                                    // each other.
                                    notificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());

                                    // Notifies the app that a notification was received
                                    Intent receiveNotifIntent = new Intent("com.pelrivia.RECEIVE_NOTIFICATION");
                                    // Sent only after the notification is stored, so a receiver
                                    // that reads AWApplication.notifications sees the new entry.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(receiveNotifIntent);
                                    // Releasing here keeps the device awake until the response has
                                    // been handled, well after onHandleIntent returned.
                                    WakefulBroadcastReceiver.completeWakefulIntent(intent);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On any request error nothing is stored or shown; only the wake lock
                            // is released.
                            WakefulBroadcastReceiver.completeWakefulIntent(intent);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>(3);
                            headers.put("Accept-Language", NetworkManager.language);
                            headers.put("User-Agent", NetworkManager.getUserAgent(getApplicationContext()));
                            // Sent as "ApiKey <username>:<apiKey>" from the profile captured when
                            // the push was handled.
                            headers.put("Authorization", "ApiKey " + userProfile.getUsername() + ":" + userProfile.getApiKey());
                            return headers;
                        }

                        @Override
                        public Priority getPriority() {
                            // IMMEDIATE lets this request go ahead of other waiting requests in
                            // the shared queue.
                            return Priority.IMMEDIATE;
                        }
                    };
                    // 20000 ms timeout with one retry; Volley adds timeout × multiplier on a
                    // retry, so the second attempt waits up to 40000 ms.
                    req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
                    // An exception raised while building the request is logged, and the wake lock is
                    // then released below.
                    AWApplication.getInstance().requestQueue.add(req);
                    // Skips the release below; from here the listeners are responsible for it.
                    return;
                } catch (Exception e) {
                    Log.e("GcmIntentService", "push not shown", e);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
