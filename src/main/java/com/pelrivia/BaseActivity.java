/*
 * Runs the main screen once the user has signed in. onCreate reads the social type and the test
 * flag from the intent, wires menu and bottom-bar buttons to fragment switches and starts the
 * location collector; only on a fresh start does it call signIn. Sign-in either reuses the stored
 * login JSON or asks the server for it. onSignedIn then installs the profile in AWApplication,
 * registers for push, loads the place lists and opens the list screen, with a place or the
 * notifications screen on top when the intent asks for one. NetworkManager reads the static
 * SOCIAL_TYPE and location.
 */
package com.pelrivia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.Session;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.pelrivia.fragments.AboutPlaceFragment;
import com.pelrivia.fragments.AllPlacesFragment;
import com.pelrivia.fragments.AWMapFragment;
import com.pelrivia.fragments.MyPlacesFragment;
import com.pelrivia.fragments.NotificationsFragment;
import com.pelrivia.fragments.PeopleFragment;
import com.pelrivia.fragments.ProfileFragment;
import com.pelrivia.fragments.ScanFragmentEnhanced;
import com.pelrivia.json.JsonHelper;
import com.pelrivia.json.Place;
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.LbsLocationListener;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;
import com.pelrivia.util.WifiAndCellCollector;
import com.pelrivia.util.Worker;
import com.pelrivia.widget.IconButton;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The main screen: signs in to the server, keeps the location current, preloads the places lists
 * and hosts the screens in fragment_container under the sliding menu and above the bottom bar.
 */
public class BaseActivity extends SlidingFragmentActivity {

	/**
	 * 0 - facebook, 1 - vkontakte, from the "in_account" extra.
	 */
	public static int SOCIAL_TYPE = 0;
	/**
	 * Set from the intent's "testing" extra in each onCreate; false when the extra is absent.
	 */
	public static boolean IS_TESTING = false;
	/**
	 * True only while the activity is resumed: set in onResume, cleared in onPause.
	 */
	public static boolean IS_ACTIVE = false;
	/**
	 * The latest fix from the collector's listener, null until the first one; while null, place
	 * queries are sent without coordinates.
	 */
	public static LbsInfo location;
	/**
	 * Created anew in each onCreate and stopped in onDestroy; being static, it holds the most
	 * recently created activity's collector.
	 */
	public static WifiAndCellCollector wifiAndCellCollector;

