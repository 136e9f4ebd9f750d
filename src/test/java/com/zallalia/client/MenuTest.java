/*
 * Checks which options-menu items each view offers, and the items and buttons that open settings,
 * the about dialog and help pages. menu() fills a fresh RoboMenu through the activity's
 * onPrepareOptionsMenu and returns the titles in order, so each call reflects the view on screen
 * at that moment.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MenuTest extends AppTest {

    private List<String> menu() {
        RoboMenu menu = new RoboMenu(phone.activity);
        phone.activity.onPrepareOptionsMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void eachViewHasItsMenu() {
        login("alice");
        // The main view offers About and Settings; each sub view below shows Home and Refresh
        // instead, with Invite and Report Bug in both.
        assertEquals(Arrays.asList("Invite", "Report Bug", "About", "Settings"), menu());
        phone.act("tap Friends' Networks");
        assertEquals(Arrays.asList("Home", "Invite", "Report Bug", "Refresh"), menu());
        phone.act("tap Carol Chen");
        assertEquals(Arrays.asList("Home", "Invite", "Report Bug", "Refresh"), menu());
        phone.act("menu Home");
        phone.act("tap My Networks");
        assertEquals(Arrays.asList("Home", "Invite", "Report Bug", "Refresh"), menu());
        phone.act("menu Home");
        // Home must return to the main view with the user still logged in.
        assertTrue(phone.screen().contains("Logged in as Alice Archer"));
    }

    @Test
    public void settingsItemOpensSettings() {
        login("alice");
        phone.started();
        phone.act("menu Settings");
        assertEquals(SettingsActivity.class.getName(), phone.started().get(0).getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndRevision() {
        login("alice");
        phone.act("menu About");
        assertTrue(phone.screen().contains("[dialog]\nVersion: 1.0 (beta) Revision: 1"));
    }

    @Test
    public void headerAndInfoButtonOpenHelp() {
        login("alice");
        phone.started();
        // The header is clicked directly because it is a view, not a list row or a button that act
        // can tap by name.
        phone.activity.findViewById(R.id.header).performClick();
        phone.act("tap Friends' Networks");
        phone.act("tap Info");
        List<Intent> started = phone.started();
        // The two view intents appear in click order: the header's help page first, then the page
        // for the friends view.
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals("http://www.socialapp.example/help/main", started.get(0).getDataString());
        assertEquals("http://www.socialapp.example/help/friendsnetworks", started.get(1).getDataString());
    }
}
