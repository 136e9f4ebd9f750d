/*
 * Checks that the caches alone can rebuild every view after a restart with no connection. One
 * online pass through the home screen, a friend's networks and the user's own networks fills them.
 * Then the static state is reset, the connection is cut and the app is launched again. Each view
 * must show the same data as before.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.zallalia.start.Phone;

import org.json.JSONObject;
import org.junit.Test;

public class OfflineTest extends AppTest {

    @Test
    public void cachesServeEveryViewWithoutConnection() throws Exception {
        WebService.addConfig("100001", new JSONObject("{\"SSID\": \"\\\"HomeNet\\\"\"}"));
        login("alice");
        phone.act("tap Friends' Networks");
        phone.act("tap Carol Chen");
        phone.act("back");
        phone.act("back");
        // Each view has to be opened while online, since opening it is what stores its data in the
        // caches read below.
        phone.act("tap My Networks");
        // A new process: only what the app wrote to its files is left.
        resetStatics();
        // online(false) points both services at an unreachable local port and removes the active
        // network, so anything shown next must come from files.
        Phone.online(false);
        phone.launch();
        String screen = phone.screen();
        // screen() starts each list row with "- " and joins the texts within a row with " | ".
        assertTrue(screen, screen.contains("- Friends' Networks | 4 networks shared with you\n"
                + "- My Networks | 2 networks shared\n- Profile | Logged in as Alice Archer"));
        phone.act("tap Friends' Networks");
        assertTrue(phone.screen().contains("- Carol Chen | 2 network shared with you | 2"));
        phone.act("tap Carol Chen");
        assertTrue(phone.screen().contains("Carol Chen's shared networks\n- CarolCafe\n- CarolOffice"));
        // The friend's picture must be a real bitmap, so it too must have come from the cache.
        assertNotNull(((BitmapDrawable) ((ImageView) phone.activity.findViewById(R.id.friend_pic)).getDrawable()).getBitmap());
        phone.act("back");
        phone.act("back");
        phone.act("tap My Networks");
        ListView list = (ListView) phone.activity.findViewById(R.id.listview_mynetworks);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((NetworkData) list.getAdapter().getItem(0)).shared);
    }
}
