/*
 * Tests the people screen: the constructor signs in with a Facebook token against the shared stub
 * data, opens the people screen and idles so the list loads, and rows() reads the pull-to-refresh
 * list as text. The invite button toggles between the in-app rating list and Facebook friends who
 * are not yet users. The search field filters whichever list is shown and keeps its text across
 * the toggle. A tip posted straight to the stub server, followed by a pull to refresh, shows that
 * the list reloads from the server.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrivia.util.NetworkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	private final AppHost host;
	/**
	 * Both tests look up the list, the search field and the bottom bar in this activity.
	 */
	private BaseActivity main;

	public PeopleTest() throws Exception {
		host = new AppHost("stubs/apiserver/data.json");
		AppHost.setLocation(55.7617, 37.6085);
		host.launch();
		host.follow();
		main = (BaseActivity) host.signInWithFacebook("fb-token-ivan");
		host.click(R.id.people_btn);
		AppHost.idle(1000);
	}

	@After
	public void stopServer() {
		host.stop();
	}

	/**
	 * The pull-to-refresh wrapper holds the real ListView, which is what gets read.
	 */
	private ListView list() {
		return ((PullToRefreshListView) main.findViewById(R.id.pull_to_refresh__list)).getRefreshableView();
	}

	/** Each shown row as its name followed by its numbers. */
	private List<String> rows(int... numberIds) {
		// Idling lets filter and adapter changes reach the views before they are read.
		AppHost.idle(300);
		List<String> rows = new ArrayList<String>();
		// Only children currently laid out are read, not every adapter item.
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			// Children without a name view, such as the header at index 0, are skipped.
			if (row.findViewById(R.id.pf_name) == null) {
				continue;
			}
			String text = ((TextView) row.findViewById(R.id.pf_name)).getText().toString();
			for (int id : numberIds) {
				// The numbers are added in the order of numberIds, separated by spaces.
				text += " " + ((TextView) row.findViewById(id)).getText();
			}
			rows.add(text);
		}
		return rows;
	}

	private void type(String text) {
		((EditText) main.findViewById(R.id.pf_search_friends)).setText(text);
	}

	@Test
	public void ratingListInRatingOrderFilteredByNameWhileTyping() throws Exception {
		// The columns are rating, advices, places and rewards, and the rows come in rating order:
		// 260 before 135.
		int[] numbers = { R.id.pf_rating, R.id.pf_advices, R.id.pf_places, R.id.pf_rewards };
		assertEquals(Arrays.asList("Anna Petrova 260 2 5 1", "Maria Kuznetsova 135 3 4 2"), rows(numbers));
		// Matching ignores case and works anywhere in the name, so "RIA" and "pet" each leave one
		// row.
		type("RIA");
		assertEquals(Arrays.asList("Maria Kuznetsova 135 3 4 2"), rows(numbers));
		type("pet");
		assertEquals(Arrays.asList("Anna Petrova 260 2 5 1"), rows(numbers));
		type("x");
		assertEquals(Arrays.asList(), rows(numbers));
		type("");
		assertEquals(2, rows().size());
		// Toggling the invite list twice with a filter typed returns to the rating list with the
		// filter still applied.
		type("Kuznetsova ");
		host.click(R.id.pf_invite_btn);
		AppHost.idle(1000);
		host.click(R.id.pf_invite_btn);
		assertEquals(Arrays.asList("Maria Kuznetsova 135 3 4 2"), rows(numbers));

		// Maria leaves a tip meanwhile: the list pulled shows it
		HttpURLConnection tip = (HttpURLConnection) new URL(NetworkManager.SERVER_URL + "/api/rewards/101/comments/").openConnection();
		tip.setRequestMethod("POST");
		tip.setRequestProperty("Authorization", "ApiKey maria.kuznetsova:1d4f7a2c9e8b4b6a9c3d5e7f1a2b3c33");
		tip.setRequestProperty("Content-Type", "application/json");
		tip.setDoOutput(true);
		tip.getOutputStream().write("{\"comment_text\": \"Try the cappuccino\"}".getBytes("UTF-8"));
		assertEquals(201, tip.getResponseCode());
		// The pull reloads the list, and the tip count goes from 3 to 4.
		AppHost.pull(main.findViewById(R.id.pull_to_refresh__list));
		assertEquals(Arrays.asList("Maria Kuznetsova 135 4 4 2"), rows(numbers));

		// back to the places: the bottom bar marks Places
		main.onBackPressed();
		AppHost.idle(300);
		// The first child of each bottom-bar button is its marker; only the Places marker is
		// visible.
		assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.all_places_btn)).getChildAt(0).getVisibility());
		assertEquals(View.INVISIBLE, ((ViewGroup) main.findViewById(R.id.people_btn)).getChildAt(0).getVisibility());
	}

	@Test
	public void inviteButtonSwitchesToFacebookFriendsWhoseInviteOpensTheRequestDialog() {
		host.click(R.id.pf_invite_btn);
		AppHost.idle(1000);
		// Only the friend who isn't a user is listed.
		assertEquals(Arrays.asList("Pavel Morozov"), rows());
		// Child 1 is used because index 0 is the header.
		list().getChildAt(1).findViewById(R.id.pfe_invite_btn).performClick();
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("apprequests", dialog.getAction());
		assertEquals("100004000000102", dialog.getParams().getString("to"));
		// The message is the invite template with #name# replaced by the signed-in user's name.
		assertEquals(main.getString(R.string.pf_invite_msg).replace("#name#", "Ivan Sokolov"),
				dialog.getParams().getString("message"));
		dialog.dismiss();
		type("pav");
		assertEquals(Arrays.asList("Pavel Morozov"), rows());
		host.click(R.id.pf_invite_btn);
		// Back on the rating list the "pav" filter is kept and matches nobody; clearing it shows
		// both users.
		assertEquals(Arrays.asList(), rows());
		type("");
		assertEquals(Arrays.asList("Anna Petrova", "Maria Kuznetsova"), rows());
	}
}
