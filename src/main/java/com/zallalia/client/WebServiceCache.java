/*
 * Keeps per-user Wi-Fi configuration lists and a combined friends-networks object as JSON files in
 * the app's private files directory, along with static flags that decide when a read may use those
 * files. A read is tried only while offline, when the entry has been written or read successfully
 * in this process (mCachedIds or mFriendsNetworksValid), or when the caller forces it; otherwise
 * the retrieve methods return null. storeFriendsNetworks writes the whole object and also splits
 * it into one user file per friend through storeUserConfig, which is what lets the three-argument
 * retrieveFriendsNetworks rebuild the list from user files. deleteCache removes the ".json" files
 * and resets both markers, and all of this state is static, so every caller in the process shares
 * it.
 */
package com.zallalia.client;

import android.content.Context;

import com.zallalia.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceCache
{
	static final String TAG = "WebServiceCache";

	/**
	 * In-memory copy of the last friends-networks object, set by storeFriendsNetworks or by a
	 * successful rebuild in the three-argument retrieveFriendsNetworks; it is returned in
	 * preference to files only while mFriendsNetworksValid is true.
	 */
	private static JSONObject mFriendsNetworksConfiguration = null;
	/**
	 * Set after a store or a successful read of friends networks and cleared only by deleteCache;
	 * while true, friends-network reads need neither offline nor force.
	 */
	static boolean mFriendsNetworksValid = false;
	static boolean mOffline = false;
	/**
	 * Ids written by storeUserConfig since the last deleteCache, each held once because add is
	 * guarded by contains; it starts empty in each process, so files from an earlier run are read
	 * only when offline or forced.
	 */
	static ArrayList<String> mCachedIds = new ArrayList<String>(); 

	public static void setOffline()
	{
		// While set, every retrieve method reads the cache files even for ids not stored in this
		// process.
		mOffline = true;
	}

	public static void setOnline() 
	{
		mOffline = false;
	}
	
	static void deleteCache(Context c)
	{
		// Keeps only names whose text after the first dot is exactly json, so bob.json is deleted
		// while a.b.json (text b.json) and notes.txt are kept; a name without a dot is compared
		// whole, since indexOf gives -1 and substring(0) returns the full name.
		File dir = c.getFilesDir();
		// list() returns null when the path cannot be listed, hence the check before the loop.
		String[] files = dir.list();


		if (files != null)
		{
	        for (int i = 0; i < files.length; i++) 
	        {
	            String fileInfo = files[i].substring(files[i].indexOf('.') + 1);
	            if (fileInfo.equals("json"))
	            {
	                c.deleteFile(files[i]);
	                Log.v(TAG, "deleting: " + files[i]);
	            }
	        }			
		}
		// Resetting the markers makes later unforced online reads return null instead of looking
		// for deleted files; mFriendsNetworksConfiguration stays set but is not returned while the
		// flag is false.
		mFriendsNetworksValid = false;
		mCachedIds.clear();
	}
	
	/**
	 * Retrieves the list of cached wifi configurations
	 * @param forceUseCache - use this to force using cache on request regardless
	 * 						  current online status 
	 */
	public static JSONObject retrieveUserConfig(String user, Context c, boolean forceUseCache)
	{
        // rc stays null for a null user, when no read is allowed, or when the file is missing,
        // unreadable or not a JSON array.
        JSONObject rc = null;
        String str = "";
        
        if (user == null)
		{
			Log.e(TAG, "null user");
			rc = null;
		}
        else if( mOffline || mCachedIds.contains(user) || forceUseCache)
        {
        	try 
        	{
    			// The file holds only the bare data array written by storeUserConfig, and it is
    			// wrapped back into {"data": [...]} below so callers get the shape they stored.
    			String fileName = user + ".json";
    			
    			byte [] input = new byte[256];
    			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    			int count = 0;
    			FileInputStream fis = c.openFileInput(fileName);
    			// Reads 256-byte chunks until read() returns -1 (or 0), then decodes them together
    			// with the default charset, so no character is split.
    			do
    			{
    				count = fis.read(input);
    				if (count > 0)
    				{
    					bytes.write(input, 0, count);
    				}
    			} while (count > 0);
    			fis.close();
    			str = bytes.toString();
    			
    			// Parsing happens before rc is created, so a file that is not a JSON array, such
    			// as an empty one, leaves rc null.
    			JSONArray data = new JSONArray(str);
    			rc = new JSONObject();
    			rc.put("data", data);
    			Log.d(TAG, "Success reading cache for user: " + user);
    		} 
        	catch (JSONException e) 
    		{
    			Log.e(TAG, "Could not create JSONObject from cache. user: " + user);
    			e.printStackTrace();
    		}
    		catch (FileNotFoundException e) 
    		{
    			// A missing file is an ordinary miss, logged at debug level, and null is returned.
    			Log.d(TAG, "Cache for user: " + user + " not found.");
    		}
            catch (IOException e) 
    		{
    			Log.e(TAG, "Could not open cache");
    			e.printStackTrace();
    		}
        }	
        return rc;
	}

	/**
	 * Writes only config's "data" array, not the whole object, to <user>.json in MODE_PRIVATE,
	 * replacing any earlier file, encoded with the default charset that retrieveUserConfig decodes
	 * with. A missing or non-array "data" key throws JSONException and returns false without
	 * opening the file; true means the write and close succeeded.
	 */
	public static boolean storeUserConfig(String user, Context c, JSONObject config)
	{
		boolean rc = false;

		try 
		{
			// user goes into the file name as-is, so retrieveUserConfig must be given the same
			// string to find the file.
			String fileName = user + ".json";
			Log.d(TAG, "storing: " + fileName);
			try 
			{
				JSONArray data = config.getJSONArray("data");
				if (data != null)
				{
					FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);
					fos.write(data.toString().getBytes());
					fos.close();
					rc = true;
					Log.d(TAG, "success: " + fileName);
					// Registering the id only after a successful write keeps unforced reads from
					// looking for a file that was never written.
					if(!mCachedIds.contains(user))
						mCachedIds.add(user);
				}
				else
				{
					Log.e(TAG, "data returned is null");
				}
					
			}
			catch (JSONException e) 
			{
				Log.e(TAG, "Couldn't get user data to store");
				e.printStackTrace();
			}
		} 
		catch (FileNotFoundException e) 
		{
			Log.e(TAG, "Could not cache JSONObject");
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "Could not cache JSONObject");
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * Reads the object that storeFriendsNetworks wrote to friendsnetworks.json; unlike user files,
	 * it is stored whole and not wrapped. A successful parse marks the cache valid but leaves
	 * mFriendsNetworksConfiguration untouched, and a missing file is logged at info level and
	 * yields null.
	 */
	public static JSONObject retrieveFriendsNetworks(Context c, boolean forceUseCache)
	{
        JSONObject rc = null;
        String str = "";

        if( mOffline || mFriendsNetworksValid || forceUseCache)
        {
        	try 
        	{
    			String fileName = "friendsnetworks.json";
    			byte [] input = new byte[256];
    			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    			int count = 0;
    			FileInputStream fis = c.openFileInput(fileName);
    			do
    			{
    				count = fis.read(input);
    				if (count > 0)
    				{
    					bytes.write(input, 0, count);
    				}
    			} while (count > 0);
    			
    			fis.close();    			
    			str = bytes.toString();
    			
    			rc = new JSONObject(str);
    			mFriendsNetworksValid = true;
    			Log.d(TAG, "Success reading cache for friend's networks");
    		} 
        	catch (JSONException e) 
    		{
    			Log.e(TAG, "Could not create JSONObject from cache");
    			e.printStackTrace();
    		}
    		catch (FileNotFoundException e) 
    		{
    			Log.i(TAG, "Could not open cache");
    			e.printStackTrace();
    		}
            catch (IOException e) 
    		{
    			Log.e(TAG, "Could not open cache");
    			e.printStackTrace();
    		}
        }
		return rc;
	}

	/**
	 * Keeps configs in memory, writes it whole to friendsnetworks.json, then stores each "data"
	 * entry's "configs" array as that friend's user file, e.g.
	 * {"data":[{"userid":"u1","configs":[c1,c2]}]} produces friendsnetworks.json with the whole
	 * object and u1.json holding [c1,c2]. The return value ignores the results of the
	 * storeUserConfig calls.
	 */
	public static boolean storeFriendsNetworks(Context c, JSONObject configs)
	{
		boolean rc = false;
		
		// The memory copy and flag are set before writing, so the three-argument
		// retrieveFriendsNetworks returns configs even if the write below throws.
		mFriendsNetworksConfiguration = configs;
		mFriendsNetworksValid = true;
		try 
		{
			String fileName = "friendsnetworks.json";
			FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(configs.toString().getBytes());
			fos.close();

			try
			{
				JSONArray friends = configs.getJSONArray("data");
				if(friends == null)
				{
					Log.e(TAG, "NULL Friends");
				}
				else
				{
					if (friends.length()==0)
					{
						// An empty data array is only logged; rc still becomes true below.
						Log.e(TAG, "Error parsing friends: " + friends.length());
					}
					else
					{
						for(int i=0;i<friends.length();i++)
						{
							// A fresh wrapper for each friend puts the array under "data", the
							// shape storeUserConfig reads.
							JSONObject jfriendsnet = new JSONObject();
							JSONObject jsonFriend = friends.getJSONObject(i);
							String id = jsonFriend.getString("userid");
							
							JSONArray theArray = jsonFriend.getJSONArray("configs");
							if (id != null && theArray != null)
							{
								jfriendsnet.put("data", theArray);
								
								// cache each friend's configs as its own user config
								storeUserConfig(id, c, jfriendsnet);
							}
							else
							{
								Log.e(TAG, "Could not parse configs");
							}
						}
					}
				}
				rc = true;
				mFriendsNetworksValid = true;
			}
			catch (JSONException e) 
			{
				// Reached when "data", "userid" or "configs" is missing or of the wrong type;
				// friends before the failing entry and the whole file are already written, yet
				// false is returned.
				Log.e(TAG, "Problem parsing configs");
				rc = false;
				e.printStackTrace();
			}	
		} 
		catch (FileNotFoundException e) 
		{
			Log.e(TAG, "Could not cache JSONObject");
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "Could not cache JSONObject");
			e.printStackTrace();
		}
		return rc;
	}
	
	
	
	
	/**
	 * Retrieve friends network configurations, either the ones held in memory or
	 * ones built from each friend's cached user config.
	 * @param friendsList friends whose cached configs are collected; may be null
	 */
	public static JSONObject retrieveFriendsNetworks(Context c, boolean forceUseCache, JSONObject friendsList)
	{
        // When not served from memory, the result is rebuilt from friendsList entries carrying
        // "id" and "name" into {"data":[{"configs":[...],"userid":id,"name":name},...]}, the same
        // shape storeFriendsNetworks takes.
        JSONObject rc = null;

        if (forceUseCache || mOffline || mFriendsNetworksValid )
        {
        	if (mFriendsNetworksValid && mFriendsNetworksConfiguration != null)
        	{
        		rc = mFriendsNetworksConfiguration;
        	}
        	else if (friendsList == null)
        	{
    			Log.e(TAG, "null friends list");
        	}
        	else
        	{
	        	try 
	        	{
	        		JSONArray friendsArray = friendsList.getJSONArray("data");
	    			rc = new JSONObject();
	    			JSONArray data = new JSONArray();

	    			for (int i = 0; i < friendsArray.length(); i++)
	    			{
	    				String user = friendsArray.getJSONObject(i).getString("id");
	    				String name = friendsArray.getJSONObject(i).getString("name");
	    				if(user != null)
	    				{
		                    // call for user config here
		        			JSONObject userConfig = retrieveUserConfig(user, c, true);
		        			// Friends without a readable file are skipped; with three friends of
		        			// which only one is cached, data ends with one entry.
		        			if (userConfig != null)
		        			{
		        				JSONArray dataArray = userConfig.getJSONArray("data");
								JSONObject configs = new JSONObject();
								configs.put("configs", dataArray);
								configs.put("userid", user);
								configs.put("name", name);
								data.put(configs);
		        			}
		        			else
		        			{
		        				Log.e(TAG, "retrieved null config for user: " + user);
		        			}
	    				}
	    				else
	    				{
	    					Log.e(TAG, "null user");
	    				}
	    			}
	    			// Only a non-empty result is kept in memory and marked valid; otherwise rc
	    			// stays the empty object created above and is returned, not null.
	    			if (data.length() > 0)
	    			{
	    				rc.put("data", data);
	        			mFriendsNetworksConfiguration = rc;	    			
	        			mFriendsNetworksValid = true;
	        			Log.d(TAG, "Success reading cache for friend's networks");
	    			}
	    			else
	    			{
	    				Log.d(TAG, "Found no cached data, returning null");
	    			}
	    		}
	        	catch (JSONException e) 
	    		{
	    			// rc was already created before the loop, so a missing "data", "id" or "name"
	    			// returns an empty object.
	    			Log.e(TAG, "Could not create JSONObject from cache");
	    			e.printStackTrace();
	    		}
        	}
        }
        return rc;
	}

}
