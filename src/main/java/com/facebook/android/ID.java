package com.facebook.android;

/**
 * The Facebook application ids of the release and the debug builds.
 */
public class ID {

    private static final String FB_APP_ID = "YOUR_FB_APP_ID";
    private static final String FB_DEBUG_APP_ID = "YOUR_FB_DEBUG_APP_ID";

    public static String getId(boolean debug) {
        return debug ? FB_DEBUG_APP_ID : FB_APP_ID;
    }
}
