/*
 * Stand-in for the Facebook Android SDK's DialogError (sign-in service): an error of the login
 * dialog.
 */
package com.facebook.android;

public class DialogError extends Exception {
}
