package com.zallalia.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.zallalia.util.Log;
import com.zallalia.util.Tracker;
import com.zallalia.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the friend and network lists as static state shared by all callers. Each refresh replaces
 * or clears these lists.
 */
public class NetworksManager {

    static final String TAG = "NetworksManager";
    // contains the friends and the networks they share
    private static ArrayList<FriendData> mFriendsData = new ArrayList<FriendData>();
    // contains list of all SSID configured on the phone
    private static ArrayList<NetworkData> mNetworksList = new ArrayList<NetworkData>();
    /**
     * True when the most recent friends parse found at least one friend's SSID in the latest scan.
     */
    private static boolean mStatusFriendInRange = false;

    /** ensure tasks on networks data happen serially */
    private static final Semaphore mSemaphore = new Semaphore(1, true);

    /**
     * Parses a list of friend's data to retrieve their SSIDs
     *
     * @param data the JSON array containing all friends
     * @param storage an array list to store the parsed data into
     * @throws JSONException
     */
    private static void parseFriendsData(JSONArray data, ArrayList<FriendData> storage, WifiManager wman) throws JSONException {
        // parse data, one friend at a time
        List<ScanResult> results = wman.getScanResults();
        ArrayList<String> scanSSIDList = getSSIDListFromScan(results);
        // This flag is reset on every parse, including the cache-only count in
        // getNumFriendsNetworksCached, so getFriendInRange always reflects whichever parse ran
        // last.
        mStatusFriendInRange = false;
        for (int i = 0; i < data.length(); i++) {
            FriendData friend = new FriendData();
            JSONObject userData = data.getJSONObject(i);
            friend.name = userData.getString("name");
            friend.id = userData.getString("userid");
            friend.configs = userData.getJSONArray("configs");
            friend.inRange = false;
            if (scanSSIDList != null) {
                // Without a scan list, every friend stays out of range.
                int index = getInRangeIndex(scanSSIDList, friend.configs);
                if (index >= 0) {
                    friend.inRange = true;
                    friend.inRangeConfigIndex = index;
                    mStatusFriendInRange = true;
                    Log.d(TAG, friend.name + "'s SSID: " + friend.configs.getJSONObject(index).getString("SSID") + " is in range. index: " + index);
                }
            }
            // check if any of the configs is sponsored
            for(int j=0;j<friend.configs.length();j++) {
                Log.d(TAG, "Checking if " + friend.name + " is sponsored");
                // The first config carrying a sponsoredMsg decides the friend's message. Later
                // sponsored configs are ignored.
                if( friend.configs.getJSONObject(j).has("sponsoredMsg") ) {
                    Log.d(TAG, friend.name + " is sponsored");
                    friend.sponsored = true;
                    friend.sponsoredMsg = friend.configs.getJSONObject(j).getString("sponsoredMsg");
                    break;
                }
            }
            storage.add(friend);
            // storage.get(i) names the friend just added only when storage starts empty; both
            // callers pass a list that is freshly cleared or newly created.
            Log.d(TAG, i + " " + storage.get(i).name);
        }
    }

    /**
     * Given ja scan SSID list and a list of configurations from JSONArray, returns
     * the index in the array of the first configuration SSID that is in range.
     * @param scanSSIDList list of SSIDs from scan result (ArrayList<String>)
     * @param configs list of user configs (JSONArray)
     * @return index (or -1 in case none is in range)
     */
    public static int getInRangeIndex(ArrayList<String> scanSSIDList, JSONArray configs) {
        int rc = -1;
        for(int j=0;j<configs.length();j++) {
            try {
                // An entry whose SSID cannot be read is skipped, so one malformed config does not
                // hide a later one that is in range.
                String ssid = Util.removeQuotes(configs.getJSONObject(j).getString("SSID"));
                if (scanSSIDList.contains(ssid)) {
                    // Only the first matching config counts, even if several of the friend's
                    // networks are visible.
                    rc = j;
                    break;
                }
            } catch (JSONException e) {
                Log.e(TAG, "problem retrieving SSID from config");
                e.printStackTrace();
            }
        }
        return rc;
    }

