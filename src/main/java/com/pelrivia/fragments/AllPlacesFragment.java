/*
 * Hosts one of three child place screens (popular, my places, map) in a container, switched by a
 * three-button tab bar and restored from the class name last saved in default SharedPreferences.
 * Arguments can also force a particular child on the next resume. Every switch goes through
 * replaceFragment, which saves the name, highlights the matching tab, reuses a child found by tag
 * or creates one, and commits the transaction. Searches from the bar's button or the keyboard's
 * search key go to the current child if it implements IPlaceQueryListener. A 500 ms timer fills
 * the visited-places counter once the application reports it initialized. onViewCreated must build
 * the tab bar and load mPrefs before setInitialFragment runs, because replaceFragment uses both.
 */
package com.pelrivia.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.IPlaceQueryListener;
import com.pelrivia.InterFragmentCommunication;
import com.pelrivia.R;
import com.pelrivia.SMOpenListener;
import com.pelrivia.util.Utils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Timer;
import java.util.TimerTask;

public class AllPlacesFragment extends BaseFragment implements InterFragmentCommunication {
    
    /**
     * Set in onCreateView. replaceFragment does nothing while it is null.
     */
    private Activity mActivity;
    public static final String SET_PARTICULAR_FRAG_KEY = "setPartFragKey";
    /**
     * Preference key under which replaceFragment stores the class name of the child it last
     * showed. setInitialFragment and performSearch read it.
     */
    private static final String LAST_FRAGMENT_KEY = "lastFragKey";
    private SharedPreferences mPrefs;
    
    public static final String BUNDLE_KEY = "bundleKey";
    
    /**
     * Tab ids passed to setTripleIndicatorActive. Only equality with these three values matters.
     */
    private static final int TAB_LEFT = 1;
    private static final int TAB_CENTER = 2;
    private static final int TAB_RIGHT = 3;
    
