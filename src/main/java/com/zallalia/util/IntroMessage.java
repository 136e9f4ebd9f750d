/*
 * Shows an intro dialog once per version string and records it in the UPDATES preferences under
 * that version key after the user taps either button. show returns false when the dialog was shown
 * and true when nothing was shown.
 */
package com.zallalia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zallalia.client.R;

public class IntroMessage {
	
	private static final String PREFERENCES_UPDATES = "UPDATES";
	
	public static boolean show(Activity activity, String version){
		return show(activity, version, false);
	}
	
	public static boolean show(Activity activity, String version, boolean forceShow){
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_UPDATES, Activity.MODE_PRIVATE);
		
		//If this is an update
		if(forceShow || !preferences.getBoolean(version, false)){
			
			//Show an update alert
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The title uses the installed package version from Util, which need not match the
			// version key passed in.
			builder.setTitle("Zallalia' v" + Util.getVersion(activity));
			builder.setCancelable(true);
			// The rate button records acceptance first, then opens the store page for this package
			// name.
			builder.setNeutralButton(R.string.txtVersionMessageRate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences, version);
					
					final String uri = "market://details?id=" + activity.getPackageName();
					final Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
					marketLaunch.setData(Uri.parse(uri));
					activity.startActivity(marketLaunch);
				}
			});
			builder.setPositiveButton(R.string.txtVersionMessagePositive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences, version);
				}
			});
			builder.setMessage(R.string.txtVersionMessage);
			builder.create().show();
			
			return false;
		}
		
		return true;
	}
	
	private static void accept(SharedPreferences preferences, String version){
		// commit writes synchronously, so the flag is stored before any activity starts.
		preferences.edit().putBoolean(version, true).commit();
	}
}
