/*
 * Checks that a first launch shows the intro dialog over the Facebook login row.
 */
package com.zallalia.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsIntroAndLoginRow() {
        phone.launch();
        String screen = phone.screen();
        assertTrue(screen, screen.contains("[dialog]\nZallalia' v1.0 (beta)"));
        assertTrue(screen, screen.contains("Facebook\nTap here to log in with Facebook"));
    }
}
