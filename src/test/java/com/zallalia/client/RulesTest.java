package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTest {

    @Test
    public void friendsAreQueriedInBatchesOfTenAndMerged() throws Exception {
        JSONArray friends = new JSONArray();
        for (int i = 0; i < 23; i++) {
            String id = i == 0 ? "100002" : i == 12 ? "100003" : i == 22 ? "000000000000000" : "9" + i;
            friends.put(new JSONObject().put("id", id).put("name", "Friend " + i));
        }
        JSONArray data = WebService.getConfigsThreaded(new JSONObject().put("data", friends), null).getJSONArray("data");
        assertEquals(3, data.length());
        assertEquals("100002", data.getJSONObject(0).getString("userid"));
        assertEquals("100003", data.getJSONObject(1).getString("userid"));
        assertEquals("000000000000000", data.getJSONObject(2).getString("userid"));
    }

    @Test
    public void packedWpaConfigParsesBackWithQuotedKey() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Net\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = "secret";
        WifiConfiguration parsed = WifiConfigSerialize.parseConfig(WifiConfigSerialize.packConfig(config));
        assertEquals("\"Net\"", parsed.SSID);
        assertEquals("\"secret\"", parsed.preSharedKey);
        assertTrue(parsed.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }
}
