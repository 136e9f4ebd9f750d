/*
 * Converts between Android WifiConfiguration objects and JSON and applies them to the device
 * through WifiManager. packConfig writes the SSID, the BSSID, the five allowed* BitSets as arrays
 * of set bit indexes, scalar fields and WEP keys; parseConfig reads the same keys back, skips
 * absent ones, leaves the network id unset and wraps the pre-shared key in quotes.
 * addConfigLocally parses a config, adds, enables and saves it, and records it in LocalStorage
 * only if all three steps succeed; removeConfigLocally finds a network by SSID with quotes removed
 * and deletes it. dumpConfig logs a config with its keys masked.
 */
package com.zallalia.client;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zallalia.util.Log;
import com.zallalia.util.Util;

import java.util.BitSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiConfigSerialize
{
	static final String TAG = "WifiConfigSerialize";

	
	public static JSONObject packConfig(WifiConfiguration config)
	{
		// Always returned, empty for a null config; if a put throws, the fields added before it
		// are kept.
		JSONObject theConfig = new JSONObject();
		
		if(config != null)
		{
			try
			{
				// In Android's org.json, putting a null value removes the key, so a null SSID or a
				// null preSharedKey below leaves no entry, which parseConfig treats as absent.
				theConfig.put("SSID", config.SSID);	
				
				if (config.BSSID != null)
					theConfig.put("BSSID", config.BSSID);	
	
				// bitfields
				if (!config.allowedAuthAlgorithms.isEmpty())
				{
					JSONArray theArray = bitSetToArray(config.allowedAuthAlgorithms);
					theConfig.put("allowedAuthAlgorithms", theArray);	
				}
				
				if (!config.allowedGroupCiphers.isEmpty())
				{
					JSONArray theArray = bitSetToArray(config.allowedGroupCiphers);
					theConfig.put("allowedGroupCiphers", theArray);			
				}
				
				if (!config.allowedKeyManagement.isEmpty())
				{
					JSONArray theArray = bitSetToArray(config.allowedKeyManagement);
					theConfig.put("allowedKeyManagement", theArray);
				}
				
				if (!config.allowedPairwiseCiphers.isEmpty())
				{
					JSONArray theArray = bitSetToArray(config.allowedPairwiseCiphers);
					theConfig.put("allowedPairwiseCiphers", theArray);
				}
				
				if (!config.allowedProtocols.isEmpty())
				{
					JSONArray theArray = bitSetToArray(config.allowedProtocols);
					theConfig.put("allowedProtocols", theArray);						
				}
				
				// bools and ints
				theConfig.put("hiddenSSID", config.hiddenSSID);
				theConfig.put("networkID", config.networkId);
				theConfig.put("preSharedKey", config.preSharedKey);
				theConfig.put("priority", config.priority);
				theConfig.put("status", config.status);
				theConfig.put("wepTxKeyIndex", config.wepTxKeyIndex);
				if (config.wepKeys.length > 0)
				{
					JSONArray keys = new JSONArray();
					// put(j, value) pads shorter arrays with JSON nulls, so a key only in slot 1
					// gives [null, key], keeping each key at its slot; with every slot null an
					// empty array is written.
					for(int j=0;j<config.wepKeys.length;j++)
					{
						if (config.wepKeys[j]!=null)
							keys.put(j,config.wepKeys[j]);
					}
					theConfig.put("wepKeys", keys);
				}
				
				// keys are left out of the log
				Log.d(TAG, "packed config: " + config.SSID);

			}
			catch (JSONException e)
			{
				Log.e(TAG, "JSON Error: " + e.toString());
			}
		}
		else
		{
			Log.e(TAG, "null config ");
		}
		return theConfig;
	}
	
	public static WifiConfiguration parseConfig(JSONObject jConfig)
	{
		// Only fields whose key is present and non-null are overwritten, so the others keep the
		// WifiConfiguration constructor defaults.
		WifiConfiguration newConfig = new WifiConfiguration();
		
		try
		{
			// A missing SSID, or any value of the wrong type, throws JSONException; it is logged
			// and the partly filled config is still returned.
			newConfig.SSID = jConfig.getString("SSID");
			
			if (!jConfig.isNull("BSSID"))
				newConfig.BSSID = jConfig.getString("BSSID");			
			
			if(!jConfig.isNull("allowedAuthAlgorithms"))
				newConfig.allowedAuthAlgorithms = arrayToBitSet(jConfig.getJSONArray("allowedAuthAlgorithms"));
			
			if(!jConfig.isNull("allowedGroupCiphers"))
				newConfig.allowedGroupCiphers = arrayToBitSet(jConfig.getJSONArray("allowedGroupCiphers"));
			
			if(!jConfig.isNull("allowedKeyManagement"))
				newConfig.allowedKeyManagement = arrayToBitSet(jConfig.getJSONArray("allowedKeyManagement"));			
			
			if(!jConfig.isNull("allowedPairwiseCiphers"))
				newConfig.allowedPairwiseCiphers = arrayToBitSet(jConfig.getJSONArray("allowedPairwiseCiphers"));			
			
			if(!jConfig.isNull("allowedProtocols"))
				newConfig.allowedProtocols = arrayToBitSet(jConfig.getJSONArray("allowedProtocols"));	
			
			if(!jConfig.isNull("hiddenSSID"))
				newConfig.hiddenSSID = jConfig.getBoolean("hiddenSSID");			
			
			// networkId is not restored, it is dynamic to the device
			
			// An empty key counts as none.
			if(!jConfig.isNull("preSharedKey") && jConfig.getString("preSharedKey").length() > 0)
			{
				String temp = jConfig.getString("preSharedKey");
				// A passphrase is stored in double quotes, so abc becomes "abc".
				if (temp.charAt(0) != '\"')
					temp = '\"' + temp;
				if (temp.charAt(temp.length()-1) != '\"')
					temp += '\"';
				// A value already quoted at both ends, such as "abc", is kept as is; one quoted
				// only at the start just gets a closing quote.
				newConfig.preSharedKey = temp;
			}
					
			if(!jConfig.isNull("priority"))
				newConfig.priority = jConfig.getInt("priority");

			if(!jConfig.isNull("wepKeys"))
			{
				JSONArray keys = jConfig.getJSONArray("wepKeys");
				if(keys != null)
				{
					int len = keys.length();
					for(int j=0;j<len;j++)
					{
						// A JSON null pads an empty slot, which stays null.
						if (keys.isNull(j)) continue;
						// Each key goes back into the same slot it was packed from.
						newConfig.wepKeys[j] = keys.getString(j);
					}
				}
			}
			
			if(!jConfig.isNull("wepTxKeyIndex"))
				newConfig.wepTxKeyIndex = jConfig.getInt("wepTxKeyIndex");
			
			Log.d(TAG, "Dumping newly packed config");
			dumpConfig(newConfig);
		}	
		catch (JSONException e)
		{
			Log.e(TAG, "Error parsing config");
			e.printStackTrace();
		}
		return newConfig;
	}

	public static void dumpConfigs(List<WifiConfiguration> configs)
	{
		// configs must be non-null; every entry is passed to dumpConfig in list order.
		int max = configs.size();
		Log.v(TAG, String.format("num configs: %d", max));
		
		for(int i=0;i<max;i++)
		{
			WifiConfiguration config = configs.get(i);
			dumpConfig(config);
		}
	}

	public static void dumpConfig(WifiConfiguration config)
	{
		// BitSets print as set indexes, e.g. {0, 2}; the BSSID is logged as is, while the
		// pre-shared key and WEP keys are shown only as *** or null.
		Log.v(TAG, String.format("config: %s", config.SSID));
		Log.v(TAG, String.format("   BSSID: %s", config.BSSID));
		Log.v(TAG, String.format("   allowedAuthAlgorithms: %s", config.allowedAuthAlgorithms.toString()));
		Log.v(TAG, String.format("   allowedGroupCiphers: %s", config.allowedGroupCiphers.toString()));
		Log.v(TAG, String.format("   allowedKeyManagement: %s", config.allowedKeyManagement.toString()));
		Log.v(TAG, String.format("   allowedPairwiseCiphers: %s", config.allowedPairwiseCiphers.toString()));
		Log.v(TAG, String.format("   allowedProtocols: %s", config.allowedProtocols.toString()));
		Log.v(TAG, String.format("   hiddenSSID: %s", config.hiddenSSID ? "true" : "false"));
		Log.v(TAG, String.format("   networkID: %d", config.networkId));
		// keys are masked in the log
		Log.v(TAG, String.format("   preSharedKey: %s", config.preSharedKey == null ? "null" : "***"));
		Log.v(TAG, String.format("   priority: %d", config.priority));
		Log.v(TAG, String.format("   status: %d", config.status));
		
		for(int i=0;i<config.wepKeys.length;i++)
		{
			if(config.wepKeys[i] != null)
				Log.v(TAG, String.format("    wepKey(%d): %s", i, "***"));
		}
		Log.v(TAG, String.format("   wepTxKeyIndex: %d", config.wepTxKeyIndex));
	}
	
	/**
	 * addNetwork returns a new id or -1, enableNetwork with false leaves other networks enabled,
	 * and saveConfiguration persists the result; rc is true only if all three succeed.
	 * LocalStorage then gets the SSID, user, bg and a password, and its returned id, -1 if a JSON
	 * lookup fails, is only logged.
	 */
	public static boolean addConfigLocally(WifiManager wman, String user, JSONObject jConfig, Context context, int bg)
	{
		boolean rc = false;
		
		WifiConfiguration config = parseConfig(jConfig);
		
		// add network to supplicant
		int netId = wman.addNetwork(config);
		
		if (netId > -1)
		{
			// enable network
			if (wman.enableNetwork(netId, false))
			{
				Log.d(TAG, "Successfully enabled");
				if (wman.saveConfiguration())
				{
					rc = true;
				}
				else Log.e(TAG, "Error saving wifi configuration");
			}
			else
			{
				Log.e(TAG, "Failed to enable new network");
			}
		}
		else
		{		
			Log.e(TAG, "Error adding network netId: " + netId);
		}
		
		// A scan is requested whatever the outcome above, and its result only changes the log
		// message.
		if (wman.startScan())
		{
			Log.d(TAG, "Scan started successfully");		
		}
		else
		{
			Log.d(TAG, "Could not start scan");
		}

		// only store if we were successful creating the network config
		if (rc)
		{
			// save config to local storage
			LocalStorage ls = new LocalStorage(context);
			// The storage is opened here and closed after the insert, both only on success.
			ls.open();
			long id = -1;
			try
			{
				// A WEP key, when present, takes precedence over the preSharedKey as the stored
				// password. packConfig always writes wepKeys, empty for a WPA network.
				String pass = "";
				if (!jConfig.isNull("wepKeys") && jConfig.getJSONArray("wepKeys").length() > 0)
				{
					JSONArray keys = jConfig.getJSONArray("wepKeys");
					// Only slot 0 is read, so keys [null, k] store an empty password.
					if (!keys.isNull(0))
						pass = keys.getString(0);
				}
				else if (!jConfig.isNull("preSharedKey"))
				{
					// The password comes from jConfig, not from the parsed config, so it is stored
					// without the quotes parseConfig adds.
					pass = jConfig.getString("preSharedKey");
				}
				id = ls.addUser(jConfig.getString("SSID"), user, bg, pass);
			} 
			catch (JSONException e) {
				Log.e(TAG, "error adding item to local storage");
				e.printStackTrace();
			}
			Log.d(TAG, "ls id: " + id);
			
			ls.close();
		}

		return rc;
	}

	/**
	 * Returns false when no configured SSID matches ssid after both go through Util.removeQuotes;
	 * the loop breaks at the first match, so only that network is removed.
	 */
	public static boolean removeConfigLocally(WifiManager wman, String ssid)
	{
		boolean rc = false;
		List<WifiConfiguration> configs = wman.getConfiguredNetworks();
		int netId = -1;
		
		String ss = Util.removeQuotes(ssid); 

		// compare original ssids against the ssid passed in (in case we modified it)
		// The list is null while Wi-Fi is disabled, and then nothing is removed.
		for(int i=0;configs != null && i<configs.size();i++)
		{
			try {
				String origSSID = configs.get(i).SSID; 

				if(Util.removeQuotes(origSSID).equals(ss))
				{
					netId = configs.get(i).networkId;
					Log.d(TAG, "   +SSID " + ss + "=Net ID: " + netId);
					break;
				}
				Log.d(TAG, "   -SSID " + ss + "=Net ID: " + i);
			}
			catch (IndexOutOfBoundsException e)
			{
				Log.e(TAG, "Went out of bounds: " + i);
				e.printStackTrace();
			}
		}
		
		if (netId > -1)
		{
			rc = wman.removeNetwork(netId);
			// &= still calls saveConfiguration when removeNetwork fails, and rc then stays false.
			rc &= wman.saveConfiguration();
		}
		
		return rc;
	}
	
	private static JSONArray bitSetToArray(BitSet bs) throws JSONException
	{
		// BitSet.toString() lists set indexes, e.g. {0, 2}; swapping the braces gives [0, 2],
		// which JSONArray parses to [0,2], and an empty set gives [].
		String temp = bs.toString();
		temp = temp.replace('{', '[');
		temp = temp.replace('}', ']');
		
		return new JSONArray(temp);
	}

	private static BitSet arrayToBitSet(JSONArray array)
	{
		// An entry that is not a number is logged and skipped while the other indexes are still
		// set, so ["x", 3] yields {3}.
		BitSet bSet = new BitSet();
		int len = array.length();
		for(int i=0;i<len;i++)
		{
			try
			{
				int index = array.getInt(i);
				bSet.set(index, true);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Invalid index: " + e.toString());
			}
		}
		return bSet;
	}
}
