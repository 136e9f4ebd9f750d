/*
 * Covers the settings screen and what a Wi-Fi scan does while offline. Taps on Auto add and Notify
 * must be stored as booleans in the "Preferences" file. The scan tests log in online so the
 * friends' networks are cached, then cut the connection and scan CarolCafe. auto_add should
 * configure the network and record it, and notify should post a notification that opens the app.
 * With both off, or while connected, nothing must happen.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zallalia.start.Phone;

import java.util.List;

import org.junit.Test;

public class SettingsReceiverTest extends AppTest {

    private static SharedPreferences preferences() {
        return Phone.context().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsStoreAutoAddAndNotify() {
        login("alice");
        phone.act("menu Settings");
        assertTrue(phone.screen().contains("Auto add"));
        phone.act("tap Auto add");
        phone.act("tap Notify");
        // The default of false means this passes only when the tap stored true.
        assertTrue(preferences().getBoolean("auto_add", false));
        assertTrue(preferences().getBoolean("notify", false));
        phone.act("tap Notify");
        // The default is flipped to true, so a missing key fails here too; only a stored false
        // passes.
        assertFalse(preferences().getBoolean("notify", true));
    }

    /** Alice's friends' networks are cached; then the phone loses its connection and scans CarolCafe. */
    private void scanFriendsNetworkOffline(boolean autoAdd, boolean notify) {
        login("alice");
        Phone.online(false);
        // commit() writes the values at once, before the scan reads them.
        preferences().edit().putBoolean("auto_add", autoAdd).putBoolean("notify", notify).commit();
        // The scan action sends SCAN_RESULTS_AVAILABLE_ACTION, then settle() waits until the app's
        // worker threads are done.
        phone.act("scan CarolCafe");
    }

    private static List<Notification> notifications() {
        // Returns every notification posted so far, unlike Phone.notifications(), which returns
        // only new ones.
        return shadowOf((NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void autoAddConfiguresFriendsNetworkInBackground() {
        scanFriendsNetworkOffline(true, false);
        assertTrue(configured().contains("\"CarolCafe\""));
        LocalStorage ls = new LocalStorage(Phone.context()).open();
        Cursor c = ls.fetchAllEntries();
        assertTrue(c.moveToFirst());
        assertEquals("\"CarolCafe\"", c.getString(1));
        assertEquals("100003", c.getString(2));
        // Column 4 of the stored entry must be 1.
        assertEquals(1, c.getInt(4));
        c.close();
        ls.close();
        // Auto add alone must not post a notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notifyNamesNetworkAndOpensApp() {
        scanFriendsNetworkOffline(false, true);
        assertFalse(configured().contains("\"CarolCafe\""));
        Notification n = notifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).contains("CarolCafe"));
        assertEquals(ZallaliaActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingHappensWithoutPreferenceOrWhenConnected() {
        scanFriendsNetworkOffline(false, false);
        // The second scan happens with both preferences on but while connected; neither scan may
        // configure the network or notify.
        Phone.online(true);
        preferences().edit().putBoolean("auto_add", true).putBoolean("notify", true).commit();
        phone.act("scan CarolCafe");
        assertFalse(configured().contains("\"CarolCafe\""));
        assertTrue(notifications().isEmpty());
    }
}
