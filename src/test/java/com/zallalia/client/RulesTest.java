/*
 * Unit checks of three data rules. Friend lookups go through WebService.getConfigsThreaded in
 * batches of ten. Cached replies are written and read back through FacebookService and
 * WebServiceCache. WifiConfigSerialize packs a Wi-Fi configuration and parses it back.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.zallalia.start.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTest {

    @Test
    public void friendsAreQueriedInBatchesOfTenAndMerged() throws Exception {
        JSONArray friends = new JSONArray();
        // 23 friends make three batches of ten: friends 0–9, 10–19 and 20–22. Friends 0, 12 and 22
        // put one expected id into each batch.
        for (int i = 0; i < 23; i++) {
            // Only these three ids are expected back; the assertions show the "9"+i ids bring no
            // entries.
            String id = i == 0 ? "100002" : i == 12 ? "100003" : i == 22 ? "000000000000000" : "9" + i;
            friends.put(new JSONObject().put("id", id).put("name", "Friend " + i));
        }
        JSONArray data = WebService.getConfigsThreaded(new JSONObject().put("data", friends), null).getJSONArray("data");
        // The merged result keeps batch order: first batch, then second, then third.
        assertEquals(3, data.length());
        assertEquals("100002", data.getJSONObject(0).getString("userid"));
        assertEquals("100003", data.getJSONObject(1).getString("userid"));
        assertEquals("000000000000000", data.getJSONObject(2).getString("userid"));

        // A friend without a name stops the second batch; the first one still counts.
        friends.getJSONObject(12).remove("name");
        data = WebService.getConfigsThreaded(new JSONObject().put("data", friends), null).getJSONArray("data");
        // Only the first batch's entry is left, so the batch after the broken one (friend 22) is
        // gone as well.
        assertEquals(1, data.length());
        assertEquals("100002", data.getJSONObject(0).getString("userid"));
    }

    @Test
    public void cachedRepliesKeepCharactersAcrossChunks() throws Exception {
        // Three-byte characters cross a 256-byte chunk boundary whatever comes before them.
        String name = "\u20ac".repeat(300);
        Context ctx = Phone.context();
        FacebookService.storeResponse(ctx, new JSONObject().put("id", "1").put("name", name), "1");
        assertEquals(name, FacebookService.retrieveResponse(ctx, "1").getString("name"));
        JSONObject friends = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", "1").put("name", name)));
        FacebookService.storeFriendsList(ctx, friends);
        // The objects are compared as strings because JSONObject and JSONArray have no value-based
        // equals.
        assertEquals(friends.toString(), FacebookService.retrieveFriendsList(ctx).toString());
        JSONArray configs = new JSONArray().put(new JSONObject().put("SSID", name));
        WebServiceCache.storeUserConfig("1", ctx, new JSONObject().put("data", configs));
        assertEquals(configs.toString(), WebServiceCache.retrieveUserConfig("1", ctx, true).getJSONArray("data").toString());
        JSONObject networks = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("userid", "1").put("configs", configs)));
        WebServiceCache.storeFriendsNetworks(ctx, networks);
        assertEquals(networks.toString(), WebServiceCache.retrieveFriendsNetworks(ctx, true).toString());
    }

    @Test
    public void packedWpaConfigParsesBackWithQuotedKey() {
        WifiConfiguration config = wpa("\"Net\"", "secret");
        WifiConfiguration parsed = WifiConfigSerialize.parseConfig(WifiConfigSerialize.packConfig(config));
        assertEquals("\"Net\"", parsed.SSID);
        // The key comes back wrapped in quotes, as Android expects a WPA passphrase to be.
        assertEquals("\"secret\"", parsed.preSharedKey);
        assertTrue(parsed.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // With an empty key the config must still pack and parse back, keeping at least its SSID.
        config.preSharedKey = "";
        assertEquals("\"Net\"", WifiConfigSerialize.parseConfig(WifiConfigSerialize.packConfig(config)).SSID);
    }
}
