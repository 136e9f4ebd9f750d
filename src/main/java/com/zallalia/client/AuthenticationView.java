/*
 * Builds the Facebook sign-in screen inside the given ViewGroup, replacing whatever it held, and
 * shows a login or logout state depending on whether the Facebook session is valid. The
 * constructor registers this view's SessionListener with SessionEvents and drops the listener of
 * the previously built view through a static slot. Tapping the row either starts authorization or,
 * after a confirmation dialog, starts an asynchronous logout and deletes the local caches.
 * LoginDialogListener and LogoutRequestListener only forward outcomes to SessionEvents. The
 * registered SessionListener then updates the row, saves or clears the stored session, and, on
 * login, switches the activity to the main view.
 */
package com.zallalia.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.zallalia.util.Tracker;

public class AuthenticationView extends NetworksView {
    static final String TAG = "AuthenticationView";

    // Facebook application ID
    private static final String FB_APP_ID = "YOUR_FB_APP_ID";

    /**
     * The same permission set is requested on both authorize paths: the tap on the row and the
     * automatic retry for an expired token.
     */
    private static final String[] FB_PERMISSIONS = new String[] {
    "publish_stream", "offline_access" };

    /**
     * Each view gets its own listener, and that listener writes to this instance's mView, so it
     * only changes the widgets of the view that created it.
     */
    private SessionListener mSessionListener = new SessionListener();

    /** The listener of the view built last. A new view drops it, so only the shown view answers. */
    private static SessionListener mRegisteredListener = null;

    private LayoutInflater mInflater;

    private View mView;

