/*
 * Looks up Facebook profile pictures, names, the signed-in user's id and name, and the friends
 * list through the Graph API, and posts to the user's wall. Lookups check the static in-memory
 * lists first. Offline, they then read a private app file ("fb<id>.png", "fb<id>.json",
 * "fbfriendslist.json" or "fbme.json"). Online, they make a request and write that file, so a file
 * exists for offline use only after an online lookup has succeeded once. Wall posts restore the
 * stored session and send the request on a new thread, optionally after a confirm dialog.
 * deleteCache removes the files and forgets the user. All state is static and shared by every
 * caller.
 */
package com.zallalia.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.ID;
import com.facebook.android.SessionStore;
import com.zallalia.util.Log;
import com.zallalia.util.Tracker;
import com.zallalia.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instances: every member is static, so the caches, the offline flag and the memoized user
 * are shared by the whole process.
 */
public class FacebookService {
    static final String TAG = "FacebookService";
    /** Base of every Graph API address used here; the start and the tests point it elsewhere. */
    public static String mGraphBase = "https://graph.facebook.com/";
    /**
     * Once set, getUserId and getUserName return these without checking the token or the network.
     * A later successful lookup overwrites them; deleteCache (on log-out) forgets them.
     */
    static String mUserID = null;
    static String mUserName = null;
    
    /**
     * Entries are added only after a bitmap was decoded, and they are searched in a straight line
     * by id, where the first match wins. Nothing in this class removes entries, so deleteCache
     * leaves decoded pictures in memory.
     */
    static ArrayList<CachePic> mCachedPics = new ArrayList<CachePic>();  // in-memory picture cache
    /**
     * Filled by getFriendName, both from files and from the network, and searched the same way as
     * mCachedPics. deleteCache does not clear it.
     */
    static ArrayList<CacheName> mCachedNames = new ArrayList<CacheName>();  // in-memory name cache
    /**
     * When true, lookups read only the saved files and make no request; getUserIdNoCache then
     * returns null. Only setOffline and setOnline change it.
     */
    private static boolean mOffline = false;
    /**
     * Starts false in each process and is set only by storeFriendsList after a successful write.
     * So after a restart, the first getFriends goes to the network even if "fbfriendslist.json" is
     * already on disk.
     */
    private static boolean mFriendsListCached = false;

    public static void setOffline() {
    	mOffline = true;
    }
    
    public static void setOnline() {
    	mOffline = false;
    }
    
    /**
     * Pairs an id with its decoded bitmap. The id must be non-null, because getPicture calls
     * id.equals on each entry.
     */
    static class CachePic {
    	public Bitmap pic = null;
    	public String id = null;
    }
    /**
     * Pairs an id with its display name; the id must be non-null for the same reason as in
     * CachePic.
     */
    static class CacheName {
    	public String name = null;
    	public String id = null;
    }
    
	/**
	 * Returns the bitmap for id from memory, else from "fb<id>.png", else from
	 * mGraphBase+id+"/picture". The last step also saves the picture as a PNG and adds it to
	 * memory. For id "42", the file is "fb42.png" and the address is mGraphBase+"42/picture".
	 * Returns null when every step fails.
	 */
	public static Bitmap getPicture(String id, Context context) {
	    Bitmap ret = null;
	    String fileName = "fb" + id + ".png";

	    // check for cache hit
	    CachePic cachedPic = null;
	    boolean cached = false;
	    // If no entry matches, cachedPic is left pointing at the last entry scanned, which is why
	    // the separate cached flag decides the hit.
	    for (int i=0; i<mCachedPics.size(); i++) {
	      cachedPic = mCachedPics.get(i);
	      if (cachedPic.id.equals(id)) {
	        Log.d(TAG,"i: " + i + " id: " + cachedPic.id + " cached");
	        cached = true;
	        break;
	      }
	    }
	    if (cached && cachedPic != null) {
	      ret = cachedPic.pic;
	      return ret;
	    }

	    // Offline, only the file is read: no online request follows.
	    if (mOffline) {
	      Log.d(TAG, "Currently in offline mode");
	      // use cache since no connection
	      try {
	        FileInputStream fis = context.openFileInput(fileName);
	        ret = BitmapFactory.decodeStream(fis);
	        fis.close();
	        CachePic newPic = new CachePic();
	        newPic.id = id;
	        newPic.pic = ret;
	        // decodeStream returns null for data it cannot decode, and such results are not kept,
	        // so the next call tries the file again.
	        if (ret != null)
	          mCachedPics.add(newPic);
	      } catch (FileNotFoundException e) {
	        Log.e(TAG, "Could not find: " + fileName);
	        e.printStackTrace();
	      } catch (IOException e) {
	        Log.e(TAG, "Could not close: " + fileName);
	        e.printStackTrace();
	      }
	      return ret;
	    }
	    
	    // look it up online only now
	    String urlStr = mGraphBase+id+"/picture";
	    // A malformed address leaves url null, which skips the request and makes the method return
	    // null.
	    URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			Log.e(TAG,"Could not create FB graph url");
			e.printStackTrace();
		}
	