	/**
	 * Refreshes the menu's red counter on each local "com.pelrivia.RECEIVE_NOTIFICATION"
	 * broadcast; registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setRedCounter(false, AWApplication.getInstance().notifications.size());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any value other than "VK", including a missing extra, counts as Facebook (0).
		SOCIAL_TYPE = "VK".equals(getIntent().getStringExtra("in_account")) ? 1 : 0;
		IS_TESTING = getIntent().getBooleanExtra("testing", false);
		setContentView(R.layout.base_activity);
		// Both layouts must be set before the findViewById calls below, which reach the menu's
		// sm_* views as well as the content's buttons.
		setBehindContentView(R.layout.sliding_menu);

		ActionBar actionBar = getSupportActionBar();
		// With only the custom flag set, the title and home icon are hidden; button_ab in the
		// custom view opens the sliding menu.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.custom_action_bar);
		findViewById(R.id.button_ab).setOnClickListener(new SMOpenListener(getSlidingMenu()));
		// The menu can be dragged open from anywhere on the content, not only from its edge.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		// Bottom-bar buttons and menu items share targets; only the profile item passes an empty
		// Bundle rather than null, so ProfileFragment always gets an arguments Bundle.
		setScreenOnClick(R.id.all_places_btn, AllPlacesFragment.class, null);
		setScreenOnClick(R.id.sm_places, AllPlacesFragment.class, null);
		setScreenOnClick(R.id.people_btn, PeopleFragment.class, null);
		setScreenOnClick(R.id.sm_people, PeopleFragment.class, null);
		setScreenOnClick(R.id.sm_profile, ProfileFragment.class, new Bundle());
		setScreenOnClick(R.id.scan_btn, ScanFragmentEnhanced.class, null);
		setScreenOnClick(R.id.sm_scan, ScanFragmentEnhanced.class, null);
		// My places opens AllPlacesFragment, with the inner screen's class name stored under
		// SET_PARTICULAR_FRAG_KEY.
		Bundle myPlaces = new Bundle();
		myPlaces.putString(AllPlacesFragment.SET_PARTICULAR_FRAG_KEY, MyPlacesFragment.class.getName());
		setScreenOnClick(R.id.sm_my_places, AllPlacesFragment.class, myPlaces);
		// Back navigation swaps the container's fragment without going through
		// setExternalFragment, so the bottom bar is re-marked from whatever fragment now fills
		// fragment_container.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				setCurrentFragment(getSupportFragmentManager().findFragmentById(R.id.fragment_container));
			}
		});
		findViewById(R.id.sm_notifications).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotifications();
			}
		});

		LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
				new IntentFilter("com.pelrivia.RECEIVE_NOTIFICATION"));

		// Each fix the listener gets replaces the static location that place requests read.
		wifiAndCellCollector = new WifiAndCellCollector(this);
		wifiAndCellCollector.start(new LbsLocationListener() {
			@Override
			public void onLocationChange(LbsInfo lbsInfo) {
				location = lbsInfo;
			}
		});

		// A recreated activity keeps its restored fragments; signIn, which also replaces the
		// container's fragment, runs only on a fresh start.
		if (savedInstanceState == null) {
			signIn();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IS_ACTIVE = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		IS_ACTIVE = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes onCreate's registration and stops the collector, so neither outlives this
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
		wifiAndCellCollector.stop();
	}

	/**
	 * A stored profile skips the server login; otherwise the social network's token is sent to the
	 * server and its answer stored under Const.MYSELF_KEY.
	 */
	private void signIn() {
		// The stored value is the server's login JSON, written by the delivery below; it is empty
		// when no sign-in has been stored.
		final String myself = PreferenceManager.getDefaultSharedPreferences(this).getString(Const.MYSELF_KEY, "");
		if (!TextUtils.isEmpty(myself)) {
			onSignedIn(myself);
			return;
		}
		String token;
		String userId = "";
		// Facebook takes the active Session's token and sends an empty user id. VK restores what
		// VkAccount saved, and a missing id restores as 0, sent as "0".
		if (SOCIAL_TYPE == 0) {
			token = Session.getActiveSession().getAccessToken();
		} else {
			VkAccount vkAccount = new VkAccount();
			vkAccount.restore(this);
			token = vkAccount.getAccessToken();
			userId = String.valueOf(vkAccount.getUserId());
		}
		// The loading state shows until one of the two callbacks clears it.
		Utils.setLoading(this, true);
		NetworkManager.login(this, SOCIAL_TYPE == 0 ? "fb" : "vk", token, userId,
				new NetworkManager.DeliverResultRunnable<String>() {
					@Override
					public void deliver(String result) {
						Utils.setLoading(BaseActivity.this, false);
						// commit writes synchronously, so the profile is stored before onSignedIn
						// uses it, and a later launch skips the server login.
						PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit()
								.putString(Const.MYSELF_KEY, result).commit();
						onSignedIn(result);
					}

					@Override
					public void onError(int errorCode) {
						Utils.setLoading(BaseActivity.this, false);
						// On failure the user sees only the dialog: no profile is set and the
						// lists are not loaded.
						NetworkManager.errorDialog(BaseActivity.this, NetworkManager.DIALOG_NETWORK_ERROR);
					}
				});
	}

	/**
	 * Runs after either sign-in path with the login JSON. The profile must be set and marked
	 * authenticated before the requests below, because NetworkManager signs them with its username
	 * and API key.
	 */
	private void onSignedIn(String myself) {
		AWApplication app = AWApplication.getInstance();
		if (SOCIAL_TYPE == 0) {
			app.setFbProfile(JsonHelper.deserializeMyself(myself));
		} else {
			app.setVkProfile(JsonHelper.vkDeserializeMyself(myself));
		}
		app.setAuthenticated(true);
		// Shows the counter only for notifications AWApplication already holds; later ones arrive
		// through mNotificationReceiver.
		if (app.notifications != null && app.notifications.size() > 0) {
			setRedCounter(false, app.notifications.size());
		}
		registerForPush();
		loadPlacesLists();

		String url = getIntent().getStringExtra("url_key");
		// A url containing a segment such as "/42/" opens place 42, and the first such segment
		// wins; a missing extra is matched as "", which finds nothing.
		Matcher placeId = Pattern.compile("/(\\d+)/").matcher(url == null ? "" : url);
		// The list goes in without a back stack entry, so it is the bottom screen; a place or
		// notifications screen is pushed over it, and back returns to the list.
		setExternalFragment(AllPlacesFragment.class, null, false);
		if (placeId.find()) {
			Bundle b = new Bundle();
			b.putInt(AboutPlaceFragment.PLACE_ID_KEY, Integer.parseInt(placeId.group(1)));
			setExternalFragment(AboutPlaceFragment.class, b, true);
		} else if (getIntent().getBooleanExtra("notifications_key", false)) {
			showNotifications();
		}
	}

