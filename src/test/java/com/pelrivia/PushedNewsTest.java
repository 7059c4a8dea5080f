/*
 * Sends pushes through the app's GCM receiver with AppHost.push and checks what follows: the
 * system notification, the red counter in the side menu, the news list opened from a notification
 * and the read marks the server stores. posted reads notifications from Robolectric's
 * NotificationManager shadow. readMark scans the stub server's notifications_read table. The last
 * test stops the server to show how a failed read request is repeated.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelrivia.fragments.AboutPlaceFragment;
import com.pelrivia.fragments.AllPlacesFragment;
import com.pelrivia.fragments.NotificationsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PushedNewsTest {
	private final AppHost host;

	public PushedNewsTest() throws Exception {
		host = new AppHost("stubs/apiserver/data.json");
		AppHost.setLocation(55.7617, 37.6085);
	}

	@After
	public void stopServer() {
		host.stop();
	}

	private BaseActivity signIn() {
		host.launch();
		host.follow();
		return (BaseActivity) host.signInWithFacebook("fb-token-anna");
	}

	private List<Notification> posted() {
		// Every notification posted so far, read from Robolectric's shadow of the
		// NotificationManager.
		return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private boolean readMark(int newsletterId) {
		for (JsonNode mark : host.server.table("notifications_read")) {
			// A mark counts only when it has both the given newsletter id and user id 1.
			if (mark.get("newsletter_id").asInt() == newsletterId && mark.get("user_id").asInt() == 1) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aPushThroughTheReceiverPostsTheSystemNotificationAndCountsOnTheRedCounter() throws Exception {
		BaseActivity main = signIn();
		// The GCM token is sent during sign-in, before any push arrives.
		assertTrue(AWApplication.getInstance().gcmTokenSent);
		String regId = GoogleCloudMessaging.getInstance(main).register(main.getString(R.string.gcm_sender_id));
		// The server stores the device ids as a JSON array holding this one id.
		assertEquals("[\"" + regId + "\"]", host.server.table("users").get(0).get("device_ids").toString());

		synchronized (host.server) {
			// The arguments are the newsletter id, the place id and the message, as the read marks
			// and titles below show.
			host.push("7001", "1", "Double espresso week");
			// the push waits for its place under the wake lock
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		}
		AppHost.idle(800);
		// Once the server answers and the notification is posted, the wake lock is released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, posted().size());
		assertEquals("Blue Cup Coffee", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
		// The text joins the place name and the message with a colon.
		assertEquals("Blue Cup Coffee: Double espresso week", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
		TextView counter = (TextView) main.findViewById(R.id.sm_red_counter);
		assertEquals(View.VISIBLE, counter.getVisibility());
		// The red counter counts unread pushes: one now, and two after the next push.
		assertEquals("1", counter.getText().toString());

		host.push("7002", "2", "Summer salads are in");
		assertEquals(2, posted().size());
		assertEquals("2", counter.getText().toString());
		// The notification keeps the points and the due value from the server's answer for that
		// newsletter.
		assertEquals(15, AWApplication.getInstance().notifications.get(7001).getPoints());
		assertEquals("2026-03-31", AWApplication.getInstance().notifications.get(7001).getDue());
	}

	@Test
	public void theSystemNotificationOpensTheListWhoseRowsOpenThePlaceAndCloseToLeaveIt() throws Exception {
		signIn();
		host.push("7001", "1", "Double espresso week");
		host.push("7002", "2", "Summer salads are in");
		Time now = new Time();
		now.setToNow();
		// Moves the second notification (3 × 60 + 1) × 60000 ms = 181 minutes into the past, so
		// its age reads as three hours. The first notification stays recent.
		AWApplication.getInstance().notifications.get(7002).setDate(now.toMillis(true) - (3 * 60 + 1) * 60000L);

		// Sending the notification's pending intent opens the main screen on the news list.
		posted().get(1).contentIntent.send();
		BaseActivity main = (BaseActivity) host.follow();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationsFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.sm_red_counter).getVisibility());
		assertEquals("2", ((TextView) main.findViewById(R.id.sm_red_counter)).getText().toString());
		List<String> texts = host.texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Blue Cup Coffee", "Recently",
				"Double espresso week", "15 points", "Due 2026-03-31", "Green Leaf Salad Bar", "3 hours ago", "Summer salads are in")));
		ListView list = (ListView) main.findViewById(R.id.n_list);
		// The second row hides its points bar.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.n_points_bar).getVisibility());

		// Opening a row shows the place and marks the newsletter as read, both on the server and
		// in the app's copy.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle(800);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutPlaceFragment);
		assertTrue(host.texts().contains("Blue Cup Coffee"));
		assertTrue(readMark(7001));
		assertTrue(AWApplication.getInstance().notifications.get(7001).isViewed());

		main.onBackPressed();
		AppHost.idle(300);
		// Counting starts here, so only read requests from the close below are counted. Closing a
		// row marks it as read with one request and lowers the counter to 1, while the list stays
		// shown.
		AtomicInteger reads = AppHost.countRequests("/read/");
		((ListView) main.findViewById(R.id.n_list)).getChildAt(1).findViewById(R.id.n_close_notification).performClick();
		AppHost.idle(800);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationsFragment);
		assertEquals("1", ((TextView) main.findViewById(R.id.sm_red_counter)).getText().toString());
		assertTrue(readMark(7002));
		assertEquals(1, reads.get());

		// The row left is the one already opened above, so closing it sends no further read
		// request. The list then gives way to the places screen, and the counter hides at zero.
		posted().get(0).contentIntent.send();
		main = (BaseActivity) host.follow();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NotificationsFragment);
		main.findViewById(R.id.n_close_notification).performClick();
		AppHost.idle(800);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AllPlacesFragment);
		assertEquals(1, reads.get());
		assertEquals(View.GONE, main.findViewById(R.id.sm_red_counter).getVisibility());
	}

	@Test
	public void aReadThatTheServerDoesNotTakeIsTriedAFewTimes() throws Exception {
		signIn();
		host.push("7001", "1", "Double espresso week");
		posted().get(0).contentIntent.send();
		BaseActivity main = (BaseActivity) host.follow();
		// Stopping the server after the list has opened makes every read request fail.
		host.stop();
		AtomicInteger reads = AppHost.countRequests("/read/");
		ListView list = (ListView) main.findViewById(R.id.n_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppHost.idle(1500);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutPlaceFragment);
		// Four read requests fit within the wait: the first and three more tries. After them the
		// notification stays unread in the app.
		assertEquals(4, reads.get());
		assertFalse(AWApplication.getInstance().notifications.get(7001).isViewed());
	}
}
