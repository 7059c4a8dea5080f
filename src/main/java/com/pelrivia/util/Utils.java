/*
 * Gathers static helpers for an Android client: checks for social sign-in, installed apps,
 * sensors, mock-location settings and connectivity, small view and layout helpers, a friend-strip
 * builder, an external-storage logger, location check-in reporting and a plural word-form chooser.
 * The only shared state is the compiled phone pattern, so the methods need no particular call
 * order. fillFriendList builds its tile spacing with yieldParmsWithMargin. sendCheckinAttempts
 * passes the gathered locations to NetworkManager, whose callback only writes the outcome to the
 * log.
 */
package com.pelrivia.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrivia.AWApplication;
import com.pelrivia.BaseActivity;
import com.pelrivia.R;
import com.pelrivia.VkAccount;
import com.pelrivia.fragments.ProfileFragment;
import com.pelrivia.json.Place;
import com.facebook.Session;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Whole-string pattern: an optional "+digits" prefix, then an optional parenthesised digit
     * group, each followed by any run of dashes, spaces or dots. The body that follows must start
     * and end with a digit and be at least four characters long. For example, "+7 (495) 123-45-67"
     * matches, while "123" is too short.
     */
    private static final Pattern PHONE = Pattern.compile(
            "(\\+[0-9]+[\\- \\.]*)?"
                    + "(\\([0-9]+\\)[\\- \\.]*)?" + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");

    /**
     * Prefers a session restored from cache and otherwise builds a new one with the app id
     * resource. The result is true only when the session it ends up with reports an opened state.
     */
    public static boolean isFbAuthenticated(Activity activity) {
        boolean isAuthenticated = false;
        Session currentSession = Session.openActiveSessionFromCache(activity);
        if (currentSession == null) {
            currentSession = new Session.Builder(activity).setApplicationId(activity.getString(R.string.app_id))
                    .build();
        }
        if ((currentSession != null) && currentSession.getState().isOpened()) {
            isAuthenticated = true;
        }
        return isAuthenticated;
    }

    public static boolean isTelephonyEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return ((tm != null) && (tm.getSimState() == TelephonyManager.SIM_STATE_READY));
    }

    /**
     * Treats any non-empty stored access token as signed in; the token is not checked against the
     * server.
     */
    public static boolean isVkAuthenticated(Activity activity) {
        boolean isAuthenticated = false;
        VkAccount vkAccount = new VkAccount();
        vkAccount.restore(activity);
        if (!TextUtils.isEmpty(vkAccount.getAccessToken())) {
            isAuthenticated = true;
        }
        return isAuthenticated;
    }

    public static void openFacebookProfile(final Activity activity, final String profileId) {
        if (!isFacebookInstalled(activity)) {
            // Open the web browser for this link
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/" + profileId)));
        } else {
            try {
                // Open facebook id
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + profileId)));
            } catch (Exception e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/" + profileId)));
            }
        }
    }

    /**
     * Reads the secure setting as a string and is true only when it equals "1"; a missing setting
     * counts as disabled.
     */
    public static boolean isMockLocationEnabled(Context context) {
        return "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
    }

    /**
     * Scans every installed package's requested permissions and counts the requests for the
     * mock-location permission, skipping this app's own package. A package that disappears between
     * listing and lookup throws NameNotFoundException, which is logged and skipped. The method is
     * true when at least one other package asks for the permission.
     */
    public static boolean areThereMockPermissionApps(Context context) {
        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !applicationInfo.packageName.equals(context.getPackageName())) {
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Utils", "Got exception: ", e);
            }
        }

        return (count > 0);
    }

    /**
     * Detects the app by asking for the package info of a fixed package name. Any exception,
     * including not found, means not installed.
     */
    public static boolean isFacebookInstalled(Context context) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Only reports whether a default accelerometer exists; no listener is registered.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAccelerometerAvailable(Activity context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return (accelerometerSensor != null);
    }

    /**
     * Relies on the application singleton already holding the bold font; a null font there would
     * leave the default typeface in place.
     */
    public static void setFancyTypeface(TextView t) {
        t.setTypeface(AWApplication.getInstance().awFontBold);
    }

    /**
     * A null activity is ignored. Otherwise the current layout must contain loading_view, and
     * hiding uses GONE so the view takes no space.
     */
    public static void setLoading(Activity activity, boolean visible) {
        if (activity != null) {
            activity.findViewById(R.id.loading_view).setVisibility(
                    visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both dimensions wrap content and only the left margin is set, so tiles placed in a
     * horizontal row are spaced apart from the one before them.
     */
    public static LinearLayout.LayoutParams yieldParmsWithMargin(int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = margin;
        return params;
    }

    /**
     * ORs in the underline flag so the paint's other flags are kept.
     */
    public static void underlineText(TextView textview, String text) {
        textview.setText(text);
        textview.setPaintFlags(textview.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Returns an array in the same order as ids; any entry whose id is not found under rootView is
     * null.
     */
    public static View[] findViews(View rootView, int... ids) {
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = rootView.findViewById(ids[i]);
        }
        return views;
    }

    /**
     * Walks the tree depth-first and clears each background's callback. Children are recursed into
     * before removeAllViews, because after removal getChildCount would be zero and the subtree
     * would be skipped. Any exception ends the walk quietly, which can leave part of the tree
     * untouched.
     */
    public static void unbindDrawables(View view) {
        try {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses matches(), so the whole string must fit PHONE, not just a substring.
     */
    public static boolean isPhoneNumber(String number) {

        return PHONE.matcher(number).matches();
    }

    /**
     * Adds at most tilesCount friend tiles, then always appends one "more" button, even when the
     * list is empty. The first tile gets no left margin and each later tile gets leftMargin.
     * Clicking a tile casts c to BaseActivity, so c must be one.
     */
    public static void fillFriendList(final Context c, final LinearLayout fbListLayout, final List<Place.AccountFriend> friends,
                                      int tilesCount, int fbPicHeight, int leftMargin) {
        for (int i = 0; i < friends.size(); i++) {
            if (i >= tilesCount) {
                break;
            }

            final Place.AccountFriend friend = friends.get(i);

            View fbTile = LayoutInflater.from(c).inflate(R.layout.fb_friend_tile, null);

            ImageView profilePic = (ImageView) fbTile.findViewById(R.id.fb_pic);
            // The picture is resized to a square fbPicHeight on each side and centre-cropped to
            // fill it.
            Picasso.with(c).load(friend.userpic)
                    .resize(fbPicHeight, fbPicHeight)
                    .centerCrop()
                    .into(profilePic);

            TextView username = (TextView) fbTile.findViewById(R.id.fb_name);
            String fullName = friend.username;
            String firstName = fullName;
            // Shows only the text before the first space, so "Anna Maria Lee" becomes "Anna"; a
            // name without spaces is shown whole.
            if (fullName.contains(" ")) {
                firstName = fullName.split(" ")[0];
            }
            username.setText(firstName);
            fbTile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString(ProfileFragment.PROFILE_ID_KEY, friend.userId);
                    ((BaseActivity) c).setExternalFragment(ProfileFragment.class, args, true);
                }
            });

            fbListLayout.addView(fbTile, yieldParmsWithMargin((i == 0 ? 0 : leftMargin)));
        }

        // also add a next arrow button
        ImageView imageView = new ImageView(c);
        imageView.setImageDrawable(c.getResources().getDrawable(R.drawable.more_friends_btn));

        // The button is a fbPicHeight square aligned to the top, so it lines up with the pictures
        // rather than the whole tile.
        LinearLayout.LayoutParams p = yieldParmsWithMargin(leftMargin);
        p.height = fbPicHeight;
        p.width = fbPicHeight;
        p.gravity = Gravity.TOP;

        fbListLayout.addView(imageView, p);
    }

    /**
     * Treats the view's current text as a template. Every "N" is replaced with neededPoints and
     * then every "A" with availablePoints. For example, "A of N" with 5 and 20 becomes "5 of 20".
     * Any other capital N or A in the text is also replaced. Because the template is overwritten,
     * a second call finds no placeholders left.
     */
    public static void setANPoints(TextView anView, int availablePoints, int neededPoints) {
        String rpString = anView.getText().toString().replace("N", String.valueOf(neededPoints));
        rpString = rpString.replace("A", String.valueOf(availablePoints));
        anView.setText(rpString);
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    public static void hideKeyboard(Activity context) {
        if ((context.getCurrentFocus() != null)) {
            InputMethodManager inputManager = (InputMethodManager) context.
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(context.
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Checks the mobile network first and then Wi-Fi; other network types are not considered. Any
     * exception, such as a missing service, yields false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.isConnected()) {
                connected = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.isConnected()) {
                    connected = true;
                }
            }
        } catch (Exception ex) {
            // nothing to do
        }
        return connected;
    }

    /**
     * Appends a dashed block holding the minute timestamp and the text to a per-day file under
     * this package's logs folder on external storage. The date in the file name starts a new file
     * each day, and writes within a day append to the same file. Nothing is written unless the
     * storage is mounted.
     */
    public static void log(Context context, String text) {
        String logPath = String.format("/Android/data/%s/logs/", context.getPackageName());
        String state = Environment.getExternalStorageState();
        Date logDate = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm");
        SimpleDateFormat fileFormatter = new SimpleDateFormat("yy-MM-dd");

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("------\n");
            logBuilder.append(formatter.format(logDate)).append("\n");
            logBuilder.append(text).append("\n");
            logBuilder.append("------\n");

            File sd = Environment.getExternalStorageDirectory();
            File logFile = new File(sd.getPath() + logPath,
                    String.format("aw-log-%s.txt", fileFormatter.format(logDate)));

            // When the folder is missing and cannot be created, the entry is dropped rather than
            // written elsewhere.
            if (!logFile.getParentFile().isDirectory()) {
                boolean isDirCreated = logFile.getParentFile().mkdirs();
                if (!isDirCreated) {
                    return;
                }
            }

            // Write and close failures are ignored. The writer is closed in finally so a failed
            // write does not leave the file open.
            FileWriter writer = null;
            try {
                writer = new FileWriter(logFile, true);
                writer.write(logBuilder.toString());
            } catch (IOException e) {
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }


    /**
     * Gathers the last known fix from every provider, enabled or not. The LinkedHashMap keeps the
     * providers in the order the system listed them. An exception during collection stops it but
     * keeps the fixes found so far. The map is sent with the device model, even when it is empty.
     */
    public static void sendCheckinAttempts(Activity activity, String companyId) {
        if (activity != null) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            Map<String, Location> locations = new LinkedHashMap<String, Location>();
            try {
                Location lastKnownLocation;
                List<String> providers = locationManager.getProviders(false);
                for (String provider : providers) {
                    lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    if (lastKnownLocation != null) {
                        locations.put(provider, lastKnownLocation);
                    }
                }
            } catch (Exception e) {}

            if (locations != null) {
                NetworkManager.storeCheckinAttempts(activity, companyId, locations, Build.MODEL, new NetworkManager.DeliverResultRunnable<Map<String, Object>>() {

                    @Override
                    public void deliver(Map<String, Object> result) {
                        // The delivered result must carry a "state" entry; only the exact value
                        // "done" is logged as success.
                        if (result.get("state").toString().compareTo("done") == 0) {
                            Log.i("Utils", "Location from " + result.get("source_type") + " is successfully sent");
                        } else {
                            Log.e("Utils", "Location from " + result.get("source_type") + " is not sent");
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks only the GPS and network providers, always in that order, and returns the ones
     * switched off; an empty list means both are on.
     */
    public static List<String> getDisabledProviders(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> allProviders = Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

        List<String> disabledProviders = new ArrayList<String>();
        for (String p : allProviders) {
            if (!locationManager.isProviderEnabled(p)) {
                disabledProviders.add(p);
            }
        }
        return disabledProviders;
    }

    /**
     * @param number - number the word form is chosen for
     * @param case1  - case for 1
     * @param case2  - case for 2 - 4
     * @param case3  - case for other numbers
     * @return the case matching the number
     */
    public static String getCase(double number, String case1, String case2, String case3) {
        // First takes the number mod 100, and any value strictly between 9 and 20 (the teens) uses
        // case3. Otherwise it takes the number mod 10: exactly 1 gives case1, values strictly
        // between 0 and 5 give case2, and anything else gives case3. For example, 21 gives case1,
        // 12 gives case3, 104 gives case2 and 25 gives case3.
        String binCase;
        double res = number - Math.floor(number / 100d) * 100d;
        if (res > 9 && res < 20) {
            binCase = case3;
        } else {
            res = number - Math.floor(number / 10d) * 10d;
            if (1d == res) {
                binCase = case1;
            } else if (0 < res && 5 > res) {
                binCase = case2;
            } else {
                binCase = case3;
            }
        }
        return binCase;
    }

    /**
     * Acts only when the default locale's country is MD or BY and the force_locale resource is not
     * empty. The language becomes both language and upper-cased country, so "ab" gives ab_AB. It
     * then changes the JVM default locale, mutates the given config and pushes it to the base
     * context's resources.
     */
    public static void forceLanguageLocale(ContextWrapper context, Configuration config) {
        Locale currentLocale = Locale.getDefault();
        String country = currentLocale.getCountry();
        ArrayList<String> ruLocaleCountries = new ArrayList<String>() {{
            add("MD");
            add("BY");
        }};
        if (ruLocaleCountries.contains(country)) {
            String language = context.getString(R.string.force_locale);
            if (!TextUtils.isEmpty(language)) {
                Locale locale = new Locale(language, language.toUpperCase());
                Locale.setDefault(locale);
                config.locale = locale;
                context.getBaseContext().getResources().updateConfiguration(config, context.getBaseContext().getResources().getDisplayMetrics());
            }
        }
    }


}
