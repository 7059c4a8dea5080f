/*
 * Shows places in a pull-to-refresh list backed by the application-wide places cache, whose
 * loadingPlaces and placesCount fields it reads and writes. Pulling reloads the first page, and
 * stopping near the end of the list fetches the next page of 20 by offset. onQuery replaces the
 * shown list with search results. On resume the cache is sorted by distance and shown, and while a
 * cache load is running a timer polls it every 500 ms. The offset, dataLoading and dataLoaded
 * fields gate paging, so at most one page request is pending and paging stops after an empty page.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.GeneralPlacesListAdapter;
import com.pelrivia.IPlaceQueryListener;
import com.pelrivia.PopularPlacesListAdapter;
import com.pelrivia.R;
import com.pelrivia.json.Place;
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PopularFragment extends BaseFragment implements IPlaceQueryListener {
	private PullToRefreshListView mPullToRefreshListView;	
	private GeneralPlacesListAdapter mAdapter;
    private Activity mActivity;
    /**
     * Start index of the last requested page. It moves in steps of 20.
     */
    private int offset = 0;
    /**
     * dataLoaded means an empty page came back, so no more pages are asked for until a refresh.
     * dataLoading means a page request is pending.
     */
    private boolean dataLoaded = false;
    private boolean dataLoading = false;
    private View mView;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentScrollState;
    private Timer mTimer;
    /**
     * Set while a non-empty search is shown. The polling timer cancels itself when it sees this
     * flag.
     */
    private boolean mSearching = false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.place_list_fragment,
			container, false);	

		mActivity = getActivity();
		
		// Set a listener to be invoked when the list should be refreshed.
		mPullToRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_to_refresh__list);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				fetchAndFillAdapter();
			}			
		});
		
		ListView listView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new PopularPlacesListAdapter(mActivity);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The refreshable list puts a header row before the adapter's items, so the
				// clicked position is one past the adapter index.
				Place clickedPlace = mAdapter.getItem(position-1);
				Bundle b = new Bundle();
				b.putSerializable(AboutPlaceFragment.PLACE_KEY, clickedPlace);
				BaseActivity parentActivity = (BaseActivity)mActivity;
				parentActivity.setExternalFragment(AboutPlaceFragment.class, b, true);
			}
		});
		// set a listener for scroll event to detect that we reach end of list
		// and fetch further data from server
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a scroll state change runs the end check. onScroll just records the visible
                // window the check uses.
                currentScrollState = scrollState;
                this.isScrollCompleted();
		    }

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
		                         int totalItemCount) {
                currentFirstVisibleItem = firstVisibleItem;
                currentVisibleItemCount = visibleItemCount;
		    }

		    private void isScrollCompleted() {
		        // Near the end means at most two rows between the last visible row and the cache
		        // size. For example, with 40 cached places and 8 visible rows, a first visible row
		        // of 30 gives 32 <= 32. The cache must also be short of placesCount, with no page
		        // pending or exhausted.
		        if (AWApplication.getInstance().places.size() - currentVisibleItemCount <= currentFirstVisibleItem + 2
		        		&& currentScrollState == SCROLL_STATE_IDLE
		        		&& AWApplication.getInstance().places.size()!=AWApplication.getInstance().placesCount 
		        		&& !dataLoading
		        		&& !dataLoaded) {
		        	// The offset advances before the request, so after a first page at 0 the
		        	// following requests ask for 20, 40 and so on.
		        	offset += 20;
					dataLoading = true;
		    		Utils.setLoading(mActivity, true);
					LbsInfo location = BaseActivity.location;
		        	NetworkManager.fetchPlaces(mActivity, "", offset, location, new NetworkManager.DeliverResultRunnable<List<Place>>() {

						@Override
						public void deliver(List<Place> result) {
							if (isAdded() && result != null) {
								Utils.setLoading(mActivity, false);

								// An empty page marks the end of paging. dataLoading stays set as
								// well, until a refresh resets both flags.
								if (result.size() == 0) {
									dataLoaded = true;
								} else {
									dataLoading = false;
									for (Place place: result) {
										mAdapter.add(place);
									}
									AWApplication.getInstance().places.addAll(result);
									
									mPullToRefreshListView.onRefreshComplete();
								}
							}
						}

						@Override
						public void onError(int errorCode) {
							// Clearing both flags and stepping the offset back lets the next idle
							// scroll near the end ask for the failed page again.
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
    	
    	if (AWApplication.getInstance().places.size() != 0) {
    		// fill adapter with loaded places
    		Collections.sort(AWApplication.getInstance().places, new Comparator<Place>() {

				@Override
				public int compare(Place a, Place b) {
					// Orders by ascending distance with null distances last. A null a sorts after
					// a non-null b (1), a non-null a sorts before a null b (-1), and two nulls are
					// equal. All other pairs give -1 or the result of Double.compare.
					int difference = -1;
					if (a.getDistance() == null) {
						difference = b.getDistance() == null ? 0 : 1;
					}else if(b.getDistance() == null) {
						
					}else if(a.getDistance() < b.getDistance()) {
					}else {
						difference = Double.compare(a.getDistance(), b.getDistance());
					}
					return difference;
				}
				
			});
    		// The cache is copied in only when the adapter is empty, so a list already on screen
    		// keeps its order until a poll or refresh rebuilds it.
    		if (mAdapter.isEmpty()) {
    			for (Place place: AWApplication.getInstance().places) {
    				mAdapter.add(place);
    			}
    		}
    	}
        if (AWApplication.getInstance().loadingPlaces) {
    		Utils.setLoading(mActivity, true);
    		// wait places data for a while
    		mTimer = new Timer();
    		// Polls every 500 ms while an application-wide load runs, rebuilding the adapter from
    		// the cache on each tick that has data, until that load is over; an active search stops
    		// the polling.
    		mTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// Runs on the timer's thread, so adapter work is posted to the UI thread. A
					// tick while the load is still running and the cache is empty does nothing.
					if (mSearching) {
						mTimer.cancel();
					} else if (!AWApplication.getInstance().loadingPlaces || AWApplication.getInstance().places.size()!=0) {
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Polling ends once the application-wide load is over.
								if (!AWApplication.getInstance().loadingPlaces) {
									mTimer.cancel();
								}
								mAdapter.clear();
								for (Place place: AWApplication.getInstance().places) {
			    					mAdapter.add(place);
			    				}
								Utils.setLoading(mActivity, false);
							}
						});
					}
				}
			}, 0, 500);
    	}
        getView().bringToFront();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	Utils.setLoading(mActivity, false);
    	// mTimer exists only if a load was running at some resume. Cancelling here also ends
    	// polling that had not finished.
    	if (mTimer != null) {
    		mTimer.cancel();
    	}
    }
    
    @Override
    public void onDestroy(){
           super.onDestroy();
           Utils.unbindDrawables(mView);
           System.gc();
    }
    
    
    private void fetchAndFillAdapter() {
    	// Only one cache-wide load runs at a time, so a pull during a running load starts no
    	// request.
    	if (!AWApplication.getInstance().loadingPlaces) {
			LbsInfo location = BaseActivity.location;
			AWApplication.getInstance().loadingPlaces = true;
			NetworkManager.fetchPlaces(mActivity, "", 0, location, new NetworkManager.DeliverResultRunnable<List<Place>>() {

				@Override
				public void deliver(List<Place> result) {
					if (isAdded() && result != null) {
						mAdapter.clear();
						// The first page again: paging starts over from it.
						offset = 0;
						dataLoaded = false;
						dataLoading = false;
						AWApplication.getInstance().places.clear();
						// Resetting placesCount to 0 makes it differ from the cache size whenever
						// the first page is non-empty. The end check's count test then passes
						// until the count is set again.
						AWApplication.getInstance().placesCount = 0;
						for (Place place: result) {
							mAdapter.add(place);
						}
						AWApplication.getInstance().places.addAll(result);
						
						mPullToRefreshListView.onRefreshComplete();
						
						AWApplication.getInstance().loadingPlaces = false;
					}					
				}

				@Override
				public void onError(int errorCode) {
					AWApplication.getInstance().loadingPlaces = false;
				}
				
			});
        }
    }


	@Override
	public void onQuery(String query) {
		Log.d("popular", "query: " + query);
		
		Utils.setLoading(mActivity, true);
		// A non-empty query makes any polling timer cancel itself on its next tick. An empty query
		// clears the flag and still runs a search.
		if (!TextUtils.isEmpty(query)) {
			mSearching = true;
		} else {
			mSearching = false;
		}
		// Marking the cache as loading blocks a pull-to-refresh until the search answers. Results
		// go only to the adapter, not to the shared cache.
		AWApplication.getInstance().loadingPlaces = true;
		NetworkManager.searchPlaces(mActivity, query, new NetworkManager.DeliverResultRunnable<List<Place>>() {

			@Override
			public void deliver(List<Place> result) {
				AWApplication.getInstance().loadingPlaces = false;
				// loadingPlaces is cleared before the view check, so even a late delivery lets
				// refreshes run again.
				if (isAdded() && getView() != null && result != null) {
					mAdapter.clear();
					for (Place place: result) {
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
