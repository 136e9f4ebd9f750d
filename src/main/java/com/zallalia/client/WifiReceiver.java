/*
 * Watches system broadcasts and compares nearby Wi-Fi scan results with the networks that friends
 * have shared. Depending on two stored preferences, a matching network is added to the device's
 * saved configurations, announced in a notification, or both. Work runs only while mRegistered is
 * true and the active network is not a connected Wi-Fi link, and the preferences are read again on
 * each such broadcast. On a scan-results broadcast, the friends list from WebService passes
 * through WebServiceCache and yields each friend's id and shared configs, which are kept in two
 * parallel lists. Each scan result is then checked against every cached SSID after quotes are
 * stripped, and matches go to WifiConfigSerialize.addConfigLocally or notifyInRange.
 */
package com.zallalia.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zallalia.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiReceiver extends BroadcastReceiver {
	private final static String TAG = "WifiReceiver";
	
	/**
	 * Static, so every receiver instance shares it; onReceive does its work only while it is true.
	 */
	private static boolean mRegistered = true;
	/**
	 * Copies of the auto_add and notify preferences, refreshed on each broadcast that passes the
	 * connectivity check.
	 */
	private boolean mAddAutomatically = false;
	private boolean mNotifyOnAvailable = false;
	/**
	 * mPreferences and mConnectManager are fetched from the context the first time they are
	 * needed, then reused by the same receiver instance.
	 */
	SharedPreferences mPreferences = null;
	ConnectivityManager mConnectManager = null;
	@Override
	public void onReceive(Context context, Intent intent) {

		// Holds one JSONArray of shared configs per friend, and is filled only for a scan-results
		// broadcast, so for any other action it stays empty and matching is skipped.
		ArrayList<JSONArray> cachedConfigs = new ArrayList<JSONArray>();
		// The id of the friend who shares each entry of cachedConfigs, at the same index.
		ArrayList<String> cachedIds = new ArrayList<String>();
		String action = intent.getAction();

		if (mRegistered) {
			if (mConnectManager == null) {
				mConnectManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			NetworkInfo ni = mConnectManager.getActiveNetworkInfo();
			// Goes on when no network is active or the active one is not connected Wi-Fi; for
			// example, a connected mobile-data link still leads to scan matching.
			if (ni == null
					|| !(ni.getState() == NetworkInfo.State.CONNECTED && (ni
							.getType() == ConnectivityManager.TYPE_WIFI))) {

				if (mPreferences == null) {
					mPreferences = context.getSharedPreferences("Preferences",
							Context.MODE_PRIVATE);
				}
				
				// Both flags default to false when the key has never been written.
				mAddAutomatically = mPreferences.getBoolean("auto_add", false);
				mNotifyOnAvailable = mPreferences.getBoolean("notify", false);
				
				Log.d(TAG, "auto_add: " + mAddAutomatically + " notify: " + mNotifyOnAvailable);
				

				
				//If add automatically and notification are disabled
				if (mRegistered && !mAddAutomatically && !mNotifyOnAvailable) {
					Log.v(TAG, "Nothing to do");
				} else {
					
					if (action == null) {
						//No action?
						Log.e(TAG,"Action==null!");
					} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION
							.equals(action)) {
						Log.d(TAG, "*********************");
						Log.d(TAG, "Received Scan Results");
						Log.d(TAG, "*********************");

						// A JSONException stops reading further friends, but friends already added
						// stay in the lists and are still matched below.
						try {
							JSONObject networks = WebService.getFriendsListWithSponsored(
									context, false);
	
							JSONObject fn = WebServiceCache
									.retrieveFriendsNetworks(context, true,
											networks);
	
							if (fn != null) {
								JSONArray friends = fn.getJSONArray("data");
	
								if (friends == null) {
									Log.e(TAG, "NULL Friends");
								} else if (friends.length() == 0) {
									Log.e(TAG, "No cached friends");
								} else {
									// Each friend adds one entry to both lists together, so
									// cachedIds.get(c) stays aligned with cachedConfigs.get(c) for
									// the addConfigLocally call below.
									for (int i = 0; i < friends.length(); i++) {
										JSONObject jsonFriend = friends
												.getJSONObject(i);
										JSONArray config = jsonFriend
												.getJSONArray("configs");
										cachedIds.add(jsonFriend.getString("userid"));
										cachedConfigs.add(config);
									}
								}
							} else {
								Log.e(TAG, "Empty friend's cache");
							}
	
						} catch (JSONException e) {
							Log.e(TAG, "Could not parse friend's networks");
							e.printStackTrace();
						}
					}
	
					//this will hold the final decision 
					boolean configured = false;

					// Matching needs at least one friend's configs; otherwise only the action is
					// logged.
					if (!cachedConfigs.isEmpty()) {
						List<WifiConfiguration> wifiConfigs = null;
						List<ScanResult> scanResults = null;
	
						WifiManager wifiManager = (WifiManager) context
								.getSystemService(Context.WIFI_SERVICE);
						if (wifiManager != null) {
							wifiConfigs = wifiManager.getConfiguredNetworks();
							scanResults = wifiManager.getScanResults();
						}
						
						// A null list from either WifiManager call, or an empty scan, skips the
						// whole pass.
						if (wifiConfigs != null && scanResults != null && scanResults.size() > 0) {
							// Every scan result is paired with every config of every friend, and
							// each match is handled on its own, so an SSID reported by two access
							// points or shared by two friends is handled once per pairing.
							for (int w = 0; w < scanResults.size(); w++) {
								for (int c = 0; c < cachedConfigs.size(); c++) {
									JSONArray cachedConfig = cachedConfigs.get(c);
									for (int cc = 0; cc < cachedConfig.length(); cc ++) {
										
										String cachedSSID = null;
										
										// The try sits inside the innermost loop, so a config
										// without an SSID is logged and skipped without ending the
										// scan.
										try {
											
											cachedSSID = cachedConfig.getJSONObject(cc).getString("SSID");
	
	
											String resultSSID = scanResults.get(w).SSID;
											
											
											//remove quotes if present
											if (cachedSSID.length() > 0 && cachedSSID.charAt(0) == '"') {
												cachedSSID = cachedSSID.substring(1);
											}
											
											if (cachedSSID.length() > 0 && cachedSSID.charAt(cachedSSID.length() - 1) == '"') {
												cachedSSID = cachedSSID.substring(0, cachedSSID.length() - 1);
											}
	
											// The scan SSID is stripped the same way, so both
											// sides compare as bare names.
											if (resultSSID.length() > 0 && resultSSID.charAt(0) == '"') {
												resultSSID = resultSSID.substring(1);
											}
											
											if (resultSSID.length() > 0 && resultSSID.charAt(resultSSID.length() - 1) == '"') {
												resultSSID = resultSSID.substring(0, resultSSID.length() - 1);
											}
											
										
											Log.d(TAG, "c: " + cachedSSID + " w: "
												+ resultSSID);
											

											//do we have the network in cache? 
											if (cachedSSID.equals(resultSSID)) {
												Log.d(TAG,"match");
												
			
												if (mAddAutomatically) {
													// Reset for each match, so an earlier hit does not
													// mark this network as already configured.
													configured = false;
													//check the configured networks
													for (int cn = 0; cn < wifiConfigs.size(); cn++) {
														String configuredSSID = wifiConfigs.get(cn).SSID;
														if (configuredSSID.length() > 0 && configuredSSID.charAt(0) == '"') {
															configuredSSID = configuredSSID.substring(1);
														}
														
														if (configuredSSID.length() > 0 && configuredSSID.charAt(configuredSSID.length() - 1) == '"') {
															configuredSSID = configuredSSID.substring(0, configuredSSID.length() - 1);
														}
														if (configuredSSID.equals(resultSSID)) {
															configured = true;
															break;
														}
													}
													
													if (configured) {
														Log.d(TAG, "Already configured network: " + cachedSSID + " no need to do anything");
													} else {
														Log.d(TAG, "Adding network: " + cachedSSID);
														
														// The friend id is taken from the parallel list at
														// index c, the same index that supplied
														// cachedConfig.
														boolean result = WifiConfigSerialize.addConfigLocally(wifiManager,
																cachedIds.get(c), cachedConfig.getJSONObject(cc), context, 1);
	
														if (result) {
															Log.d(TAG,
																	"Success adding config");
														} else {
															Log.e(TAG,
																	"Could not add config");
														}
													}
												}
												// Independent of auto-add, so one match can be both
												// added and announced.
												if (mNotifyOnAvailable) {
													Log.d(TAG, "Prepare notification");
													notifyInRange(context, cachedSSID);
												}
												
											}									
										
										} catch (JSONException e) {
											Log.e(TAG, "Could not parse SSID");
											e.printStackTrace();
										}
	
									}
								}
							}
						} else {
							Log.d(TAG, "No scan results");
						}

					} else {
						// Reached when no friend configs were gathered, which includes every
						// broadcast whose action is not scan results.
						Log.d(TAG,action);
					}
				}
			} else {
				Log.d(TAG, "Already connected to: " + ni.getTypeName());
			}
		} // if mRegistered
	}

	/**
	 * Tells that a friend's network is in range; tapping the notification opens the app.
	 */
	private void notifyInRange(Context context, String ssid) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// TAG serves as the channel id that the builder below uses; creating a channel again with
		// the same id does not add a second one.
		nm.createNotificationChannel(new NotificationChannel(TAG, "Friends' networks in range",
				NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent open = PendingIntent.getActivity(context, 0,
				new Intent(context, ZallaliaActivity.class), PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, TAG)
				.setSmallIcon(R.drawable.icon_wifi_on)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("Your friend's network " + ssid + " is in range")
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		// The SSID's hash is the notification id, so a later match for the same SSID replaces the
		// notification already shown rather than adding another.
		nm.notify(ssid.hashCode(), notification);
	}
}
