/*
 * Shows the user's friends in one pull-to-refresh list that switches between two modes: a rating
 * list from fetchFriendList and an invite list from fetchFbFriendList. Each mode has its own
 * cached list and adapter, and mShowInvite chooses which pair is active. Network fetches fill the
 * caches, and performSearch always rebuilds the active adapter from the active cache, filtered by
 * the search text. Toggling the invite button, typing, the search key, the search button and each
 * finished fetch all rerun that filter. A layout listener on the activity's main layout reacts to
 * the soft keyboard and is removed in onDestroyView.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.BaseActivity;
import com.pelrivia.InterFragmentCommunication;
import com.pelrivia.PeopleInviteAdapter;
import com.pelrivia.PeopleRatingAdapter;
import com.pelrivia.R;
import com.pelrivia.SMOpenListener;
import com.pelrivia.json.Profile;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class PeopleFragment extends BaseFragment implements InterFragmentCommunication {
	private Activity mActivity;
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	PeopleRatingAdapter mRatingAdapter;
	PeopleInviteAdapter mInviteAdapter;
	PullToRefreshListView mFriendsListView;
	EditText mSearchText;
	ImageView mInviteButton;
	
	/**
	 * Unfiltered caches of the last fetch for each mode. They outlive the view, while the adapters
	 * are rebuilt in onCreateView and refilled from these caches in onResume.
	 */
	List<Profile> mAwFriends = new ArrayList<Profile>();
	List<Profile> mFbFriends = new ArrayList<Profile>();
	/**
	 * Active mode: true for the invite list, false for the rating list. It is kept across view
	 * recreation, so the same list comes back.
	 */
	boolean mShowInvite = false;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.people_fragment, container, false);
		
		mActivity = getActivity();
		mFriendsListView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh__list);
		mSearchText = (EditText) v.findViewById(R.id.pf_search_friends);
		mInviteButton = (ImageView) v.findViewById(R.id.pf_invite_btn);
		mRatingAdapter = new PeopleRatingAdapter(mActivity);
		mInviteAdapter = new PeopleInviteAdapter(mActivity);

		if (mShowInvite) {
			mFriendsListView.setAdapter(mInviteAdapter);
		} else {
			mFriendsListView.setAdapter(mRatingAdapter);
		}
		mFriendsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull refreshes only the active mode and passes true, so no loading overlay is
				// shown.
				if (mShowInvite) {
					fillInviteAdapter(true);
				} else {
					fillRatingAdapter(true);
				}
			}
		});

		return v;
    }
	
	@Override
	public void onViewCreated (final View view, Bundle savedInstanceState) {
		mInviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flipping the mode fetches the new mode's cache only if it is empty. It then
				// swaps the adapter and reapplies the current search text, so both modes show the
				// same filter.
				mShowInvite = !mShowInvite;
				if (mShowInvite) {
					if (mFbFriends.isEmpty()) {
						fillInviteAdapter(false);
					}
					mFriendsListView.setAdapter(mInviteAdapter);
					performSearch(mSearchText.getText().toString().trim(), true);
				} else {
					if (mAwFriends.isEmpty()) {
						fillRatingAdapter(false);
					}
					mFriendsListView.setAdapter(mRatingAdapter);
					performSearch(mSearchText.getText().toString().trim(), true);
				}
			}
		});
		
		setupSearch(view);
	}
	
	private void setupSearch(View v) {
		//perform search on Search event
        mSearchText.setOnEditorActionListener( new TextView.OnEditorActionListener(){
		     @Override
		     public boolean onEditorAction(TextView v, int actionId, 
		                                   KeyEvent event) {
		       boolean handled = false;
		       if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
		          performSearch(mSearchText.getText().toString().trim(), true);
		          handled = true;
		       }
		       return handled;
		     }
		   });

		mSearchText.addTextChangedListener(new TextWatcher() {

			// Filtering while typing keeps the keyboard open. Only the search action, the search
			// button, mode changes and finished fetches hide it.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// perform search on Input event
				performSearch(s.toString().trim(), false);
			}

			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		});

		//restore hint when focus is lost
		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mSearchText.setHint(R.string.pf_search_hint);
				}
			}
		});
		
		//add click listener to search button
		ImageView searchButtonView = (ImageView) v.findViewById(R.id.pf_search_btn);
        searchButtonView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				performSearch(mSearchText.getText().toString().trim(), true);
			}
		});

        //clear hint while the keyboard shrinks the layout, drop focus when it is hidden
		final RelativeLayout mainLayout = (RelativeLayout) mActivity.findViewById(R.id.main_layout);
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
		        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		            private int prevHeight = 0;
		            
					@Override
					public void onGlobalLayout() {
						// A zero height means no layout has been seen yet, so the first pass
						// compares equal and does nothing. For example, a drop from 1200 to 700
						// clears the hint and a rise back to 1200 drops focus. Losing focus fires
						// the focus listener above, which restores the hint.
						if (prevHeight == 0) {
							 prevHeight = mainLayout.getHeight();
						}
						if (mainLayout.getHeight() < prevHeight) {
							mSearchText.setHint("");
						} else if (mainLayout.getHeight() > prevHeight) {
							mSearchText.clearFocus();
						}
						prevHeight = mainLayout.getHeight();
					}
		        });
	}
	
	/**
	 * Show only friend with giving string in name
	 * 
	 * @param query
	 * @param hideKeyboard
	 */
	private void performSearch(String query, boolean hideKeyboard) {
		if (hideKeyboard && !BaseActivity.IS_TESTING) {
			Utils.hideKeyboard(mActivity);
		}
		ArrayList<Profile> friendsCopy = new ArrayList<Profile>();
		List<Profile> currentFriends = null;
		if (mShowInvite) {
			currentFriends = mFbFriends;
		} else {
			currentFriends = mAwFriends;
		}
		// Case-insensitive substring test on the full name. An empty query matches every friend,
		// because indexOf of an empty string is 0.
		for (Profile friend: currentFriends) {
			if (friend.getFullName().toLowerCase().indexOf(query.toLowerCase()) != -1) {
				friendsCopy.add(friend);
			}
		}
		ArrayAdapter<Profile> currentAdapter = null;
		if (mShowInvite) {
			currentAdapter = mInviteAdapter;
		} else {
			currentAdapter = mRatingAdapter;
		}
		// The adapter is cleared and refilled from the unfiltered cache each time, so a new query
		// never narrows an already filtered list.
		currentAdapter.clear();
		for (Profile friend: friendsCopy) {
			currentAdapter.add(friend);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (!BaseActivity.IS_TESTING) {
			ImageView buttonView = (ImageView)getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.button_ab);
			buttonView.setImageResource(R.drawable.btn);
	        SlidingMenu sm = ((SlidingFragmentActivity) mActivity).getSlidingMenu();
			buttonView.setOnClickListener(new SMOpenListener(sm));
		}
        
		// Only the active mode is fetched on resume, and only when its cache is empty. The other
		// mode waits for a toggle.
		if (!mShowInvite) {
			if (mAwFriends.isEmpty()) {
				fillRatingAdapter(false);
			}
		}

		if (mShowInvite) {
			if (mFbFriends.isEmpty()) {
				fillInviteAdapter(false);
			}
		}
		// Adapters made in onCreateView start empty, so after the view is rebuilt they are
		// refilled from the caches that outlived it.
		if (mRatingAdapter.isEmpty()) {
			for (Profile friend: mAwFriends) {
				mRatingAdapter.add(friend);
			}
		}
		if (mInviteAdapter.isEmpty()) {
			for (Profile friend: mFbFriends) {
				mInviteAdapter.add(friend);
			}
		}

		getView().bringToFront();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clears an overlay this fragment turned on. A delivery that arrives while the fragment is
		// not added never clears it.
		Utils.setLoading(mActivity, false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The keyboard listener sits on the activity's layout, which outlives this view.
		mActivity.findViewById(R.id.main_layout).getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
	}

	@Override
	public boolean hasChildFragments() {
		return false;
	}
	
	private void fillRatingAdapter(final boolean pulled) {
		// pulled is true only for pull-to-refresh, so the loading overlay is used only for fetches
		// started by code.
		if (!pulled) Utils.setLoading(mActivity, true);
		NetworkManager.fetchFriendList(mActivity, new NetworkManager.DeliverResultRunnable<List<Profile>>() {

			@Override
			public void deliver(List<Profile> result) {
				// Deliveries after the fragment is detached, or with a null list, are dropped. The
				// cache and any overlay stay as they were.
				if (isAdded() && result != null) {
					mRatingAdapter.clear();
					mAwFriends.clear();
					for (Profile friend: result) {
						mRatingAdapter.add(friend);
						mAwFriends.add(friend);
					}
					// The delivered list is emptied after its entries are copied into both the
					// cache and the adapter.
					result.clear();
					mFriendsListView.onRefreshComplete();
					// The adapter was just filled unfiltered. Rerunning the search narrows it to
					// the current text and hides the keyboard.
					performSearch(mSearchText.getText().toString().trim(), true);
					if (!pulled) Utils.setLoading(mActivity, false);
				}
			}
			
		});
	}
	
	private void fillInviteAdapter(final boolean pulled) {
		if (!pulled) Utils.setLoading(mActivity, true);
		NetworkManager.fetchFbFriendList(mActivity, new NetworkManager.DeliverResultRunnable<List<Profile>>() {

			@Override
			public void deliver(List<Profile> result) {
				// Same steps as fillRatingAdapter, applied to the invite cache and adapter.
				if (isAdded() && result != null) {
					mInviteAdapter.clear();
					mFbFriends.clear();
					for (Profile friend: result) {
						mInviteAdapter.add(friend);
						mFbFriends.add(friend);
					}
					result.clear();
					mFriendsListView.onRefreshComplete();					
					performSearch(mSearchText.getText().toString().trim(), true);
					if (!pulled) Utils.setLoading(mActivity, false);
				}
			}
			
		});
	}
}
