/*
 * Shared constants: preference keys read by AWApplication and InitialActivity, the permission
 * lists requested from Facebook and VK, and time values in milliseconds.
 */
package com.pelrivia;

import java.util.Arrays;
import java.util.List;

public class Const {
    public static final String IS_AUTH_KEY = "is_auth";
    public static final String MYSELF_KEY = "myself";
    public static final String VK_PERMISSIONS = "photos,wall,offline,friends";
    /**
     * Ten seconds expressed in milliseconds.
     */
    public static final int LOCATION_FIX_TIMEOUT = 10*1000;
    public static final int MILLISECONDS_PER_SECOND = 1000;

    public static final List<String> FB_PERMISSIONS_READ = Arrays.asList("basic_info", "email", "user_about_me", "user_birthday", "user_friends", "user_website", "user_location");
    public static final List<String> FB_PERMISSIONS_PUBLISH = Arrays.asList("publish_actions", "photo_upload", "publish_stream");
    public static final long VK_PERMISSIONS_BIT_MASK = 73734L;
}
