/*
 * Lists the user's visited places in a pull-to-refresh list, using AWApplication.placesVisited as
 * an application-wide cache. On resume the adapter is filled from the cache, after waiting for it
 * with a 500 ms timer if it is not initialized, or a first page is fetched if it is initialized
 * but empty. A pull reloads page 0 and resets paging. When scrolling stops near the end, the next
 * page is appended to both the adapter and the cache, until placesVisitedCount is reached or an
 * empty page arrives. onQuery replaces the adapter contents with search results. An empty first
 * page swaps the list for an inflated view whose button returns the parent to the popular list.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.GeneralPlacesListAdapter;
import com.pelrivia.IPlaceQueryListener;
import com.pelrivia.MyPlacesListAdapter;
import com.pelrivia.R;
import com.pelrivia.json.Place;
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyPlacesFragment extends BaseFragment implements IPlaceQueryListener {
    
    private View mView;
    private PullToRefreshListView mPullToRefreshListView;
    private GeneralPlacesListAdapter mAdapter;
    private Activity mActivity;    
    
    private Timer mTimer;
    
    /**
     * Updated on every onScroll and read only when the scroll state changes, in isScrollCompleted.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;

    private int currentScrollState;
    /**
     * Start index of the last page requested. It moves in steps of 20 and is reset to 0 by
     * fetchAndFillAdapter.
     */
    private int offset = 0;

    /**
     * Set when a page comes back empty, which stops further paging until a fetch of page 0 resets
     * it.
     */
    private boolean dataLoaded = false;
    /**
     * Blocks a second page request while one is in flight.
     */
    private boolean dataLoading = false;
    
    private View emptyPlaceView;
    
    /**
     * While true, the initialization timer cancels itself without copying the cache into the
     * adapter.
     */
    private boolean mSearching = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.place_list_fragment, container, false);
        mActivity = getActivity();
        mPullToRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_to_refresh__list);

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                fetchAndFillAdapter(true);
            }
        });        
        
        ListView listView = mPullToRefreshListView.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list view places its header at row 0, so list position 1 is
                // adapter item 0.
                Place clickedPlace = mAdapter.getItem(position - 1);
                
                Bundle b = new Bundle();
                b.putSerializable(AboutPlaceFragment.PLACE_KEY, clickedPlace);
                BaseActivity parentActivity = (BaseActivity) mActivity;
                parentActivity.setExternalFragment(AboutPlaceFragment.class, b, true);
            }
        });
        
        mAdapter = new MyPlacesListAdapter(mActivity);
        listView.setAdapter(mAdapter);
        
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                currentScrollState = scrollState;
                isScrollCompleted();
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
            }
            
            // loads the next page when scrolling stops near the end of the list
            private void isScrollCompleted() {
                // Example: with 40 cached places, 8 rows visible and the first visible row at 30,
                // 40 − 8 = 32 ≤ 32 holds, so a load starts if the list is idle, 40 differs from
                // the server's total, and no load is done or running.
                if ((AWApplication.getInstance().placesVisited.size() - currentVisibleItemCount <= currentFirstVisibleItem + 2)
                        && currentScrollState == SCROLL_STATE_IDLE
                        && AWApplication.getInstance().placesVisited.size() != AWApplication.getInstance().placesVisitedCount
                        && dataLoaded == false
                        && dataLoading == false) {
                    offset += 20;
                    dataLoading = true;
                    Utils.setLoading(mActivity, true);    
                    
                    LbsInfo userLoc = BaseActivity.location;
            
                    NetworkManager.fetchPlaces(
                            mActivity,
                            Place.FILTER_VISITED,
                            offset, userLoc,
                            new NetworkManager.DeliverResultRunnable<List<Place>>() {
                                
                        @Override
                        public void deliver(List<Place> result) {
                            // A page that is null or arrives after detaching changes nothing. An
                            // empty page marks the end and leaves dataLoading set, so both flags
                            // block paging until page 0 is fetched again.
                            if (isAdded() && result != null) {
                                Utils.setLoading(mActivity, false);
                                if (result.size() == 0) {
                                    dataLoaded = true;
                                } else {
                                    dataLoading = false;
                                    for (Place place : result) {
                                        mAdapter.add(place);
                                    }
                                    AWApplication.getInstance().placesVisited.addAll(result);
                                    mPullToRefreshListView.onRefreshComplete();
                                }
                            }
                        }
                        
                        @Override
                        public void onError(int errorCode) {
                            // Both flags are cleared and the offset is stepped back, so the next
                            // idle scroll asks for the failed page again.
                            offset -= 20;
                            dataLoaded = false;
                            dataLoading = false;
                            Utils.setLoading(mActivity, false);
                        }
                    });
                }
            }
        });
        return mView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
                
        // There are three cases: the cache is initialized but empty, so it is fetched; it is not
        // initialized yet, so the code waits for it; or it is ready, so it is copied.
        if (AWApplication.getInstance().initPlacesVisited
                && AWApplication.getInstance().placesVisited.size() == 0) {
            fetchAndFillAdapter(false);
        } else if (!AWApplication.getInstance().initPlacesVisited) {
            Utils.setLoading(mActivity, true);
            
            // update when initialized
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    if (mSearching) {
                        mTimer.cancel();
                    } else if (AWApplication.getInstance().initPlacesVisited) {
                        mActivity.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                mTimer.cancel();
                                // The adapter is only filled when empty, so a resumed fragment
                                // that still holds its rows does not list each place twice.
                                if (mAdapter.isEmpty()) {
                                    for (Place place : AWApplication.getInstance().placesVisited) {
                                        mAdapter.add(place);
                                    }
                                }
                                Utils.setLoading(mActivity, false);
                            }
                        });
                    }
                }
            }, 0, 500);            
        } else {
            if (mAdapter.isEmpty()) {
                for (Place place : AWApplication.getInstance().placesVisited) {
                    mAdapter.add(place);
                }
            }
        }
        
        getView().bringToFront();
    }
    
    @Override
    public void onPause() {
        super.onPause();  
        // Clears the global loading indicator that onResume or a fetch may have set, and stops any
        // pending initialization poll.
        Utils.setLoading(mActivity, false);
        if (mTimer != null) mTimer.cancel();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Utils.unbindDrawables(mView);
        System.gc();
    }
    
    /**
     * pulled tells a pull-to-refresh, where the list shows its own indicator, from the automatic
     * first load, which toggles the global indicator. A pull clears the cache before adding, so
     * the cache then holds just page 0. The automatic path is reached from onResume only when the
     * cache is empty.
     */
    private void fetchAndFillAdapter(final boolean pulled) {
        LbsInfo location = BaseActivity.location;
        
        if (!pulled) {
            Utils.setLoading(mActivity, true);
        }
        
        NetworkManager.fetchPlaces(
                mActivity,
                Place.FILTER_VISITED,
                0, location,
                new NetworkManager.DeliverResultRunnable<List<Place>>() {
            
            @Override
            public void deliver(List<Place> result) {
                
                if (isAdded() && result != null) {
                    
                    mAdapter.clear();
                    // The first page again: paging starts over from it.
                    offset = 0;
                    dataLoaded = false;
                    dataLoading = false;
                    if (pulled) AWApplication.getInstance().placesVisited.clear();
                    for (Place place : result) {
                        mAdapter.add(place);
                    }
                    AWApplication.getInstance().placesVisited.addAll(result);
                    
                    // An empty first page swaps the list for the empty view. Otherwise the list is
                    // shown again and any empty view is removed.
                    setEmptyState(result.isEmpty());
                    if (!pulled) Utils.setLoading(mActivity, false);
                }
            }
        });        
    }
    
    /**
     * rootView is the inflated layout that also holds the list, so the empty view is added and
     * removed as a sibling of it.
     */
    private void setEmptyState(boolean isEmpty) {
        ViewGroup rootView = ((ViewGroup) mView);

        if (isEmpty) {
            addEmptyStateView();
        } else {
            
            mPullToRefreshListView.setVisibility(View.VISIBLE);
            mPullToRefreshListView.onRefreshComplete();
            
            rootView.removeView(emptyPlaceView);
        }
    }
    
    private void addEmptyStateView() {
        
        final ViewGroup rootView = ((ViewGroup) mView);
        
        // An empty view shown before goes, so the one kept in emptyPlaceView is the one shown.
        rootView.removeView(emptyPlaceView);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        emptyPlaceView = inflater.inflate(R.layout.empty_place, null);
       
        TextView upperText = (TextView) emptyPlaceView.findViewById(R.id.upper_text);
        TextView bottomText = (TextView) emptyPlaceView.findViewById(R.id.bottom_text);
        Button seeNearbyPlacesButton = (Button) emptyPlaceView.findViewById(R.id.see_nearby_places_button);
        seeNearbyPlacesButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Finds the parent AllPlacesFragment in the activity's fragment manager by its
                // class-name tag, and switches it to the popular list.
                Fragment allPlacesFragment = ((BaseActivity) mActivity).getSupportFragmentManager().findFragmentByTag(AllPlacesFragment.class.getName());
                ((AllPlacesFragment) allPlacesFragment).replaceFragment(PopularFragment.class.getName(), null);
            }
        });
        
        upperText.setTypeface(AWApplication.getInstance().awFontBold);
        bottomText.setTypeface(AWApplication.getInstance().awFontBold);
        seeNearbyPlacesButton.setTypeface(AWApplication.getInstance().awFontBold);
        
        // Adds the new view only if the root has no view with its id, so two empty views are not
        // shown at once.
        if (rootView.findViewById(emptyPlaceView.getId()) == null) rootView.addView(emptyPlaceView);
        
        mPullToRefreshListView.setVisibility(View.GONE);
    }

    /**
     * An empty query clears mSearching but is still sent to searchPlaces. Results replace the
     * adapter contents but not the cache or the paging state. loadingPlaces is set on the
     * application for the duration of the request.
     */
    @Override
    public void onQuery(String query) {
        Utils.setLoading(mActivity, true);
        
        if (!TextUtils.isEmpty(query)) {
            mSearching = true;
        } else {
            mSearching = false;
        }
        
        AWApplication.getInstance().loadingPlaces = true;
        NetworkManager.searchPlaces(mActivity, query, new NetworkManager.DeliverResultRunnable<List<Place>>() {

            @Override
            public void deliver(List<Place> result) {
                AWApplication.getInstance().loadingPlaces = false;
                // The callback can arrive after the view is destroyed, so the adapter and
                // indicator are touched only while a view still exists.
                if (isAdded() && getView() != null && result != null) {
                    mAdapter.clear();
                    for (Place place : result) {
                        mAdapter.add(place);
                    }
                    Utils.setLoading(mActivity, false);
                }
            }
            
            @Override
            public void onError(int errorCode) {
                AWApplication.getInstance().loadingPlaces = false;
                if (isAdded() && getView() != null) {
                    Utils.setLoading(mActivity, false);
                }
            }
        });
    }

}