	/**
	 * Registers with the push service off the main thread and sends the registration id to the
	 * server once per process.
	 */
	private void registerForPush() {
		// NetworkManager.registerDevice sets gcmTokenSent once the server accepts the id; until
		// then, every sign-in tries again.
		if (AWApplication.getInstance().gcmTokenSent) {
			return;
		}
		Worker.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// GoogleCloudMessaging.register blocks, so it runs on the Worker; the server call
				// is handed back to the UI thread before NetworkManager is used.
				try {
					final String regId = GoogleCloudMessaging.getInstance(BaseActivity.this)
							.register(getString(R.string.gcm_sender_id));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NetworkManager.registerDevice(BaseActivity.this, regId);
						}
					});
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Loads the first page of places and of visited places into AWApplication.
	 */
	public void loadPlacesLists() {
		final AWApplication app = AWApplication.getInstance();
		// loadingPlaces stays true from here until the second request delivers or either request
		// fails.
		app.loadingPlaces = true;
		// The unfiltered first page (offset 0) comes first, and its parser also stores
		// placesCount. The visited page is requested only once that one has been delivered.
		NetworkManager.fetchPlaces(this, "", 0, location, new NetworkManager.DeliverResultRunnable<List<Place>>() {
			@Override
			public void deliver(List<Place> result) {
				// The lists are cleared and refilled rather than replaced, so any other reference
				// to the same list objects sees the new content.
				app.places.clear();
				app.places.addAll(result);
				NetworkManager.fetchPlaces(BaseActivity.this, Place.FILTER_VISITED, 0, location,
						new NetworkManager.DeliverResultRunnable<List<Place>>() {
							@Override
							public void deliver(List<Place> visited) {
								app.placesVisited.clear();
								app.placesVisited.addAll(visited);
								app.initPlacesVisited = true;
								app.loadingPlaces = false;
								// placesVisitedCount was set by the visited request's parser from
								// meta.total_count, so the menu shows the server's total rather
								// than this page's size, e.g. 45 with 20 items loaded.
								setSMMyPlacesNumber(app.placesVisitedCount);
							}

							@Override
							public void onError(int errorCode) {
								// A failed visited request keeps the places already stored and
								// leaves placesVisited and initPlacesVisited unchanged.
								app.loadingPlaces = false;
							}
						});
			}

			@Override
			public void onError(int errorCode) {
				app.loadingPlaces = false;
			}
		});
	}

	/**
	 * Replaces whatever fills fragment_container and tags the new fragment with its class name;
	 * with addToBackStack, back returns to the previous screen.
	 */
	public void setExternalFragment(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack) {
		Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, fragmentClass.getName());
		if (addToBackStack) {
			transaction.addToBackStack(fragmentClass.getName());
		}
		// commitAllowingStateLoss lets this run from network callbacks after onSaveInstanceState,
		// at the cost of losing the change if the state was already saved.
		transaction.commitAllowingStateLoss();
		// The commit runs later, so the bottom bar is marked from the new fragment object rather
		// than from a lookup in the container.
		setCurrentFragment(fragment);
		// Closes the sliding menu if it was open, so the new screen is visible.
		getSlidingMenu().showContent();
	}

	/**
	 * Marks the bottom bar's button of the screen shown.
	 */
	public void setCurrentFragment(Fragment fragment) {
		((IconButton) findViewById(R.id.all_places_btn)).setPressedState(
				fragment instanceof AllPlacesFragment || fragment instanceof AWMapFragment);
		((IconButton) findViewById(R.id.people_btn)).setPressedState(fragment instanceof PeopleFragment);
	}

	public void setSMMyPlacesNumber(int number) {
		((TextView) findViewById(R.id.sm_my_places_counter)).setText(String.valueOf(number));
	}

	/**
	 * Shows the number of notifications on the menu's red counter, or hides it when stopped.
	 */
	public void setRedCounter(boolean stop, int count) {
		TextView counter = (TextView) findViewById(R.id.sm_red_counter);
		// The text is updated even when hiding, so showing the counter later starts from the last
		// count.
		counter.setText(String.valueOf(count));
		counter.setVisibility(stop ? View.GONE : View.VISIBLE);
	}

	/**
	 * Nothing opens when the list is null or empty, e.g. a menu tap while no notifications are
	 * held.
	 */
	private void showNotifications() {
		if (AWApplication.getInstance().notifications != null
				&& AWApplication.getInstance().notifications.size() > 0) {
			setExternalFragment(NotificationsFragment.class, null, true);
		}
	}

	/**
	 * Every screen except AllPlacesFragment is pushed on the back stack; the list replaces the
	 * container's content without an entry.
	 */
	private void setScreenOnClick(int viewId, final Class<? extends Fragment> fragmentClass, final Bundle args) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A copy each time: the screen may change its arguments, e.g. drop a used key.
				setExternalFragment(fragmentClass, args == null ? null : new Bundle(args),
						fragmentClass != AllPlacesFragment.class);
			}
		});
	}
}
