/*
 * Builds the main menu screen: it inflates the main layout into the given container and shows a
 * three-entry list for the user's shared networks, friends' networks and the Facebook profile,
 * plus an About/Settings options menu. A background thread started by the constructor fills the
 * counts and user name, first from caches and then from the servers when a connection exists.
 * After each value it posts mUpdateStatus through mHandler, so the adapter redraws the rows on the
 * UI thread. MainListAdapter reads those fields and the Facebook session to choose each row's
 * text, icons and enabled state.
 */
package com.zallalia.client;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.zallalia.util.Log;
import com.zallalia.util.Tracker;
import com.zallalia.util.Util;

/**
 * list with shared/WiFi networks and accounts
 */
public class MainView extends NetworksView  {

	static final String TAG = "MainView";  
	/**
	 * Static, so it is shared by every instance; loaded in the constructor before the adapter is
	 * attached.
	 */
	private static String[] mMenuCaptions;
	private ListView mListView = null;
	private MainListAdapter mListData  = new MainListAdapter();
    /**
     * Written by the background status thread and read by getView on the UI thread; it stays 0
     * until the first cached count arrives.
     */
    private int mNumSharedNetworks = 0;
    private int mNumFriendsNetworks = 0;
    /**
     * Stays null until FacebookService returns a name; the profile row then shows an empty
     * subtitle.
     */
    private String mUserName = null;
    private WifiManager mWifiManager = null;
    private LayoutInflater mInflater;
    /**
     * These list positions come from integer resources and are assigned in the constructor, so the
     * adapter must not draw rows before a MainView has been built.
     */
    private static int MY_LIST_POS;
    private static int FRIENDS_LIST_POS;
    private static int ACCOUNTS_LIST_POS; 
   
    public MainView(ZallaliaActivity activity,  ViewGroup vg, Facebook fb) 
    {
    	Tracker.trackPageView("/Main");
    	mActivity = activity;
    	mViewGroup = vg;
        mFacebook = fb; 
    	mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	MY_LIST_POS = mActivity.getResources().getInteger(R.integer.my_menu_pos);
    	FRIENDS_LIST_POS =  mActivity.getResources().getInteger(R.integer.friends_menu_pos);
    	ACCOUNTS_LIST_POS =  mActivity.getResources().getInteger(R.integer.authentication_menu_pos);
    	
    	// now inflate main layout from Activity
		mView = mInflater.inflate(R.layout.main, null);
		// Clears whatever screen the container held so that only the main layout is shown.
		mViewGroup.removeAllViews();
		mViewGroup.addView(mView);

		mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE); 
		
		/* log whether the facebook session is valid */
	    if (mFacebook.isSessionValid()) {
	    	Log.d(TAG, "Valid facebook session");
	    	
	    } else {
	    	Log.i(TAG, "INVALID facebook session");
	    }
	    
