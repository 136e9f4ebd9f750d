/*
 * Stand-in for the Facebook Android SDK's Util (sign-in service): only showAlert, which the app
 * calls.
 */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;

public final class Util {

    public static void showAlert(Context context, String title, String text) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }
}
