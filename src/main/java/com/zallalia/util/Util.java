/*
 * Holds shared helpers: a global debug flag, quote stripping, and version lookup that falls back
 * to the version string resource when the package lookup fails; getVersion adds " (beta)".
 */
package com.zallalia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zallalia.client.R;

public class Util {
	
	//If displaying debug messages
	public static boolean mDebugMode = false;
	
	public static String removeQuotes(String s){
		//remove quotes
		if (s.charAt(0) == '"') s = s.substring(1); 	
		if (s.charAt(s.length() - 1) == '"') s = s.substring(0, s.length() - 1); 
		return s;
	}
	
	public static String getVersionNumber(Context c){
		String ver;
		try {
			final PackageManager pm = c.getPackageManager();
			final PackageInfo packageInfo = pm.getPackageInfo(c.getPackageName(), 0);
			
			ver = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			ver = c.getResources().getString(R.string.version);
		}
		
		return ver;
	}
	
	public static String getVersion(Context c){
		return getVersionNumber(c) + " (beta)";
	}
	
}
