/*
 * Keeps process-wide state for the app: the single instance returned by getInstance, two typefaces
 * loaded from assets, the place lists and counters shared by screens, pending push notifications,
 * cached social profiles and two Volley request queues. onCreate fills every field and, when a
 * "locale" preference is stored, rewrites the resources' configuration so strings load in that
 * language; onConfigurationChanged reapplies a locale through Utils. The signed-in flag lives in
 * default shared preferences rather than a field, so it survives restarts. Profiles are loaded
 * lazily: a getter deserializes from the MYSELF_KEY preference only when asked with fromStorage
 * and nothing is cached.
 */
package com.pelrivia;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.pelrivia.json.AWNotification;
import com.pelrivia.json.FbProfile;
import com.pelrivia.json.JsonHelper;
import com.pelrivia.json.Place;
import com.pelrivia.json.VkProfile;
import com.pelrivia.util.LbsInfo;
import com.pelrivia.util.Utils;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.AWVolley;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Locale;

public class AWApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null until the Application object has been
     * created.
     */
    private static AWApplication mInstance;
    public Typeface awFont, awFontBold;
    public boolean dialogShown;
    public boolean gcmTokenSent;
    /**
     * Keyed by notification id; stays null until GcmIntentService stores the first received push.
     */
    public SparseArray<AWNotification> notifications;
    public ArrayList<Place> places, placesVisited;
    public int placesCount, placesVisitedCount;
    public LbsInfo placesMapLocation;
    public boolean loadingPlaces;
    public boolean initPlacesVisited; // false - not initialized yet
    private FbProfile mFbProfile;
    private VkProfile mVkProfile;
    /**
     * Two independent queues; requestQueue is the one used for push lookups and the one
     * setTestVolleyQueue replaces.
     */
    public RequestQueue requestQueue, requestQueueScan;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        this.awFont = Typeface.createFromAsset(this.getAssets(), "fonts/arialroundedmtprocyr.ttf");
        this.awFontBold = Typeface.createFromAsset(this.getAssets(), "fonts/arialroundedmtprocyr-bold.ttf");
        this.dialogShown = false;
        this.gcmTokenSent = false;
        this.notifications = null;
        this.places = new ArrayList<Place>(0);
        this.placesCount = 0;
        this.placesVisited = new ArrayList<Place>(0);
        this.placesVisitedCount = 0;
        this.placesMapLocation = null;
        // Starts true here, while clearPlaces leaves it false.
        this.loadingPlaces = true;
        this.initPlacesVisited = false;
        this.requestQueue = Volley.newRequestQueue(this);
        this.requestQueueScan = Volley.newRequestQueue(this);

        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", null);
        if (!TextUtils.isEmpty(lang)) {
            Configuration c = new Configuration(this.getResources().getConfiguration());
            // The country is the upper-cased language code, so a stored "ru" gives Locale("ru",
            // "RU").
            c.locale = new Locale(lang, lang.toUpperCase());
            this.getResources().updateConfiguration(c, this.getResources().getDisplayMetrics());
        }
    }

    public static synchronized AWApplication getInstance() {
        return mInstance;
    }

    public boolean isAuthenticated() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Const.IS_AUTH_KEY, false);
    }

    public void setAuthenticated(boolean isAuth) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(Const.IS_AUTH_KEY, isAuth).apply();
    }

    /**
     * Returns the place state to empty, but with loadingPlaces false and initPlacesVisited false
     * so the visited list counts as not initialized.
     */
    public void clearPlaces() {
        this.places.clear();
        this.placesCount = 0;
        this.placesVisited.clear();
        this.placesVisitedCount = 0;
        this.placesMapLocation = null;
        this.initPlacesVisited = false;
        this.loadingPlaces = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.forceLanguageLocale(this, newConfig);
    }

    /**
     * Returns the instance of fbmyself object
     * @param fromStorage tells if to look if object has been restored from preferences file
     * @return profile
     */
    public FbProfile getFbProfile(boolean fromStorage) {
        // A non-null result is cached; a null result leaves the field null, so the next call with
        // fromStorage true tries the preference again.
        if (mFbProfile == null && fromStorage) {
            // An empty string is passed when nothing has been stored.
            String myself = PreferenceManager.getDefaultSharedPreferences(this).getString(Const.MYSELF_KEY, "");
            mFbProfile = JsonHelper.deserializeMyself(myself);
        }
        return mFbProfile;
    }

    /**
     * Returns the instance of vkmyself object
     * @param fromStorage tells if to look if object has been restored from preferences file
     * @return vk profile
     */
    public VkProfile getVkProfile(boolean fromStorage) {
        if (mVkProfile == null && fromStorage) {
            // Reads the same MYSELF_KEY string as getFbProfile, parsed with the VK deserializer
            // instead.
            String myself = PreferenceManager.getDefaultSharedPreferences(this).getString(Const.MYSELF_KEY, "");
            mVkProfile = JsonHelper.vkDeserializeMyself(myself);
        }
        return mVkProfile;
    }

    public void setVkProfile(VkProfile vkProfile) {
        this.mVkProfile = vkProfile;
    }

    /**
     * Sets fb myself object
     * @param profile
     */
    public void setFbProfile(FbProfile profile) {
        this.mFbProfile = profile;
    }

    /**
     * Replaces current volley RequestQueue with the test one
     * (For use in tests only)
     */
    public void setTestVolleyQueue() {
    	this.requestQueue = AWVolley.newRequestQueueForTest(this);
    }
}
