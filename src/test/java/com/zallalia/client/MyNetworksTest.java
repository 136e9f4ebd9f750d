/*
 * Covers the My Networks list: how each configured network is marked, refreshing its shared state,
 * the info dialog, and the share and unshare flows for open, WPA and WEP networks. openMyNetworks
 * puts a shared config on the server, adds a WPA network to the phone and records it in
 * LocalStorage as coming from account 100002, then logs in and opens the list. shared() reads back
 * from the server what the app stored for account 100001, so every share and unshare is checked on
 * the server side. item() reads rows straight from the list adapter.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zallalia.server.ServerReplacement;
import com.zallalia.start.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MyNetworksTest extends AppTest {

    /** Alice shares HomeNet; BobHome was added from Bob. */
    private void openMyNetworks() throws Exception {
        // The SSID in the config keeps its own quotes, in the same form as the phone's configured
        // networks.
        WebService.addConfig("100001", new JSONObject("{\"SSID\": \"\\\"HomeNet\\\"\"}"));
        Phone.configure("BobHome", "WPA", false);
        LocalStorage ls = new LocalStorage(Phone.context()).open();
        ls.addUser("\"BobHome\"", "100002", 0, "bobsecret");
        ls.close();
        login("alice");
        phone.act("tap My Networks");
    }

    private NetworkData item(int pos) {
        return (NetworkData) ((ListView) phone.activity.findViewById(R.id.listview_mynetworks)).getAdapter().getItem(pos);
    }

    /**
     * Returns null when no row has the given SSID.
     */
    private NetworkData item(String ssid) {
        for (int i = 0; item(i) != null; i++) if (item(i).SSID.equals(ssid)) return item(i);
        return null;
    }

    private static JSONObject shared(String ssid) throws Exception {
        JSONArray configs = ServerReplacement.configs("100001");
        for (int i = 0; i < configs.length(); i++) {
            // Server configs keep quoted SSIDs, so the plain name is wrapped in quotes before
            // comparing.
            if (configs.getJSONObject(i).getString("SSID").equals("\"" + ssid + "\"")) return configs.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void listMarksSharedFromFriendAndCurrent() throws Exception {
        openMyNetworks();
        // HomeNet must be in the first row, with a signal strength of 4.
        assertEquals("HomeNet", item(0).SSID);
        assertEquals(4, item(0).signalStrength);
        assertTrue(item("HomeNet").shared);
        assertTrue(item("BobHome").fromFriend);
        assertEquals("Bob Baker", item("BobHome").sharedUserName);
        assertNotNull(item("BobHome").pic);
        // A network neither shared by the user nor added from a friend must carry neither mark.
        assertFalse(item("OfficeWPA").shared || item("OfficeWPA").fromFriend);
    }

    @Test
    public void refreshReloadsSharedState() throws Exception {
        openMyNetworks();
        // The server changes after the list loads, so OldWEP is marked as shared only after
        // Refresh reloads its state.
        WebService.addConfig("100001", new JSONObject("{\"SSID\": \"\\\"OldWEP\\\"\"}"));
        assertFalse(item("OldWEP").shared);
        phone.act("menu Refresh");
        assertTrue(item("OldWEP").shared);
    }

    @Test
    public void infoDialogTellsSharingConnectionAndSecurity() throws Exception {
        openMyNetworks();
        phone.act("long HomeNet");
        // Each dialog states the sharing state, the connection state and the security, one line
        // each.
        assertTrue(phone.screen().contains("[dialog]\nNetwork SSID: HomeNet\nShared\nConnected\nOpen"));
        phone.act("back");
        phone.act("long BobHome");
        assertTrue(phone.screen().contains("Network SSID: BobHome\nShared by Bob Baker\nNot connected\nSecured with WAP"));
        phone.act("back");
        phone.act("long OldWEP");
        assertTrue(phone.screen().contains("Network SSID: OldWEP\nNot shared\nNot connected\nSecured with WEP"));
    }

    @Test
    public void shareOpenNetwork() throws Exception {
        // With every config removed, HomeNet starts unshared, so tapping it offers to share.
        WebService.removeAllConfigs("100001");
        login("alice");
        phone.act("tap My Networks");
        phone.act("tap HomeNet");
        phone.act("tap Yes");
        assertNotNull(shared("HomeNet"));
        assertTrue(phone.screen().contains("Tell your friends you shared a network?"));
        phone.act("tap No Thanks");
        assertTrue(item("HomeNet").shared);
    }

    @Test
    public void shareWpaNetworkWithTypedKey() throws Exception {
        openMyNetworks();
        phone.act("tap OfficeWPA");
        phone.act("tap Yes");
        // Sharing a WPA network asks for the key, and the typed text is sent as the preSharedKey.
        assertTrue(phone.screen().contains("Enter WPA key"));
        phone.act("type wpasecret");
        phone.act("tap Ok");
        assertEquals("wpasecret", shared("OfficeWPA").getString("preSharedKey"));
    }

    @Test
    public void shareWepNetworkWithHexKey() throws Exception {
        openMyNetworks();
        phone.act("tap OldWEP");
        phone.act("tap Yes");
        phone.act("tap Hex key");
        // Sixteen hex digits are rejected with a toast and nothing is sent; the retry with ten
        // digits is stored as the first WEP key.
        phone.act("type 0123456789abcdef");
        phone.act("tap Ok");
        assertTrue(phone.toasts().contains("Valid WEP keys contain 10 or 26 hex digits. To share, please press network to share again."));
        assertEquals(null, shared("OldWEP"));
        phone.act("tap OldWEP");
        phone.act("tap Yes");
        phone.act("tap Hex key");
        phone.act("type 0123456789");
        phone.act("tap Ok");
        assertEquals("0123456789", shared("OldWEP").getJSONArray("wepKeys").getString(0));
    }

    @Test
    public void shareWepNetworkWithPassphrase() throws Exception {
        openMyNetworks();
        phone.act("tap OldWEP");
        phone.act("tap Yes");
        // Confirming with an empty passphrase is rejected, and the user must start the share
        // again.
        phone.act("tap Ok");
        assertTrue(phone.toasts().contains("Must enter passphrase to share, please click network to share again."));
        phone.act("tap OldWEP");
        phone.act("tap Yes");
        phone.act("type mypass");
        phone.act("tap Ok");
        assertTrue(phone.screen().contains("Select the WEP key"));
        // Choosing 128-bit sends the key that WifiWepPassphrase.getKey128 derives from the
        // passphrase, not the passphrase itself.
        phone.act("tap 128-bit");
        assertEquals(WifiWepPassphrase.getKey128("mypass"), shared("OldWEP").getJSONArray("wepKeys").getString(0));
    }

    @Test
    public void unshareNetwork() throws Exception {
        openMyNetworks();
        phone.act("tap HomeNet");
        assertTrue(phone.screen().contains("Un-share HomeNet?"));
        phone.act("tap Yes");
        assertEquals(null, shared("HomeNet"));
        assertFalse(item("HomeNet").shared);
        assertTrue(phone.toasts().contains("HomeNet is no longer shared"));
    }

    @Test
    public void noSharingWithoutConnection() throws Exception {
        openMyNetworks();
        // While offline, sharing is refused with a toast and nothing reaches the server.
        Phone.online(false);
        phone.act("tap OfficeWPA");
        phone.act("tap Yes");
        assertTrue(phone.toasts().contains("Can only share or un-share while connected to a network"));
        assertEquals(null, shared("OfficeWPA"));
    }
}