    /**
     * Retrieves the networks shared by user's friends.
     * @param nul a listener that gets notified when this call is complete
     * @param pl callback to set progress status
     * @param fbAccessToken the FB access token or null if not logged to FB
     * @param force whether to force fetching from server or use cache
     * @param context the Android application context to use
     * @return the number of friends' networks retrieved, -1 if not logged in
     */
    public static int getFriendsNetworks(WebService.NetworkUpdateListener nul,
            WebService.ProgressListener pl, String fbAccessToken, boolean force, Context context) {
        int rc;
        if (fbAccessToken == null) {
            Log.e(TAG, "User not logged in");
            rc = -1;
        }
        else {
            try {
                // The fair semaphore makes getFriendsNetworks and getNetworks run one at a time,
                // in arrival order, over the shared static lists. Other methods read those lists
                // without taking it.
                mSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.e(TAG, "acquire interrupted");
                e.printStackTrace();
                // The permit is released later, so it must be held.
                mSemaphore.acquireUninterruptibly();
            }

            try {
                JSONObject response = WebService.getConfigs(fbAccessToken,
                        force, isConnected(context), context, pl);
                if (response != null) {
                    mFriendsData.clear();
                    JSONArray friends = response.getJSONArray("data");
                    // Both the null and the empty case still notify the listener with the cleared
                    // list.
                    if (friends == null) {
                        Log.e(TAG, "NULL Friends");
                        if (nul != null) {
                            nul.updateFriends(mFriendsData);
                        }
                    } else if (friends.length() == 0) {
                        Log.d(TAG, "No friends in list: " + friends.length());
                        if (nul != null) {
                            nul.updateFriends(mFriendsData);
                        }
                    } else {
                        WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        parseFriendsData(friends, mFriendsData, wman);
                        // The listener first gets the parsed list right away, then once more after
                        // each missing picture is fetched, so names appear before pictures.
                        if (nul != null) {
                            nul.updateFriends(mFriendsData);
                        }
                        for (int i = 0; i < mFriendsData.size(); i++) {
                            try {
                                // get user's picture if needed
                                if (mFriendsData.get(i).pic == null) {
                                    mFriendsData.get(i).pic = FacebookService.getPicture(mFriendsData.get(i).id, context);
                                    Log.d(TAG, "Going to get friendName");
                                    FacebookService.getFriendName(mFriendsData.get(i).id, context);
                                    if (nul != null) {
                                        Log.d(TAG, "UpdateFriends");
                                        nul.updateFriends(mFriendsData);
                                    } else {
                                        Log.d(TAG, "No listener");
                                    }
                                }
                            } catch( IndexOutOfBoundsException e) {
                                Log.e(TAG,"Went out of bounds");
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // On a missing response only error() is called, and the previous friend list
                    // is left in place.
                    if (nul != null) {
                        nul.error();
                    }
                    Log.e(TAG, "Could not obtain configs");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Could not parse friend's list");
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
            // This counts shared networks, not friends: two friends sharing 3 and 1 configs give
            // 4. When the server gives no response, mFriendsData keeps the previous parse, so the
            // count is the earlier one. It is counted before another refresh may change the list.
            rc = getNumNetworks(mFriendsData);
            mSemaphore.release();
        }
        return rc;
    }

    /**
     * Convert a list of WifiConfigurations into an ArrayList of SSID strings.
     * @param configs the list of configurations
     * @return the list of SSIDs in the list (ArrayList<String>)
     */
    public static ArrayList<String> getSSIDList(List<WifiConfiguration> configs) {
        ArrayList<String> ssidList = new ArrayList<String>();

        if (configs != null) {
            Log.d(TAG, "num configs: " + configs.size());
            if (configs.size() > 0) {
                for (int i = 0; i < configs.size(); i++) {
                    try {
                        // keep list of configured SSID
                        String tmpSSID = configs.get(i).SSID;
                        if (tmpSSID != null) {
                            tmpSSID = Util.removeQuotes(tmpSSID);
                            ssidList.add(tmpSSID);
                            // ssidList skips null SSIDs, so its indices can fall behind i. The
                            // surrounding catch keeps such a lookup from ending the loop.
                            Log.d(TAG, "Added SSID: " + ssidList.get(i) + " to the list");
                        } else {
                            Log.e(TAG, "Null SSID");
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG,"Went out of bounds: " + i);
                        e.printStackTrace();
                    }
                }
            }
        }
        return ssidList;
    }

    /**
     * Convert a list of ScanResult (wifi scans) into an ArrayList of
     * SSID strings.
     * @param configs the list of scans
     * @return the list of SSIDs in the list (ArrayList<String>)
     */
    public static ArrayList<String> getSSIDListFromScan(List<ScanResult> configs) {
        ArrayList<String> ssidList = new ArrayList<String>();

        if (configs != null) {
            Log.d(TAG, "num configs: " + configs.size());
            if (configs.size() > 0) {
                for (int i = 0; i < configs.size(); i++) {
                    try {
                        // keep list of configured SSID
                        String tmpSSID = configs.get(i).SSID;
                        if (tmpSSID != null) {
                            tmpSSID = Util.removeQuotes(tmpSSID);
                            ssidList.add(tmpSSID);
                            // ssidList skips null SSIDs, so its indices can fall behind i. The
                            // surrounding catch keeps such a lookup from ending the loop.
                            Log.d(TAG, "Added SSID: " + ssidList.get(i) + " to the list");
                        } else {
                            Log.e(TAG, "Null SSID");
                        }
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, "Went out of bounds: " + i);
                        e.printStackTrace();
                    }
                }
            }
        }
        return ssidList;
    }

    /**
     * Convert a json array of friend's networks list into an ArrayList
     * of NetworkData objects.
     * @param config the JSONArray of SSIDs to be converted
     * @param wman the Wifi manager service
     * @return NetworkData array (the user's network info)
     */
    public static ArrayList<NetworkData> getNetworkList(JSONArray config, WifiManager wman) {
        ArrayList<NetworkData> networkList = new ArrayList<NetworkData>();

        List<ScanResult> results = wman.getScanResults();
        ArrayList<String> scanSSIDList = getSSIDListFromScan(results);

        List<WifiConfiguration> configs = wman.getConfiguredNetworks();
        ArrayList<String> configuredSSIDList = getSSIDList(configs);

        try {
            for (int i = 0; i < config.length(); i++) {
                NetworkData newData = new NetworkData();
                // Configured SSIDs are normally stored in double quotes, while scan SSIDs are not.
                // Quotes are stripped on every side so the comparisons below line up.
                newData.SSID = config.getJSONObject(i).getString("SSID");
                newData.SSID = Util.removeQuotes(newData.SSID);
                Log.d(TAG, "name: " + newData.SSID);
                if (scanSSIDList.contains(newData.SSID)) {
                    int config_id = scanSSIDList.indexOf(newData.SSID);
                    // Strength is two-valued here: 4 if the SSID appears in the latest scan, 0
                    // otherwise. It is not the measured level.
                    newData.signalStrength = 4;
                    Log.d(TAG, "name: " + newData.SSID + " scan @: " + config_id);
                } else {
                    newData.signalStrength = 0;
                }
                if (configuredSSIDList.contains(newData.SSID)) {
                    int config_id = configuredSSIDList.indexOf(newData.SSID);
                    Log.d(TAG, "name: " + newData.SSID + " configured @: " + config_id);
                    newData.configured = true;
                } else {
                    newData.configured = false;
                }
                networkList.add(newData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse friend config");
            e.printStackTrace();
        }
        return networkList;
    }

    /**
     * Retrieves the number of networks shared by user's friends from cache.
     * @param c the Android application context to use
     * @return the number of networks shared or -1 in case of error
     */
    public static int getNumFriendsNetworksCached(Context c) {
        int rc = -1;
        JSONObject friendsList = WebService.getFriendsListWithSponsored(c, false);
        JSONObject response = WebServiceCache.retrieveFriendsNetworks(c, true, friendsList);
        JSONArray friends = null;
        try {
            if (response != null) {
                friends = response.getJSONArray("data");
            }
            if (friends == null) {
                Log.e(TAG, "NULL Friends");
            } else if (friends.length() == 0) {
                // An empty friends list returns -1, the same as a missing cache entry, not 0.
                Log.d(TAG, "No friends in list: " + friends.length());
            } else {
                ArrayList<FriendData> friendData = new ArrayList<FriendData>();
                WifiManager wman = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                parseFriendsData(friends, friendData, wman);
                // parseFriendsData also overwrites the shared in-range flag, even though the
                // parsed friends go into this local list.
                rc = getNumNetworks(friendData);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Problem getting friend's networks count from cache");
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Retrieve the total friend's networks count from the array of friend's data.
     * @param friendData list of friend's configs
     * @return networks count
     */
    private static int getNumNetworks(ArrayList<FriendData> friendData) {
        int rc = 0;
        // Sums the length of every friend's configs array, so no config may be null here.
        for(int i=0;i<friendData.size();i++)
            rc += friendData.get(i).configs.length();
        return rc;
    }

    /**
     * Convenience routine to create a new network data object from a WiFi configuration.
     * @param cfg the WiFi configuration
     * @param ssidList list of all the SSIDs shared by user
     * @param ls current local storage
     * @param signal level of signal from 0 to 4, where 4 is the strongest
     * @param context android context
     * @return a NetworkData object corresponding to the input WiFi configuration
     */
    private static NetworkData createNetworkData(WifiConfiguration cfg, ArrayList<String> ssidList, LocalStorage ls,
            int signal, Context context) {
        Log.d(TAG, "SSID: " + cfg.SSID);
        NetworkData newData = new NetworkData();
        newData.SSID = cfg.SSID;
        // The signal scale runs from 0 to 4. Callers pass 4 for the active network and 0
        // otherwise.
        newData.signalStrength = signal;
        newData.SSID = Util.removeQuotes(newData.SSID);
        Log.d(TAG, "name: " + newData.SSID);
        newData.shared = false;
        for (int k = 0; k < ssidList.size(); k++) {
            String tmp = ssidList.get(k);
            // Shared means the SSID appears in the user's list from the server, compared after
            // quotes are stripped.
            if (tmp.equals(newData.SSID)) {
                newData.shared = true;
                break;
            }
        }
        String user = ls.checkSSID(newData.SSID);
        // A non-empty user from LocalStorage marks a network that was added from that friend, and
        // pulls in the friend's name and picture.
        if (user != null && user.length() > 0) {
            newData.fromFriend = true;
            Log.d(TAG, "mark as shared from user: " + user);
            newData.sharedUserName = FacebookService.getFriendName(user, context);
            Log.d(TAG, "mark as shared from user: " + newData.sharedUserName);
            newData.pic = FacebookService.getPicture(user, context);
        }
        if (cfg.wepKeys != null && cfg.wepKeys.length > 0) {
            int i = 0;
            // WifiConfiguration holds four WEP key slots, so a transmit index of 4 or more falls
            // back to slot 0.
            if (cfg.wepTxKeyIndex < 4)
                i = cfg.wepTxKeyIndex;
            String key = cfg.wepKeys[i];
            // Android reports a stored key as "*" without revealing it, so the key itself has to
            // be fetched separately.
            if (key != null && key.equals("*")) {
                Log.d(TAG, "need to get wepKey");
                newData.needWepKey = true;
                newData.security = NetworkData.WEP;
            }
            if (key != null && key.length() > 0) {
                newData.security = NetworkData.WEP;
            }
        }
        // The pre-shared key is checked after WEP, so it wins when both are present: a WEP slot of
        // "*" and a PSK of "*" give security WPA with both needWepKey and needWpaKey set.
        if (cfg.preSharedKey != null) {
            String key = cfg.preSharedKey;
            if (key.equals("*")) {
                Log.d(TAG, "need to get wpaKey");
                newData.needWpaKey = true;
                newData.security = NetworkData.WPA;
            } else if (key.length() > 0) {
                newData.security = NetworkData.WPA;
            }
        }
        return newData;
    }

    /**
     * Retrieve list of user shared networks and set the network manager's
     * list of SSIDs.  These includes both shared and unshared SSIDs.  Shared
     * SSIDs are those retrieved from server for the user.
     * Unshared SSIDs are those that have been configured on user's phone but
     * are not on the user's list from the server.
     * @param nul a listener that gets notified when this call is complete
     * @param fbAccessToken the FB access token or null if not logged to FB
     * @param force whether to force fetching from server or use cache
     * @param context the Android application context to use
     * @param wman the Wifi manager service
     * @return the number of networks on user's list retrieved
     */
    public static int getNetworks(WebService.NetworkUpdateListener nul, String fbAccessToken, boolean force,
            Context context, WifiManager wman) {

        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            Log.e(TAG, "acquire interrupted");
            e.printStackTrace();
            // The permit is released later, so it must be held.
            mSemaphore.acquireUninterruptibly();
        }

        int count = 0;

        // SSIDs shared by the user according to the server
        ArrayList<String> ssidList = new ArrayList<String>();
        // A new list object is assigned here, so a listener still holding the previous list keeps
        // its old contents.
        mNetworksList = new ArrayList<NetworkData>();
        // if not logged into facebook, no shared list can be fetched
        if (fbAccessToken != null) {
            JSONObject config = WebService.getConfig(fbAccessToken, fbAccessToken, force, context);
            parseNetworksData(config, ssidList);
            // The return value is the number of SSIDs the server lists for the user, not the
            // number of networks configured on the phone. It is 0 when not logged in.
            count = ssidList.size();
        } else {
            Log.e(TAG, "Not logged in to Facebook");
        }
        // get list of all SSIDs currently configured (shared and unshared)
        List<WifiConfiguration> configs = wman.getConfiguredNetworks();
        // The list is null while Wi-Fi is disabled: no configured networks then.
        if (configs == null) configs = new ArrayList<WifiConfiguration>();
        Log.d(TAG, "num configs: " + configs.size());
        mNetworksList.clear();
        if (configs.size() > 0) {
            // One LocalStorage is opened for the whole loop and closed only after every
            // configuration has been converted.
            LocalStorage ls = new LocalStorage(context);
            ls.open();
            for (int i = 0; i < configs.size(); i++) {
                try {
                    // assign information on shared networks
                    WifiConfiguration cfg = configs.get(i);
                        if (cfg.status == WifiConfiguration.Status.CURRENT) {
                            // Only the configuration whose status is CURRENT, the active one, gets
                            // full strength 4. Every other configured network gets 0.
                            NetworkData newData = createNetworkData(cfg, ssidList, ls, 4, context);
                            // This index is the position in the list returned by this call to
                            // getConfiguredNetworks.
                            newData.cfgListIndex = i;  // save index in configured SSID list
                            mNetworksList.add(newData);
                            // The listener is called after every addition with the same growing
                            // list, so it sees partial results.
                            if (nul != null) nul.updateNetworks(mNetworksList);
                        } else {
                            NetworkData newData = createNetworkData(cfg, ssidList, ls, 0, context);
                            newData.cfgListIndex = i;  // save index in configured SSID list
                            mNetworksList.add(newData);
                            if (nul != null) nul.updateNetworks(mNetworksList);
                        }
                } catch (IndexOutOfBoundsException e)
                {
                    Log.e(TAG, "Went out of bounds: " + i);
                    e.printStackTrace();
                }
            }
            ls.close();
        } else
        {
            if (nul != null) nul.updateNetworks(mNetworksList);
        }
        mSemaphore.release();
        return count;
    }

    /**
     * Parses a list of user SSID wifi configuration and stores them in a string arraylist.
     * @param data the user SSID wifi configurations
     * @param ssidList the string arraylist to stored the SSIDs to
     */
    private static void parseNetworksData(JSONObject data, ArrayList<String> ssidList) {
        if (data != null && data.length() > 0) {
            try {
                JSONArray tmpConfig;
                tmpConfig = data.getJSONArray("data");
                for (int i = 0; i < tmpConfig.length(); i++) {
                    // keep list of configured SSID
                    String tmpSSID = tmpConfig.getJSONObject(i).getString("SSID");
                    tmpSSID = Util.removeQuotes(tmpSSID);
                    ssidList.add(tmpSSID);
                    Log.d(TAG, "Added SSID: " + ssidList.get(i) + " to the list");
                }
            } catch (JSONException e) {
                // A missing "data" array or an entry without an SSID ends parsing here. Any SSIDs
                // added before the failure stay in ssidList.
                Log.d(TAG, "User has no shared networks");
            }
        } else {
            Log.e(TAG, "Could not parse response");
        }
    }

    /**
     * Retrieves the number of user('s) shared networks from cache.
     * @param c the Android application context to use
     * @param user the user id
     * @return the count of shared networks, -1 in case of error
     */
    public static int getNumSharedNetworksCached(Context c, String user) {
        int rc = -1;
        JSONObject res = WebServiceCache.retrieveUserConfig(user, c, true);
        if (res != null) {
            ArrayList<String> ssidList = new ArrayList<String>();
            parseNetworksData(res, ssidList);
            // This is -1 only when nothing is cached. A cached but unparsable entry gives 0.
            rc = ssidList.size();
        }
        return rc;
    }

    /**
     * @param c the Android application context to use
     * @return true if network is connected, false
     * otherwise
     */
    public static boolean isConnected(Context c) {
        boolean rc = false;
        ConnectivityManager cm =
            (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only the CONNECTED state counts. A network that is still connecting reports false.
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
            rc = true;
        }
        return rc;
    }

    /**
     * Set the Facebook service and the web service cache online or offline,
     * depending on the connectivity status.
     * @param c the Android application context to use
     * @return true if online (connected) else false
     */
    public static boolean updateConnectivityStatus(Context c) {
        boolean connected = isConnected(c);
        if (connected) {
            Log.d(TAG, "Set online");
            FacebookService.setOnline();
            WebServiceCache.setOnline();
        } else {
            Log.d(TAG, "Set offline");
            FacebookService.setOffline();
            WebServiceCache.setOffline();
        }
        return connected;
    }

    /**
     * Return the SSID of the currently connected Wi-Fi network or an empty string
     * if none exists or WiFi is not currently in a connected state.
     * @param context android application context
     * @return SSID of current network (with formatting strings removed) or empty string.
     * The string is never null.
     */
    public static String getConnectedNetwork(Context context) {
        // Starts empty, so the caller never receives null.
        String connectedNetwork = "";
        WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if( wman != null ) {
            WifiInfo wi = wman.getConnectionInfo();
            if( wi != null ) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wi.getSupplicantState());
                Log.d(TAG,"Wi-fi state: " + state);
                if (state != NetworkInfo.DetailedState.IDLE &&
                    state != NetworkInfo.DetailedState.DISCONNECTED &&
                    state != NetworkInfo.DetailedState.DISCONNECTING &&
                    state != NetworkInfo.DetailedState.FAILED &&
                    state != NetworkInfo.DetailedState.SCANNING &&
                    state != NetworkInfo.DetailedState.SUSPENDED) {
                    String ssid = wi.getSSID();
                    if( ssid != null ) {
                        // Any state outside the excluded set counts as connected here, so an SSID
                        // can be returned while the link is still authenticating or obtaining an
                        // address.
                        connectedNetwork = Util.removeQuotes(ssid);
                    }
                    Log.d(TAG,"Currently connected to: " + connectedNetwork);
                }
            }
        }
        if( connectedNetwork == null ) {
            connectedNetwork = "";
        }
        return connectedNetwork;
    }

    /**
     * Retrieve the WifiConfiguration for the given SSID name.
     * @param ssid name of the SSID (with quotes, optional)
     * @param wman Android wifi manager system service
     * @return a valid WifiConfiguration for the given SSID or null
     */
    public static WifiConfiguration getConfigForSSID(String ssid, WifiManager wman) {
        WifiConfiguration rc = null;
        ssid = Util.removeQuotes(ssid);
        List<WifiConfiguration> cfgs = wman.getConfiguredNetworks();
        // The list is null while Wi-Fi is disabled, and then nothing matches.
        for (int j=0;cfgs != null && j<(cfgs.size());j++)
        {
            Log.d(TAG, "ssid: " + ssid + " " + cfgs.get(j).SSID);
            // Both sides are compared without quotes, so "Home" and "\"Home\"" match. The first
            // match wins, and null means no configuration matched.
            if (Util.removeQuotes(cfgs.get(j).SSID).equals(ssid))
            {
                Log.d(TAG, "found");
                rc = cfgs.get(j);
                break;
            }
        }
        return rc;
    }

    /**
     * Return whether the last parse of friends' networks found one or
     * more friends in range.
     * @return true if one or more networks retrieved in the list is in range
     */
    public static boolean getFriendInRange() {
        return mStatusFriendInRange;
    }

    /**
     * Notification listener called after adding config completes.
     *
     */
    public static abstract class ConfigChangeListener {
        /**
         * Receives true only when the friend's config was written to the phone, false on any
         * failure.
         */
        public abstract void rc( boolean rc );
    }

    /**
     * Adds a friend's config to user's current configuration by fetching the config
     * with the given user id and copying it locally to the phone.
     * @param addItem index of array item to be added
     * @param userId fb user's id
     * @param friendId fb friend's id
     * @param c application context
     * @param listener add config complete listener
     * @param handler thread handler (for posting to wall upon a successful add)
     */
    public static void addConfig(final int addItem,
                                  final String userId, final String friendId, final Context c, final ConfigChangeListener listener, final Handler handler) {
        final WifiManager wman = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        // "/Add" is recorded for every attempt, before Wi-Fi state or the fetch is checked.
        Tracker.trackEvent("/Add");
        // The work runs on a new thread, so the listener is called on that thread. Only the wall
        // post goes through handler.
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean success = false;
                JSONArray configs = null;
                if( !wman.isWifiEnabled() ) {
                    Log.e(TAG, "Wifi not enabled, could not add");
                }
                else {
                    try {
                        // getConfig gives null when neither the server nor the cache has the configs.
                        JSONObject response = WebService.getConfig(userId, friendId, false, c);
                        if (response != null) configs = response.getJSONArray("data");
                    } catch (JSONException e1) {
                        Log.e(TAG, "Could not retrieve user's configs");
                        e1.printStackTrace();
                    }
                    if( configs != null && configs.length() > 0 ) {
                    try {
                        // addItem indexes the friend's config array. An index out of range throws
                        // JSONException and ends as a failure.
                        JSONObject config = configs.getJSONObject(addItem);
                        if( config != null ) {
                            Log.d(TAG, "Adding: ");
                            Log.d(TAG, "   Item: " + addItem);
                            Log.d(TAG, "   Config: " + config.toString());
                            success = WifiConfigSerialize.addConfigLocally(wman, friendId, config, c, 0);
                            if (success) {
                                if( config.has("sponsoredMsg") ) {
                                    Log.d(TAG, "Added sponsored");
                                    Tracker.trackEvent("/AddSponsored");
                                }
                                else {
                                    Log.d(TAG, "Added from friend");
                                    Tracker.trackEvent("/AddFromFriend");
                                }
                                // The wall post is offered only after the config has been written
                                // locally.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FacebookService.optionalWallPost(c,
                                                                         c.getString(R.string.txtWallPostAddUserMessage),
                                                                         c.getString(R.string.txtWallPostAddMessage),
                                                                         c.getString(R.string.txtWallPostAddDetails),
                                                                         c.getString(R.string.txtWallPostAddUrl) );
                                    }
                                });
                            }
                            else { Tracker.trackPageView("/AddFailed"); }
                        } else {
                            Log.e(TAG, "Invalid user ID");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Could not process config array to add");
                        e.printStackTrace();
                    }
                    } else {
                        Log.e(TAG, "Could not add configuration");
                    }
                }
                // The listener is called on every path. It gets true only when addConfigLocally
                // succeeded.
                if (listener != null) {
                    listener.rc(success);
                }
            }
        };
        t.start();
    }

}
