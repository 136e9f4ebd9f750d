/*
 * Gives screens a shared base for showing toasts, status text and a header progress bar, plus
 * looking up the Facebook user id and opening help pages. UI work goes through Runnables posted to
 * a Handler, which is bound to the thread that builds the object, so callers on other threads hand
 * their changes to that thread. Subclasses supply mActivity, mView, mStatus and mFacebook. Toast,
 * status and progress updates check these for null before use, while getFacebookId, showInfo and
 * showHelp expect mActivity to be set.
 */
package com.zallalia.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.zallalia.util.Log;
import com.zallalia.util.Tracker;
import com.zallalia.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base class with common functions and variables that are shared between views
 */
public class NetworksView {

	protected View mView;
	private final String TAG = "NetworksView";
	protected Activity mActivity = null;
	protected Facebook mFacebook = null;
	protected ViewGroup mViewGroup = null;
	protected TextView mStatus = null;
	/**
	 * setStatus writes this on the caller's thread and mSetStatusText reads it later, so two quick
	 * calls both display the newer text.
	 */
	private String mStatusText = "";
	/**
	 * True makes mSetRefreshProgress show prgHeader; false makes it INVISIBLE, which keeps its
	 * layout space.
	 */
	protected boolean mRefreshPending = false;

	final Handler mHandler = new Handler();

	/**
	 * Static, so shared by every view. postToast sets it on the handler's thread right before
	 * mShowToast runs, so each posted toast shows its own text.
	 */
	private static String mToastText = "";
	private final Runnable mShowToast = new Runnable() {
		public void run() {
			if (mActivity == null) {
				Log.e(TAG, "activity is null");
			} else {
				Toast.makeText(mActivity.getApplicationContext(), mToastText, Toast.LENGTH_SHORT).show();
			}
		}
	};

	protected final Runnable mSetStatusText = new Runnable() {
		public void run() {
			if (mStatus != null)
				mStatus.setText(mStatusText);
		}
	};

	protected final Runnable mSetRefreshProgress = new Runnable() {
		public void run() {
			// Takes effect only when posted or run after mRefreshPending changes.
			if (mRefreshPending) {
				if (mView != null)
					((ProgressBar) mView.findViewById(R.id.prgHeader)).setVisibility(View.VISIBLE);
			} else {
				if (mView != null)
					((ProgressBar) mView.findViewById(R.id.prgHeader)).setVisibility(View.INVISIBLE);
			}
		}
	};

	protected void postToast(final String toastText) {
		if (toastText != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mToastText = toastText;
					mShowToast.run();
				}
			});
		}
	}

	protected void setStatus(String statusText) {
		if (statusText != null) {
			mStatusText = statusText;
			mHandler.post(mSetStatusText);
		}
	}

	protected String getFacebookId() {
		String id = null;
		if (mFacebook == null)
			return id;
		if (mFacebook.isSessionValid()) {
			String token = mFacebook.getAccessToken();
			boolean isConnected = NetworksManager.updateConnectivityStatus(mActivity);
			id = FacebookService.getUserId(token, mActivity);
			// Logs out only when the lookup failed while connectivity was reported up, so a
			// failure while offline keeps the session.
			if (id == null && isConnected) {
				postToast("Error accessing Facebook account, logging out. Please log back in.");
				try {
					mFacebook.logout(mActivity);
				} catch (MalformedURLException e) {
					Log.e(TAG, "Error logging out of Facebook");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, "Error logging out of Facebook");
					e.printStackTrace();
				} finally {
					Log.d(TAG, "Clearing local session");
					SessionStore.clear(mActivity);
					mFacebook.setAccessToken(null);
				}
			}
		}
		// Null when there is no Facebook object, the session is invalid, or the lookup failed.
		return id;
	}

	// Display version information
	protected void showInfo() {
		String revision = mActivity.getResources().getString(R.string.revision);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("Version: " + Util.getVersion(mActivity) + " Revision: " + revision).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
		Tracker.trackPageView("/Info");
	}

	// Display contextual help information
	protected void showHelp(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
		Tracker.trackPageView("/Help");
	}

	/**
	 * The info button and the whole header share one listener and open the same URL.
	 */
	void setupInfo(View view, String url) {
		InfoListener listener = new InfoListener(url);
		view.findViewById(R.id.btnHeaderInfo).setOnClickListener(listener);
		view.findViewById(R.id.header).setOnClickListener(listener);
	}

	private class InfoListener implements View.OnClickListener {
		private String mUrl;

		public InfoListener(String url) {
			mUrl = url;
		}
		public void onClick(View v) {
			showHelp(mUrl);
			// One click records both "/Help", through showHelp, and "/Info".
			Tracker.trackPageView("/Info");
		}
	}
}
