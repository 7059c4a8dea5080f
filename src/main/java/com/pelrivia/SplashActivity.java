/*
 * Shows a splash screen with a swipeable carousel of pages and Facebook and VK login buttons, and
 * moves on to BaseActivity once a login completes. onCreate builds a fragment pager from three
 * backgrounds and a string array and links a dot indicator to it. Outside testing mode, it also
 * starts a single-thread timer whose runnable steps the pager back and forth on the UI thread,
 * cross-fading through a swapped-in scroller with a fixed duration. Touching the pager skips the
 * next automatic step, and the scroll listener restores the plain transformer once a transition
 * settles. Facebook login reports through statusCallback and VK login through onActivityResult;
 * both end in startBaseActivity.
 */
package com.pelrivia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelrivia.fragments.SplashFragment;
import com.pelrivia.util.NetworkManager;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class SplashActivity extends SherlockFragmentActivity {

	private final String TAG = "SplashActivity";

	private UiLifecycleHelper uiHelper;

	/**
	 * Runs carousel ticks off the UI thread; the runnable posts each page change back with
	 * runOnUiThread.
	 */
	private final ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor();
	/**
	 * Timings in milliseconds: first automatic step after 5000, then one every 4000, each lasting
	 * 3000, so a transition ends about a second before the next tick.
	 */
	private final int splashChangePeriod = 4000;
	private final int initialDelay = 5000;
	private final int splashTransitionTime = 3000;

	/**
	 * Used only for automatic steps; the idle listener swaps back to defaultTransformer after each
	 * one settles.
	 */
	private ViewPager.PageTransformer fadeTransformer = new FadeTransformer();
	private ViewPager.PageTransformer defaultTransformer = new ViewPager.PageTransformer() {
		@Override
		public void transformPage(View page, float position) {
			if (position >= -1 || position <= 1) {
				page.setAlpha(1);
				page.setTranslationX(position);
			}
		}
	};
	
	private CirclePageIndicator indicator;
	private ChangeSplashRunnable changeSplashRunnable;

	private SplashFragmentPagerAdapter adapter;

	/**
	 * onActivityResult treats a RESULT_OK result with this request code as a finished VK login,
	 * reading token and user_id from the returned intent.
	 */
	public static final int REQUEST_LOGIN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView; overlay mode lets the pages
		// draw under the transparent action bar.
		this.requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity_layout);

		// In testing mode no UiLifecycleHelper exists, so every later call on uiHelper is guarded
		// by the same extra.
		if (!getIntent().getBooleanExtra("testing", false)) {
			// statusCallback is an instance field initialized at construction, so it is already
			// set here even though it is declared at the end of the class.
			uiHelper = new UiLifecycleHelper(this, statusCallback);
			uiHelper.onCreate(savedInstanceState);
		}

		if(getIntent().getBooleanExtra("testing", false)){
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_transparent)));
		}
		else{
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_transparent));
		}
		// These three drawables fix the page count; inscriptions is indexed by the same position,
		// so it needs at least three entries.
		int[] backgroundDrawables = { R.drawable.enjoy_specials_bg,
				R.drawable.get_recomendation_bg,
				R.drawable.save_money_bg };
		String[] inscriptions = getResources().getStringArray(
				R.array.inscriptions);
		adapter = new SplashFragmentPagerAdapter(this, backgroundDrawables,
				inscriptions);
		final ViewPager pager = (ViewPager) findViewById(R.id.friendsPager);
		pager.setAdapter(adapter);

		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Once a page settles, the fade used for automatic steps is dropped so the next
				// manual swipe slides normally.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					Log.i(TAG, " onPageScrollStateChanged SCROLL_STATE_IDLE ");
					pager.setPageTransformer(true, defaultTransformer);
					pager.refreshDrawableState();
				}
			}

		});

		if(!getIntent().getBooleanExtra("testing", false)){
			createCarouselTimer(pager);
		}
		pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// the carousel timer is not created in testing mode
				if (event.getAction() == MotionEvent.ACTION_DOWN && changeSplashRunnable != null) {
					changeSplashRunnable.reset();
				}
				// Returning false leaves the event to the pager, so swiping still works after the
				// reset.
				return false;
			}
		});
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.custom_action_bar);
		// -1 when never stored; outside testing mode, 1 hides the Facebook login and 0 hides the
		// VK login below.
		int socialType = PreferenceManager.getDefaultSharedPreferences(this).getInt("social_type", -1);
		
		ImageView loginFBBtn = (ImageView) findViewById(R.id.fb_login_btn);
		loginFBBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NetworkManager.loginToFacebook(SplashActivity.this, statusCallback);
			}
		});
		if(!getIntent().getBooleanExtra("testing", false) && socialType ==1){
			findViewById(R.id.fb_login_container).setVisibility(View.GONE);
			loginFBBtn.setVisibility(View.INVISIBLE);
		}
		
		
		ImageView loginVKBtn = (ImageView) findViewById(R.id.vk_login_btn);
		loginVKBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NetworkManager.loginToVk(SplashActivity.this);
			}
		});
		if(!getIntent().getBooleanExtra("testing", false) && socialType ==0){
			findViewById(R.id.vk_login_container).setVisibility(View.GONE);
			loginVKBtn.setVisibility(View.GONE);
		}
	}

	private void createCarouselTimer(ViewPager pager) {
		changeSplashRunnable = new ChangeSplashRunnable(pager,splashTransitionTime);
		// Fixed rate: ticks come at 5000, 9000, 13000 ms and so on after creation.
		executor.scheduleAtFixedRate(changeSplashRunnable, initialDelay,
				splashChangePeriod, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!getIntent().getBooleanExtra("testing", false)){
			uiHelper.onResume();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(!getIntent().getBooleanExtra("testing", false)){
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}

		Session.getActiveSession().onActivityResult(SplashActivity.this, requestCode, resultCode, data);
		
		if(requestCode == REQUEST_LOGIN){
			if(resultCode == Activity.RESULT_OK){
				String accessToken = data.getStringExtra("token");
				// user_id falls back to 0 when the result carries none.
				long userId = data.getLongExtra("user_id", 0);
				VkAccount vkAccount = new VkAccount(accessToken, userId);
				vkAccount.save(this);
				startBaseActivity("VK");
			}
		}
	}

	private void startBaseActivity(String accountType){
		Intent i = new Intent(SplashActivity.this, BaseActivity.class);
		// url_key is passed on only when non-null and non-empty.
		String urlKey = getIntent().getStringExtra("url_key");
		if(!TextUtils.isEmpty(urlKey)){
			i.putExtra("url_key", urlKey);
		}
		i.putExtra("in_account", accountType);
		startActivity(i);
		// Finishing removes the splash from the back stack, so back from BaseActivity does not
		// return here.
		finish();
	}
	
	
	
	@Override
	public void onPause() {
		super.onPause();
		if(!getIntent().getBooleanExtra("testing", false)){
			uiHelper.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(!getIntent().getBooleanExtra("testing", false)){
			uiHelper.onDestroy();
		}
		// the carousel's timer goes with the activity
		executor.shutdownNow();
	}

	@Override
	public void onBackPressed() {

		// Back is swallowed while a Facebook session is opening; with no session or any other
		// state the activity closes normally.
		Session currentSession = Session.getActiveSession();
		if (currentSession == null
				|| currentSession.getState() != SessionState.OPENING) {
			super.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(!getIntent().getBooleanExtra("testing", false)){
			uiHelper.onSaveInstanceState(outState);
		}

		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	/**
	 * Timer task that moves the carousel one page per tick, bouncing between the first and last
	 * pages.
	 */
	private class ChangeSplashRunnable implements Runnable {

		/**
		 * Direction of travel, flipped when the page just chosen is an end page.
		 */
		private boolean forward = true;
		// set on the UI thread, read on the timer's
		private volatile boolean reset = false;
		private ViewPager pager;
		private Activity activity;
		private ConstantTimeScroller scroller;

		ChangeSplashRunnable(ViewPager pager, int splashTransitionTime) {
			this.pager = pager;
				// Scroller whose duration can be pinned to splashTransitionTime for automatic
				// steps.
				scroller = new ConstantTimeScroller(pager.getContext());
				scroller.setDurationMs(splashTransitionTime);
				// swap the pager's private scroller to control the transition time
				try {
					// If the field cannot be found or set, the exception is ignored and the pager
					// keeps its own scroller, so automatic steps use its default duration.
					Field mScroller = ViewPager.class
							.getDeclaredField("mScroller");
					mScroller.setAccessible(true);
					mScroller.set(pager, scroller);
				} catch (NoSuchFieldException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
		}

		private void reset() {
			this.reset = true;
		}

		@Override
		public void run() {
			// A touch since the last tick uses up this tick: no page change, and the flag is
			// cleared, so the next change comes one period later.
			if (reset) {
				reset = false;
			} else {
				int currentSplash = pager.getCurrentItem();
				if (forward) {
					currentSplash++;
				} else {
					currentSplash--;
				}
				// With three pages starting at 0: 0→1, then 1→2 flips to backward, 2→1, then 1→0
				// flips to forward, giving 0, 1, 2, 1, 0, 1…
				if ((currentSplash >= pager.getAdapter().getCount() - 1)
						|| (!forward && currentSplash <= 0)) {
					forward = !forward;
				}

				// Copied into a final local so the UI-thread runnable can capture it.
				final int finalCurrentSplash = currentSplash;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The fixed duration is on only around setCurrentItem, so the smooth
						// scroll it starts takes durationMs while swipes keep the pager's own
						// duration.
						scroller.setConstantTimeTransition(true);
						// Set again on every tick because the idle listener restores
						// defaultTransformer after each transition.
						pager.setPageTransformer(true, fadeTransformer);
						pager.setCurrentItem(finalCurrentSplash, true);
						scroller.setConstantTimeTransition(false);
					}
				});
			}
		}

	};

	private static class FadeTransformer implements ViewPager.PageTransformer {
		public FadeTransformer() {
		}

		public void transformPage(View view, float position) {
			if (position < -1) {
				view.setAlpha(0);
			} else if (position >= -1 && position <= 1) {
				// At position 0.25, alpha is 0.75 and translationX is -0.25 × width, cancelling
				// the pager's slide so pages stay in place and cross-fade.
				view.setAlpha(1 - Math.abs(position));
				view.setTranslationX(view.getWidth() * -position);
			} else {
				// Pages more than one width to the right are fully hidden.
				view.setAlpha(0);
			}
		}
	}

	private static class SplashFragmentPagerAdapter extends FragmentPagerAdapter {
		private Context context;
		private int[] backgroundDrawables;
		private String[] inscriptions;
		
		private SplashFragmentPagerAdapter(
				SherlockFragmentActivity sherlockFragmentActivity,
				int[] backgroundDrawables, String[] inscriptions) {
			super(sherlockFragmentActivity.getSupportFragmentManager());
			this.context = sherlockFragmentActivity;
			this.backgroundDrawables = backgroundDrawables;
			this.inscriptions = inscriptions;
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new fragment whose arguments carry that position's background and
			// text; FragmentPagerAdapter calls this only when it holds no fragment for the
			// position.
			Bundle bundle = new Bundle();
			bundle.putInt(SplashFragment.BG_DRAWABLE_KEY, backgroundDrawables[position]);
			bundle.putString(SplashFragment.INSCRIPTION_TEXT_KEY, inscriptions[position]);
			return Fragment.instantiate(context,
					SplashFragment.class.getName(), bundle);
		}

		@Override
		public int getCount() {
			// Page count follows the drawables array, not the inscriptions.
			return backgroundDrawables.length;
		}
	}

	private static class ConstantTimeScroller extends Scroller {
		/**
		 * Stays 0 until setDurationMs is called.
		 */
		private int durationMs = 0;
		private boolean isConstantTransition = false;

		public ConstantTimeScroller(Context context) {
			super(context);
		}

		public ConstantTimeScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@SuppressLint("NewApi")
		public ConstantTimeScroller(Context context,
				Interpolator interpolator, boolean flywheel) {
			super(context, interpolator, flywheel);
		}

		public void setDurationMs(int durationMs) {
			this.durationMs = durationMs;
		}

		public void setConstantTimeTransition(boolean isConstantTransition) {
			this.isConstantTransition = isConstantTransition;
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// With the flag on, the requested duration is replaced by durationMs; with it off, the
			// call passes through unchanged.
			super.startScroll(startX, startY, dx, dy,
					isConstantTransition ? this.durationMs : duration);
		}
	}

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Any callback with an opened state moves on to BaseActivity with account type FB; a
			// closed state is only logged.
			if (state.isOpened()) {
				startBaseActivity("FB");
				Log.i(TAG, "Logged in...");
			} else if (state.isClosed()) {
				Log.i(TAG, "Logged out...");
			}
		}
	};
}
