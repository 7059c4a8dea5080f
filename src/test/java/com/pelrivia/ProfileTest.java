/*
 * Checks profile pages on a fixed screen size, so the profile grid lays out a known number of
 * tiles. Each test opens the signed-in user's own profile from the side menu, then reads the shown
 * texts through AppHost and inspects the grid, the follow-me link and the action-bar button. One
 * test reaches a friend's profile from the rating list. The other holds back server answers to
 * check what the profile allows before its data arrives. openOwnProfileAsIvan must run before
 * shown or actionBarButton, because it sets main.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelrivia.fragments.AboutPlaceFragment;
import com.pelrivia.fragments.PeopleFragment;
import com.pelrivia.fragments.ProfileFragment;
import com.pelrivia.json.Place;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileTest {
	private final AppHost host;
	/**
	 * Set by openOwnProfileAsIvan; null until then.
	 */
	private BaseActivity main;

	public ProfileTest() throws Exception {
		host = new AppHost("stubs/apiserver/data.json");
		AppHost.setLocation(55.7617, 37.6085);
	}

	@After
	public void stopServer() {
		host.stop();
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Returns the resource id the action-bar button's drawable was created from. That is the plain
	 * button on the own profile and the back arrow on a profile opened from another screen.
	 */
	private int actionBarButton() {
		ImageView button = (ImageView) main.getSupportActionBar().getCustomView().findViewById(R.id.button_ab);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Opens the first tile's place, checks its page and comes back; returns the texts shown at once. */
	private List<String> openFirstPlaceAndComeBack() {
		GridView grid = (GridView) main.findViewById(R.id.profile_grid_view);
		Place place = (Place) grid.getAdapter().getItem(0);
		// The place is read from the adapter before the click, so its title can be checked on the
		// page that opens.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppHost.idle(1000);
		assertTrue(shown() instanceof AboutPlaceFragment);
		assertTrue(host.texts().contains(place.getTitle()));
		main.getSupportFragmentManager().popBackStack();
		// Running the pop at once recreates the profile's view without idling. The texts returned
		// are therefore what it shows before any request could answer.
		main.getSupportFragmentManager().executePendingTransactions();
		return host.texts();
	}

	/** Ivan signs in and opens his own profile from the menu. */
	private void openOwnProfileAsIvan() {
		host.launch();
		host.follow();
		main = (BaseActivity) host.signInWithFacebook("fb-token-ivan");
		host.click(R.id.sm_profile);
		AppHost.idle(1000);
	}

	@Test
	public void ownProfileFromTheMenuAndAFriendsFromTheRatingWithBack() {
		openOwnProfileAsIvan();
		List<String> texts = host.texts();
		for (String text : new String[] { "Ivan Sokolov", "Moscow", "330", "3 places" }) {
			assertTrue(texts.toString(), texts.contains(text));
		}
		GridView grid = (GridView) main.findViewById(R.id.profile_grid_view);
		// Three places give eight tiles. The first tile past the places shows the default picture,
		// while the third place tile has no drawable.
		assertEquals(8, grid.getChildCount());
		ImageView pastThePlaces = (ImageView) grid.getChildAt(3).findViewById(R.id.grid_pic);
		assertEquals(R.drawable.profile_place_default_pic, shadowOf(pastThePlaces.getDrawable()).getCreatedFromResId());
		assertNull(((ImageView) grid.getChildAt(2).findViewById(R.id.grid_pic)).getDrawable());
		assertEquals(R.drawable.btn, actionBarButton());
		main.findViewById(R.id.follow_me_section).performClick();
		// Without the Facebook app installed, the follow link opens the web profile.
		assertEquals("http://facebook.com/100004000000002", shadowOf(main).getNextStartedActivity().getDataString());
		openFirstPlaceAndComeBack();
		AppHost.idle(1000);
		// Coming back from the place page keeps the place count.
		assertTrue(host.texts().contains("3 places"));

		host.click(R.id.people_btn);
		AppHost.idle(1000);
		// The tap goes to the view in the rating list that shows that name.
		AppHost.viewWithText(main.getWindow().getDecorView(), "Maria Kuznetsova").performClick();
		AppHost.idle(1000);
		texts = host.texts();
		for (String text : new String[] { "Maria Kuznetsova", "Saint Petersburg", "135", "4 places" }) {
			assertTrue(texts.toString(), texts.contains(text));
		}
		assertEquals(R.drawable.back_btn, actionBarButton());
		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		// With the Facebook app's package installed, the same link opens an app URI instead of the
		// web page.
		shadowOf(main.getPackageManager()).installPackage(facebookApp);
		main.findViewById(R.id.follow_me_section).performClick();
		assertEquals("fb://profile/100004000000003", shadowOf(main).getNextStartedActivity().getDataString());

		// shown again for the same person: what it fetched, before any answer could arrive
		texts = openFirstPlaceAndComeBack();
		assertTrue(texts.toString(), texts.contains("Maria Kuznetsova") && texts.contains("4 places"));
		assertEquals(R.drawable.back_btn, actionBarButton());
		// The back button leads to the rating list the profile was opened from.
		main.getSupportActionBar().getCustomView().findViewById(R.id.button_ab).performClick();
		AppHost.idle(500);
		assertTrue(shown() instanceof PeopleFragment);
	}

	@Test
	public void ownProfileWaitingForItsAnswersOpensNothingAndThenCountsItsPlacesOnce() {
		openOwnProfileAsIvan();
		GridView grid = (GridView) main.findViewById(R.id.profile_grid_view);
		// Requests made inside this block get no answer until it ends, and the asserts below rely
		// on that.
		synchronized (host.server) {
			// back in the app twice while the server is slow: the own profile is fetched anew
			host.leaveAndReturn();
			main.findViewById(R.id.follow_me_section).performClick();
			// While the profile has not loaded, the follow link starts nothing.
			assertNull(shadowOf(main).getNextStartedActivity());
			grid.performItemClick(grid.getChildAt(0), 0, 0);
			AppHost.idle(300);
			// A tile click opens no place page in the meantime.
			assertTrue(shown() instanceof ProfileFragment);
			host.leaveAndReturn();
		}
		AppHost.idle(1500);
		List<String> texts = host.texts();
		// Once both fetches answer, the place count shows once and is not doubled.
		assertTrue(texts.toString(), texts.contains("Ivan Sokolov") && texts.contains("3 places"));
		openFirstPlaceAndComeBack();
	}
}
