/*
 * Tests the place screen, reached from the list or from a deep link, along with its like and call
 * buttons. The constructor sets a fixed location before any launch. openBlueCupFromTheList
 * launches, signs in and clicks the list row for the first place. started() pops the next intent
 * the current activity launched, so each call consumes one. Like tests switch between installing
 * the Facebook app and not, then use leaveAndReturn to come back to the place screen, where the
 * reward dialog appears.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrivia.json.Place;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
	private final AppHost host;

	public PlaceTest() throws Exception {
		host = new AppHost("stubs/apiserver/data.json");
		AppHost.setLocation(55.7617, 37.6085);
	}

	@After
	public void stopServer() {
		host.stop();
	}

	/**
	 * Each call takes the intent off the queue, so two calls in a row see two different launches.
	 */
	private Intent started() {
		return shadowOf(host.current).getNextStartedActivity();
	}

	/** Ivan (60 points at Blue Cup Coffee) opens it from the list. */
	private void openBlueCupFromTheList() {
		host.launch();
		host.follow();
		host.signInWithFacebook("fb-token-ivan");
		ListView list = ((PullToRefreshListView) host.current.findViewById(R.id.pull_to_refresh__list)).getRefreshableView();
		// Adapter position 1 holds the place, and the click uses that same position.
		assertEquals("Blue Cup Coffee", ((Place) list.getAdapter().getItem(1)).getTitle());
		list.performItemClick(list.getChildAt(1), 1, 0);
		AppHost.idle(1000);
	}

	@Test
	public void aListRowOpensThePlaceWithItsTextsHotHoursFriendsAndRewardsByPoints() {
		openBlueCupFromTheList();
		assertEquals("Blue Cup Coffee", host.text(R.id.ap_company_name));
		// A long description is cut and ends in " ...".
		assertEquals("Specialty coffee, fresh pastries and a ...", host.text(R.id.ap_place_description));
		assertEquals("12 Tverskaya St, Moscow", host.text(R.id.ap_place_address));
		assertEquals("60", host.text(R.id.ap_blue_points_number));
		assertEquals("15", host.text(R.id.ap_available_points_number));
		assertEquals("2026-03-31", host.text(R.id.ap_available_before));
		assertEquals("During Mo/Tu/We/Th/Fr from 08:00 to 10:00", host.text(R.id.ap_hot_badge_inscription));
		assertEquals("+5", host.text(R.id.ap_hot_badge_number));
		assertEquals("2 friends have been here", host.text(R.id.ap_people_number));
		assertTrue(host.texts().containsAll(java.util.Arrays.asList("Anna", "Maria")));
		assertEquals(3, ((ViewGroup) host.current.findViewById(R.id.fb_friend_list)).getChildCount());

		ViewGroup rewards = (ViewGroup) host.current.findViewById(R.id.ap_reward_container);
		List<String> rows = new ArrayList<String>();
		// Each row gives the title, user points over the reward's cost, and switcher child 1 once
		// the points cover the cost: 60 ≥ 30 and 60 ≥ 50 give 1, 60 < 150 gives 0.
		for (int i = 0; i < rewards.getChildCount(); i++) {
			View row = rewards.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.reward_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.reward_points_AN)).getText() + " enough="
					+ ((ImageSwitcher) row.findViewById(R.id.circle_IS)).getDisplayedChild());
		}
		assertEquals("[Croissant with any drink 60/30 enough=1, Free cappuccino 60/50 enough=1, "
				+ "Coffee beans 250 g 60/150 enough=0]", rows.toString());

		View likeRow = rewards.getChildAt(2);
		likeRow.findViewById(R.id.reward_like_btn).performClick();
		AppHost.idle(500);
		// The row is looked up again after idling rather than reusing likeRow, and its count and
		// switcher show the like.
		assertEquals("1", ((TextView) rewards.getChildAt(2).findViewById(R.id.reward_likes_count)).getText());
		assertEquals(1, ((ImageSwitcher) rewards.getChildAt(2).findViewById(R.id.reward_likes_IS)).getDisplayedChild());

		// Tapping the address opens the map fragment in the same container.
		host.click(R.id.ap_place_address);
		assertTrue(((BaseActivity) host.current).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container) instanceof com.pelrivia.fragments.AWMapFragment);
	}

	@Test
	public void likingAsAFacebookUserOpensThePageAndGivesThePointsOnce() {
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(AppHost.app().getPackageManager()).installPackage(facebook);
		openBlueCupFromTheList();
		assertEquals("Like and get 10 points", host.text(R.id.ap_like_btn_inscr));

		host.click(R.id.ap_like_btn);
		AppHost.idle(700);
		assertEquals("fb://page/310000000000001", started().getDataString());
		// Coming back to the app is what triggers the reward dialog.
		host.leaveAndReturn();
		assertEquals("Thanks for liking Blue Cup Coffee! You got 10 points.", AppHost.dialogText(R.id.dialog_neutral_text));
		AppHost.dialogClick(R.id.dialog_ok);
		// 60 + 10 = 70, and the first reward row now reads 70/30.
		assertEquals("70", host.text(R.id.ap_blue_points_number));
		assertEquals("70/30", ((TextView) host.current.findViewById(R.id.ap_reward_container)
				.findViewById(R.id.reward_points_AN)).getText());
		// After the refresh each friend's name appears once in the friend list.
		assertEquals(1, Collections.frequency(host.texts(), "Anna"));

		// A second like opens the page again but gives no points, and the total stays at 70.
		host.click(R.id.ap_like_btn);
		AppHost.idle(700);
		assertEquals("fb://page/310000000000001", started().getDataString());
		host.leaveAndReturn();
		assertEquals("You have already liked this place.", AppHost.dialogText(R.id.dialog_neutral_text));
		assertEquals("70", host.text(R.id.ap_blue_points_number));

		// an address that ends in the page's id opens that page with no Graph lookup
		com.pelrivia.util.NetworkManager.FB_GRAPH_URL = com.pelrivia.util.NetworkManager.SERVER_URL + "/no-graph";
		host.openLink("http://rewards.example/places/9/");
		host.click(R.id.ap_like_btn);
		assertEquals("fb://page/310000000000009", started().getDataString());
	}

	@Test
	public void aDeepLinkOpensThePlaceAndAVkUserLikesAfterAFacebookLogin() {
		// The deep link opens before sign-in, and the place screen follows the VK sign-in.
		host.openLink("http://rewards.example/places/2/");
		host.signInWithVk("20000004");
		assertEquals("Green Leaf Salad Bar", host.text(R.id.ap_company_name));
		// This place has no hot hours, so their container is GONE.
		assertEquals(View.GONE, host.current.findViewById(R.id.ap_hot_hours_container).getVisibility());
		assertEquals("Free smoothie", ((TextView) host.current.findViewById(R.id.ap_reward_container)
				.findViewById(R.id.reward_title)).getText());

		host.click(R.id.ap_like_btn);
		// A VK user has to open a Facebook session before liking.
		assertTrue(com.facebook.Session.getActiveSession().isOpened());
		// Without the Facebook app the like opens the page's web address.
		assertEquals("https://www.facebook.com/greenleafsalads/", started().getDataString());
		host.leaveAndReturn();
		assertEquals("Thanks for liking Green Leaf Salad Bar! You got 5 points.", AppHost.dialogText(R.id.dialog_neutral_text));
		// The 5 points awarded are the user's whole total here.
		assertEquals("5", host.text(R.id.ap_blue_points_number));
	}

	@Test
	public void theCallButtonDialsOnlyAValidNumberOnATelephone() {
		host.openLink("http://rewards.example/places/2/");
		host.signInWithFacebook("fb-token-anna");
		host.click(R.id.ap_call_place_btn);
		assertEquals("Call +7 (495) 123-45-67", AppHost.dialogText(R.id.dialog_2_btns_text));
		AppHost.dialogClick(R.id.dialog_2_btns_ok);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the number exactly as shown, with spaces and brackets.
		assertEquals("tel:+7 (495) 123-45-67", dial.getData().toString());

		host.openLink("http://rewards.example/places/5/");
		assertEquals("Page & Quill Books", host.text(R.id.ap_company_name));
		host.click(R.id.ap_call_place_btn);
		// A place with no phone number gets a toast instead of the dialog.
		assertEquals("This place has no phone number", ShadowToast.getTextOfLatestToast());

		TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		host.click(R.id.ap_call_place_btn);
		// The device check runs before the number check, since the same phoneless place now gets
		// the no-calls toast.
		assertEquals("This device can't make calls", ShadowToast.getTextOfLatestToast());
	}
}
