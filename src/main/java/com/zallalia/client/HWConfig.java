/*
 * Finds the device's hardware name in /proc/cpuinfo and caches it in a static field. The other
 * methods test that name for two board names.
 */
package com.zallalia.client;

import com.zallalia.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

public class HWConfig  {  
 
	private static String TAG = "HWConfig";
	/**
	 * Null until found; it stays null when the file is unreadable or has no Hardware token, so
	 * each later call reads the file again.
	 */
	private static String mHWId = null;

    public static String getHWId() {
    	if (mHWId != null)
    		return(mHWId);

	    byte[] bytes = new byte[256];

	    try {
	        // Reads /proc/cpuinfo
	        FileInputStream fstream = new FileInputStream("/proc/cpuinfo");

	        // Inputs data to a string variable.
	        try {
	            // The whole file is read before it is split, so no token is cut at a chunk's end.
	            String strLine = "";
	            int count;
	            while( (count = fstream.read( bytes )) > 0 )
	                strLine += new String(bytes, 0, count);
	            StringTokenizer st = new StringTokenizer(strLine);
	            while (st.hasMoreTokens()) {
	                String temp = st.nextToken();
	                if (temp.contains("Hardware"))
	                {
	                    // Skips the separator after "Hardware" and keeps the next token: "Hardware
	                    // : Goldfish" gives "Goldfish". A later match overwrites an earlier one.
	                    st.nextToken();
	                    mHWId =st.nextToken();
	                }
	            }
	        }
	        catch(IOException e) {
	        	Log.e(TAG, e.toString());
	        }
	        finally {
	            try {
	                fstream.close();
	            }
	            catch(IOException e) {
	                Log.e(TAG, e.toString());
	            }
	        }
	    }
	    catch(FileNotFoundException e) {
	        Log.e(TAG, e.toString());
	    }
    	return(mHWId);
    }
    
    public static boolean isIncredible() {
    	String hwId = getHWId();
    	boolean rc = false;
    	// A missing id gives false.
    	if (hwId != null && hwId.contains("incrediblec")) {
    		rc = true;
    		Log.d(TAG, hwId + " is an incredible");
    	}
    	else {
    		Log.d(TAG, hwId + " is NOT an incredible");
    	}    	
    	return(rc);
    }

    public static boolean isEmulator() {
    	String hwId = getHWId();
    	boolean rc = false;
    	if (hwId != null && hwId.contains("Goldfish")) {
    		rc = true;
    		Log.d(TAG, hwId + " is an emulator");
    	}
    	else {
    		Log.d(TAG, hwId + " is NOT an emulator");
    	}    	
    	return(rc);
    }
}
