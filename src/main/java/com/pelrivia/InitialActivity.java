/*
 * Startup screen that routes the user on and then finishes without showing UI of its own. It
 * starts crash reporting, applies the forced locale, hides the action bar and, outside tests,
 * stops when Google Play services are unavailable. It then keeps the URL of a VIEW intent, checks
 * for a restored Facebook session and, failing that, a VK one, and starts SplashActivity when
 * neither is signed in or BaseActivity otherwise, passing the URL, the network and the
 * notifications flag as extras. The "testing" extra skips crash reporting, the Play services check
 * and the Facebook check.
 */
package com.pelrivia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.pelrivia.util.NetworkManager;
import com.pelrivia.util.Utils;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

public class InitialActivity extends SherlockActivity {

    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getIntent().getBooleanExtra("testing", false)) {
            BugSenseHandler.initAndStartSession(this, getString(R.string.bugsense_api_key));
        }
        // A fresh empty Configuration is passed here, unlike AWApplication, which passes the
        // changed one.
        Utils.forceLanguageLocale(this, new Configuration());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Check device for Play Services APK
        if (!getIntent().getBooleanExtra("testing", false) && !checkPlayServices())
            return;

        // parses url if supplied
        final Intent intent = getIntent();
        final String action = intent.getAction();
        String url = "";
        if ("android.intent.action.VIEW".equals(action)) {
            final List<String> pathElements = intent.getData().getPathSegments();
            // Only links with at least two path segments are kept; shorter ones leave url empty
            // and add no extra.
            if (pathElements.size() > 1) {
                url = intent.getData().toString().trim();
                // Appends "/" unless the URL already ends with one, so "/places/12" and
                // "/places/12/" are passed on identically.
                if (url.lastIndexOf("/") != url.length() - 1) {
                    url = url.concat("/");
                }
            }
        }


        boolean isFb = false;
        boolean isVk = false;
        

        if (!getIntent().getBooleanExtra("testing", false)) {
            // Restore facebook session
            isFb = Utils.isFbAuthenticated(this);
        }

        if (!isFb) {
            // Restore vkontakte session
            isVk = Utils.isVkAuthenticated(this);
        }

        if (!isFb && !isVk) {
            // Redirects user to splashscreen when not signed in to either network
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes synchronously, so the stored profile is empty before the next activity
            // starts and a later getFbProfile or getVkProfile(true) reads an empty string.
            sharedPref.edit().putString(Const.MYSELF_KEY, "").commit();
            AWApplication.getInstance().setAuthenticated(false);
            final Intent i = new Intent(this, SplashActivity.class);
            // Clears history and starts in a new task
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // url_key is added only when a link was kept above.
            if (!url.equals("")) {
                i.putExtra("url_key", url);
            }
            startActivity(i);
        } else {
            AWApplication.getInstance().setAuthenticated(true);
            // Otherwise runs main activity with list of places
            Intent i = new Intent(this, BaseActivity.class);
            // Clears history and starts in a new task
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!url.equals("")) {
                i.putExtra("url_key", url);
            }
            // restores to fb or vk
            if (isFb) {
                i.putExtra("in_account", "FB");
                // Loads the matching profile from preferences into AWApplication's cache before
                // the next activity runs.
                AWApplication.getInstance().getFbProfile(true);
            } else {
                i.putExtra("in_account", "VK");
                AWApplication.getInstance().getVkProfile(true);
            }
            // Check if intent has notifications key
            if (this.getIntent() != null && this.getIntent().getBooleanExtra("notifications_key", false)) {
                // Forwarded only when true; GcmIntentService's notification tap sets this extra.
                i.putExtra("notifications_key", this.getIntent().getBooleanExtra("notifications_key", false));
            }
            startActivity(i);
        }
        // Reached on both routes, but not when the Play services check returned early.
        NetworkManager.init(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a Facebook session is still opening; otherwise it behaves as
        // usual.
        Session openSession = Session.getActiveSession();
        if (openSession == null || openSession.getState() != SessionState.OPENING) {
            super.onBackPressed();
        }
    }


    // Checks if Google play services are present on the device
    private boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any failure returns false: a recoverable one shows the resolution dialog and keeps the
        // activity open, any other finishes it.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
}
