package com.zallalia.client;

import android.net.wifi.WifiConfiguration;

import com.facebook.android.SessionEvents;
import com.zallalia.start.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Base of the tests: a phone at home with the server replacement, and the app's static state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Phone phone;

    @Before
    public void resetApp() throws Exception {
        phone = new Phone();
        resetStatics();
        Phone.homeWifi();
    }

    /** The app's static state, as a new process has it. */
    protected static void resetStatics() {
        FacebookService.mUserID = null;
        FacebookService.mUserName = null;
        FacebookService.mCachedPics.clear();
        FacebookService.mCachedNames.clear();
        ReflectionHelpers.setStaticField(FacebookService.class, "mFriendsListCached", false);
        WebServiceCache.mFriendsNetworksValid = false;
        WebServiceCache.mCachedIds.clear();
        ReflectionHelpers.setStaticField(WebServiceCache.class, "mFriendsNetworksConfiguration", null);
        ((List<?>) ReflectionHelpers.getStaticField(SessionEvents.class, "mAuthListeners")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(SessionEvents.class, "mLogoutListeners")).clear();
    }

    /** A WPA network as a phone that knows its key holds it. */
    protected static WifiConfiguration wpa(String ssid, String key) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = key;
        return config;
    }

    /** The SSIDs of the networks configured on the phone. */
    protected static List<String> configured() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration c : Phone.wifi().getConfiguredNetworks()) ssids.add(c.SSID);
        return ssids;
    }

    /** Starts the app, closes the intro and logs in with the stand-in's dialog. */
    protected void login(String account) {
        phone.launch();
        phone.act("tap OK");
        phone.act("tap Facebook");
        phone.act("type " + account);
        phone.act("tap OK");
    }
}
