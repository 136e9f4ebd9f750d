/*
 * Covers the friends list: its order, refreshing, the empty and server-down cases, connecting to a
 * friend's network with an optional wall post, and the per-friend view for adding and removing
 * networks. Tests change the server data with WebService.addConfig and removeAllConfigs, and read
 * what the app posted with ServerReplacement.feed. resetCaches empties both the file cache and the
 * in-memory configuration, so the next load must reach the server.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zallalia.server.ServerReplacement;
import com.zallalia.start.Phone;

import org.json.JSONObject;
import org.junit.Test;

public class FriendsTest extends AppTest {

    @Test
    public void friendsInRangeComeFirst() {
        login("alice");
        phone.act("tap Friends' Networks");
        String screen = phone.screen();
        // The expected block fixes both the order of the rows and their exact text, so any change
        // to sorting or row wording fails here.
        assertTrue(screen, screen.contains("Select friend to add network\n"
                + "- Bob Baker | 1 network shared with you\n"
                + "- Hotspot Share | Free Wi-Fi at every FreeHotspot cafe\n"
                + "- Carol Chen | 2 network shared with you | 2"));
    }

    @Test
    public void refreshReloadsFromServer() throws Exception {
        login("alice");
        phone.act("tap Friends' Networks");
        // The new config is added after the list has loaded, so carol's count changes from 2 to 3
        // only if Refresh goes back to the server.
        WebService.addConfig("100003", new JSONObject("{\"SSID\": \"\\\"CarolGarden\\\"\"}"));
        phone.act("menu Refresh");
        assertTrue(phone.screen().contains("- Carol Chen | 3 network shared with you | 3"));
    }

    @Test
    public void noFriendSharesAnything() {
        // Removes the configs of every account that shares with alice, leaving the list with no
        // active friend.
        WebService.removeAllConfigs("100002");
        WebService.removeAllConfigs("100003");
        WebService.removeAllConfigs("000000000000000");
        login("alice");
        phone.act("tap Friends' Networks");
        assertTrue(phone.screen().contains("Currently no active friends"));
    }

    @Test
    public void serverDownUsesCacheOrTellsTheError() {
        login("alice");
        // The server base is moved to an address the tests do not serve, and the first check still
        // passes because the data cached at login is used.
        WebService.mURLBase = "http://localhost:8889/webservice";
        phone.act("tap Friends' Networks");
        assertTrue(phone.screen().contains("- Carol Chen | 2 network shared with you | 2"));

        // After the caches are dropped, backing out and reopening forces a new load, which must
        // fail and explain itself in a toast.
        resetCaches();
        phone.act("back");
        phone.act("tap Friends' Networks");
        assertTrue(phone.toasts().contains("Sorry :-( Error contacting Zallalia server. Please try again by pressing refresh from menu."));
    }

    @Test
    public void connectAddsNetworkAndPostsToWall() {
        // Bob shares his WPA network from his phone: packed with an empty wepKeys array.
        WebService.addConfig("100002", WifiConfigSerialize.packConfig(wpa("\"BobHome\"", "\"bobsecret\"")));
        login("alice");
        phone.act("tap Friends' Networks");
        phone.act("tap Bob Baker");
        assertTrue(phone.screen().contains("Connect to Bob Baker's network?"));
        phone.act("tap Yes");
        assertTrue(configured().contains("\"BobHome\""));
        LocalStorage ls = new LocalStorage(phone.activity).open();
        // LocalStorage records which friend a network came from and keeps the key as the phone
        // holds it, quotes included.
        assertEquals("100002", ls.checkSSID("BobHome"));
        Cursor row = ls.fetchAllEntries();
        assertTrue(row.moveToFirst());
        assertEquals("\"bobsecret\"", row.getString(row.getColumnIndex(LocalStorage.KEY_PASSKEY)));
        row.close();
        ls.close();
        // Accepting the wall-post prompt must add exactly one post to alice's feed.
        phone.act("tap OK");
        assertEquals(1, ServerReplacement.feed("100001").length());
    }

    @Test
    public void declinedWallPostPostsNothing() {
        login("alice");
        phone.act("tap Friends' Networks");
        phone.act("tap Bob Baker");
        phone.act("tap Yes");
        // Declining the prompt after connecting must leave the feed empty.
        phone.act("tap No Thanks");
        assertEquals(0, ServerReplacement.feed("100001").length());
    }

    @Test
    public void declinedConnectOpensFriendView() {
        login("alice");
        phone.act("tap Friends' Networks");
        phone.act("tap Bob Baker");
        // Refusing to connect opens the friend's view instead, and the network must not be added.
        phone.act("tap No");
        assertTrue(phone.screen().contains("Bob Baker's shared networks\n- BobHome"));
        assertFalse(configured().contains("\"BobHome\""));
    }

    @Test
    public void friendViewAddsAndRemovesNetworks() {
        login("alice");
        phone.act("tap Friends' Networks");
        phone.act("tap Carol Chen");
        assertTrue(phone.screen().contains("Carol Chen's shared networks\n- CarolCafe\n- CarolOffice"));
        ImageView pic = (ImageView) phone.activity.findViewById(R.id.friend_pic);
        // The friend's picture must be loaded as an actual bitmap, not only as an empty drawable.
        assertNotNull(((BitmapDrawable) pic.getDrawable()).getBitmap());
        phone.act("tap CarolCafe");
        phone.act("tap Yes");
        phone.act("tap No Thanks");
        assertTrue(configured().contains("\"CarolCafe\""));
        // Tapping a network that is already on the phone offers to remove it instead of adding it.
        phone.act("tap CarolCafe");
        assertTrue(phone.screen().contains("Remove CarolCafe from your phone?"));
        phone.act("tap Yes");
        assertFalse(configured().contains("\"CarolCafe\""));
    }

    @Test
    public void friendViewWithoutServerOrCacheTellsTheError() {
        // CarolCafe is already on the phone before login, so it behaves differently from
        // CarolOffice once the server and caches are gone.
        Phone.configure("CarolCafe", "OPEN", false);
        login("alice");
        phone.act("tap Friends' Networks");
        phone.act("tap Carol Chen");
        WebService.mURLBase = "http://localhost:8889/webservice";
        resetCaches();
        phone.toasts();
        phone.act("tap CarolOffice");
        phone.act("tap Yes");
        // Adding CarolOffice with no server and no cache fails with the wifi toast.
        assertTrue(phone.toasts().contains("Problem new network to your phone. Is wifi enabled?"
                + " Zallalia' can't access your wifi configuration if wifi is disabled."));
        phone.act("tap CarolCafe");
        phone.act("tap Yes");
        // Tapping the network that is already on the phone also fails, and it must stay
        // configured.
        assertTrue(phone.toasts().contains("Could not add configuration"));
        assertTrue(configured().contains("\"CarolCafe\""));
    }

    private void resetCaches() {
        WebServiceCache.deleteCache(phone.activity);
        org.robolectric.util.ReflectionHelpers.setStaticField(WebServiceCache.class, "mFriendsNetworksConfiguration", null);
    }
}
