/*
 * Wraps FlurryAgent and forwards session and event calls only while tracking is enabled.
 * setDebug(true) turns tracking off for the rest of the process, and setDebug(false) leaves the
 * setting unchanged.
 */
package com.zallalia.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class Tracker {
	
	//Key for the android application profile
	private static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	
	//By default every traffic is tracked
	private static boolean mEnabled = true;
	
	public static void setDebug(boolean debug){
		if(debug){
			mEnabled = false;
		}
	}
	
	public static void start(Context ctx){
		if(mEnabled) FlurryAgent.onStartSession(ctx, FLURRY_KEY);
	}
	
	public static void stop(Context ctx){
		// A NullPointerException thrown while ending the session is logged and not rethrown.
		if(mEnabled) try{
			FlurryAgent.onEndSession(ctx);
		}catch(NullPointerException e){
			Log.e("FLURRY", e.getMessage());
		}
	}
	
	public static void trackPageView(String page){
		if(mEnabled) {
			// A page view is sent as an event named by the page path, followed by a page-view
			// count.
			FlurryAgent.onEvent(page);
			FlurryAgent.onPageView();
		}
	}
	
	public static void trackEvent(String event){
		if(mEnabled) FlurryAgent.onEvent(event);
	}
	
}
