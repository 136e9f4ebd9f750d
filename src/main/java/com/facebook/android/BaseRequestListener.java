package com.facebook.android;

import android.util.Log;

import java.io.IOException;

/**
 * Request listener that only has to handle the response: errors are logged here.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    public void onIOException(IOException e) {
        Log.e("Facebook", e.toString());
        e.printStackTrace();
    }
}
