/*
 * Exercises the crash path while a roamindebug.txt file exists in /sdcard: after login the Tracker
 * stays disabled, and the menu offers a Force Close item that throws a NullPointerException. The
 * test hands that exception to the default uncaught-exception handler itself. It then checks that
 * CrashDialog opens and that its Yes button starts a bug-report mail. NoExit turns the handler's
 * System.exit into an exception so the test JVM keeps running.
 */
package com.zallalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zallalia.util.CrashDialog;
import com.zallalia.util.Tracker;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DebugModeTest extends AppTest {

    /** Keeps UnhandledExceptionHandler's System.exit from ending the test JVM. */
    private static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status is put into the message so the test can assert on the exact exit call.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void forceCloseReachesCrashDialogAndBugReport() throws Exception {
        File dir = new File("/sdcard");
        // made and created record whether this test produced the directory and the file, so the
        // finally block deletes only what the test itself added.
        boolean made = dir.mkdirs();
        File flag = new File(dir, "roamindebug.txt");
        boolean created = flag.createNewFile();
        try {
            login("alice");
            assertFalse((Boolean) ReflectionHelpers.getStaticField(Tracker.class, "mEnabled"));
            phone.act("menu Show Intro");
            phone.act("tap OK");
            NullPointerException crash = null;
            try {
                phone.act("menu !!Force Close!!");
            } catch (NullPointerException e) {
                crash = e;
            }
            assertNotNull(crash);
            // Reads and drops the intents started so far, so the crash dialog is the first entry
            // when started() is read below.
            phone.started();
            System.setSecurityManager(new NoExit());
            try {
                // The exception was caught by the test and never reached the thread, so the
                // handler is called directly with it.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            } catch (SecurityException exit) {
                assertEquals("exit -1", exit.getMessage());
            } finally {
                // Removed in finally so later tests run without the exit guard.
                System.setSecurityManager(null);
            }
            // Lets the work posted by the handler run, so CrashDialog has been started and shown
            // before the checks.
            phone.settle();
            assertEquals(CrashDialog.class.getName(), phone.started().get(0).getComponent().getClassName());
            assertTrue(phone.screen().contains("Would you like to send a bug report?"));
            phone.act("tap Yes");
            Intent mail = phone.started().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("*BUG REPORT*", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            if (created) flag.delete();
            if (made) dir.delete();
        }
    }
}
