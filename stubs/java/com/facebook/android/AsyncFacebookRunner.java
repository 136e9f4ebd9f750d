/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (sign-in service): runs the
 * Facebook stand-in's logout off the UI thread and tells the listener.
 */
package com.facebook.android;

import android.content.Context;

import java.io.IOException;

public class AsyncFacebookRunner {

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook fb) {
        mFacebook = fb;
    }

    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(mFacebook.logout(context));
                } catch (IOException e) {
                    listener.onIOException(e);
                }
            }
        }.start();
    }

    public static interface RequestListener {
        public void onComplete(String response);

        public void onIOException(IOException e);
    }
}
