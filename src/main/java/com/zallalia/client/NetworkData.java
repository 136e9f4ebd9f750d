/*
 * Holds one network's display state, security type and sharing source, and orders networks by
 * signal strength.
 */
package com.zallalia.client;

import android.graphics.Bitmap;

public class NetworkData implements Comparable<NetworkData> {
	public String SSID = "";
	public boolean shared = false;
	public boolean configured = false;
	public int signalStrength = 0;
	public boolean fromFriend = false;
	public boolean needWepKey = false;
	public boolean needWpaKey = false;
	public String sharedUserName = "";
	public int cfgListIndex = -1;
	/**
	 * Values for security. Only WEP and WPA get their own label in the info dialog.
	 */
	public static final int OPEN = 0;
	public static final int WEP = 1;
	public static final int WPA = 2;  
	public int security = OPEN;
	public Bitmap pic = null;
	
	/**
	 * Sorts strongest first: signals 7 and 3 compare as -1, so 7 comes before 3, and equal
	 * strengths compare as 0.
	 */
	@Override
	public int compareTo(NetworkData another) {
		return this.signalStrength > another.signalStrength ? -1 : 
			this.signalStrength < another.signalStrength ? 1 : 0;
	}
}