	    if (url != null) {
	      HttpURLConnection httpCon = null; 
	      try {
	        httpCon = (HttpURLConnection) url.openConnection();
	        // get pic data
	        int len = httpCon.getContentLength();
	        // The picture is decoded unless the reply says it has no body (-1: length unknown).
	        if (len != 0) {
	          ret = BitmapFactory.decodeStream(httpCon.getInputStream());
	          if (ret != null) {
	            Log.d(TAG,"Bitmap created: " + ret.getWidth() + "x" + ret.getHeight());
	            CachePic newPic = new CachePic();
	              newPic.id = id;
	              newPic.pic = ret;
	              // The picture is put in memory before the file is written, so if writing throws,
	              // the bitmap is still returned and cached but "fb<id>.png" may be missing for
	              // offline use.
	              mCachedPics.add(newPic);
	              // save to cache
	            FileOutputStream fos = context.openFileOutput( fileName, Context.MODE_PRIVATE );
	            // PNG is lossless, so the quality argument of 100 does not change the stored
	            // image.
	            newPic.pic.compress(Bitmap.CompressFormat.PNG, 100, fos );
	            fos.close();
	          }
	        }
	      } catch (IOException e) {
	        Log.e(TAG, "Problem connecting to URL");
	        e.printStackTrace();
	      }
	      finally {
	        // Disconnecting in finally releases the connection on both the success path and the
	        // failure path.
	        if (httpCon != null) {
	          httpCon.disconnect();
	        }
	      }
	    }
	    return ret;
	}

    /**
     * Returns the "name" field of the Graph object for id. The order is memory, then "fb<id>.json"
     * when offline, then mGraphBase+id when online. An online hit saves the whole reply through
     * storeResponse, so a later offline call can read the same file. A reply without "name" makes
     * getString throw JSONException, which is logged, and the method returns null.
     */
    public static String getFriendName(String id, Context context) {
        String ret = null;
        
        // check for cache hit
        CacheName cachedName = null;
        boolean cached = false;
        for (int i=0; i<mCachedNames.size(); i++) {
          cachedName = mCachedNames.get(i);
          if (cachedName.id.equals(id)) {
            cached = true;
            break;
          }
        }
        if (cached && cachedName != null) {
          ret= cachedName.name;
          return ret;
        }

        if (mOffline) {
          Log.d(TAG, "Currently in offline mode");
          // use cache since no connection
          JSONObject jsonResponse = retrieveResponse(context, id);
          try {
            if (jsonResponse != null) {
              ret = jsonResponse.getString("name");
              if (ret != null) {
                CacheName newName = new CacheName();
                newName.id = id;
                newName.name = ret;
                mCachedNames.add(newName);
              }
            } else {
              Log.e(TAG, "Could not obtain cache for id: "+id);
            }
          } catch (JSONException e) {
            Log.e(TAG, "Problem accessing cache for id: "+id);
            e.printStackTrace();
          }
        } else {
          // look it up online only now
	      String urlStr = mGraphBase+id;
	      URL url = null;
	      try {
			  url = new URL(urlStr);
		  } catch (MalformedURLException e) {
			  Log.e(TAG,"Could not create FB graph url");
			  e.printStackTrace();
		  }

	      if (url != null) {
	        String responseStr = new String(); 
	        HttpURLConnection httpCon = null;
	        try {
	          httpCon = (HttpURLConnection) url.openConnection();
	          // readLine drops line terminators, so the lines are joined without them; JSON does
	          // not need the whitespace between its tokens. An HTTP error status makes
	          // getInputStream throw IOException, which leads to a null result.
	          BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
	          String inputLine;

	          while ((inputLine = in.readLine()) != null) {
	            responseStr = responseStr + inputLine;
	          }
	          in.close();

	          try {
	            JSONObject jsonResponse = new JSONObject(responseStr);
	            ret = jsonResponse.getString("name");
	            if (ret != null) {
	              CacheName newName = new CacheName();
	              newName.id = id;
	              newName.name = ret;
	              mCachedNames.add(newName);
	              // The reply is saved under the friend's id only after the name has been read
	              // from it.
	              storeResponse (context, jsonResponse, id);
	            }
	          } catch (JSONException e) {
	            Log.e(TAG, "Problem parsing ID response");
	            e.printStackTrace();
	          }

	        } catch (IOException e) {
	          Log.e(TAG, "Problem connecting to URL");
	          e.printStackTrace();
	        } finally {
	          if (httpCon != null) {
	            httpCon.disconnect();
	          }
	        }
	      }
	  }
		    return ret;
	}

    /**
     * Returns the memoized id if one is set, even when authToken is null. Otherwise it needs a
     * token, reads "fbme.json" when offline or requests "me" with the token when online, and
     * memoizes both the id and the name from the same reply.
     */
    public static String getUserId(String authToken, Context context) {
        String ret = null;

        // See if we already have it
        if (mUserID != null) {
          ret = mUserID;
          return ret;
        } 

        // if invalid token return
        if (authToken == null) {
          Log.e(TAG,"Invalid authToken");
          return ret;
        }

        if (mOffline) {
          Log.d(TAG, "Currently in offline mode");
          // use cache since no connection
          JSONObject jsonResponse = retrieveResponse(context, "me");
          if (jsonResponse != null) {
            try {
              // If "id" is present but "name" is missing, mUserID and ret are already set when
              // getString("name") throws, so the id is still returned while mUserName stays as it
              // was.
              ret = jsonResponse.getString("id");
              mUserID = ret;
              mUserName = jsonResponse.getString("name");
            } catch (JSONException e) {
              Log.e(TAG, "Problem accessing me cache");
              e.printStackTrace();
            }
          }
        } else {
          // online query only now
          String urlStr = mGraphBase+"me?format=json&access_token="+authToken;
          URL url = null;
          try {
            url = new URL(urlStr);
          } catch (MalformedURLException e) {
            Log.e(TAG,"Could not create FB graph url");
            e.printStackTrace();
          }

          if (url != null) {
            String responseStr = new String(); 
            HttpURLConnection httpCon = null;
            try {
              httpCon = (HttpURLConnection) url.openConnection();
              BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
              String inputLine;

              while ((inputLine = in.readLine()) != null) {
                responseStr = responseStr + inputLine;
              }
              in.close();

              try {
                JSONObject jsonResponse = new JSONObject(responseStr);
                ret = jsonResponse.getString("id");
                mUserID = ret;
                mUserName = jsonResponse.getString("name");
                storeResponse(context, jsonResponse, "me");
              } catch (JSONException e) {
                Log.e(TAG, "Problem parsing ID response");
                e.printStackTrace();
              }

            } catch (IOException e) {
              Log.e(TAG, "Problem connecting to URL");
              e.printStackTrace();
            } finally {
              if (httpCon != null) {
                httpCon.disconnect();
              }
            }
          }
        }

        // done
        return ret;
	 }

    /**
     * Like getUserId, but it ignores the memoized id and always asks the network when online.
     * Offline, it returns null without reading "fbme.json". A successful reply still overwrites
     * the memoized id and name and the "fbme.json" file.
     */
    public static String getUserIdNoCache(String authToken, Context context) {
        String ret = null;

        // if invalid token return
        if (authToken == null) {
          Log.e(TAG,"Invalid authToken");
          return ret;
        }

        if (mOffline) {
          // do nothing since no connection
        } else {
          // online query only now
          String urlStr = mGraphBase+"me?format=json&access_token="+authToken;
          URL url = null;
          try {
            url = new URL(urlStr);
          } catch (MalformedURLException e) {
            Log.e(TAG,"Could not create FB graph url");
            e.printStackTrace();
          }

          if (url != null) {
            String responseStr = new String(); 
            HttpURLConnection httpCon = null;
            try {
              httpCon = (HttpURLConnection) url.openConnection();
              BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
              String inputLine;

              while ((inputLine = in.readLine()) != null) {
                responseStr = responseStr + inputLine;
              }
              in.close();

              try {
                JSONObject jsonResponse = new JSONObject(responseStr);
                ret = jsonResponse.getString("id");
                mUserID = ret;
                mUserName = jsonResponse.getString("name");

                // store response in case we are going offline
                storeResponse(context, jsonResponse, "me");
              } catch (JSONException e) {
                Log.e(TAG, "Problem parsing ID response");
                e.printStackTrace();
              }

            } catch (IOException e) {
              Log.e(TAG, "Problem connecting to URL");
              e.printStackTrace();
            } finally {
              if (httpCon != null) {
                httpCon.disconnect();
              }
            }
          }
        }

        // done
        return ret;
	 }

    /**
     * Mirrors getUserId, but memoizes and returns the name. Because "id" is read first, a reply
     * without "name" updates mUserID and returns null.
     */
    public static String getUserName(String authToken, Context context) {
	    String ret = null;
	    
	    // See if we already have it
		if (mUserName != null) {
			ret = mUserName;
			return ret;
		} 
		
		// if invalid token return
	    if (authToken == null) {
	        Log.e(TAG,"Invalid authToken");
	        return ret;
	    }
		
	    if (mOffline) {
	      Log.d(TAG, "Currently in offline mode");
	      JSONObject jsonResponse = retrieveResponse(context, "me");
	      if (jsonResponse != null) {
	        try {
	          mUserID = jsonResponse.getString("id");
	          mUserName = jsonResponse.getString("name");
	          ret = mUserName;
	        } catch (JSONException e) {
	          Log.e(TAG, "Problem accessing me cache");
	          e.printStackTrace();
	        }
	      }
	    } else {
	      // online query only now
	        String urlStr = mGraphBase+"me?format=json&access_token="+authToken;
	        URL url = null;
	        try {
	            url = new URL(urlStr);
	        } catch (MalformedURLException e) {
	            Log.e(TAG,"Could not create FB graph url");
	            e.printStackTrace();
	        }

	        if (url != null) {
		        String responseStr = new String(); 
		        HttpURLConnection httpCon = null;
	            try {
	                httpCon = (HttpURLConnection) url.openConnection();
			        BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
			        String inputLine;
	
			        while ((inputLine = in.readLine()) != null) {
			            responseStr = responseStr + inputLine;
			        }
			        in.close();
	
			        try {
	                    JSONObject jsonResponse = new JSONObject(responseStr);
	                    mUserID = jsonResponse.getString("id");
	                    mUserName = jsonResponse.getString("name");
	                    ret = mUserName;
	                    storeResponse(context, jsonResponse, "me");
			        } catch (JSONException e) {
			            Log.e(TAG, "Problem parsing ID response");
		                e.printStackTrace();
		            }

	            } catch (IOException e) {
			        Log.e(TAG, "Problem connecting to URL");
			        e.printStackTrace();
			    } finally {
			        if (httpCon != null) {
			            httpCon.disconnect();
			        }
			    }
		    }
	    }
	    
	    // done
	    return ret;
	}

    
    /**
     * Writes response as text to "fb"+userId+".json"; userId "me" gives "fbme.json". MODE_PRIVATE
     * replaces any older file. The bytes use the platform default charset, which is the one
     * retrieveResponse decodes with. Returns true only when both the write and the close
     * succeeded.
     */
    public static boolean storeResponse(Context ctx, JSONObject response, String userId) {
        boolean ret = false;
        try {
            String fileName = "fb" + userId + ".json";
          FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
          fos.write(response.toString().getBytes());
            fos.close();
          ret = true;
        } catch (FileNotFoundException e) {
          Log.e(TAG,"Could not cache JSONObject");
          e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG,"Could not cache JSONObject");
            e.printStackTrace();
        }
      
        return ret;
    }

    /**
     * Reads back a file written by storeResponse. Returns null when the file is missing, cannot be
     * read, or does not parse; an empty file parses as "" and fails that way.
     */
    public static JSONObject retrieveResponse(Context ctx, String userId) {
        JSONObject ret = null;
        String responseStr = "";
        try {
            String fileName = "fb" + userId + ".json";
          byte[] input = new byte[256];
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          FileInputStream fis = ctx.openFileInput(fileName);
          int count;
          // read fills at most 256 bytes per call and returns -1 at end of file. The bytes are
          // decoded together with the platform default charset, so no character is split.
          do {
            count = fis.read(input);
            if (count > 0) {
              bytes.write(input, 0, count);
            }
          } while (count > 0);
          fis.close();
          responseStr = bytes.toString();

        ret = new JSONObject(responseStr);
        } catch (JSONException e) {
          Log.e(TAG,"Could not create JSONObject from cache");
          e.printStackTrace();
        } catch (FileNotFoundException e) {
          Log.i(TAG, "Could not open cache");
          e.printStackTrace();
        } catch (IOException e) {
          Log.e(TAG, "Could not open cache");
          e.printStackTrace();
        }

        return ret;
    }
    
    /**
     * Same as storeResponse but with the fixed name "fbfriendslist.json". The flag that lets
     * getFriends read this file first is set only after the write and the close succeeded.
     */
    public static boolean storeFriendsList(Context ctx, JSONObject response) {
        boolean ret = false;
        try {
          String fileName = "fbfriendslist.json";
          FileOutputStream fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
          fos.write(response.toString().getBytes());
            fos.close();
          ret = true;
        mFriendsListCached = true;
        Log.d(TAG,"Stored friends list");
        } catch (FileNotFoundException e) {
          Log.e(TAG,"Could not cache JSONObject");
          e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG,"Could not cache JSONObject");
            e.printStackTrace();
        }
      
        return ret;
    }

    /**
     * Reads "fbfriendslist.json" whether or not mFriendsListCached is set, with the same 256-byte
     * loop and null results as retrieveResponse.
     */
    public static JSONObject retrieveFriendsList(Context ctx) {
        JSONObject ret = null;
        String responseStr = "";
        try {
          String fileName = "fbfriendslist.json";
          byte[] input = new byte[256];
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          FileInputStream fis = ctx.openFileInput(fileName);
          int count;
          do {
            count = fis.read(input);
            if (count > 0) {
              bytes.write(input, 0, count);
            }
          } while (count > 0);
          fis.close();
          responseStr = bytes.toString();

        ret = new JSONObject(responseStr);
        } catch (JSONException e) {
          Log.e(TAG,"Could not create JSONObject from cache");
          e.printStackTrace();
        } catch (FileNotFoundException e) {
          Log.i(TAG, "Could not open cache");
          e.printStackTrace();
        } catch (IOException e) {
          Log.e(TAG, "Could not open cache");
          e.printStackTrace();
        }

        return ret;
    }

    /**
     * With update false and the list already stored in this process, it returns the file's
     * content. Otherwise it restores the saved session and, if that session is valid, requests
     * "me/friends" with its token, parses the reply and stores it. A failed request or an invalid
     * session falls back to the file. Returns null when neither the network nor the file gives an
     * object.
     */
    public static JSONObject getFriends(Context ctx, boolean update) {
      JSONObject ret = null;
      String responseStr = "";

      // try to use cache first
      if (!update && mFriendsListCached) {
        ret = retrieveFriendsList(ctx);
        if (ret != null) {
          Log.d(TAG,"Got friends list from cache");
          return ret;
        }
      }

      // A new Facebook object is built on each call, with the app id picked by Util.mDebugMode;
      // SessionStore.restore then loads the saved session into it.
      Facebook facebook = new Facebook(ID.getId(Util.mDebugMode));
      SessionStore.restore(facebook, ctx);
      if (facebook.isSessionValid()) {
        String authToken = facebook.getAccessToken();

        String urlStr = mGraphBase+"me/friends?format=json&access_token="+authToken;
        URL url = null;
        try {
          url = new URL(urlStr);
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }

        if (url != null) {
          try {
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
              responseStr = responseStr + inputLine;
            }
            in.close();
          } catch (IOException e) {
            // When the request fails before anything is read, responseStr stays empty, so the
            // parse below is skipped and the file's content is returned.
            ret = retrieveFriendsList(ctx);
            Log.d(TAG,"Not online, use friends cache.");
          }
        }

        // Convert response to JSONObject
        if (responseStr != null && responseStr.length() > 0) {
          try {
            ret = new JSONObject(responseStr);
            // cache the friends list
            storeFriendsList(ctx, ret);
          } catch (JSONException e) {
            Log.e(TAG,"Could not create JSONObject");
            e.printStackTrace();
          }
        }
      } else {
        ret = retrieveFriendsList(ctx);
        Log.d(TAG,"Not logged in, use cache.");
      }
      return ret;
    }
  
    /**
     * Posts a feed story to "me/feed" with a message, link, description and fixed name, caption
     * and picture. The request blocks the calling thread, which is why wallPost calls it from a
     * new thread. Without a valid restored session, it only logs.
     */
    private static boolean wallPostGraph(Context ctx, String str, String description, String link)
    {
      boolean ret = false;
        Facebook facebook = new Facebook(ID.getId(Util.mDebugMode));
        SessionStore.restore(facebook, ctx);
        if (facebook.isSessionValid()) {
            Bundle params = new Bundle();
            params.putString("message", str);
            params.putString("name", "Zallalia' for Android");
            params.putString("link", link);
            params.putString("description", description);
            params.putString("caption", "Making Wifi Social");
            params.putString("picture", "http://www.socialapp.example/images/icon_launcher_48x48.png");
          try {
            Log.d(TAG, "about to send request");
            facebook.request("me/feed", params, "POST");
            Log.d(TAG,"sent wall post Graph request");
          } catch (FileNotFoundException e) {
            Log.e(TAG,"Could not access URL");
            e.printStackTrace();
          } catch (MalformedURLException e) {
            Log.e(TAG,"Problem creating URL");
            e.printStackTrace();
          } catch (IOException e) {
            Log.e(TAG,"Access problem with URL");
            e.printStackTrace();
          }
        }
        else
          Log.e(TAG, "Could not post because not logged in");
        return ret;
    }

    // posts to the wall through the REST stream.publish method
    private static boolean wallPostRest(Context ctx, String str, String description, String link)
    {
      // The attachment carries one image entry in a "media" array. The request is sent with a null
      // graph path, so the "method" parameter "stream.publish" selects the call.
      boolean ret = false;
      Facebook facebook = new Facebook(ID.getId(Util.mDebugMode));
      SessionStore.restore(facebook, ctx);
      if (facebook.isSessionValid()) {
          Bundle params = new Bundle();
          JSONObject attachment = new JSONObject();
          JSONArray media = new JSONArray();
          JSONObject theMedia = new JSONObject();
          try
          {
              attachment.put("name", "Zallalia'");
              attachment.put("href", link);
              attachment.put("caption", str);
              attachment.put("description", description);
              theMedia.put("type", "image");
              theMedia.put("src", "http://www.socialapp.example/images/icon_launcher_48x48.png");
              theMedia.put("href", link);
              media.put(theMedia);
              attachment.put("media", media);
          }
          catch (JSONException e)
          {
          }
          
          // getUserId returns the memoized id, or looks it up on this thread, which may mean a
          // network request or a read of "fbme.json".
          String userId = FacebookService.getUserId(facebook.getAccessToken(), ctx);
          
          params.putString("target_id", userId);
          params.putString("attachment", attachment.toString());
          params.putString("method", "stream.publish");
          
        try
        {
          facebook.request(null, params, "POST");
          Log.d(TAG,"Sent wall post REST request");
          ret = true;
        } catch (FileNotFoundException e)
        {
          Log.e(TAG,"Could not access URL");
          e.printStackTrace();
        } catch (MalformedURLException e)
        {
          Log.e(TAG,"Problem creating URL");
          e.printStackTrace();
        } catch (IOException e)
        {
          Log.e(TAG,"Access problem with URL");
          e.printStackTrace();
        }
      }
      return ret;
  }

    
    /**
     * Returns true as soon as the thread starts, so the result says nothing about whether the post
     * went through. The network work stays off the caller's thread.
     */
    public static boolean wallPost(final Context ctx, final String str, final String description, final String link)
    {
      Thread t = new Thread()
      {
        public void run()
        {
          FacebookService.wallPostGraph(ctx, str, description, link);
        }
      };
      t.start();
      return true;
  }

    /**
     * Shows a confirm dialog on the calling thread, so ctx must be able to host a dialog, such as
     * an Activity. setCancelable(false) means the back key cannot dismiss it, so the user has to
     * choose. Returns true before any choice is made.
     */
    public static boolean optionalWallPost(final Context ctx, String msgLabel, final String msg, final String description, final String link) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msgLabel)
               .setCancelable(false)
               .setTitle(ctx.getString(R.string.txtWallPostDialogTitle))
               .setIcon(R.drawable.icon_facebook_on)
               .setPositiveButton(ctx.getString(R.string.txtOkay), new DialogInterface.OnClickListener() {
                   // Tapping yes starts the background post through wallPost and records the
                   // choice with Tracker.
                   public void onClick(DialogInterface dialog, int id) {
                        FacebookService.wallPost(ctx, msg, description, link);
                          Tracker.trackPageView("/InviteWallPostYes");
                   }
               })
               .setNegativeButton(ctx.getString(R.string.txtNoThanks), new DialogInterface.OnClickListener() {
                   // Tapping no only closes the dialog and records that choice.
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                          Tracker.trackPageView("/InviteWallPostNo");
                   }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return true;
    }

    /**
     * Deletes every app file that starts with "fb" and whose text after the first '.' is "png" or
     * "json". For example "fb123.png" and "fbfriendslist.json" go, while "fb.tar.json" stays
     * because its extension reads "tar.json". Forgets the memoized user id and name too.
     */
    static void deleteCache(Context ctx)
  {
    // The memoized user is forgotten before any file is touched, so the next getUserId looks the
    // user up again even if deleting files fails.
    mUserID = null;
    mUserName = null;
    File dir = ctx.getFilesDir();
    // File.list returns null when the directory cannot be read, which skips the loop.
    String [] fileNames = dir.list();
    if (fileNames != null)
    {
    for (int i=0; i<fileNames.length; i++)
    {
    if (fileNames[i].startsWith("fb"))
      {
        // check the extension
        int index = fileNames[i].indexOf('.');
        String extension = fileNames[i].substring(index+1);
      if (extension.equals("png") || extension.equals("json"))
        {
          // deleteFile removes the file from the app's private files directory, the same place
          // openFileOutput wrote it.
          ctx.deleteFile(fileNames[i]);
        Log.v(TAG, "deleting: "+fileNames[i]);
      }
      }
    }
  }
  } 
}
