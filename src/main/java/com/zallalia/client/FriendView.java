/*
 * Shows the networks that the selected friend shares and lets the user add them to or remove them
 * from the phone. The constructor reads the friend id from ZallaliaActivity, shows the friend's
 * picture and name, binds MyListAdapter to mNetworks, and starts a non-forced refresh. A refresh
 * runs on a worker thread: it fetches configs with WebService.getConfig, converts them into
 * mRefreshResponse with NetworksManager.getNetworkList, and posts mRefreshResults, which copies
 * the result into mNetworks on the handler's thread. Tapping a row asks whether to add or remove
 * the network. Adding completes through mAddListener, and removal runs on its own thread; both end
 * in a forced refresh.
 */
package com.zallalia.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendView extends NetworksView{

    static final String TAG = "FriendView";

    private LayoutInflater mInflater;

    /**
     * Stays empty until the constructor loads it from FacebookService. It is used only in status
     * texts.
     */
    private String mFriendName = "";
    private String mFriendId = null;
    
    private ListView mNetworksList;

    private MyListAdapter mListData = new MyListAdapter();

    /**
     * Read by the adapter and the click handler. It is replaced only inside mRefreshResults, so
     * the list the adapter sees changes only on the handler's thread.
     */
    private ArrayList<NetworkData> mNetworks = new ArrayList<NetworkData>();

    /**
     * Written by the refresh worker thread and copied by mRefreshResults. The copy keeps the list
     * the adapter reads separate from the next refresh's list.
     */
    private   ArrayList<NetworkData> mRefreshResponse = null;
    
    private WifiManager mWifiManager = null;

    /**
     * On success, forces a refresh so the newly added network shows as configured. On failure, it
     * only shows a toast.
     */
    private  NetworksManager.ConfigChangeListener mAddListener = new NetworksManager.ConfigChangeListener() {
        public void rc(boolean rc) {
            if(rc) {
                refresh(true);
            } else {
                postToast("Problem new network to your phone. Is wifi enabled?"+
                        " Zallalia' can't access your wifi configuration if wifi is disabled.");
            }
        }
    };

    final Runnable mRefreshResults = new Runnable() {
        public void run() {
            // ArrayList.clone is shallow: the list is new, but its NetworkData elements are shared
            // with mRefreshResponse.
            mNetworks = (ArrayList<NetworkData>)mRefreshResponse.clone();
            mListData.notifyDataSetChanged();
            if(mNetworks.size() > 0) {
                setStatus(mFriendName + "'s shared networks");
            } else {
                setStatus(mFriendName + " has no shared networks");                 
            }
        }       
    };

    
    /**
     * Needs a ZallaliaActivity because the friend id comes from getSelectedFriend.
     */
    public FriendView(ZallaliaActivity activity, ViewGroup view, Facebook fb) {

        Tracker.trackPageView("/Friend");
        
        mActivity = activity;
        mViewGroup = view;
        mFacebook = fb;
        // A null id is only logged here. refreshNetworksList checks it again and then posts no
        // results.
        mFriendId = activity.getSelectedFriend();
        
        if(null == mFriendId) {
            Log.e(TAG, "Could not get selected friend");
        }

        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWifiManager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
        
        mView = mInflater.inflate(R.layout.friend, null);
        mViewGroup.removeAllViews();
        mViewGroup.addView(mView);
        mNetworksList = (ListView)mView.findViewById(R.id.listview_mynetworks);
        mStatus = (TextView)mView.findViewById(R.id.txtNetworkStatus);

        ImageView pic = (ImageView)mView.findViewById(R.id.friend_pic);
        // The picture and the name are fetched synchronously on the constructor's thread.
        pic.setImageBitmap(FacebookService.getPicture(mFriendId, mActivity));
        pic.setBackgroundResource(R.drawable.background_photo);
        mFriendName = FacebookService.getFriendName(mFriendId, mActivity);
        
        mNetworksList.setAdapter(mListData);

        // mNetworks is always a fresh empty list at this point, so every new FriendView starts a
        // refresh that is allowed to use cached data.
        if(mNetworks.size() == 0) {
            setStatus("Refreshing " + mFriendName + "'s networks list");
            refresh(false);
        }

        setupInfo(mView,mActivity.getString(R.string.uriHelpFriendNetwork));

        mNetworksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Remembers the tapped position so the dialog's Yes handler can act on it after the
            // dialog closes.
            public int selectedItem = 0;

            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mNetworks.get(pos).SSID);
                selectedItem = pos;
                // Whether to add or remove is fixed when the row is tapped, from the configured
                // flag at that moment.
                final boolean configured = mNetworks.get(pos).configured;
                if(configured) {
                    builder.setMessage("Remove " + mNetworks.get(pos).SSID + " from your phone?");
                } else {
                    builder.setMessage("Add " + mNetworks.get(pos).SSID + " to your phone?");
                }

                builder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String text;

                        if(!configured) {
                            // The add is asynchronous. Its result arrives later through
                            // mAddListener, posted on mHandler.
                            NetworksManager.addConfig(selectedItem, getFacebookId(),
                                    mFriendId, mActivity, mAddListener, mHandler);
                            text = "Adding " + mNetworks.get(selectedItem).SSID;
                            Log.d(TAG, text + " item: " + selectedItem);
                        } else {
                            removeConfig(selectedItem, mNetworks.get(selectedItem).SSID);
                            text = "Removing " + mNetworks.get(selectedItem).SSID;
                        }

                        postToast(text);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        mView.findViewById(R.id.btnHeaderInfo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showInfo(); }
        });

    }

    /**
     * Refresh the list of networks shared by the selected friend
     * @param force refresh from server despite any cache
     */
    private void refresh(final boolean force) {

        // A call made while a refresh is pending is dropped, even if it is forced. For example,
        // tapping Refresh during the initial load does nothing.
        if(!mRefreshPending) {
            mRefreshPending = true;

            setStatus("Refreshing friend's networks...");
            // mSetRefreshProgress is posted once at the start and once after the flag clears, so
            // it runs first with the pending flag true and then with it false.
            mHandler.post( mSetRefreshProgress);

            Thread t = new Thread() {
                public void run() {
                    // Connectivity status is updated on the worker thread before the list is
                    // rebuilt.
                    NetworksManager.updateConnectivityStatus(mActivity);
                    refreshNetworksList(force);
                    mRefreshPending = false;
                    mHandler.post( mSetRefreshProgress); 
                }
            };
            t.start();
        }
    }



    /**
     * Reads the friend's configs, which may come from the cache, and requires a non-empty array.
     * The entry at the given index is only read and logged; the local Wi-Fi configuration is
     * removed by SSID. An index past the end of the array throws JSONException, which is logged.
     */
    private void removeConfig(final int item, final String ssid) {

        Tracker.trackEvent("/Remove");
        
        Thread t = new Thread() {
            public void run() {
                JSONArray configs = null;
                try {
                    // getConfig gives null when neither the server nor the cache has the configs.
                    JSONObject response = WebService.getConfig(getFacebookId(), mFriendId, false, mActivity);
                    // A response without a "data" array throws JSONException here, which leaves
                    // configs null.
                    if (response != null) configs = response.getJSONArray("data");
                } catch (JSONException e1) {
                    Log.e(TAG, "Could not retrieve user's configs");
                    e1.printStackTrace();
                }

                if(null !=  configs && configs.length() > 0) {
                    try {
                        String userId = getFacebookId();
                        JSONObject jsonFriend = configs.getJSONObject(item);

                        Log.d(TAG, "Removing: ");
                        Log.d(TAG, "   ID: " + userId); 
                        Log.d(TAG, "   SSID: " + jsonFriend.getString("SSID"));
                        Log.d(TAG, "   SSID: " + ssid);

                        if(WifiConfigSerialize.removeConfigLocally(mWifiManager, ssid)) {
                            Log.d(TAG, "Success removing config");
                        } else {
                            Log.e(TAG, "Could not remove config");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not process config array to add");
                        e.printStackTrace();
                    }
                } else {
                    postToast("Could not add configuration");
                }
                // A forced refresh runs whether or not the removal worked, so the list always
                // re-reads the server.
                refresh(true);
            }
        };

        t.start();       
    }

    /**
     * Get the list of networks shared with you by one of your friends
     * @param force refresh from server despite any cache
     */
    public void refreshNetworksList(boolean force) {
        
        // A new empty list is set first, so the no-user and empty-response paths post an empty
        // list and show "has no shared networks". The null-friend path and the JSON-failure path
        // post nothing, and the status stays on the refreshing text.
        mRefreshResponse = new ArrayList<NetworkData>();
        String friendId = mFriendId;
        if(null == friendId) {
            Log.e(TAG, "Selected friend is NULL");
        } else {
            String userId = getFacebookId();
            if(null == userId) {
                mHandler.post(mRefreshResults);
                Log.e(TAG, "Not logged in");
            } else {

                JSONObject resp  = WebService.getConfig(userId, friendId, force, mActivity);

                // An empty JSON object is treated the same as no response.
                if(null != resp && resp.length() >  0 ) {
                    try {
                        JSONArray data = resp.getJSONArray("data");       
                        mRefreshResponse = NetworksManager.getNetworkList(data, mWifiManager);
                        mHandler.post(mRefreshResults);
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not parse friend config");
                        e.printStackTrace();
                    }
                } else {
                    mHandler.post(mRefreshResults);
                    Log.d(TAG, "Could not parse response");
                }
            }
        }
    }

    /**
     * Adds the actions for this view to the options menu and sets the options
     * @param menu Menu to add the items to
     */
    public boolean prepareMenu(Menu menu) {   
        menu.add(0, R.integer.menuid_refresh, 0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
        return true;
    }

    /**
     * Called when a menu item is selected
     */
    public boolean optionsItemSelected(MenuItem item) {
        // Unknown ids are only logged. True is returned for every item.
        switch (item.getItemId()) { 
        case R.integer.menuid_refresh:
            refresh(true);
            break;
        default:
            Log.e(TAG, "Invalid menu item " + item.getItemId());
            break;
        }
        return true;
    }



    /**
     * Reads mNetworks directly, so notifyDataSetChanged in mRefreshResults is what makes a new
     * list appear.
     */
    class MyListAdapter extends BaseAdapter {

        public MyListAdapter() {}

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public int getCount() {
            return mNetworks.size();
        }

        public Object getItem(int position) {
            // Returns null for a position at or past the end, instead of throwing.
            return (position < mNetworks.size() ? mNetworks.get(position) : null);
        }

        public long getItemId(int position) {
            // The position doubles as the id, which is why hasStableIds returns false.
            return position;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if(null == row) {
                row = mInflater.inflate(R.layout.row_text, parent, false);
            }

            TextView netName = (TextView)row.findViewById(R.id.txtTopline);
            ImageView mainIcon = (ImageView)row.findViewById(R.id.imgMainIcon);
            ImageView subIcon = (ImageView)row.findViewById(R.id.imgSubIcon);

            Log.d(TAG, "index " + position + " SSID " + mNetworks.get(position).SSID);
            netName.setText(mNetworks.get(position).SSID);
            // Recycled rows are forced visible again.
            netName.setVisibility(View.VISIBLE);

            // The main icon shows whether the network is already configured on the phone. The sub
            // icon is "on" only for a signal strength above 0, so a value of 0 or below shows
            // "off".
            if(mNetworks.get(position).configured) {
                mainIcon.setImageResource(R.drawable.icon_add_on);
            } else {
                mainIcon.setImageResource(R.drawable.icon_add_off);
            }

            subIcon.setVisibility(View.VISIBLE);
            if(mNetworks.get(position).signalStrength > 0) {
                subIcon.setImageResource(R.drawable.icon_wifi_on);
            } else {
                subIcon.setImageResource(R.drawable.icon_wifi_off);
            }
            return row;
        }


        /**
         * One row type, matching the constant 0 returned by getItemViewType.
         */
        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEmpty() {
            return (mNetworks.size() == 0);
        }
    }
}
