/*
 * Stand-in for the Facebook Android SDK's FacebookError (sign-in service): an error that Facebook
 * reports.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