    /**
     * The constructor does all the setup. mActivity must be assigned before the inflater lookup,
     * and mView must be inflated before displayLogin, displayLogout or the listeners touch their
     * widgets.
     */
    public AuthenticationView(Activity activity, ViewGroup viewgroup, Facebook fb) {
        if (null == mViewGroup) {
            Log.d(TAG, "Authentication View");
        }
        Tracker.trackPageView("/Authentication");

        mActivity = activity;
        mViewGroup = viewgroup;
        mFacebook = fb;

        if (null == mViewGroup) {
            Log.e(TAG, "null viewgroup");
        }
        if (null == mFacebook) {
            Log.e(TAG, "null fb");
        }
        if (null == mActivity) {
            Log.e(TAG, "null activity");
        }

        mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (null == mInflater) {
            Log.e(TAG, "null inflater");
        }
        // The layout is inflated with no parent. The group's old children are then removed so this
        // screen fully replaces the previously shown view.
        mView = mInflater.inflate(R.layout.authentication, null);
        mViewGroup.removeAllViews();
        mViewGroup.addView(mView);

        if (FB_APP_ID == null) {
            Util.showAlert(
                    mActivity,
                    "Warning",
                    "Facebook Applicaton ID must be " + "specified before running this example: see Example.java");
        }

        final RelativeLayout loFacebook = (RelativeLayout) mView.findViewById(R.id.facebook);
        loFacebook.setFocusable(true);
        loFacebook.setClickable(true);

        TextView txtTitle = (TextView) mView.findViewById(R.id.txtTopline);
        txtTitle.setText("Facebook");

        // The initial icon and text come from the session state at construction time. Later
        // changes arrive through the SessionListener callbacks.
        if (mFacebook.isSessionValid()) {
            displayLogout();
        } else {
            displayLogin();
        }

        // The previous view's listener is unregistered before this one is added. Without this, an
        // old view would keep updating detached widgets and saving the session a second time.
        SessionEvents.removeAuthListener(mRegisteredListener);
        SessionEvents.removeLogoutListener(mRegisteredListener);
        mRegisteredListener = mSessionListener;
        SessionEvents.addAuthListener(mSessionListener);
        SessionEvents.addLogoutListener(mSessionListener);

        // All three conditions must hold. For example, with a token present, expiry 1000 and
        // current time 2000, authorization starts at once. With expiry 0, nothing happens here.
        if (mFacebook.getAccessToken() != null
                && System.currentTimeMillis() > mFacebook.getAccessExpires()
                && mFacebook.getAccessExpires() != 0) {
            Log.i(TAG, "Valid session expired, try to log in directly");
            mFacebook.authorize(mActivity, FB_PERMISSIONS, new LoginDialogListener());
        }

        // The session is checked again at tap time, so the action follows the current state rather
        // than the state when the view was built.
        loFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mFacebook.isSessionValid()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("Are you sure you want to logout?")
                    .setTitle("Logout")
                    .setIcon(R.drawable.icon_facebook_on)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Logout-begin is announced before the request starts, so its toast
                            // shows immediately. The two caches are deleted right after the async
                            // logout starts, without waiting for it to complete.
                            SessionEvents.onLogoutBegin();
                            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(
                                    mFacebook);
                            asyncRunner.logout(mActivity, new LogoutRequestListener());
                            FacebookService.deleteCache(mActivity);
                            WebServiceCache.deleteCache(mActivity);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    
                } else {
                    mFacebook.authorize(mActivity, FB_PERMISSIONS, new LoginDialogListener());
                }
            }
        });

    }

    /**
     * Switches the row to the logged-in look, with the "on" icon and the logout prompt text.
     */
    void displayLogout() {
        TextView txtLogInOut = (TextView) mView.findViewById(R.id.txtBottomline);
        ImageView imgPic = (ImageView) mView.findViewById(R.id.imgMainIcon);
        imgPic.setImageResource(R.drawable.icon_facebook_on);
        txtLogInOut.setText(mActivity.getResources().getString(
                R.string.txtAuthenticationLogout));
    }

    /**
     * Switches to the logged-out look. The row height and right padding are changed relative to
     * their current values, so each call adds another 20 to the height and removes another 8 from
     * the padding. The cast requires the row's layout params to be LinearLayout.LayoutParams.
     */
    void displayLogin() {
        TextView txtLogInOut = (TextView) mView.findViewById(R.id.txtBottomline);
        ImageView imgPic = (ImageView) mView.findViewById(R.id.imgMainIcon);
        final RelativeLayout loFacebook = (RelativeLayout) mView.findViewById(R.id.facebook);
        imgPic.setImageResource(R.drawable.icon_facebook_off);
        txtLogInOut.setText(mActivity.getResources().getString(
                R.string.txtAuthenticationLogin));

        txtLogInOut.setSingleLine(false);
        LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams) loFacebook
                .getLayoutParams();
        parms.height += 20;
        loFacebook.setLayoutParams(parms);
        txtLogInOut.setPadding(txtLogInOut.getPaddingLeft(),
                txtLogInOut.getPaddingTop(), txtLogInOut.getPaddingRight() - 8,
                txtLogInOut.getPaddingBottom());

    }

    /**
     * Maps every authorize-dialog outcome onto SessionEvents. Completion becomes a login success.
     * A Facebook error, a dialog error and a cancel all become login errors, and a cancel uses
     * fixed text.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            SessionEvents.onLoginSuccess();
            Tracker.trackEvent("/LoginSuccess");
        }

        public void onFacebookError(FacebookError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onError(DialogError error) {
            SessionEvents.onLoginError(error.getMessage());
        }

        public void onCancel() {
            SessionEvents.onLoginError("Action Canceled");
        }
    }

    /**
     * Only completion is handled here. Other request outcomes fall through to BaseRequestListener
     * and do not raise onLogoutFinish from this class.
     */
    private class LogoutRequestListener extends BaseRequestListener {
        public void onComplete(String response) {
            // callback should be run in the original thread, not the background
            // thread
            mHandler.post(new Runnable() {
                public void run() {
                    SessionEvents.onLogoutFinish();
                }
            });
        }
    }

    /**
     * Receives both the auth and logout events from SessionEvents while it is the registered
     * listener.
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        public void onAuthSucceed() {
            TextView txtLogInOut = (TextView) mView.findViewById(R.id.txtBottomline);
            txtLogInOut.setText("Logged In (Tap to log out)");
            ((ImageView) mView.findViewById(R.id.imgMainIcon)).setImageResource(R.drawable.icon_facebook_on);
            // The session is saved on success so a later launch can restore it. SessionStore.clear
            // in onLogoutFinish undoes this.
            SessionStore.save(mFacebook, mActivity);
            postToast("You have logged in! ");
            Tracker.trackEvent("/Login");
            Log.d(TAG, "onAuthSucceed");
            // Requires the hosting activity to be a ZallaliaActivity. Switches to the main view
            // after login.
            ZallaliaActivity activity = (ZallaliaActivity) mActivity;
            activity.setCurrentView(ZallaliaActivity.VIEW_MAIN);
        }

        public void onAuthFail(String error) {
            postToast("Login Failed: " + error);
        }

        public void onLogoutBegin() {
            postToast("Logging out...");
        }

        /**
         * The stored session is cleared before the row switches back to the login look.
         */
        public void onLogoutFinish() {
            Tracker.trackEvent("/Logout");
            SessionStore.clear(mActivity);

            displayLogin();
            postToast("You have logged out! ");
        }
    }

}
