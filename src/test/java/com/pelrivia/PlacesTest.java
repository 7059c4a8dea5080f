/*
 * Signs a user in against a stub API server built from a JSON data file, then checks the places
 * screen through its child fragment: the paged popular list, the visited-places list, search and
 * the map. Each test drives the UI through AppHost and then polls with await, which idles the main
 * looper, until the shown fragment and its adapter reach the expected state. shown, titles and row
 * read that state without depending on which rows are laid out. While views are missing they
 * return empty results, so polling never throws. The device location is fixed before each test,
 * and every test stops its server afterwards.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrivia.fragments.AWMapFragment;
import com.pelrivia.fragments.AboutPlaceFragment;
import com.pelrivia.fragments.AllPlacesFragment;
import com.pelrivia.fragments.MyPlacesFragment;
import com.pelrivia.fragments.PopularFragment;
import com.pelrivia.fragments.ProfileFragment;
import com.pelrivia.json.Place;
import com.pelrivia.util.NetworkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The places screen (AllPlacesFragment) as BaseActivity shows it after a sign-in: the popular and
 * my-places lists, search and the map.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	/**
	 * JUnit builds a new instance for every test, so each test gets its own AppHost over the same
	 * data file.
	 */
	private final AppHost host;

	public PlacesTest() throws Exception {
		// The stub data file is the single source of every place, user and count asserted below.
		host = new AppHost("stubs/apiserver/data.json");
		// About 520 m south of Blue Cup Coffee (12 Tverskaya St).
		AppHost.setLocation(55.7570, 37.6085);
	}

	@After
	public void stopServer() {
		// Runs after every test, including one that failed, so no server outlives its test.
		host.stop();
	}

	private BaseActivity signInAsAnna() {
		// Launches the app, follows on from the first screen and signs in with a Facebook token.
		// The wait on initPlacesVisited makes sure the visited places are known before any list is
		// checked.
		host.launch();
		host.follow();
		host.signInWithFacebook("fb-token-anna");
		await(() -> AWApplication.getInstance().initPlacesVisited);
		return (BaseActivity) host.current;
	}

	/** Runs the main looper until the condition holds (at most 15 s). */
	private static void await(BooleanSupplier condition) {
		// The condition is tested before each 100 ms step, so one that is already true costs no
		// idling. After 150 steps the final check is asserted, so a timeout fails the test instead
		// of letting it go on.
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			AppHost.idle(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Fragment shown(BaseActivity main) {
		// The places screen is found by its class-name tag. Null comes back while it or its view
		// does not exist yet, so await conditions can call this during start-up and during
		// fragment swaps.
		Fragment all = main.getSupportFragmentManager().findFragmentByTag(AllPlacesFragment.class.getName());
		return all == null || all.getView() == null ? null
				: all.getChildFragmentManager().findFragmentById(R.id.place_fragment_container);
	}

	private static ListView listOf(Fragment list) {
		// The pull-to-refresh widget wraps the real ListView, which getRefreshableView hands back.
		return ((PullToRefreshListView) list.getView().findViewById(R.id.pull_to_refresh__list)).getRefreshableView();
	}

	private static List<String> titles(Fragment list) {
		List<String> titles = new ArrayList<String>();
		// Null, viewless and map fragments give an empty list, so a condition waiting for a list
		// can run while the map is shown.
		if (list != null && list.getView() != null && !(list instanceof AWMapFragment)) {
			// The list's adapter is a HeaderViewListAdapter; the wrapped adapter holds only the
			// Place items, without header rows.
			ListAdapter adapter = ((HeaderViewListAdapter) listOf(list).getAdapter()).getWrappedAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				titles.add(((Place) adapter.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	private static View row(ListView list, int index) {
		// index counts data rows only, so the header count is added to it. A fresh view is built
		// with no convertView, so the result does not depend on which rows are on screen.
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The list comes to rest with the given row in view, as after a fling. */
	private static void scrollTo(ListView list, int position) {
		// setSelection alone does not move the rows. Measuring and laying out at the list's
		// current size applies it before the scroll listener is told the list is idle.
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// The idle state goes straight to the registered scroll listener, which reacts to the list
		// coming to rest; here that loads the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void popularShowsTheNearestFirstLoadsTheNextPageUpToTheTotalAndRefreshes() {
		BaseActivity main = signInAsAnna();
		// The first page holds 20 places. The wait also covers the swap from the initial fragment
		// to the popular one.
		await(() -> shown(main) instanceof PopularFragment && titles(shown(main)).size() == 20);
		Fragment popular = shown(main);
		ListView list = listOf(popular);
		assertEquals("Blue Cup Coffee", titles(popular).get(0));
		View blueCup = row(list, 0);
		// The 0.5 km follows from the location set in the constructor.
		assertEquals("0.5 km", text(blueCup, R.id.distance_to_place));
		assertEquals("Specialty coffee, fresh pastries and ...", text(blueCup, R.id.place_description));
		assertEquals("Network of 5 addresses", text(blueCup, R.id.place_address));
		// The first place shows both badges and the third shows neither, so both outcomes of the
		// row's badge logic are checked.
		assertEquals(View.VISIBLE, blueCup.findViewById(R.id.hot_hours_badge).getVisibility());
		assertEquals(View.VISIBLE, blueCup.findViewById(R.id.reward_badge).getVisibility());
		assertEquals("2", text(blueCup, R.id.likes_count));
		ViewGroup tiles = (ViewGroup) blueCup.findViewById(R.id.fb_friend_list);
		assertEquals(3, tiles.getChildCount());
		assertEquals("Ivan", text(tiles.getChildAt(0), R.id.fb_name));
		View freshJuice = row(list, 2);
		assertEquals("14 Tverskaya St, Moscow", text(freshJuice, R.id.place_address));
		assertEquals(View.GONE, freshJuice.findViewById(R.id.hot_hours_badge).getVisibility());
		assertEquals(View.GONE, freshJuice.findViewById(R.id.reward_badge).getVisibility());

		// Position 20 is past the last row of the first page. The stub total is 26, so the next
		// page adds 6 and the list stops there.
		scrollTo(list, 20);
		await(() -> titles(popular).size() == 26);
		// A set of the titles also has 26 entries, so no place was added twice.
		assertEquals(26, new HashSet<String>(titles(popular)).size());

		scrollTo(list, 0);
		// A pull refresh replaces the loaded pages with a fresh first page, and the app's shared
		// places list shrinks to 20 along with it.
		AppHost.pull(popular.getView().findViewById(R.id.pull_to_refresh__list));
		await(() -> titles(popular).size() == 20);
		assertEquals(20, AWApplication.getInstance().places.size());
		// a next page that fails is asked again by the next scroll
		String server = NetworkManager.SERVER_URL;
		// The suffix makes the next-page request fail. SERVER_URL is static and shared, so it must
		// be restored before the retry below.
		NetworkManager.SERVER_URL = server + "/away";
		scrollTo(list, 20);
		AppHost.idle(500);
		NetworkManager.SERVER_URL = server;
		// The retry loads the same 6 places, so the failed request did not mark its page as
		// loaded.
		scrollTo(list, 20);
		await(() -> titles(popular).size() == 26);

		// The header count is the position of the first data row, so this opens the first place.
		// The place reaches the place page as a serializable argument.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutPlaceFragment);
		Place opened = (Place) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments()
				.getSerializable(AboutPlaceFragment.PLACE_KEY);
		assertEquals("Blue Cup Coffee", opened.getTitle());
		main.onBackPressed();
		// After back, the list again holds all 26 rows instead of only a first page.
		await(() -> titles(shown(main)).size() == 26);
		((ViewGroup) row(listOf(shown(main)), 0).findViewById(R.id.fb_friend_list)).getChildAt(1).performClick();
		// The second friend tile opens that person's profile, whose id comes in the profileIdKey
		// argument.
		await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProfileFragment);
		assertEquals("3", main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments()
				.getString("profileIdKey"));
	}

	@Test
	public void myPlacesListsTheVisitedPlacesWithTheUsersPointsAndTheirCount() {
		BaseActivity main = signInAsAnna();
		await(() -> shown(main) instanceof PopularFragment);
		// The counter on the places screen and the one in the side menu both show the five visited
		// places.
		assertEquals("5", text(shown(main).getParentFragment().getView(), R.id.my_places_counter_number));
		assertEquals("5", text(main.getWindow().getDecorView(), R.id.sm_my_places_counter));
		host.click(R.id.sm_my_places);
		// Only visited places are listed, in the order asserted below.
		await(() -> shown(main) instanceof MyPlacesFragment && titles(shown(main)).size() == 5);
		assertEquals(List.of("Blue Cup Coffee", "Green Leaf Salad Bar", "Sweet Tooth Ice Cream", "Samovar Tea House",
				"Page & Quill Books"), titles(shown(main)));
		View blueCup = row(listOf(shown(main)), 0);
		assertEquals(View.VISIBLE, blueCup.findViewById(R.id.discount_badge).getVisibility());
		// A row in the visited list shows the discount badge together with 120 points.
		assertEquals("120", text(blueCup, R.id.discount_points));

		// the menu's My places shows once: a place opened from Popular goes back to Popular
		host.click(R.id.left_btn);
		// left_btn switches to the popular list; its first page of 20 shows the switch is done.
		await(() -> titles(shown(main)).size() == 20);
		listOf(shown(main)).performItemClick(null, 1, 0);
		await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutPlaceFragment);
		main.onBackPressed();
		// This is a fixed idle rather than await, because the check is that the fragment does not
		// change. The time lets any switch to My places happen before the assert.
		AppHost.idle(1000);
		// The fragment's string is the failure message, naming what was shown instead.
		assertTrue(String.valueOf(shown(main)), shown(main) instanceof PopularFragment);
		host.click(R.id.sm_my_places);
		await(() -> shown(main) instanceof MyPlacesFragment);
	}

	@Test
	public void aUserWithNoVisitsSeesTheEmptyStateWhoseButtonShowsPopular() {
		host.launch();
		// The splash activity is kept, because the VK login's result goes back to it.
		android.app.Activity splash = host.follow();
		host.click(R.id.vk_login_btn);
		// The VK login screen's content holds a WebView as its first child.
		WebView webView = (WebView) ((ViewGroup) host.follow().findViewById(android.R.id.content)).getChildAt(0);
		// A page start at the redirect address, with the token in its fragment, is how the login
		// screen learns of success. The user_id selects the stub user who has no visits.
		shadowOf(webView).getWebViewClient().onPageStarted(webView,
				"https://oauth.vk.com/blank.html#access_token=vk-t&expires_in=0&user_id=20000004", null);
		// Handing the login result to the splash moves the app on to the main screen.
		BaseActivity main = (BaseActivity) host.returnResult(splash);
		await(() -> AWApplication.getInstance().initPlacesVisited && shown(main) != null);
		// center_btn shows the user's own places, which for this user means the empty state.
		host.click(R.id.center_btn);
		await(() -> main.findViewById(R.id.see_nearby_places_button) != null);
		assertEquals("0", text(main.getWindow().getDecorView(), R.id.my_places_counter_number));
		// The empty state hides the list itself rather than showing it with no rows.
		assertEquals(View.GONE, shown(main).getView().findViewById(R.id.pull_to_refresh__list).getVisibility());
		host.click(R.id.see_nearby_places_button);
		await(() -> shown(main) instanceof PopularFragment && titles(shown(main)).size() == 20);
		// After the empty state's button is pressed, the left tab is marked as the current one.
		assertEquals(View.VISIBLE, main.findViewById(R.id.left_btn).findViewById(R.id.bg_rect).getVisibility());

		// still empty after a return to the app; a visit later, the next return shows it alone
		host.click(R.id.center_btn);
		await(() -> main.findViewById(R.id.see_nearby_places_button) != null);
		// Coming back while the user still has no visits keeps the empty state.
		host.leaveAndReturn();
		// The visit is recorded straight through NetworkManager with a null callback, as if from
		// another device. The screen learns of it only on the next return.
		NetworkManager.visitPlace(main, "bluecup-7f3a21", "55.7617", "37.6085", false, null);
		AppHost.idle(500);
		host.leaveAndReturn();
		// One visited place now shows, the list is visible again and the empty state's button is
		// gone.
		await(() -> titles(shown(main)).size() == 1);
		assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.pull_to_refresh__list).getVisibility());
		assertEquals(null, main.findViewById(R.id.see_nearby_places_button));
	}

	@Test
	public void searchShowsOnlyTheMatchingPlacesAndFromTheMapOpensPopularFirst() {
		BaseActivity main = signInAsAnna();
		await(() -> titles(shown(main)).size() == 20);
		// The search bar belongs to the main activity, not to the list fragment.
		EditText search = (EditText) main.findViewById(R.id.search_bar_edit_text);
		// Upper-case input still matches, so the match ignores case.
		search.setText("JUICE");
		host.click(R.id.search_btn);
		await(() -> titles(shown(main)).equals(List.of("Fresh Juice Bar")));
		// This word is in neither result's title, so the search also looks beyond titles.
		search.setText("sauna");
		host.click(R.id.search_btn);
		await(() -> titles(shown(main)).equals(List.of("Lotus Spa", "Iron Gym")));
		search.setText("zzz");
		host.click(R.id.search_btn);
		// A query with no match shows an empty list, not the previous results.
		await(() -> titles(shown(main)).isEmpty());
		search.setText("");
		host.click(R.id.search_btn);
		// An empty query brings back the unfiltered first page.
		await(() -> titles(shown(main)).size() == 20);
		PullToRefreshListView pullToRefresh = (PullToRefreshListView) shown(main).getView().findViewById(R.id.pull_to_refresh__list);
		AppHost.pull(pullToRefresh);
		// The wait ends only once the refresh has stopped its spinner.
		await(() -> !pullToRefresh.isRefreshing());

		host.click(R.id.right_btn);
		await(() -> shown(main) instanceof AWMapFragment);
		search.setText("tea");
		// A search from the keyboard while the map is shown first brings back the popular list and
		// then filters it.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		await(() -> shown(main) instanceof PopularFragment);
		await(() -> titles(shown(main)).equals(List.of("Samovar Tea House")));
	}

	@Test
	public void theMapShowsEachLocationJoinsNearPlacesAndOpensAPlaceFromItsInfoWindow() {
		BaseActivity main = signInAsAnna();
		host.click(R.id.right_btn);
		// The wait needs markers as well as the map fragment, since the map is filled only after
		// places arrive.
		await(() -> shown(main) instanceof AWMapFragment && ((AWMapFragment) shown(main)).getMap().getMarkers().size() > 0);
		GoogleMap map = ((AWMapFragment) shown(main)).getMap();
		// The camera starts at the device location set in the constructor.
		assertEquals(55.7570, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(37.6085, map.getCameraPosition().target.longitude, 1e-9);
		int moscowLocations = 0;
		Marker tverskaya = null;
		Marker lotusSpa = null;
		for (Marker marker : map.getMarkers()) {
			// A latitude below 57 separates the Moscow markers from those further north in the
			// data.
			if (marker.getPosition().latitude < 57) {
				// A marker whose title is a number is a cluster of that many places; any other
				// marker counts as one.
				moscowLocations += marker.getTitle().matches("\\d+") ? Integer.parseInt(marker.getTitle()) : 1;
			}
			// The cluster is found by its position, since its title is a count and not a name.
			if (Math.abs(marker.getPosition().latitude - 55.761925) < 1e-9) {
				tverskaya = marker;
			}
			if ("Lotus Spa".equals(marker.getTitle())) {
				lotusSpa = marker;
			}
		}
		// Every Moscow address in the data; Blue Cup Coffee and Fresh Juice Bar (50 m apart) as one cluster.
		assertEquals(19, moscowLocations);
		assertEquals("2", tverskaya.getTitle());
		// the map's load of every place is over, and its last redraw done
		await(() -> !AWApplication.getInstance().loadingPlaces);
		// Waits out the map's redraw after the full load, which can replace markers. The loop
		// below therefore finds the marker again instead of keeping the earlier reference.
		AppHost.idle(5500);
		for (Marker marker : map.getMarkers()) {
			lotusSpa = "Lotus Spa".equals(marker.getTitle()) ? marker : lotusSpa;
		}
		map.clickMarker(lotusSpa);
		View window = map.getShownInfoWindow();
		// Ten more seconds of idling must leave the same info window open, so no later redraw
		// closes it.
		AppHost.idle(10000);
		assertEquals(window, map.getShownInfoWindow());
		assertEquals("Lotus Spa", text(window, R.id.popup_place_name));
		assertEquals("Spa", text(window, R.id.popup_place_type));
		assertEquals("8 Petrovka St, Moscow", text(window, R.id.popup_address));
		// Clicking the info window opens that place's page, with the place as its argument.
		window.performClick();
		await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutPlaceFragment);
		Place opened = (Place) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments()
				.getSerializable(AboutPlaceFragment.PLACE_KEY);
		assertEquals("Lotus Spa", opened.getTitle());

		// Back makes the map's view anew: its new map is set up at the device's location as the first one was
		main.onBackPressed();
		// The map on return must be a new instance and must have markers again before it is
		// checked.
		await(() -> shown(main) instanceof AWMapFragment && ((AWMapFragment) shown(main)).getMap() != map
				&& ((AWMapFragment) shown(main)).getMap().getMarkers().size() > 0);
		GoogleMap again = ((AWMapFragment) shown(main)).getMap();
		assertEquals(55.7570, again.getCameraPosition().target.latitude, 1e-9);
		assertEquals(37.6085, again.getCameraPosition().target.longitude, 1e-9);
		// The place opened from the map is among the new map's markers.
		assertTrue(again.getMarkers().stream().anyMatch(marker -> "Lotus Spa".equals(marker.getTitle())));
	}
}
