/*
 * Shows one place's details, its rewards and the Facebook friends linked to it, and lets the user
 * like the place's Facebook page for points. onResume takes the place either as a serialized Place
 * argument or by numeric id fetched through NetworkManager. fillFragment then binds the views, and
 * fetchRewards loads rewards into mRewards, which updateRewardContainer sorts by points and
 * renders through addRewardView. Liking spans the lifecycle: fbLikePage opens the Facebook page in
 * the app or browser and sets mIsLikingPage, and the next onResume sees that flag, asks the server
 * to credit the like and clears it. The deliver callbacks check isAdded and getView because the
 * fragment may lose its view before the server answers.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelrivia.BaseActivity;
import com.pelrivia.OpenMapClickListener;
import com.pelrivia.OpenSiteClickListener;
import com.pelrivia.R;
import com.pelrivia.json.Place;
import com.pelrivia.json.Place.AccountFriend;
import com.pelrivia.json.Place.PlaceLocation;
import com.pelrivia.json.Place.Reward;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.NetworkManager.DeliverResultRunnable;
import com.pelrivia.util.Utils;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AboutPlaceFragment extends BaseFragment {
	private final String TAG = getClass().getName();
	
	/**
	 * Argument key for a serialized Place; when it is present, onResume uses it instead of
	 * fetching.
	 */
	public static final String PLACE_KEY = "place_key";
	/**
	 * Argument key for the place id as an int, read only when PLACE_KEY holds nothing and turned
	 * into the string id for the fetch, e.g. 42 becomes "42".
	 */
	public static final String PLACE_ID_KEY = "place_id_key";

	
	private Activity mActivity;
	private View mView;
	private Place mPlace = null;
	private String mPlaceId;
	/**
	 * Rewards of the current place. fetchRewards appends to it, so every path that switches place
	 * clears it first, and a non-empty list on resume is redrawn instead of refetched.
	 */
	private List<Reward> mRewards = new ArrayList<Reward>();
	private LinearLayout fbListLayout;
	private TextView placeAddressView;
	private TextView hotBadgeInscrView;
	private TextView hotBadgeNumberView;
	private ProgressDialog mProgressDialog;
	/**
	 * Set once the Facebook page has been opened outside the app. The next onResume reports the
	 * like to the server and clears it, and statusCallback does not start a second like while it
	 * is set.
	 */
	private boolean mIsLikingPage = false;
	/**
	 * Collections.sort is stable, so rewards with equal points keep the order in which the server
	 * returned them.
	 */
	private Comparator<Reward> rewardComparator = new Comparator<Reward>() {
		@Override
		public int compare(Reward l, Reward r) {
			// Ascending by points; equal points compare as 0.
			return l.points < r.points ? -1 : (l.points == r.points ? 0 : 1);
		}
	};
	/**
	 * Receives Facebook login results from NetworkManager.loginToFacebook in the like button; an
	 * opened session continues straight into fbLikePage with its token.
	 */
	private StatusCallback statusCallback = new StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception == null) {
				// The callback can arrive after the fragment has lost its view or activity, so
				// liking starts only while it is still attached and no like is already pending.
				if (state.isOpened() && !mIsLikingPage && mPlace != null && mActivity != null
						&& getView() != null && !isDetached()) {
					fbLikePage(mPlace, session.getAccessToken());
				}
			} else if (session != null) {
				// A failed login drops the session and its cached token, so the next tap starts a
				// fresh login.
				session.closeAndClearTokenInformation();
			}
		}
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The action bar's back button is rebound on every resume so that it pops this fragment
		// off the back stack; the lookup is skipped when BaseActivity.IS_TESTING is set.
		if (!BaseActivity.IS_TESTING) {
			ImageView actionBarBtn = (ImageView) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.button_ab);
			                                                   
			actionBarBtn.setImageResource(R.drawable.back_btn);
			actionBarBtn.setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					((SherlockFragmentActivity) mActivity).getSupportFragmentManager().popBackStack();
				}
			});
		}
		
		// There are two entry paths: a full Place in the arguments, or only its id, in which case
		// the place is fetched.
		Place placeFromBundle = (Place) getArguments().get(PLACE_KEY);
		if (placeFromBundle != null) {
			// The same place as before keeps mRewards, so the list check below redraws the rewards
			// instead of loading them again; a different place drops the old rewards.
			if (mPlace != null) {
				if (!mPlace.getId().equals(placeFromBundle.getId())) {
					mRewards.clear();
					mPlace = placeFromBundle;
					mPlaceId = mPlace.getId();
				}
			} else {
				mRewards.clear();
				mPlace = placeFromBundle;
				mPlaceId = mPlace.getId();
			}
			
			fillFragment(mPlace);
		} else {
			mPlaceId = String.valueOf(getArguments().getInt(PLACE_ID_KEY));
			if (mPlace != null) {
				// With a place already held, it is fetched again only when its id equals the
				// requested one. Rewards are cleared, so the check after this block reloads them
				// for the held place.
				if (mPlace.getId().equals(mPlaceId)) {
					mRewards.clear();
					// we need to get place info from server
					Utils.setLoading(mActivity, true);
					NetworkManager.fetchPlace(mActivity, mPlaceId, new DeliverResultRunnable<Place>() {
						@Override
						public void deliver(Place result) {
							// A response can arrive after the fragment has left the screen; then
							// nothing is bound, and onPause has already turned the loading
							// indicator off.
							if (isAdded() && getView() != null && result != null) {
								mPlace = result;
								fillFragment(mPlace);
								Utils.setLoading(mActivity, false);
							}
						}
						
						@Override
						public void onError(int error) {
							Utils.setLoading(mActivity, false);
						}
					});
				}
			} else {
				mRewards.clear();
				// we need to get place info from server
				Utils.setLoading(mActivity, true);
				NetworkManager.fetchPlace(mActivity, mPlaceId, new DeliverResultRunnable<Place>() {
					@Override
					public void deliver(Place result) {
						if (isAdded() && getView() != null && result != null) {
							mPlace = result;
							fillFragment(mPlace);
							Utils.setLoading(mActivity, false);
							// On this path rewards are loaded only here, because the check after
							// this block ran while mPlace was still null.
							fetchRewards();
						}
					}
					
					@Override
					public void onError(int error) {
						Utils.setLoading(mActivity, false);
					}
				});
			}
		}
		
		if (mRewards.isEmpty()) {
			// Opened by id, the place is not known yet: its rewards are fetched once it arrives.
			if (mPlace != null) {
				fetchRewards();
			}
		} else {
			updateRewardContainer();
		}
		
		// need to like this page
		if (mIsLikingPage && mPlace != null) {
			// The dialog is not cancelable, so the user waits for the server's answer to the like
			// before touching the page.
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			mProgressDialog.setContentView(R.layout.loading_progressbar);
			// The like is reported with the place's company id, and the answer is a map holding
			// "success" and "points".
			NetworkManager.likePlace(mActivity, String.valueOf(mPlace.getCompanyId()),
					new DeliverResultRunnable<Map<String,Object>>() {
				@Override
				public void deliver(final Map<String, Object> result) {
					mProgressDialog.dismiss();
					mIsLikingPage = false;
					if (isAdded() && getView() != null && result != null && result.size() > 0) {
						// When "success" is false no dialog is shown; only the pending flag is
						// cleared above.
						if ((Boolean) result.get("success")) {
							final int points = (Integer) result.get("points");
							
							final Dialog dialog = new Dialog(mActivity);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.show();
							dialog.setContentView(R.layout.dialog_neutral);
							
							TextView message = (TextView) dialog.findViewById(R.id.dialog_neutral_text);
							if (points > 0) {
								// The stored total grows by the server's "points" value, which the
								// dialog shows too. For example, 10 held and 5 points become 15.
								mPlace.setUserPoints(mPlace.getUserPoints() + points);
								((TextView) getView().findViewById(R.id.ap_blue_points_number)).setText(String.valueOf(mPlace.getUserPoints()));
								// The rows are redrawn so their progress bars use the new total.
								updateRewardContainer();
								message.setText(mActivity.getString(R.string.ap_liked).replace("#n#", String.valueOf(points))
										.replace("#company#", mPlace.getTitle()));
							} else {
								// The like earned nothing, so the ap_liked_already text is shown
								// instead of a point count.
								message.setText(R.string.ap_liked_already);
							}
							
							FrameLayout btnOkLayout = (FrameLayout) dialog.findViewById(R.id.dialog_ok);
							TextView btnOk = (TextView) dialog.findViewById(R.id.dialog_ok_text);
							btnOk.setText(android.R.string.ok);
							btnOkLayout.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
						}
					}
				}
				@Override
				public void onError(int error) {
					mProgressDialog.dismiss();
					mIsLikingPage = false;
				}
			});
		}
		
		// make sure this fragment's view is drawn on top
		getView().bringToFront();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		// The view is inflated without attaching it; mView is kept so onDestroy can pass it to
		// Utils.unbindDrawables.
		mView = inflater.inflate(R.layout.about_place_fragment, container, false);
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// mActivity is also set in onAttach. These views are looked up once here and reused by
		// fillFragment on each refill.
		mActivity = getActivity();
		
		fbListLayout = (LinearLayout) view.findViewById(R.id.fb_friend_list);
		placeAddressView = (TextView) view.findViewById(R.id.ap_place_address);
		hotBadgeInscrView = (TextView) view.findViewById(R.id.ap_hot_badge_inscription);
		hotBadgeNumberView = (TextView) view.findViewById(R.id.ap_hot_badge_number);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// The deliver callbacks skip clearing the loading indicator once the view is gone, so it
		// is cleared here when the fragment pauses.
		Utils.setLoading(mActivity, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Utils.unbindDrawables(mView);
		System.gc();
	}
	
	/**
	 * Loads rewards for the place's company id, appends them to mRewards and redraws. Callers
	 * clear mRewards first, and mPlace must already be set because its company id is read at once.
	 */
	private void fetchRewards() {
		Utils.setLoading(mActivity, true);
		NetworkManager.fetchRewards(mActivity, String.valueOf(mPlace.getCompanyId()), new DeliverResultRunnable<List<Reward>>() {
			@Override
			public void deliver(List<Reward> result) {
				if (isAdded() && getView() != null && result != null) {
					for (Reward r : result) {
						mRewards.add(r);
					}
					// The server's list is emptied once it is copied, so the rewards now live only
					// in mRewards.
					result.clear();
					updateRewardContainer();
					Utils.setLoading(mActivity, false);
				}
			}
			@Override
			public void onError(int error) {
				Utils.setLoading(mActivity, false);
			}
		});
	}
	
	/**
	 * Rebuilds every reward row from scratch, sorted ascending by points and each measured against
	 * the user's current total; rewards of 50, 10 and 30 points appear as 10, 30, 50.
	 */
	private void updateRewardContainer() {
		LinearLayout rewardContainer = (LinearLayout) getView().findViewById(R.id.ap_reward_container);
		
		// clean all views before continue
		rewardContainer.removeAllViews();
		
		Collections.sort(mRewards, rewardComparator);
		for (Reward r : mRewards) {
			addRewardView(rewardContainer, r, mPlace.getUserPoints());
		}
	}
	
	/**
	 * Binds each field of the place to views found through getView(), so the view must exist. It
	 * can run more than once on the same view when the place is refilled or refetched.
	 */
	private void fillFragment(final Place place) {
		LinearLayout availablePointsContainer = (LinearLayout) getView().findViewById(R.id.ap_available_points_container);
		availablePointsContainer.setVisibility(place.hasNewsLetter() ? View.VISIBLE : View.GONE);
		if (place.hasNewsLetter()) {
			// available points
			((TextView) getView().findViewById(R.id.ap_available_points_number)).setText(String.valueOf
					(place.getNewsLetter().points));
			((TextView) getView().findViewById(R.id.ap_available_before)).setText(place.getNewsLetter().dueDate);
		}
			
		// open location
		ImageView openPlaceLocationBtn = (ImageView) getView().findViewById(R.id.ap_open_location_btn);
		// Only the first location feeds both the map button and the tappable address text.
		PlaceLocation pl = place.getLocations().get(0);
		if (pl != null) {
			final OnClickListener mapOpenOnClickListener =
					new OpenMapClickListener(
							(BaseActivity) mActivity, place, pl.location.latitude, pl.location.longitude);
			openPlaceLocationBtn.setOnClickListener(mapOpenOnClickListener);
			placeAddressView.setOnClickListener(mapOpenOnClickListener);
		}
		
		// site
		ImageView openSiteBtn = (ImageView) getView().findViewById(R.id.ap_open_site_btn);
		openSiteBtn.setOnClickListener(new OpenSiteClickListener(mActivity, place.getSiteUrl()));
		
		// facebook
		ImageView openFbBtn = (ImageView) getView().findViewById(R.id.ap_open_fb_btn);
		openFbBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(place.getFbUrl())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(place.getFbUrl())));
				}
			}
		});
		
		// foursquare
		ImageView openFsBtn = (ImageView) getView().findViewById(R.id.ap_open_fs_btn);
		openFsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Foursquare link opens only when it is non-empty and URLUtil accepts it as a
				// URL; otherwise the tap does nothing.
				if (!TextUtils.isEmpty(place.getFsUrl()) 
						&& URLUtil.isValidUrl(place.getFsUrl())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(place.getFsUrl())));
				}
			}
		});
		
		// phone
		ImageView callPlaceBtn = (ImageView) getView().findViewById(R.id.ap_call_place_btn);
		callPlaceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Telephony support is checked before the number's format, so a device without
				// telephony gets can_not_phone even for a valid number.
				final String phoneNumber = place.getPhone().trim();
				if (!Utils.isTelephonyEnabled(mActivity)) {
					Toast.makeText(mActivity, mActivity.getString(R.string.can_not_phone), Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(phoneNumber) || !Utils.isPhoneNumber(phoneNumber)) {
					Toast.makeText(mActivity, R.string.ap_no_phone, Toast.LENGTH_SHORT).show();
				} else {
					// show stylish dialog
					final Dialog dialog = new Dialog(mActivity);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.show();
					dialog.setContentView(R.layout.dialog_2_buttons);
					
					// hide title
					TextView btnsTitle = (TextView) dialog.findViewById(R.id.dialog_2_btns_title);
					btnsTitle.setVisibility(View.GONE);
					
					// set text
					TextView message = (TextView) dialog.findViewById(R.id.dialog_2_btns_text);					
					message.setText(getString(R.string.ap_call) + " " + phoneNumber);
					
					// set up button
					FrameLayout btnOkLayout = (FrameLayout) dialog.findViewById(R.id.dialog_2_btns_ok);
					TextView btnOk = (TextView) dialog.findViewById(R.id.dialog_2_btns_ok_text);
					btnOk.setText(R.string.ap_call);
					btnOkLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						
							// ACTION_DIAL only fills the number into the dialer; the user still
							// starts the call.
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse("tel:" + phoneNumber));
							startActivity(callIntent);
						}
					});
					
					// set up button
					FrameLayout btnCancelLayout = (FrameLayout) dialog.findViewById(R.id.dialog_2_btns_cancel);
					TextView btnCancel = (TextView) dialog.findViewById(R.id.dialog_2_btns_cancel_text);
					btnCancel.setText(R.string.reward_use_dialog_cancel);
					btnCancelLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			}
		});
		
		// like
		TextView likeBtnInscr = (TextView) getView().findViewById(R.id.ap_like_btn_inscr);
		String[] pointsNames = getResources().getStringArray(R.array.points);
		// #n# becomes the like points followed by one of the three words from R.array.points,
		// chosen by Utils.getCase for that count.
		likeBtnInscr.setText(getString(R.string.ap_like).replace("#n#", 
				place.getLikePoints() 
				+ " " + Utils.getCase(place.getLikePoints(), pointsNames[0], pointsNames[1], pointsNames[2])));
		
		FrameLayout likeBtn = (FrameLayout) getView().findViewById(R.id.ap_like_btn);
		
		// The like button is hidden unless the place has a valid Facebook URL, since fbLikePage
		// parses that URL.
		if (TextUtils.isEmpty(place.getFbUrl()) || !URLUtil.isValidUrl(place.getFbUrl())) {
			likeBtn.setVisibility(View.GONE);
		} else {
			likeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 0 - user is signed in with facebook
					if (BaseActivity.SOCIAL_TYPE == 0) {
						// A Facebook sign-in already holds an active session, whose token is
						// passed through.
						fbLikePage(place, Session.getActiveSession().getAccessToken());
					} else {
						// Any other sign-in logs in to Facebook first, and statusCallback
						// continues with fbLikePage once the session opens.
						NetworkManager.loginToFacebook(mActivity, statusCallback);
					}
					
				}
			});
		}
		
		ImageView logoPicView = (ImageView) getView().findViewById(R.id.ap_logo);
		int picSize = getResources().getDimensionPixelSize(R.dimen.ap_logo_size);
		
		// load logoPic with picSize
		Picasso.with(mActivity)
			.load(place.getLogoUrl())
			.resize(picSize, picSize).into(logoPicView);
		
		// set Fancy Typeface
		for (View v : Utils.findViews(getView(), new int[]{
				R.id.ap_blue_points_number, R.id.ap_available_points_number,
				R.id.ap_points_inscr, R.id.ap_like_btn_inscr})) {
			Utils.setFancyTypeface((TextView) v);
		}
		
		((TextView) getView().findViewById(R.id.ap_blue_points_number)).setText(String.valueOf(place.getUserPoints()));
		
		String shortDescription = place.getShortDescription();
		// Descriptions over 40 characters are cut to their first 39 characters plus "...", so a
		// 50-character text shows as 42 characters.
		if (shortDescription.length() > 40) {
			shortDescription = shortDescription.substring(0, 39) + "...";
		}
		((TextView) getView().findViewById(R.id.ap_place_description)).setText(shortDescription);
		((TextView) getView().findViewById(R.id.ap_company_name)).setText(place.getTitle());
		
		TextView peopleNumberView = (TextView) getView().findViewById(R.id.ap_people_number);
		// The layout's text is a template whose "#" is replaced by the friend count and its word
		// from R.array.friends.
		String initialText = peopleNumberView.getText().toString();
		String[] friendNames = mActivity.getResources().getStringArray(R.array.friends);
		peopleNumberView.setText(initialText.replace("#", String.valueOf(place.getFriends().size()) + " " +
				Utils.getCase(place.getFriends().size(), friendNames[0], friendNames[1], friendNames[2])));
		
		if (place.hasHotHours()) {
			String[] dayNames = getResources().getStringArray(R.array.ap_days);
			StringBuilder sb = new StringBuilder();
			sb.append(getResources().getString(R.string.ap_hot_badge_inscr));
			// Each week-day number indexes R.array.ap_days directly and is followed by a slash.
			// The slash after the last day is deleted below, so days 1 and 3 give dayNames[1] +
			// "/" + dayNames[3].
			for (Integer dayNumber : place.getHotHours().weekDays) {
				sb.append(dayNames[dayNumber]);
				sb.append("/");
			}
			sb.delete(sb.length() - 1, sb.length()); // delete last symbol
			sb.append(" ");
			sb.append(getString(R.string.ap_from));
			sb.append(" ");
			sb.append(place.getHotHours().sinceTime);
			sb.append(" ");
			sb.append(getResources().getString(R.string.ap_to));
			sb.append(" ");
			sb.append(place.getHotHours().untilTime);
			// now whole inscription looks like (for example):
			// During Mo/We/Fri from 11:00 to 17:00
			hotBadgeInscrView.setText(sb.toString());
			// The badge shows the bonus with a plus sign, e.g. 10 becomes "+10".
			hotBadgeNumberView.setText("+" + place.getHotHours().bonusPoints);
		}
		else {
			getView().findViewById(R.id.ap_hot_hours_container).setVisibility(View.GONE);
		}
		
		placeAddressView.setText(place.getAddress());
		
		// add facebook friends
		List<AccountFriend> friends = place.getFriends();
		int tilesCount = getResources().getInteger(R.integer.ap_friend_tiles_number);
		int fbPicHeight = getResources().getDimensionPixelOffset(R.dimen.ap_friend_pic_size);
		int leftMargin = getResources().getDimensionPixelSize(R.dimen.ap_between_fb_tile_margin);
		
		// A refill (on returning to the page) replaces the tiles instead of adding them again.
		fbListLayout.removeAllViews();
		if (!friends.isEmpty()) {
			// At most tilesCount friends get a tile, taken from the start of the list; with 7
			// friends and 5 tiles, friends 0 to 4 are shown.
			for (int i=0; i<friends.size() && i<tilesCount; ++i) {
				final AccountFriend friend = friends.get(i);
				View fbTile = LayoutInflater.from(mActivity).inflate(R.layout.fb_friend_tile, null);
				ImageView profilePic = (ImageView) fbTile.findViewById(R.id.fb_pic);
				
				// resize and load picture
				Picasso.with(mActivity).load(friend.userpic).resize(fbPicHeight, fbPicHeight)
					.centerCrop().into(profilePic);
				
				// set up the name
				TextView username = (TextView) fbTile.findViewById(R.id.fb_name);
				// note that we need username only (without second name)
				String fullName = friend.username;
				// Only the text before the first space is shown, so a two-word name shows its
				// first word.
				String firstName = fullName.split(" ")[0];
				username.setText(firstName);
				
				fbTile.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// open the friend's profile
						Bundle args = new Bundle();
						// Tapping a tile opens ProfileFragment for that friend's user id.
						args.putString(ProfileFragment.PROFILE_ID_KEY, friend.userId);
						((BaseActivity) mActivity).setExternalFragment(ProfileFragment.class, args, true);
					}
				});
				
				// don't set left margin for the first image
				fbListLayout.addView(fbTile, Utils.yieldParmsWithMargin(
						i == 0 ? 0 : leftMargin));
			}
			
			// add more friends button
			ImageView imageView = new ImageView(mActivity);
			imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.more_friends_btn));
			
			// The more-friends image follows the tiles with the usual gap and is sized as a square
			// of the friend picture size, so it lines up with them.
			LinearLayout.LayoutParams p = Utils.yieldParmsWithMargin(leftMargin);
			// there is need to set height and width manually
			p.height = fbPicHeight;
			p.width = fbPicHeight;
			p.gravity = Gravity.TOP;
			fbListLayout.addView(imageView, p);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void fbLikePage(final Place place, String accessToken) {
		// if facebook is not installed on user device we open place page in browser
		if (!Utils.isFacebookInstalled(mActivity)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(place.getFbUrl())));
			// The flag is set so the like is reported to the server when the user comes back and
			// onResume runs.
			mIsLikingPage = true;
			return;
		}
		
		// format facebook page url
		String fbUrl = place.getFbUrl();
		if (fbUrl.lastIndexOf('/') == fbUrl.length() - 1) {
			// if fbUrl ends with '/' -> remove this symbol
			fbUrl = fbUrl.substring(0, fbUrl.length() - 1);
		}
		// The page id is the last path segment: a URL ending in /12345/ yields 12345, while one
		// ending in /somepage yields somepage, which goes to the server lookup below.
		String fbPageId = fbUrl.substring(fbUrl.lastIndexOf('/') + 1); 
		
		if (TextUtils.isDigitsOnly(fbPageId)) {
			// if fbPageId contains only digits we can open facebook page
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fbPageId)));
			} catch (Exception e) {
				// if location is not correct, then open it on the web
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(place.getFbUrl())));
			}
			mIsLikingPage = true;
		} else {
			// it means that we need to find this page id on the server
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			mProgressDialog.setContentView(R.layout.loading_progressbar);
			
			NetworkManager.getFbPageId(mActivity, fbPageId, accessToken, new DeliverResultRunnable<String>() {
				@Override
				public void deliver(String result) {
					mProgressDialog.dismiss();
					
					if (isAdded() && getView() != null && result != null) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + result)));
						} catch (Exception e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(place.getFbUrl())));
						}
						mIsLikingPage = true;
					}
				}
				
				@Override
				public void onError(int error) {
					// On failure the dialog closes and no like is marked as pending.
					mProgressDialog.dismiss();
				}
			});
		}
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Kept for callbacks and click listeners that need a Context after the view is set up.
		mActivity = activity;
	}
	
	
	/**
	 * 
	 * @param rewardContainer - is a container for this reward view
	 * @param reward - a reward to show
	 * @param userPoints - number of points that current user has
	 */
	private void addRewardView(final LinearLayout rewardContainer, final Reward reward, int userPoints) {
		
		// prepare initial layout params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Rows are inflated without a parent, so their XML layout params are ignored and these
		// wrap-content params with a top gap apply when the row is added.
		params.topMargin = getResources().getDimensionPixelOffset(R.dimen.padding_top);
		
		View rewardView = LayoutInflater.from(mActivity).inflate(R.layout.ap_reward, null);
		
		rewardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle b = new Bundle();
				// The row opens RewardFragment with both the reward and the current mPlace.
				b.putSerializable(RewardFragment.REWARD_KEY, reward);
				b.putSerializable(AboutPlaceFragment.PLACE_KEY, mPlace);
				BaseActivity parentActivity = (BaseActivity) mActivity;
				parentActivity.setExternalFragment(RewardFragment.class, b, true);
			}
		});
		
		TextView rewardTitleView = (TextView) rewardView.findViewById(R.id.reward_title);
		Utils.setFancyTypeface(rewardTitleView);
		rewardTitleView.setText(reward.title);
		((TextView) rewardView.findViewById(R.id.reward_comments_count)).setText(String.valueOf(
				reward.commentsNumber));
		((TextView) rewardView.findViewById(R.id.reward_likes_count)).setText(String.valueOf(
				reward.likesNumber));
		
		final ImageSwitcher likesSwitcher = ((ImageSwitcher) rewardView.findViewById(R.id.reward_likes_IS));
		// The switcher's second image marks a reward the user has liked.
		if (reward.isLiked) {
			likesSwitcher.showNext();
		}
		
		rewardView.findViewById(R.id.reward_like_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// we don't care about response
				NetworkManager.likeReward(mActivity, reward.id);
				
				// The like state is toggled locally without waiting for the server: a liked reward
				// with 3 likes becomes unliked with 2.
				if (reward.isLiked) {
					--reward.likesNumber;
				}
				else {
					++reward.likesNumber;
				}
				reward.isLiked = !reward.isLiked;
				
				// Every row is rebuilt so the changed count shows; the order by points stays the
				// same.
				rewardContainer.removeAllViews();
				
				Collections.sort(mRewards, rewardComparator);
				for (Reward r : mRewards) {
					addRewardView(rewardContainer, r, mPlace.getUserPoints());
				}
				
				likesSwitcher.showNext();
			}
		});
		
		TextView rpView = (TextView) rewardView.findViewById(R.id.reward_points_AN);
		Utils.setANPoints(rpView, userPoints, reward.points);
		
		TextView neededPointsView = (TextView) rewardView.findViewById(R.id.reward_needed_points);
		neededPointsView.setText(String.valueOf(reward.points));
		Utils.setFancyTypeface(neededPointsView);
		
		ProgressBar rewardStatusProgressBar = ((ProgressBar) rewardView.findViewById(R.id.reward_status_progressbar));
		
		// The bar's maximum is the reward's cost, and a user short of it sees their own points,
		// e.g. 30 of 100 fills 30 percent.
		rewardStatusProgressBar.setProgress(0);
		rewardStatusProgressBar.setMax(reward.points);
		
		if (userPoints < reward.points) {
			rewardStatusProgressBar.setProgress(userPoints);
		}
		else {
			rewardStatusProgressBar.setProgress(reward.points);
			// The new progress drawable takes the old one's bounds, so it draws in the same
			// rectangle.
			Rect bounds = rewardStatusProgressBar.getProgressDrawable().getBounds();
			rewardStatusProgressBar.setProgressDrawable(
					getResources().getDrawable(R.drawable.reward_status_bar_enough));
			rewardStatusProgressBar.getProgressDrawable().setBounds(bounds);
			// little animation
			rewardStatusProgressBar.setMax(50);
			rewardStatusProgressBar.setProgress(20);
			rewardStatusProgressBar.setProgress(0);
			rewardStatusProgressBar.setMax(20);
			// The bar ends at 20 of 20, so it is full.
			rewardStatusProgressBar.setProgress(20);
			
			ImageSwitcher circleSwitcher = ((ImageSwitcher) rewardView.findViewById(R.id.circle_IS));
			// The circle switches to its second image for rewards the user can afford.
			circleSwitcher.showNext();
		}
		
		rewardContainer.addView(rewardView, params);
	}	
}
