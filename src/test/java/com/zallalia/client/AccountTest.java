/*
 * Drives account flows from the user's side through Phone actions: a full login, a cancelled
 * login, a rotation before login, an activity result that arrives before resume, an account the
 * server rejects, logout followed by a second login, and the three rows of the main list. Each
 * case checks toasts, screen text, the saved session and the app's files directory rather than app
 * internals.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.zallalia.start.Phone;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {

    @Test
    public void loginShowsNameAndCounts() {
        login("alice");
        assertTrue(phone.toasts().contains("You have logged in! "));
        String screen = phone.screen();
        // The counts in these rows come from the alice account's server data, so a change to that
        // data changes what this test expects.
        assertTrue(screen, screen.contains("- Friends' Networks | 4 networks shared with you"));
        assertTrue(screen, screen.contains("- My Networks | 1 network shared"));
        assertTrue(screen, screen.contains("- Profile | Logged in as Alice Archer"));
    }

    @Test
    public void cancelledLoginFails() {
        phone.launch();
        phone.act("tap OK");
        phone.act("tap Facebook");
        phone.act("tap Cancel");
        // Comparing the whole toast list, not just contains, proves that the failure is reported
        // exactly once.
        assertEquals(Arrays.asList("Login Failed: Action Canceled"), phone.toasts());
    }

    @Test
    public void rebuiltLoginViewAnswersOnce() {
        phone.launch();
        phone.act("tap OK");
        // Rotating rebuilds the activity before login starts, so a single toast shows that only
        // the current instance reacts to the cancellation.
        phone.act("rotate");
        phone.act("tap Facebook");
        phone.act("tap Cancel");
        assertEquals(Arrays.asList("Login Failed: Action Canceled"), phone.toasts());
    }

    @Test
    public void loginResultReachesRecreatedActivityBeforeResume() {
        ZallaliaActivity activity = Robolectric.buildActivity(ZallaliaActivity.class).create().start().get();
        // The activity is created and started but never resumed, so the result arrives early; the
        // test makes no assertion and fails only if handling the result throws.
        shadowOf(activity).callOnActivityResult(32665, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void unknownAccountIsLoggedOutAgain() {
        login("zed");
        assertTrue(phone.toasts().contains("Error accessing Facebook account, logging out. Please log back in."));
        // A fresh session that cannot restore a valid state proves the stored token was removed.
        assertFalse(SessionStore.restore(new Facebook("id"), phone.activity));
        ListView list = (ListView) phone.activity.findViewById(R.id.listview_main);
        // After the forced logout, only the row at position 2 stays enabled.
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(1));
        assertTrue(list.getAdapter().isEnabled(2));
    }

    @Test
    public void logoutClearsSessionAndCaches() {
        login("alice");
        // Login leaves cached JSON files in the files directory; the loop below checks that logout
        // removes every .json and .png file.
        assertTrue(files().contains("fbme.json") && files().contains("100001.json"));
        phone.act("tap Profile");
        phone.act("tap Facebook");
        phone.act("tap Yes");
        assertFalse(SessionStore.restore(new Facebook("id"), phone.activity));
        for (String file : files()) assertFalse(file, file.endsWith(".json") || file.endsWith(".png"));
        assertTrue(phone.screen().contains("Facebook\nTap here to log in with Facebook"));
        // Logging in again as carol must show carol's own counts, so nothing from alice's session
        // may survive the logout.
        phone.act("tap Facebook");
        phone.act("type carol");
        phone.act("tap OK");
        String screen = phone.screen();
        assertTrue(screen, screen.contains("- Friends' Networks | 3 networks shared with you"));
        assertTrue(screen, screen.contains("- My Networks | 2 networks shared"));
        assertTrue(screen, screen.contains("- Profile | Logged in as Carol Chen"));
    }

    @Test
    public void mainListRowsOpenTheViews() {
        login("alice");
        phone.act("tap Friends' Networks");
        assertTrue(phone.screen().contains("Select friend to add network"));
        phone.act("back");
        phone.act("tap My Networks");
        assertTrue(phone.screen().contains("Currently configured networks"));
        phone.act("back");
        phone.act("tap Profile");
        assertTrue(phone.screen().contains("Logged in (Tap to log out)"));
    }

    /**
     * Lists the names of the files in the app's files directory, the place where the caches
     * checked above are kept.
     */
    private static List<String> files() {
        return Arrays.asList(Phone.context().getFilesDir().list());
    }
}
