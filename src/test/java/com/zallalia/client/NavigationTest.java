/*
 * Checks navigation between screens: the intro's Rate button and the intro not coming back on the
 * next launch, back moving from sub views up to the main list and finishing the activity there,
 * and the friend view surviving a rotation.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallalia.start.Phone;

import org.junit.Test;

public class NavigationTest extends AppTest {

    @Test
    public void introShowsOncePerVersion() {
        phone.launch();
        phone.started();
        phone.act("tap Rate");
        // Rate must open the app's store page through a market URI.
        assertEquals("market://details?id=com.zallalia.client", phone.started().get(0).getDataString());
        phone.launch();
        // A second launch shows no dialog, so the intro is not repeated.
        assertNull(Phone.dialog());
    }

    @Test
    public void backGoesUpAndFinishesAtTheTop() {
        login("alice");
        phone.act("tap Friends' Networks");
        phone.act("tap Carol Chen");
        phone.act("back");
        assertTrue(phone.screen().contains("Select friend to add network"));
        phone.act("back");
        phone.act("tap My Networks");
        phone.act("back");
        assertTrue(phone.screen().contains("Logged in as Alice Archer"));
        // Back at the main list does not finish the activity until it is pressed once more.
        assertFalse(phone.activity.isFinishing());
        phone.act("back");
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void backOnLoginScreenFinishes() {
        phone.launch();
        phone.act("tap OK");
        phone.act("back");
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void friendViewComesBackAfterRecreation() {
        login("alice");
        phone.act("tap Friends' Networks");
        phone.act("tap Carol Chen");
        phone.act("rotate");
        // The friend view, not the main list, must still be shown after the activity is rebuilt.
        assertTrue(phone.screen().contains("Carol Chen's shared networks\n- CarolCafe"));
    }
}
