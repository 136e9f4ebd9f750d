/*
 * Talks to a configuration web service over HTTP, sending URL-encoded form posts whose "cmd" field
 * picks the action (add, query, remove, removeall, queryfbfriends), plus a GET for ping. A fair
 * single-permit semaphore makes the add, get and remove calls run one at a time. Each of those
 * calls takes the permit first and releases it on every return path. Because a Java semaphore is
 * not reentrant, none of them may call another locking method while holding the permit. getConfig
 * and getConfigs read and write WebServiceCache, serving cached JSON unless a refresh is forced
 * and falling back to the cache when the server fails. getConfigs splits the friend list into
 * batches of ten, queries each batch on its own thread and merges the per-batch "data" arrays into
 * one response.
 */
package com.zallalia.client;

import android.content.Context;

import com.zallalia.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService
{
	static final String TAG = "WebService";
	
	public static final String mURLBaseLocal = "http://localhost:8888/webservice";
	public static final String mURLBaseRemote = "https://service.example/webservice";
	public static final String mURLBaseDebug = "https://service-dev.example/webservice";
	/**
	 * Endpoint that every request in this class targets; it starts at the remote URL and, within
	 * this class, only setDebug changes it.
	 */
	public static String mURLBase = mURLBaseRemote;

	////
	//  Serializes requests to the WebService.
	//  Make sure and put use these while querying the WebService.
	private static final Semaphore mRequestPending = new Semaphore(1, true);

	/**
	 * Receives progress from getConfigsThreaded as fractions from 0 to 1: the second argument
	 * rises while batch threads start, and the first rises while their results are collected.
	 */
	public static abstract class ProgressListener
	{
		public abstract void updateProgress(float progressSection, float progressTotal);
	}
	public static abstract class NetworkUpdateListener
	{
		public abstract void updateFriends(ArrayList<FriendData> newFriends);
		public abstract void updateNetworks(ArrayList<NetworkData> newNetworks);
		public abstract void error();
	}
	
	/**
	 * Only a true argument changes the endpoint; false leaves mURLBase as it is, so this does not
	 * switch back to the remote server.
	 */
	public static void setDebug(boolean debug)
	{
		if( debug == true )
		{
			mURLBase = mURLBaseDebug;
			
			Log.i(TAG, "Pointing to server: " + mURLBase);
		}
	}
	/**
	 * Blocks until the single permit is free. If the wait is interrupted, the interrupt is
	 * consumed and the thread's interrupt flag is left cleared, and the method then waits again
	 * without interruption.
	 */
	private static void lockRequestPending()
	{
		try
		{
			// called blocks if not available
			if( mRequestPending.availablePermits() == 0 )
				Log.d(TAG, "******Going to wait for request pending******");
			mRequestPending.acquire();		
		}
		catch (InterruptedException ie)
		{
			Log.e(TAG, "acquire interrupted");
			ie.printStackTrace();
			// The caller releases the permit later, so it must hold one.
			mRequestPending.acquireUninterruptibly();
		}
	}
	/**
	 * Call this exactly once per lockRequestPending; an extra release would add a second permit
	 * and let two requests run at once.
	 */
	private static void unlockRequestPending()
	{
		mRequestPending.release();
	}
	
	/**
	 * Posts cmd=add with the client id and the config's JSON text, then reads the reply only to
	 * log it. Any exception, including one from a null clientId or config, is caught, so the
	 * caller gets no result either way and the catch falls through to the unlock.
	 */
	public static void addConfig(String clientId, JSONObject config)
	{
		lockRequestPending();

		String data;
		try
		{
			data = URLEncoder.encode("cmd", "UTF-8") + "=" + URLEncoder.encode("add", "UTF-8");
			data += "&" + URLEncoder.encode("clientuser", "UTF-8") + "=" + URLEncoder.encode(clientId, "UTF-8");
			data += "&" + URLEncoder.encode("config", "UTF-8") + "=" + URLEncoder.encode(config.toString(), "UTF-8");
			
			URL url = new URL(mURLBase);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
	
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				// Process line...
				Log.v(TAG, line);
			}
			wr.close();
			rd.close();
		}
		catch (Exception e)
		{
		}
		
		unlockRequestPending();
	}
	
	/**
	 * Returns the config stored under key, taken from WebServiceCache unless forceRefresh is set,
	 * otherwise from a cmd=query post whose parsed reply is written back to the cache. Returns
	 * null when the cache misses and the reply is not a JSON object.
	 */
	public static JSONObject getConfig(String clientId, String key, boolean forceRefresh, Context context)
	{
		String responseStr = "";
		URL url = null;
		URLConnection conn = null;
		OutputStreamWriter wr = null;
		JSONObject userConfig = null;
		
		lockRequestPending();
		
		if( forceRefresh == false )
			// Try to get from cache
			userConfig = WebServiceCache.retrieveUserConfig(key, context, false);
		
		if( userConfig == null )
		{
			String data = null;
			try {
				url = new URL(mURLBase);
				data = URLEncoder.encode("cmd", "UTF-8") + "=" + URLEncoder.encode("query", "UTF-8");
				data += "&" + URLEncoder.encode("clientuser", "UTF-8") + "=" + URLEncoder.encode(clientId, "UTF-8");
				data += "&" + URLEncoder.encode("queryuser", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8");
			} catch (MalformedURLException e) {
				Log.e(TAG, "Error building url");
				e.printStackTrace();
			}
			 catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Problem packing data");
				e.printStackTrace();
			 }
			
			if ((url != null) && (data != null))
			{
				try
				{
					conn = url.openConnection();
					conn.setDoOutput(true);
					wr = new OutputStreamWriter(conn.getOutputStream());
					wr.write(data);
					wr.flush();
	
					// Get the response
					BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null)
						responseStr += inputLine;
					in.close();
				}
				catch (IOException e)
				{
					// This path returns early, so the permit is released here rather than at the
					// end of the method.
					unlockRequestPending();

					Log.e(TAG, "Could not process command");
					e.printStackTrace();
					
					// Fall back to the cache
					Log.d(TAG, "Attempt to retrieve from cache");
					// This cache read ignores forceRefresh, so a forced refresh that fails at the
					// network level still returns cached data when there is any.
					userConfig = WebServiceCache.retrieveUserConfig(key, context, false);
					return userConfig;
				}

			}
			else
				Log.e(TAG, "Problem forming URL or data");
			
			if (responseStr != null)
			{
				try
				{
					// When no request was sent, responseStr is still empty and this constructor
					// throws, leaving userConfig null; a non-JSON reply ends the same way.
					userConfig = new JSONObject(responseStr);
					WebServiceCache.storeUserConfig(key, context, userConfig);
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Could not create JSONObject");
					e.printStackTrace();
				}
			}
		}
		
		unlockRequestPending();
		
		return userConfig;
	}
	
	/**
	 * Fetches friends from FacebookService and appends one fixed sponsored entry to the "data"
	 * array of the returned object itself. A null or empty result, or one without "data", comes
	 * back without the entry.
	 */
	public static JSONObject getFriendsListWithSponsored(Context context, boolean forceRefresh)
	{
		JSONObject friendsList = FacebookService.getFriends(context, forceRefresh);
		
		if ((friendsList != null) && (friendsList.length() > 0))
		{
			try
			{
				JSONArray dataArray = friendsList.getJSONArray("data");
				// Add sponsored account
				JSONObject zallaliaFriend = new JSONObject(
						"{ \"name\": \"Hotspot Share\", \"id\": \"000000000000000\" }");
				dataArray.put(zallaliaFriend);
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Could not get Friend's data array.");
				e.printStackTrace();
			}
		}
		else
			Log.e(TAG, "Invalid FB friends query");
		
		return friendsList;
	}
	
	/**
	 * Builds the friends' network configs. The cache is tried first unless a refresh is forced
	 * while the network is available. The server is asked only when hasNetwork is true and the
	 * cache gave nothing. A server result is cached, and a server failure falls back to a second
	 * cache read. With a null clientId the method returns null without taking the permit.
	 */
	public static JSONObject getConfigs(String clientId, boolean forceRefresh, boolean hasNetwork, 
										Context context, ProgressListener listener)
	{
		JSONObject friendsNetworks = null;
		
		if (clientId == null)
		{
			Log.e(TAG, "User not logged in");
			return friendsNetworks;
		}
		
		lockRequestPending();

		// The friend list is fetched while the permit is held and is passed both to the cache
		// reads and to the server query.
		JSONObject friendsList = getFriendsListWithSponsored(context, forceRefresh);
		
		if ((forceRefresh == false) || (hasNetwork == false))
		{
			// Try to get from cache
			friendsNetworks = WebServiceCache.retrieveFriendsNetworks(context, false, friendsList);
			if (friendsNetworks != null)
				Log.d(TAG, "Retrieved configs from cache");
			else
				Log.d(TAG, "Cache was empty");
		}
		
		if ((friendsNetworks == null) && (friendsList != null))
		{
			if (hasNetwork)
			{
				friendsNetworks = getConfigsThreaded(friendsList, listener);
			}
			
			if (friendsNetworks != null)
			{
				// Store in cache
				WebServiceCache.storeFriendsNetworks(context, friendsNetworks);
				Log.d(TAG, "Stored friend's cache");
			}
			else
			{
				// Try to get from cache
				friendsNetworks = WebServiceCache.retrieveFriendsNetworks(context, false, friendsList);
				Log.d(TAG, "Could not get config from server, going to cache");
			}
		}
		else if (friendsList == null)
			Log.e(TAG, "null friends");
		
		unlockRequestPending();
		
		return friendsNetworks;
	}

	/**
	 * Splits friendsList's "data" array into batches of ten, runs one getConfigThread per batch,
	 * waits for each thread and merges the replies. Returns the first successful reply with the
	 * other replies' "data" entries appended to it, or null when no batch succeeded.
	 */
	protected static JSONObject getConfigsThreaded(JSONObject friendsList, ProgressListener listener)
	{
		JSONObject responseObj = null;
		URL url = null;
		int numThreads = 1;
		getConfigThread [] threadObject = null;
		Thread [] t = null;
		
		try {
			url = new URL(mURLBase);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Error building url");
			e.printStackTrace();
		}
		
		long t_start = System.currentTimeMillis();
		try
		{
			// Create numThread threads to send data back and forth
			JSONArray friends = friendsList.getJSONArray("data");
			// The thread count is the number of batches, rounded up. For example, 25 friends gives
			// 25/10 = 2, plus one for the remainder: 3 threads covering 0-10, 10-20 and 20-25.
			// Zero friends gives zero threads and a null result.
			numThreads = friends.length() / 10;
			if ((friends.length() % 10) != 0)
				numThreads++;
			
			threadObject = new getConfigThread[numThreads];
			
			JSONObject [] partialFriendsList = new JSONObject[numThreads];
			t = new Thread[numThreads];
			
			Log.d(TAG, "num friends: " + friends.length() + " numThreads: " + numThreads);
			
			// Wake up server
			if(ping(null, null))
				Log.d(TAG, "ping succeeded");
			else
			{
				Log.d(TAG, "ping failed");
				// After a failed ping, wait 500 ms before the first batch. An interrupt here skips
				// creating all the threads, and each empty slot counts as a failed part.
				Thread.sleep(500,0);
			}
			
			for (int i=0; i<numThreads; i++)
			{
				int first, last;
				first = (i*10);
				// When the count is not a multiple of ten, the last batch takes whatever remains,
				// between 1 and 10 friends; for 21 friends it is 20-21.
				if (i == (numThreads-1))
					last = friends.length();
				else
					last = (i*10) + 10;
				
				Log.d(TAG, "Getting friends: " + first + " to " + last);
				
				partialFriendsList[i] = new JSONObject();
				JSONArray p = new JSONArray();
				// Each batch copies only the id and name of each friend. An entry missing either
				// field throws JSONException, which stops launching further batches.
				for(int j=first; j < last; j++)
				{
					JSONObject pObj = new JSONObject();
					pObj.put("id", friends.getJSONObject(j).getString("id"));
					pObj.put("name", friends.getJSONObject(j).getString("name"));
					p.put(pObj);
				}
				partialFriendsList[i].put("data", p);
				
				threadObject[i] = new getConfigThread(partialFriendsList[i], url, i);
				t[i] = new Thread(threadObject[i]);
				t[i].start();
				
				// Give some thread startup time
				if (i > 0)
				{
					try{
						Thread.sleep(200,0);
					} catch (InterruptedException ie) {
						Log.e(TAG, "Sleep interrupted");
						ie.printStackTrace();
					}
				}
				
				// Launch progress: with 3 threads the total reaches 1/3, then 2/3, then 1.
				if(listener != null)
					listener.updateProgress(0.0f, (i + 1.0f)/ numThreads);
			}
		} catch (InterruptedException ie)
		{
			Log.e(TAG, "[ping] Sleep interrupted");
			ie.printStackTrace();
		} catch (JSONException j)
		{
			Log.e(TAG, "Couldn't copy friends JSONObject");
			j.printStackTrace();
		}
		
		JSONArray responseArray = null;
		try
		{
			// t stays null only when the "data" array could not be read, since that happens before
			// any array is allocated.
			if(t != null)
			{
				int numParts = 0;
				for (int i=0; i<numThreads; i++)
				{
					// A slot stays empty when starting the threads stopped early: a failed part.
					if (t[i] == null)
					{
						numParts++;
						continue;
					}
					// block until we get a result or 35s timeout
					t[i].join(35000);
					
					if(listener != null)
						listener.updateProgress((i + 1.0f)/ numThreads, 1.0f);
					
					JSONObject jo = threadObject[i].mReturnConfig;
					if (jo == null)
					{
						numParts++;
						Log.d(TAG, "Part: " + i + " failed");
					}
					else if (responseObj == null)
					{
						responseObj = threadObject[i].mReturnConfig;
						responseArray = responseObj.getJSONArray("data");
					}
					else if (responseArray != null)
					{
						// A later reply without "data" throws JSONException, which ends merging;
						// the object merged so far is still returned.
						JSONArray p = threadObject[i].mReturnConfig.getJSONArray("data");
						for(int j=0; j<p.length(); j++)
							responseArray.put(p.get(j));
					}
					else
					{
						Log.e(TAG, "Invalid dataArray");
					}
				}
				
				if (numParts == numThreads)
				{
					Log.d(TAG, "All parts missing, couldn't contact server.");
				}
			}
			else
			{
				Log.e(TAG, "No threads were created");
			}
		} catch (InterruptedException ie)
		{
			Log.e(TAG, "GetConfigThread interrupted");
			ie.printStackTrace();
		} catch (JSONException j)
		{
			Log.e(TAG, "Couldn't proecess JSON Responses");
			j.printStackTrace();
		}
		
		long t_end = System.currentTimeMillis();
		
		Log.d(TAG, "GAE took (total): " + (t_end - t_start) + "ms");

		return responseObj;
	}
	
	/**
	 * Posts one batch as cmd=queryfbfriends and leaves the parsed reply in mReturnConfig for
	 * getConfigsThreaded to read after join.
	 */
	static class getConfigThread implements Runnable
	{
		private URL mUrl;		
		private JSONObject mFriends;
		/**
		 * Stays null if encoding, every attempt or parsing fails; the joining thread treats null
		 * as a failed part.
		 */
		public JSONObject mReturnConfig = null;
		private int mIndex;
		public getConfigThread(JSONObject friends, URL url, int index)
		{
			mFriends = friends;
			mUrl = url;
			mIndex = index;
		}
		@Override
		public void run() {
			
			String data = null;
			String responseStr = "";
			boolean success = false;
			
			try
			{
				data = URLEncoder.encode("cmd", "UTF-8") + "=" + URLEncoder.encode("queryfbfriends", "UTF-8");
				data += "&" + URLEncoder.encode("friends", "UTF-8") + "=" + URLEncoder.encode(mFriends.toString(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, "Couldn't encode data");
				e.printStackTrace();
			}
			
			
			if ((mUrl != null) && (data != null))
			{
				// Do a retry in network failure
				for(int c=0; c<=10; c++)
				{
					try
					{
						// Text read by a failed attempt is dropped.
						responseStr = "";
						long t_start = System.currentTimeMillis();
						
						URLConnection conn = mUrl.openConnection();
						if (data != null)
						{
							conn.setDoOutput(true);
							OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
							wr.write(data);
							wr.flush();
							wr.close();
						}
			
						// Get the response
						BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()));
						String inputLine;
						while ((inputLine = in.readLine()) != null)
							responseStr += inputLine;
						in.close();
						
						if (t_start != 0)
						{
							long t_end = System.currentTimeMillis();
							Log.d(TAG, "GAE[" + mIndex + "] took: " + (t_end - t_start) + "ms");
						}
						
						success = true;
						break;
					}
					catch (IOException e)
					{
						Log.i(TAG, "Failed to process command. index: " + mIndex);
					}
				}
			}
			
			// After all attempts fail, or when mUrl is null, responseStr is empty, so the parse
			// throws and mReturnConfig stays null.
			if (responseStr != null)
			{
				try
				{
					mReturnConfig = new JSONObject(responseStr);
				}
				catch (JSONException e)
				{
					Log.e(TAG, "Could not create JSONObject. index: " + mIndex);
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Posts cmd=remove with the user and ssid fields. Returns true once the whole reply has been
	 * read, whatever its content; any exception, for example from a null argument, yields false.
	 */
	public static boolean removeConfig(String clientId, String ssid)
	{
		lockRequestPending();
		
		boolean rc = false;
		String data;
		try
		{
			data = URLEncoder.encode("cmd", "UTF-8") + "=" + URLEncoder.encode("remove", "UTF-8");
			data += "&" + URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode(clientId, "UTF-8");
			data += "&" + URLEncoder.encode("ssid", "UTF-8") + "=" + URLEncoder.encode(ssid, "UTF-8");
			
			URL url = new URL(mURLBase);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
	
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				// Process line...
				Log.v(TAG, line);
			}
			wr.close();
			rd.close();
			rc = true;
		}
		catch (Exception e)
		{
		}
		
		// true only if the server answered the removal
		
		unlockRequestPending();
		
		return rc;
	}
	
	/**
	 * Posts cmd=removeall for one user and follows the same return rule as removeConfig. It takes
	 * the permit, so it waits behind any query in progress.
	 */
	public static boolean removeAllConfigs(String user)
	{
		lockRequestPending();
		
		boolean rc = false;
		String data;
		try
		{
			data = URLEncoder.encode("cmd", "UTF-8") + "=" + URLEncoder.encode("removeall", "UTF-8");
			data += "&" + URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode(user, "UTF-8");
			
			URL url = new URL(mURLBase);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
	
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				// Process line...
				Log.v(TAG, line);
			}
			wr.close();
			rd.close();
			rc = true;
		}
		catch (Exception e)
		{
		}
		
		// true only if the server answered the removal
		
		unlockRequestPending();
		
		return rc;
	}

	/**
	 * Sends a GET with cmd=ping, plus user and ver query parameters when they are given. For
	 * example, null arguments give mURLBase + "?cmd=ping". It takes no permit, which is why
	 * getConfigsThreaded can call it while getConfigs holds one. Returns true only when the reply
	 * body has at least one character.
	 */
	public static boolean ping(String clientId, String appVersion)
	{
		// Start storing url information
		URL url = null;
		
		String responseStr = "";
		boolean rc = false;
		
		String urlStr = mURLBase + "?cmd=" + "ping";
		try
		{
			if(clientId != null)
			{
				urlStr += "&user=" + URLEncoder.encode(clientId, "UTF-8");
			}
			if(appVersion != null)
			{
				urlStr += "&ver=" + URLEncoder.encode(appVersion, "UTF-8");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		if (url != null)
		{
			try
			{
				HttpURLConnection service = (HttpURLConnection) url.openConnection();

				// Get the response
				BufferedReader in = new BufferedReader( new InputStreamReader(service.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null)
				{
					responseStr += inputLine;
				}
				in.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "Failed to ping server");
				e.printStackTrace();
			}
		}
			
		if (responseStr.length() > 0)
			rc = true;
		
		return rc;
	}
}
