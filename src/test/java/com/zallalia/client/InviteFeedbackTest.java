/*
 * Checks invite and feedback actions: an invite posted to the wall through the graph feed, and
 * send or mail intents wrapped in a chooser. chosen() takes the first started intent, asserts that
 * it is a chooser and unwraps the intent inside it. Tests that log in first call phone.started()
 * to drop the intents that login started, so the chooser is the first entry.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zallalia.server.ServerReplacement;

import org.junit.Test;

public class InviteFeedbackTest extends AppTest {

    /** The intent inside the one chooser that the app started. */
    private Intent chosen() {
        Intent chooser = phone.started().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void inviteOnWallPostsToGraph() throws Exception {
        login("alice");
        phone.act("tap Invite");
        assertTrue(phone.screen().contains("How would you like to invite?"));
        phone.act("tap Facebook Wall");
        phone.act("tap OK");
        // The wall post must carry exactly this message text.
        assertEquals("is sharing Wi-Fi networks with Zallalia'. Join in!",
                ServerReplacement.feed("100001").getJSONObject(0).getString("message"));
    }

    @Test
    public void inviteByMessagingOpensChooser() {
        login("alice");
        phone.started();
        phone.act("tap Invite");
        phone.act("tap Messaging");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.socialapp.example/invite", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inviteWithoutSessionOpensChooserAtOnce() {
        // Without a logged-in session, Invite skips the choice dialog and opens the send chooser
        // at once.
        phone.launch();
        phone.act("tap OK");
        phone.act("tap Invite");
        assertEquals(Intent.ACTION_SEND, chosen().getAction());
    }

    @Test
    public void feedbackButtonOpensMailChooser() {
        phone.launch();
        phone.act("tap OK");
        phone.act("tap Feedback");
        Intent mail = chosen();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Zallalia Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The feedback mail body must end with the app's version and revision lines.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\nVer: 1.0 (beta)\nRev: 1"));
    }

    @Test
    public void bugReportCarriesStackWithoutLogcat() {
        login("alice");
        phone.started();
        phone.act("menu Report Bug");
        Intent mail = chosen();
        assertEquals("*BUG REPORT*", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The bug report body carries a stack trace that includes Feedback.sendFeedback, and no
        // stream is attached.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("com.zallalia.util.Feedback.sendFeedback"));
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }
}
