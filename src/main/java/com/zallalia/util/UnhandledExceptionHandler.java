/*
 * Handles any uncaught exception by logging it, starting CrashDialog from the stored context,
 * recording an analytics event and then ending the process with exit code -1.
 */
package com.zallalia.util;

import android.content.Context;
import android.content.Intent;

public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final static String TAG = "UnhandledExceptionHandler";
	
	private Context mContext = null;
	
	public UnhandledExceptionHandler(Context c) {
		mContext = c;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		android.util.Log.e(TAG,"uncaught exception, will ask for feedback");
		android.util.Log.e(TAG,ex.toString());
		ex.printStackTrace();
		
		//display dialog and report message
		Intent i = new Intent(mContext, CrashDialog.class);
		
		mContext.startActivity(i);
		
		Tracker.trackEvent("/UncaughtException");
		
		//and kill
		System.exit(-1);
	}

}