    private View mView;
    /**
     * Polls the application's initialization flag. It is cancelled in onPause, or from the UI
     * thread once the counter has been filled.
     */
    private Timer mTimer;
    /**
     * The same instance must be passed to removeGlobalOnLayoutListener in onDestroyView, so it is
     * kept here.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The fragment instance is kept across activity recreation. onCreateView still re-inflates
        // the view and re-reads the activity.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.all_places_fragment, container, false);
        mActivity = getActivity();
        
        return mView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // set particular fragment if it needed
        Bundle b = getArguments();
        // Arguments can force a given child: SET_PARTICULAR_FRAG_KEY holds its class name and
        // BUNDLE_KEY its optional arguments. The key is removed once used, so the switch happens
        // on the first resume only.
        if (b != null) {
        	if (getArguments().containsKey(SET_PARTICULAR_FRAG_KEY)) {
        		String className = getArguments().getString(SET_PARTICULAR_FRAG_KEY);
        		
        		Bundle deliveryBundle = getArguments().getBundle(BUNDLE_KEY);
        		
        		replaceFragment(className, deliveryBundle);
        		getArguments().remove(SET_PARTICULAR_FRAG_KEY);
        	}
        }        
        
        // update counter if initialized
        if (AWApplication.getInstance().initPlacesVisited) {
            updateMyPlacesCounter();
        } else {
            // update when initialized
            mTimer = new Timer();
            // The task runs on the timer's thread immediately and then every 500 ms. View work is
            // posted to the UI thread, and the timer is cancelled from there.
            mTimer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    if (AWApplication.getInstance().initPlacesVisited) {
                        mActivity.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                mTimer.cancel();                                
                                // update counter if activity is active
                                if (BaseActivity.IS_ACTIVE) updateMyPlacesCounter();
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
        
        // onResume creates a new timer, so the old one is stopped here to keep polling from
        // outliving the visible screen.
        if (mTimer != null) mTimer.cancel();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        setRetainInstance(true);
        
        // In test runs the action bar button and sliding-menu wiring are skipped.
        if (!BaseActivity.IS_TESTING) {
            ImageView buttonView = (ImageView) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(R.id.button_ab);
            buttonView.setImageResource(R.drawable.btn);
            SlidingMenu sm = ((SlidingFragmentActivity) mActivity).getSlidingMenu();
            buttonView.setOnClickListener(new SMOpenListener(sm));
        }
        
        // Must come before setInitialFragment, since replaceFragment calls
        // setTripleIndicatorActive, which uses the tab views set here.
        initPMNBar(getString(R.string.popular), getString(R.string.my_places), getString(R.string.nearby));
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        
        setInitialFragment();
        
        
        final EditText editTextView = (EditText) view.findViewById(R.id.search_bar_edit_text);
        ImageView searchButtonView = (ImageView) view.findViewById(R.id.search_btn);
        searchButtonView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                performSearch(editTextView.getText().toString());
            }
        });
        editTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                
                // Only the search action is consumed. Returning false for any other action leaves
                // it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(editTextView.getText().toString());
                    handled = true;
                }
                
                return handled;
            }
        });
        editTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Puts back the hint that the layout listener cleared when the keyboard opened.
                if (!hasFocus) {
                    editTextView.setHint(R.string.search_hint);
                }
            }
        });
        
        final RelativeLayout mainLayout = (RelativeLayout) mActivity.findViewById(R.id.main_layout);
        // Detects the soft keyboard from height changes of the activity's main layout. The first
        // callback only records the height. For example, a drop from 1200 to 700 clears the hint,
        // and a rise back to 1200 clears focus, which in turn restores the hint through the focus
        // listener.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            private int prevHeight = 0;
            
            @Override
            public void onGlobalLayout() {
                
                if (prevHeight == 0) prevHeight = mainLayout.getHeight();
                
                if (mainLayout.getHeight() < prevHeight) {
                    // layout shrank, likely keyboard opened
                    editTextView.setHint("");
                } else if (mainLayout.getHeight() > prevHeight) {
                    // layout grew, likely keyboard hidden
                    editTextView.clearFocus();
                }
                
                prevHeight = mainLayout.getHeight();
            }
        });        
    }
    
    /**
     * Writes nothing into outState. The instance is retained, and the chosen child lives in
     * preferences.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }      
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard listener sits on the activity's layout, which outlives this view.
        mActivity.findViewById(R.id.main_layout).getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Detaches drawables from the inflated view tree before the garbage-collection request.
        Utils.unbindDrawables(mView);
        System.gc();
    }
    
    /**
     * Writes the application's visited-places count both into the counter on the center tab and
     * into the sliding menu via BaseActivity.
     */
    private void updateMyPlacesCounter() {
        TextView myPlacesNumber = (TextView) mView.findViewById(R.id.my_places_counter_number);
        myPlacesNumber.setText(String.valueOf(AWApplication.getInstance().placesVisitedCount));
        ((BaseActivity) mActivity).setSMMyPlacesNumber(AWApplication.getInstance().placesVisitedCount);
    }

    
    /**
     * When the map was the last child shown, this first switches to the popular list and delays
     * the query by 1000 ms. The delay gives the transaction, which commits asynchronously, time to
     * apply, so delegateSearch finds the new child in the container rather than the map.
     */
    private void performSearch(final String query) {
        Utils.hideKeyboard(mActivity);
        
        if (mPrefs.getString(LAST_FRAGMENT_KEY, "").equals(AWMapFragment.class.getName())) {
            replaceFragment(PopularFragment.class.getName(), null);
            
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    delegateSearch(query);
                }
            }, 1000);
        } else {
            delegateSearch(query);
        }
    }
    
    private void delegateSearch(final String query) {
        // Looks up whatever child currently sits in the container. A child that does not implement
        // IPlaceQueryListener ignores the query.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.place_fragment_container);
        Log.d("allplaces", "fragment: " + fragment.getClass().getName());
        
        if (fragment instanceof IPlaceQueryListener) {
            ((IPlaceQueryListener) fragment).onQuery(query);
        }        
    }
    
    /**
     * On first run no name is stored, so the popular list is shown. Afterwards the last stored
     * class name is reused.
     */
    private void setInitialFragment() {
        if (!mPrefs.contains(LAST_FRAGMENT_KEY)) {
            replaceFragment(PopularFragment.class.getName(), null);
        } else {
            String lastFragment = mPrefs.getString(LAST_FRAGMENT_KEY, "");
            replaceFragment(lastFragment, null);
        }
    }

    @Override
    public boolean hasChildFragments() {
        // replaceFragment pushes each newly placed child onto the child back stack, so a non-zero
        // count means at least one switch has been made.
        return getChildFragmentManager().getBackStackEntryCount() != 0;
    }
    
    /**
     * For example, tab 2 shows only the center bg_rect and makes the center text black, with the
     * other two pale grey. A value outside 1 to 3 leaves all three inactive.
     */
    private void setTripleIndicatorActive(int tab) {
        boolean leftIsActive 	= tab == TAB_LEFT;
        boolean centerIsActive 	= tab == TAB_CENTER;
        boolean rightIsActive 	= tab == TAB_RIGHT;
        
        leftBtnView.findViewById(R.id.bg_rect).setVisibility((leftIsActive) 	? View.VISIBLE : View.INVISIBLE);
        centerBtnView.findViewById(R.id.bg_rect).setVisibility((centerIsActive) ? View.VISIBLE : View.INVISIBLE);
        rightBtnView.findViewById(R.id.bg_rect).setVisibility((rightIsActive)	? View.VISIBLE : View.INVISIBLE);
        
        int activeColor = getResources().getColor(R.color.black);
        int unactiveColor = getResources().getColor(R.color.pale_grey);
        
        leftText.setTextColor((leftIsActive) 	? activeColor : unactiveColor);
        centerText.setTextColor((centerIsActive) ? activeColor : unactiveColor);
        rightText.setTextColor((rightIsActive) 	? activeColor : unactiveColor);
    }
    
    private View leftBtnView;
    private View centerBtnView;
    private View rightBtnView;
    private TextView leftText;
    private TextView centerText;
    private TextView rightText;

    /**
     * Finds the three buttons inside triple_bar, sets their titles, and routes their clicks to
     * replaceFragment. The map button also passes SHOW_MENU_KEY set to true.
     */
    private void initPMNBar(String leftTitle, String centerTitle, String rightTitle) {
        View tripleBarView = getView().findViewById(R.id.triple_bar);
            
        leftBtnView = tripleBarView.findViewById(R.id.left_btn);
        centerBtnView = tripleBarView.findViewById(R.id.center_btn);
        rightBtnView = tripleBarView.findViewById(R.id.right_btn);
        
        leftText = (TextView) leftBtnView.findViewById(R.id.text);
        centerText = (TextView) centerBtnView.findViewById(R.id.text);
        rightText = (TextView) rightBtnView.findViewById(R.id.text);
        
        leftText.setText(leftTitle);
        centerText.setText(centerTitle);
        rightText.setText(rightTitle);
            
        // The visited-places counter lives inside the center button, the same view
        // updateMyPlacesCounter writes to.
        TextView myPlacesCounterTextView = (TextView) centerBtnView.findViewById(R.id.my_places_counter_number);
        myPlacesCounterTextView.setTypeface(AWApplication.getInstance().awFontBold);
        
        leftBtnView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                replaceFragment(PopularFragment.class.getName(), null);
            }
        });
        
        centerBtnView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                replaceFragment(MyPlacesFragment.class.getName(), null);
            }
        });
        
        rightBtnView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Bundle b = new Bundle();
        		b.putBoolean(AWMapFragment.SHOW_MENU_KEY, true);
                replaceFragment(AWMapFragment.class.getName(), b);
            }
        });
    }
    
    /**
     * The class name is both the stored preference and the transaction tag, so a later call can
     * find the same instance with findFragmentByTag. A name other than the three known classes is
     * still stored and shown, but the tab highlight stays as it was.
     */
    public void replaceFragment(String className, Bundle args) {
        if (mActivity != null) {
            mPrefs.edit().putString(LAST_FRAGMENT_KEY, className).commit();
            
            if (className.equals(PopularFragment.class.getName())) {
                setTripleIndicatorActive(TAB_LEFT);
            } else if (className.equals(MyPlacesFragment.class.getName())) {
                setTripleIndicatorActive(TAB_CENTER);
            } else if (className.equals(AWMapFragment.class.getName())) {
                setTripleIndicatorActive(TAB_RIGHT);
            }
                 
            FragmentManager fm = getChildFragmentManager();
            
            Fragment fragment = fm.findFragmentByTag(className);
            if (fragment == null) {
                // An empty Bundle is supplied when args is null, so a later call on this instance
                // has an arguments bundle to merge into.
                fragment = Fragment.instantiate(mActivity.getBaseContext(), className, args == null ? new Bundle() : args);
            } else if (args != null) {
            	fragment.getArguments().putAll(args);
            }
            FragmentTransaction transaction = fm.beginTransaction();
                            
            // An already added child is just shown. Otherwise it replaces the container's content
            // and is pushed onto the back stack.
            if (fragment.isAdded()) { 
                transaction.show(fragment);
            } else {
                transaction.replace(R.id.place_fragment_container, fragment, className);
                transaction.addToBackStack(null);
            }
                            
            // This may run from click handlers and the delayed search after state has been saved,
            // and the state-loss variant commits without throwing there.
            transaction.commitAllowingStateLoss();
        }
    }    
}
