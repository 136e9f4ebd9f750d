/*
 * Stand-in for Flurry analytics' FlurryAgent (an analytics service that can't be had here): logs
 * what it is told.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "start session " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end session");
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onPageView() {
        Log.i(TAG, "page view");
    }
}