	    mListView = (ListView)mView.findViewById(R.id.listview_main);  	    
	    // Captions must be loaded before setAdapter below, because getCount reads their length and
	    // would fail on a null array.
	    mMenuCaptions = mListView.getResources().getStringArray(R.array.menu_captions);
	    mListView.setAdapter(mListData);
	    // The click handler reads the position resources again instead of using the static fields;
	    // both come from the same resource ids.
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	      // Friends, my networks and the profile open their views. Any other position does
	    	      // nothing.
	    	      public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	    	    	    // select item in list view    
	    	    	    if (pos == mActivity.getResources().getInteger(R.integer.friends_menu_pos)) {
	    	    	       ((ZallaliaActivity)mActivity).setCurrentView(ZallaliaActivity.VIEW_FRIENDS_NETWORKS); 
	    	    	    } else  if (pos == mActivity.getResources().getInteger(R.integer.my_menu_pos)) {
	    	    	       ((ZallaliaActivity)mActivity).setCurrentView(ZallaliaActivity.VIEW_MY_NETWORKS);
	    	    	    } else  if (pos == mActivity.getResources().getInteger(R.integer.authentication_menu_pos)) {
	    	    	       ((ZallaliaActivity)mActivity).setCurrentView(ZallaliaActivity.VIEW_AUTHENTICATION); 
	    	    	    }
    	    } 
		});
	    
	    // Sets up the help/info entry for this screen with the main help URI string.
	    setupInfo(mView, mActivity.getString(R.string.uriHelpMain));
	    
	    
	    // Status calls may reach the network, so they run off the UI thread; the thread starts
	    // last, after the adapter and handler targets exist.
	    Thread t = new Thread() {
	    	public void run() {
	    		getStatus();
	    	}
	    };
	   t.start();
    }
    
    void getStatus() {
    	/* first get status from cache */
    	if (mFacebook!=null && mFacebook.isSessionValid()) {
	    	Log.i(TAG, "getStatus logged in");
	    	// With a valid session, each of the three values is fetched and posted on its own, so
	    	// the rows fill in one by one rather than all at once.
	    	mUserName = FacebookService.getUserName(mFacebook.getAccessToken(), mActivity);
	        mHandler.post(mUpdateStatus);
	    	mNumFriendsNetworks = NetworksManager.getNumFriendsNetworksCached(mActivity);
	        mHandler.post(mUpdateStatus);
	        mNumSharedNetworks = NetworksManager.getNumSharedNetworksCached(mActivity, getFacebookId());
	        mHandler.post(mUpdateStatus);
	        
	        /* then get status from servers */
	        if (NetworksManager.isConnected(mActivity)) {
	        	 Log.i(TAG, "getStatus connected, set online");
		        // Both services are marked online before any server call, on the strength of the
		        // connectivity check alone.
		        WebServiceCache.setOnline(); //assume it's online at this point
		        FacebookService.setOnline(); //assume it's online at this point
		        // Sends a first call to the server carrying the Facebook id and a client tag: "an"
		        // followed by the version number with all spaces removed, so version "1.2 beta"
		        // gives "an1.2beta".
		        WebService.ping(getFacebookId(), "an" + Util.getVersionNumber(mActivity).replaceAll(" ", "")); // first call back to server
		        // Repeats the three lookups against the servers, overwriting the cached values;
		        // each result is posted again so the list reflects the fresher data.
		        mUserName = FacebookService.getUserName(mFacebook.getAccessToken(), mActivity);
		        mHandler.post(mUpdateStatus);
		    	mNumFriendsNetworks = NetworksManager.getFriendsNetworks(null, null, mFacebook.getAccessToken(), false, mActivity);
		        mHandler.post(mUpdateStatus);
		        mNumSharedNetworks = NetworksManager.getNetworks(null, getFacebookId(), false, mActivity, mWifiManager);
		        mHandler.post(mUpdateStatus);
		        
	        }
	    } else {
	    	// Without a valid session no counts are loaded, so both network rows keep showing 0
	    	// networks.
	    	postToast("Select \"Profile\" to log in.");
	    	Log.d(TAG,"Not logged into Facebook so didn't get status");
	    }
    }
    
    /* menu popup options from phone */ 
    public boolean prepareMenu(Menu menu)
    {
    	// Menu item ids come from integer resources so that optionsItemSelected can match them;
    	// only About gets an icon.
    	menu.add(0, mActivity.getResources().getInteger(R.integer.menuid_about), 0, "About").setIcon(R.drawable.ic_settings_about);
    	menu.add(0, mActivity.getResources().getInteger(R.integer.menuid_settings), 0, "Settings");
		return true;
	}
    
    /**
     * Returns true for every item, including unknown ids, which are only logged.
     */
    public boolean optionsItemSelected(MenuItem item) {
    	/* handle item selection */
		if (item.getItemId() == mActivity.getResources().getInteger(R.integer.menuid_about)) {
			showInfo();
    	} else if (item.getItemId() == mActivity.getResources().getInteger(R.integer.menuid_settings)) {
	       Intent settingsActivity = new Intent(mActivity.getBaseContext(), SettingsActivity.class);
	       mActivity.startActivity(settingsActivity);
    	} else {
    		Log.e(TAG, "Invalid menu item " + item.getItemId());    		
    	}
    	return true;    	
    }
    
    /*
     * adapter for the main menu listview
     */
    class MainListAdapter extends BaseAdapter
    {
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false while logged out makes the ListView ask isEnabled for each row
            // instead of treating all rows as clickable.
            return (mFacebook != null && mFacebook.isSessionValid()); // disable list entries if not logged in
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Because && binds tighter than ||, this reads as "session valid, or this is the
            // profile row".
            return (mFacebook != null && mFacebook.isSessionValid()
            		|| position==ACCOUNTS_LIST_POS); // profile entry always enabled so the user can log in
        }
    	
        /**
         * The row count is the number of captions in the resource array, whatever the login state.
         */
        @Override
        public int getCount() { return  mMenuCaptions.length; }  

        @Override
        public Object getItem(int position) {
        	// Only the upper bound is checked; a position past the end yields null.
        	if (position < mMenuCaptions.length)
        		return mMenuCaptions[position];
            else
            	return null;
        }
	
        @Override
        public long getItemId(int position) { return position; }

        /**
         * All rows share one layout, which matches the single view type reported by
         * getViewTypeCount.
         */
        @Override
        public int getItemViewType (int position ) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) 
        {
            // A recycled row is reused as is, so each branch below must reset every field it
            // changes.
            if (view == null) {
                view = mInflater.inflate(R.layout.row_text_subtext, parent, false);
            }
            TextView txtTopline = (TextView) view.findViewById(R.id.txtTopline);
            TextView txtBottomline = (TextView) view.findViewById(R.id.txtBottomline);
            TextView txtNumber = (TextView) view.findViewById(R.id.txtNumber);
            ImageView imgMainIcon = (ImageView) view.findViewById(R.id.imgMainIcon);
            ImageView imgSubIcon = (ImageView) view.findViewById(R.id.imgSubIcon);
            
            txtTopline.setText(mMenuCaptions[position]);

            // Rows at positions other than the three configured ones get only their caption.
            if (position == MY_LIST_POS) {
            	imgMainIcon.setImageResource(R.drawable.icon_mynetworks);
                imgSubIcon.setVisibility(View.GONE);
            	// A count of exactly 1 uses the singular "network", and any larger count the
            	// plural; 0 falls through to the login hints.
            	if (mNumSharedNetworks == 1) {
            		txtBottomline.setText(mNumSharedNetworks + " network shared");
            		// A non-empty connected network name swaps the count for a WiFi icon. With 3
            		// shared networks, a connected network shows the icon, otherwise "3" is shown.
            		if (NetworksManager.getConnectedNetwork(mActivity).length() > 0) {
   					 	imgSubIcon.setImageResource(R.drawable.icon_wifi_on);
   					 	imgSubIcon.setVisibility(View.VISIBLE);
                  	    txtNumber.setText("");
                  	    txtNumber.setVisibility(View.GONE);
            		} else {
                  	    txtNumber.setText("" + mNumSharedNetworks);
                  	    txtNumber.setVisibility(View.VISIBLE);
                  	    imgSubIcon.setVisibility(View.GONE); 
            		}
              	 
            	} else if (mNumSharedNetworks > 0) {
            		txtBottomline.setText(mNumSharedNetworks + " networks shared");
            		if (NetworksManager.getConnectedNetwork(mActivity).length() > 0) {
               		 	imgSubIcon.setImageResource(R.drawable.icon_wifi_on);
               		 	imgSubIcon.setVisibility(View.VISIBLE);
                  	    txtNumber.setText("");
                  	    txtNumber.setVisibility(View.GONE);
            		} else {
                  	    txtNumber.setText("" + mNumSharedNetworks);
                  	    txtNumber.setVisibility(View.VISIBLE);
                  	    imgSubIcon.setVisibility(View.GONE); 
            		}
                    
            	} else if (mFacebook!=null && mFacebook.isSessionValid()) {
            		txtBottomline.setText("Tap here to share networks");
            	    txtNumber.setText("");
            	    txtNumber.setVisibility(View.GONE);
            	} else if (!mFacebook.isSessionValid()) {
            		txtBottomline.setText("Tap profile to log in");
            	    txtNumber.setText("");
    	            txtNumber.setVisibility(View.GONE);
            	} else {
            		txtBottomline.setText("");
            	    txtNumber.setText("");
     	           txtNumber.setVisibility(View.GONE);
            	}
            	
            	// A disabled WiFi radio overrides whichever subtitle was chosen above.
            	if (!mWifiManager.isWifiEnabled()) {
            		txtBottomline.setText("Wifi is not enabled, please enable");
            	}
            		
                /* dim caption when the entry is disabled */
            	if (isEnabled(position)) {
                	// Opaque near-black ARGB colour for an active caption.
                	txtTopline.setTextColor(0xff0a0a0a);
                } else {
                	// A disabled row takes the subtitle's colour list, which dims the caption.
                	txtTopline.setTextColor(txtBottomline.getTextColors());
                }                
            	
            }  else if (position == FRIENDS_LIST_POS) {
            	imgMainIcon.setImageResource(R.drawable.icon_friendsnetworks);
                imgSubIcon.setVisibility(View.GONE);
            	if (mNumFriendsNetworks == 1) {
            		txtBottomline.setText(mNumFriendsNetworks + " network shared with you");
            		// The friends row shows the WiFi icon when NetworksManager reports a friend's
            		// network in range, rather than checking the current connection.
            		if (NetworksManager.getFriendInRange()) {
               		 	imgSubIcon.setImageResource(R.drawable.icon_wifi_on);
               		 	imgSubIcon.setVisibility(View.VISIBLE);
                 	    txtNumber.setText("");
                   	    txtNumber.setVisibility(View.GONE);
              	 } else {
                 	    txtNumber.setText("" + mNumFriendsNetworks);
                 	    txtNumber.setVisibility(View.VISIBLE);
                 	   imgSubIcon.setVisibility(View.GONE); 
           		}
            	} else if (mNumFriendsNetworks > 0) {
            		txtBottomline.setText(mNumFriendsNetworks + " networks shared with you");
            		if (NetworksManager.getFriendInRange()) {
               		 	imgSubIcon.setImageResource(R.drawable.icon_wifi_on);
               		 	imgSubIcon.setVisibility(View.VISIBLE);
                     	    txtNumber.setText("");
                       	    txtNumber.setVisibility(View.GONE);
             	 } else {
                 	    txtNumber.setText("" + mNumFriendsNetworks);
                 	    txtNumber.setVisibility(View.VISIBLE);
                 	   imgSubIcon.setVisibility(View.GONE); 
           		}
            	} else if (mFacebook!=null && mFacebook.isSessionValid()) {
            		// Logged in with no friends' networks yet, so the subtitle points to the
            		// invite menu.
            		txtBottomline.setText("Invite friends using Menu->Invite");
            		txtNumber.setText("");
            		txtNumber.setVisibility(View.GONE);
            	} else if (!mFacebook.isSessionValid()) {
            		txtBottomline.setText("Tap profile to log in");
            		txtNumber.setText("");
      	           txtNumber.setVisibility(View.GONE);          		
            	} else {		
            		txtBottomline.setText("");
            		txtNumber.setText("");
            		txtNumber.setVisibility(View.GONE);
            	}
            	/* dim caption when the entry is disabled */
            	if (isEnabled(position)) {
                	txtTopline.setTextColor(0xff0a0a0a);
                } else {
                	txtTopline.setTextColor(txtBottomline.getTextColors());
                }                
            	
            }  else  if (position == ACCOUNTS_LIST_POS) {
            	imgMainIcon.setImageResource(R.drawable.icon_profile);
            	// The profile row is enabled even when logged out, so its caption is always dark
            	// and its sub-icon always visible, showing either the on or the off Facebook
            	// state.
            	if (mFacebook != null && mFacebook.isSessionValid()) {
            		if (mUserName != null)            	
            		    txtBottomline.setText("Logged in as " + mUserName);
            		else 
            			txtBottomline.setText("");
            		imgSubIcon.setImageResource(R.drawable.icon_facebook_on);
            	} else {            		
            		txtBottomline.setText("Tap here to log in");
            		imgSubIcon.setImageResource(R.drawable.icon_facebook_off);
            	} 
            	// The profile row never shows a number.
            	txtNumber.setText("");
            	txtNumber.setVisibility(View.GONE);
            	txtTopline.setTextColor(0xff0a0a0a);
            	imgSubIcon.setVisibility(View.VISIBLE);
            } 
              
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Ids are plain positions, not tied to the data behind each row.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }
        
        @Override
        public boolean isEmpty() {
            // The menu always has its caption rows, so the list never reports itself empty.
            return (false);
        }
    };
    
    /* refreshes the list on the UI thread after status values change */
    final Runnable mUpdateStatus = new Runnable() {
       public void run() {
              { 
            	  // Makes the ListView call getView again for the visible rows, which rereads the
            	  // counts, user name and session state.
            	  mListData.notifyDataSetChanged();
              }
       }
    };


    
}
