/*
 * Opens place pages from links, signs in and checks reward pages: comments shown newest first and
 * paged by scrolling, the use dialog and the server's answers to it, and sharing after a use. The
 * helpers click through views on AppHost's current activity and read dialogs. shares asks the stub
 * server for a reward's share count. The clock is set to the present, so ages computed from
 * System.currentTimeMillis match what the page shows.
 */
package com.pelrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrivia.fragments.RewardFragment;
import com.pelrivia.fragments.ShareRewardFragment;
import com.pelrivia.json.Place;
import com.pelrivia.util.NetworkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {
	private final AppHost host;

	public RewardTest() throws Exception {
		host = new AppHost("stubs/apiserver/data.json");
		// Comment ages below are checked against the real current time, so the app's clock has to
		// be at the present too.
		AppHost.setClockToNow();
		AppHost.setLocation(55.7617, 37.6085);
	}

	@After
	public void stopServer() {
		host.stop();
	}

	private Fragment shown() {
		// The page in the main container of whichever activity AppHost holds at the moment.
		return ((BaseActivity) host.current).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Opens the reward shown in the given row of the place page (rows by points). */
	private void openReward(int row) {
		((ViewGroup) host.current.findViewById(R.id.ap_reward_container)).getChildAt(row).performClick();
		// The idle lets the reward page load before the check.
		AppHost.idle(1000);
		assertTrue(shown() instanceof RewardFragment);
	}

	private List<String> comments() {
		ViewGroup section = (ViewGroup) host.current.findViewById(R.id.r_comments_section);
		List<String> comments = new ArrayList<String>();
		for (int i = 0; i < section.getChildCount(); i++) {
			// Each entry pairs a comment's text with its age, in the order shown.
			comments.add(((TextView) section.getChildAt(i).findViewById(R.id.r_comment_text)).getText() + " | "
					+ ((TextView) section.getChildAt(i).findViewById(R.id.r_comment_age)).getText());
		}
		return comments;
	}

	private void useReward() {
		// Opens the confirmation dialog, checks its title and confirms.
		host.click(R.id.r_use_btn);
		assertEquals("Use this reward?", AppHost.dialogText(R.id.dialog_2_btns_title));
		AppHost.dialogClick(R.id.dialog_2_btns_ok);
	}

	@Test
	public void theRewardPageShowsCommentsNewestFirstAndPostsOnlyNonEmptyOnes() {
		// The link is opened before the sign-in, and the sign-in then lands on that place's page.
		host.openLink("http://rewards.example/places/1/");
		host.signInWithFacebook("fb-token-anna");
		openReward(1);
		assertEquals("Free cappuccino", host.text(R.id.r_reward_title));
		assertEquals("Blue Cup Coffee", host.text(R.id.r_place_title));
		assertEquals("120/50", host.text(R.id.reward_points_AN));
		long now = System.currentTimeMillis();
		// Each expected age is the number of whole days from a fixed stub timestamp to now, so the
		// check holds on whatever day the test runs.
		assertEquals("[Ask for the large one! | " + TimeUnit.MILLISECONDS.toDays(now - 1731319200000L) + " days ago, "
				+ "Took it with oat milk, no extra charge. | " + TimeUnit.MILLISECONDS.toDays(now - 1730887200000L) + " days ago, "
				+ "Best cappuccino on Tverskaya, and it really was free. | "
				+ TimeUnit.MILLISECONDS.toDays(now - 1730455200000L) + " days ago]", comments().toString());

		host.click(R.id.r_add_comment_btn);
		// An empty comment shows a toast and is not posted, so the list keeps its three comments.
		assertEquals("Can't post an empty comment", ShadowToast.getTextOfLatestToast());
		EditText comment = (EditText) host.current.findViewById(R.id.r_leave_comment_text);
		comment.setText("Great");
		host.click(R.id.r_add_comment_btn);
		AppHost.idle(700);
		// The new comment is shown on top as Recently, the list grows to four and the field is
		// cleared.
		assertEquals("Great | Recently", comments().get(0));
		assertEquals(4, comments().size());
		assertEquals("", comment.getText().toString());
		comment.setText("See you");
		// The keyboard's Done action posts in the same way as the button.
		comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppHost.idle(1000);
		assertEquals("[See you | Recently, Great | Recently]", comments().subList(0, 2).toString());

		host.click(R.id.likes_block);
		// After liking, the count reads 3, the image switches to its second child and three friend
		// tiles are shown.
		assertEquals("3", host.text(R.id.reward_likes_count));
		assertEquals(1, ((ImageSwitcher) host.current.findViewById(R.id.reward_likes_IS)).getDisplayedChild());
		assertEquals(3, ((ViewGroup) host.current.findViewById(R.id.fb_friend_list)).getChildCount());
	}

	@Test
	public void scrollingToTheEndAddsTheOlderCommentsOnceEach() {
		host.openLink("http://rewards.example/places/1/");
		host.signInWithFacebook("fb-token-anna");
		for (int i = 1; i <= 22; i++) {
			// The comments are posted straight through NetworkManager with no callback. Together
			// with the three in the stub data they make 25.
			NetworkManager.postRewardComment(host.current, "101", "Comment " + i, null);
		}
		AppHost.idle(1500);
		// Opening the link again loads the page with the new comments.
		host.openLink("http://rewards.example/places/1/");
		openReward(1);
		// Only the newest 20 come at first.
		assertEquals(20, comments().size());
		ScrollView scrollView = (ScrollView) host.current.findViewById(R.id.reward_scrollview);
		scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight());
		// A touch after scrolling to the bottom brings the older ones: 25 - 20 = 5 more.
		scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		AppHost.idle(1000);
		assertEquals(25, comments().size());
		// A set of the entries is as large as the list, so no comment is shown twice.
		assertEquals(25, new HashSet<String>(comments()).size());

		// a post shows the newest 20 again, and scrolling still brings the older ones
		((EditText) host.current.findViewById(R.id.r_leave_comment_text)).setText("Comment 23");
		host.click(R.id.r_add_comment_btn);
		AppHost.idle(700);
		// Posting reloads the newest 20 and drops the older ones that were already shown.
		assertEquals(20, comments().size());
		scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight());
		scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		AppHost.idle(1000);
		// After scrolling there are 26 distinct comments: the 25 plus the new one.
		assertEquals(26, new HashSet<String>(comments()).size());
	}

	@Test
	public void usingARewardDeductsItsPointsAndA400SaysNotEnoughPoints() {
		host.openLink("http://rewards.example/places/9/");
		host.signInWithFacebook("fb-token-maria");
		// Counts the layout listeners on the current activity before the reward page opens, to
		// check later that the page removes the ones it adds.
		int layoutListeners = AppHost.layoutListeners(host.current);
		openReward(1);
		assertEquals("Cinema ticket", host.text(R.id.r_reward_title));
		// This reward's use button has no click listener.
		assertFalse(host.current.findViewById(R.id.r_use_btn).hasOnClickListeners());
		host.current.onBackPressed();
		AppHost.idle(1000);
		// After back, the layout listener count is the same as before.
		assertEquals(layoutListeners, AppHost.layoutListeners(host.current));

		openReward(0);
		// spent meanwhile on another phone: this page still offers the reward, and the server says no
		NetworkManager.useReward(host.current, "901", 59.9347, 30.341, null);
		AppHost.idle(500);
		useReward();
		// The server refuses with a 400, shown as a not-enough-points dialog, while the page still
		// shows the 40 points it loaded.
		assertEquals("You don't have enough points for this reward.", AppHost.dialogText(R.id.dialog_neutral_text));
		assertEquals("40", host.text(R.id.r_blue_points_number));

		// 20 points earned meanwhile on the other phone, by a check-in and a like: the use goes through
		NetworkManager.visitPlace(host.current, "aurora-13f8d6", "59.9347", "30.341", false, null);
		NetworkManager.likePlace(host.current, "9", null);
		AppHost.idle(500);
		useReward();
		// The reward costs 30 and the points then read 0, so the server held exactly 30 before
		// this use.
		assertEquals("Congratulations!", AppHost.dialogText(R.id.dialog_neutral_title));
		assertEquals("You got Popcorn for 30 points at Aurora. Show this screen to the staff.",
				AppHost.dialogText(R.id.dialog_neutral_with_title_text));
		assertEquals("0", host.text(R.id.r_blue_points_number));
		assertEquals("0/30", host.text(R.id.reward_points_AN));
		// After a use, the app's count of places is the full 26 and no place load is still
		// running.
		assertEquals(26, AWApplication.getInstance().placesCount);
		assertFalse(AWApplication.getInstance().loadingPlaces);
	}

	@Test
	public void sharingAsVkAsksForACommentAndSendsOneShare() {
		host.openLink("http://rewards.example/places/6/");
		host.signInWithVk("20000005");
		openReward(0);
		useReward();
		// Counted after the use, so the share page's listeners can be compared on return.
		int layoutListeners = AppHost.layoutListeners(host.current);
		// The dialog shown after a use leads to the share page, whose hint names VKontakte for a
		// VK user.
		AppHost.dialogClick(R.id.dialog_with_title_ok);
		assertTrue(shown() instanceof ShareRewardFragment);
		assertEquals("Tell your friends on VKontakte about this reward", host.text(R.id.sr_hint_view));

		host.click(R.id.sr_ok_btn);
		// Without a comment, a dialog asks for one and no share is sent, so the count stays at 1.
		assertEquals("Please write a comment first.", AppHost.dialogText(R.id.dialog_neutral_text));
		AppHost.dialogClick(R.id.dialog_ok);
		assertEquals(1, shares("601"));
		((EditText) host.current.findViewById(R.id.sr_comment)).setText("Lemonade for free!");
		host.click(R.id.sr_ok_btn);
		assertTrue(shown() instanceof RewardFragment);
		// With a comment, one share is sent and the page returns to the reward.
		assertEquals(2, shares("601"));
		// The listeners added by the share page are gone again.
		assertEquals(layoutListeners, AppHost.layoutListeners(host.current));
	}

	private int shares(final String rewardId) {
		// An array lets the callback write the result. The value stays -1 when the reward is not
		// in the answer or no answer came within the wait.
		final int[] shares = { -1 };
		NetworkManager.fetchRewards(host.current, "6", new NetworkManager.DeliverResultRunnable<List<Place.Reward>>() {
			@Override
			public void deliver(List<Place.Reward> result) {
				for (Place.Reward reward : result) {
					if (reward.id.equals(rewardId)) {
						shares[0] = reward.shares;
					}
				}
			}
		});
		// The idle gives the fetch time to deliver before the value is read.
		AppHost.idle(700);
		return shares[0];
	}
}
