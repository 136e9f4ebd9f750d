/*
 * Hosts one FrameLayout and swaps five screen objects in and out of it, keyed by the integer state
 * in mCurrentView, while any missing or invalid Facebook session sends every request to the
 * authentication screen. onCreate builds the container and onRestoreInstanceState records the
 * saved screen, which onResume applies after it restores the Facebook session from SessionStore
 * and refreshes connectivity. The options menu, dialog requests and the back key are routed to
 * whichever screen object matches mCurrentView. Invites, feedback and debug switches read from
 * marker files on external storage are handled here as well.
 */
package com.zallalia.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.facebook.android.Facebook;
import com.facebook.android.ID;
import com.facebook.android.SessionStore;
import com.zallalia.util.Feedback;
import com.zallalia.util.IntroMessage;
import com.zallalia.util.Log;
import com.zallalia.util.Tracker;
import com.zallalia.util.UnhandledExceptionHandler;
import com.zallalia.util.Util;

import java.io.File;

public class ZallaliaActivity extends Activity implements View.OnClickListener {
	static final String TAG = "ZallaliaActivity";

	// All the different views
	private FriendsNetworksView mFriendsNetworksView = null;
	/**
	 * Each field keeps the last instance built for its screen even after another screen replaces
	 * it, so the routing code checks mCurrentView before using one, while getSelectedFriend does
	 * not.
	 */
	private MyNetworksView mMyNetworksView = null;
	private AuthenticationView mAuthenticationView = null;
	private MainView mMainView = null;
	private FriendView mFriendView = null;

	// Possible view states
	public static final int VIEW_UNKNOWN = -1;
	/**
	 * These values are switch keys throughout and are stored in the Bundle under "mCurrentView";
	 * VIEW_UNKNOWN matches no case, so setting it makes the next setCurrentView rebuild its
	 * target.
	 */
	public static final int VIEW_MAIN = 0;
	public static final int VIEW_FRIENDS_NETWORKS = 1;
	public static final int VIEW_MY_NETWORKS = 2;
	public static final int VIEW_AUTHENTICATION = 3;
	public static final int VIEW_FRIEND = 4;
	
    private int mCurrentView = VIEW_UNKNOWN;
    /**
     * Written only by onRestoreInstanceState and read by onResume; onCreate resets it so a fresh
     * launch opens the main screen.
     */
    private int mSavedView = VIEW_UNKNOWN;
    /**
     * Holds the empty string rather than null when the saved screen was not the friend screen.
     */
    private String mSelectedFriend = null;
    
    
    /**
     * Replaced with a new instance on each onResume, using the application id that matches the
     * current debug mode.
     */
    private Facebook mFacebook;

    /**
     * Passed as the parent to every screen constructor; it is the only content view of the window.
     */
    ViewGroup mViewGroup;
    /** Called when the activity is first created. */
    @Override    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.i(TAG, "onCreate");
    	// Window features must be requested before setContentView, which is why these calls come
    	// before the container is installed.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	requestWindowFeature(Window.FEATURE_PROGRESS);
       
        // Check if we are in debug mode
		checkDebug();

        // Setup main ViewGroup container
		mViewGroup = new FrameLayout(this);
		setContentView(mViewGroup);

        mSavedView = VIEW_UNKNOWN;
        
        IntroMessage.show(this, getString(R.string.txtSplashVersion));
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        Log.i(TAG, "onResume");

        // Setup our global uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
        
		// Check if we are in debug mode
		checkDebug();
        
		
        // Paired with Tracker.stop in onPause.
        Tracker.start(this);
        
        // checkDebug has just run, so ID.getId receives the debug flag as it stands at this
        // resume.
        mFacebook = new Facebook(ID.getId(Util.mDebugMode));
        SessionStore.restore(mFacebook, this);
        
		// The views read their caches when offline, so the status is set before they are built.
		NetworksManager.updateConnectivityStatus(this);

		// Cleared so that setCurrentView does not skip the rebuild, since each of its cases only
		// builds a screen when the state differs from the target.
		mCurrentView = VIEW_UNKNOWN;

		if (mSavedView != VIEW_UNKNOWN) {
			// The friend screen is reached through the friends' networks screen, which is built
			// first and given the saved friend so that getSelectedFriend can return it. For a
			// saved state of 4 with friend "x", setCurrentView(1) builds that screen,
			// setSelectedFriend("x") runs, then setCurrentView(4) builds the friend screen.
			if (mSavedView == VIEW_FRIEND) {
				setCurrentView(VIEW_FRIENDS_NETWORKS);
		        if ((mFriendsNetworksView != null) && (mSelectedFriend != null)) {
		        	mFriendsNetworksView.setSelectedFriend(mSelectedFriend);
		        }
			}
			setCurrentView(mSavedView);
		} else {
			setCurrentView(VIEW_MAIN);
		}

        // The end of the window progress range completes and hides the bar.
        setProgress(Window.PROGRESS_END);
        
		// Kick off a wifi scan if wifi is enabled
		WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The result of startScan is only logged; nothing here waits for scan results.
		if (wifiMan.isWifiEnabled()) {
			if (wifiMan.startScan())
				Log.d(TAG, "Started wifi scan.");
			else
				Log.d(TAG, "Failed to start wifi scan.");
		}

    }
    
	@Override
	protected void onPause() {
		super.onPause();
		Tracker.stop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onSaveInstanceState " + mCurrentView);
		savedInstanceState.putInt("mCurrentView", mCurrentView);
		
		// The friend is read from the friends' networks screen only while the friend screen is
		// showing; otherwise the empty string is stored.
		if ((mCurrentView == VIEW_FRIEND) && (mFriendsNetworksView != null)) {
	        savedInstanceState.putString("SelectedFriend", mFriendsNetworksView.getSelectedFriend());
		} else {		
			savedInstanceState.putString("SelectedFriend", "");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onRestoreInstanceState");
		
		Log.d(TAG, "mCurrentView " + mCurrentView);
		// The restored view only reaches mSavedView here. onResume applies it, because this
		// callback runs after onCreate and before onResume.
		int savedView = savedInstanceState.getInt("mCurrentView");
		// Bundle.getString returns null when the key is absent.
		String selectedFriend = savedInstanceState.getString("SelectedFriend");
		
		
		Log.d(TAG, "savedInstanceState " + savedView + " " + selectedFriend);
		mSelectedFriend = selectedFriend;
		mSavedView = savedView;
	}
	
	/**
	 * Serves the footer buttons that setCurrentView wires to this activity after each screen
	 * switch.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnInvite:
			inviteFriend(this);
			break;
			
		case R.id.btnFeedback:
			sendFeedback(this, "Zallalia Feedback");
			break;
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Log.d(TAG, "onCreateDialog");
		// Returns null for any other id, and also when the my-networks screen is not current or
		// was never built.
		if (id == R.id.dlgMyNetworkInfo) {
			if ((mCurrentView == VIEW_MY_NETWORKS) && (mMyNetworksView != null))
				dialog = mMyNetworksView.createInfoDialog(this);
		}
		
		return dialog;
	}

	
	/**
	 * Runs in both onCreate and onResume, so creating or deleting a marker file takes effect at
	 * the next resume.
	 */
	void checkDebug() {
		// Allow for toggling debug mode
		File debug = new File("/sdcard/roamindebug.txt");
		if (debug.exists()) {
			Log.i(TAG, "Debug mode = ON");
			Util.mDebugMode = true;
			Tracker.setDebug(true);
			Log.setDebug(true);
		} else {
			Util.mDebugMode = false;
			Log.setDebug(false);
			Log.i(TAG, "Debug mode = OFF");
		}

		// Allow for using different debug server
		File debugserver = new File("/sdcard/roamindebugserver.txt");
		if (debugserver.exists()) {
			Log.i(TAG, "Debug Server = ON");
			WebService.setDebug(true);
		} else {
			Log.i(TAG, "Debug Server = OFF");
		}
		
	}
	
	
	/**
	 * The exception is not caught here, so it reaches the default uncaught exception handler
	 * installed in onResume; only the debug menu item reaches this method.
	 */
	private void forceClose() {
		throw new NullPointerException();		
	}
		
	/**
	 * Swaps out the currently displayed view given a valid view state. View
	 * state does nothing if the currently displayed view is the same as the
	 * incoming view.
	 * 
	 * @param viewId
	 */
	public void setCurrentView(int viewId) {
        
		// The session check overrides the requested id: setCurrentView(VIEW_MY_NETWORKS) with an
		// expired session ends up building the authentication screen instead.
		if ((mFacebook == null) || !mFacebook.isSessionValid()) {
			Log.i(TAG, "Not logged in, going to Profile");
			
			if (mFacebook == null) {
				Log.d(TAG, "FB null");
			} else {
 			    if (mFacebook.getAccessToken() != null)
			        Log.d(TAG, "authToken exists");
 			    Log.d(TAG, "expires " + mFacebook.getAccessExpires());
			    Log.d(TAG, "current " + System.currentTimeMillis());
			}
			
			viewId = VIEW_AUTHENTICATION;
		}
		
		switch (viewId) {
		case VIEW_MAIN:
			// Each case builds a new screen object only when the state changes, so a repeated call
			// for the current screen keeps the existing instance.
			if (mCurrentView != VIEW_MAIN) {
				mCurrentView = VIEW_MAIN;
		        mMainView = new MainView(this, mViewGroup, mFacebook);
			}
			break;
			
		case VIEW_FRIENDS_NETWORKS:
			if (mCurrentView != VIEW_FRIENDS_NETWORKS) {
				mCurrentView = VIEW_FRIENDS_NETWORKS;
		        mFriendsNetworksView = new FriendsNetworksView(this, mViewGroup, mFacebook);
			}
			break;
			
		case VIEW_MY_NETWORKS:
			if (mCurrentView != VIEW_MY_NETWORKS) {
				mCurrentView = VIEW_MY_NETWORKS;
		        mMyNetworksView = new MyNetworksView(this, mViewGroup, mFacebook);
			}
			break;
			
		case VIEW_AUTHENTICATION:
			if (mCurrentView != VIEW_AUTHENTICATION) {
				mCurrentView = VIEW_AUTHENTICATION;
				mAuthenticationView = new AuthenticationView(this, mViewGroup, mFacebook);
			}
			break;
			
		case VIEW_FRIEND:
			if (mCurrentView != VIEW_FRIEND) {
				mCurrentView = VIEW_FRIEND;
				mFriendView = new FriendView(this, mViewGroup, mFacebook);
			}
			break;

		// An unknown id leaves both the state and the displayed screen unchanged, but the footer
		// buttons are still wired below.
		default:
			Log.e(TAG, "Invalid viewId: " + viewId);
			break;
		}
		
		// Hook up the global footer buttons of the current view
		Button btnInvite = (Button) findViewById(R.id.btnInvite);
		btnInvite.setOnClickListener(this);
		
		Button btnFeedback = (Button) findViewById(R.id.btnFeedback);
		btnFeedback.setOnClickListener(this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int order = 0;
		// The menu is rebuilt on each preparation so it reflects the screen that is current at
		// that moment.
		menu.clear();

		if (mCurrentView != VIEW_MAIN)
			menu.add(0, getResources().getInteger(R.integer.menuid_home), order, "Home").setIcon(R.drawable.ic_menu_home);

		menu.add(0, getResources().getInteger(R.integer.menuid_invite), order, "Invite").setIcon(R.drawable.ic_menu_invite);
        
		menu.add(0, getResources().getInteger(R.integer.menuid_bug), order, "Report Bug").setIcon(R.drawable.ic_menu_bug);
		
		if (Util.mDebugMode) {
		    menu.add(0, getResources().getInteger(R.integer.menuid_forceclose), order, "!!Force Close!!");
		    menu.add(0, getResources().getInteger(R.integer.menuid_intromessage), order, "Show Intro");
		}
		
        // Each screen appends its own items after the global ones; the authentication screen adds
        // none.
        switch (mCurrentView) {
        	case VIEW_MAIN:
        		if (mMainView != null)
        			mMainView.prepareMenu(menu);
        		break;
        		
        	case VIEW_FRIENDS_NETWORKS:
        		if (mFriendsNetworksView != null)
        			mFriendsNetworksView.prepareMenu(menu);
        		break;

        	case VIEW_MY_NETWORKS:
        		if (mMyNetworksView != null)
        			mMyNetworksView.prepareMenu(menu);
        		break;

        	case VIEW_AUTHENTICATION:
        		break;
        		
        	case VIEW_FRIEND:
        		if (mFriendView != null)
        			mFriendView.prepareMenu(menu);
        		break;

        	default:
        		Log.e(TAG, "Invalid current view: " + mCurrentView);
        		break;
        }

		return true; 
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
		// Global items are checked first. Home does not return: after switching to the main screen
		// the item falls through and is also passed to that screen's optionsItemSelected.
		if (item.getItemId() == getResources().getInteger(R.integer.menuid_home)) {
			setCurrentView(ZallaliaActivity.VIEW_MAIN);
		} else if (item.getItemId() == getResources().getInteger(R.integer.menuid_invite)) {
			inviteFriend(this);
            return true;
		} else if (item.getItemId() == getResources().getInteger(R.integer.menuid_bug)) {
			Feedback fb = new Feedback(this);
			fb.sendFeedback(true, "*BUG REPORT*");
			return true;
		} else if (item.getItemId() == getResources().getInteger(R.integer.menuid_forceclose)) {
			forceClose();
			return true;
		} else if (item.getItemId() == getResources().getInteger(R.integer.menuid_intromessage)) {
			IntroMessage.show(this, getString(R.string.txtSplashVersion), true);
			return true;
		}
		

    	// Returns true for every screen state that has an object to forward to, whether or not
    	// that object handled the item; the authentication state reaches the default branch and
    	// returns false.
    	switch (mCurrentView) {
    		case VIEW_MAIN:
    			if (mMainView != null)
	    			mMainView.optionsItemSelected(item);
	    		return true;
	    		
	    	case VIEW_FRIENDS_NETWORKS:
	    		if (mFriendsNetworksView != null)
		    		mFriendsNetworksView.optionsItemSelected(item);
	    		return true;

	    	case VIEW_MY_NETWORKS:
	    		if (mMyNetworksView != null)
	    			mMyNetworksView.optionsItemSelected(item);
	    		return true;
	    		
    		case VIEW_FRIEND:
    			if (mFriendView != null)
	    			mFriendView.optionsItemSelected(item);
	    		return true;
	    		
	    	default:
	    		Log.e(TAG, "Invalid view " + mCurrentView);
	    		return false;
    	}

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Back is consumed on key down for the inner screens, so the framework does not act on it;
		// the navigation itself happens in onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        switch (mCurrentView) {
	            case VIEW_FRIENDS_NETWORKS:
	                handled = true;
	                break;
	
	            case VIEW_MY_NETWORKS:
	                handled = true;
	                break;
	            
	            case VIEW_AUTHENTICATION:
		            handled = true;
		            break;
	            
	            case VIEW_FRIEND:
		            handled = true;
		            break;
		            
	            default:
	                handled = super.onKeyDown(keyCode, event);
	        }
	    } else {
	    	handled = super.onKeyDown(keyCode, event);
	    }
		
		return handled;
	}
    
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// From friends' or my networks, the first call goes to main, then the shared branch
    		// runs. With a valid session its call to main is a no-op, since main is already
    		// current; with an invalid session the first call routes to authentication and
    		// finish() closes the activity.
    		switch (mCurrentView) {
    		case VIEW_FRIENDS_NETWORKS:
    		case VIEW_MY_NETWORKS:
    			setCurrentView(ZallaliaActivity.VIEW_MAIN);
    			// fall through
    		case VIEW_AUTHENTICATION:
    			if ((mFacebook != null) && (mFacebook.isSessionValid() == false))
    				finish();
    			else
        			setCurrentView(ZallaliaActivity.VIEW_MAIN);
    			
    			handled = true;
    			break;
    		// Back from the friend screen returns to the list it was opened from rather than to
    		// main.
    		case VIEW_FRIEND:
    			setCurrentView(ZallaliaActivity.VIEW_FRIENDS_NETWORKS);
    			handled = true;
    			break;
    		default:
    			handled = super.onKeyUp(keyCode, event);
    		}
        } else {
    		handled = super.onKeyUp(keyCode, event);
        }
        
    	return handled;
    }

    
	/**
	 * Returns the friend selected in the friends' networks view.
	 * 
	 * @return the selected friend, or null if that view does not exist
	 */
	public String getSelectedFriend() {
	    // Reads the friends' networks screen even when another screen is current, so the value is
	    // that screen's last selection.
	    String rc = null;
	    
	    if (mFriendsNetworksView != null) {
	    	rc = mFriendsNetworksView.getSelectedFriend();
	    } else {
	    	Log.e(TAG, "Error retrieving selected friend data");
	    }
	    
	    return rc;
	}

	// Actual main menu functions
	
	private void inviteWallPost(Context context) {
		FacebookService.optionalWallPost(this,
				getString(R.string.txtWallPostInviteUserMessage),
				getString(R.string.txtWallPostInviteMessage),
				getString(R.string.txtWallPostInviteDetails),
				getString(R.string.txtWallPostInviteUrl));
	}

	private void inviteMessaging(Context context) {
		// Shares the invite URI as plain text through the system chooser, so any app that accepts
		// ACTION_SEND with text can be picked.
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
    	share.setType("text/plain");
    	share.putExtra(Intent.EXTRA_SUBJECT, "Zallalia Wifi");
    	String uri = context.getString(R.string.uriInviteFriend);
    	share.putExtra(Intent.EXTRA_TEXT, uri);

    	context.startActivity(Intent.createChooser(share, "Share using:"));
	}

	
	public void inviteFriend(final Context context) {
		Tracker.trackPageView("/Invite");

		// Builds a separate Facebook instance from the stored session instead of using mFacebook,
		// so this method only depends on what SessionStore holds.
		Facebook facebook = new Facebook(ID.getId(Util.mDebugMode));
		SessionStore.restore(facebook, context);

		if (facebook.isSessionValid()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Not cancelable and offering no negative button, the dialog can only be closed by
			// choosing one of the two invite channels.
			builder.setMessage("How would you like to invite?")
					.setCancelable(false)
					.setPositiveButton("Facebook Wall",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									inviteWallPost(context);
								}
							})
					.setNeutralButton("Messaging",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									inviteMessaging(context);
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			inviteMessaging(context);
		}
		
	}

	public void sendFeedback(Context context, String subject) {
		Feedback feedback = new Feedback(context);
		feedback.sendFeedback(false, subject);
	}
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i(TAG, "onActivityResult");
        // This runs before onResume, so mFacebook is the instance from the previous resume. The
        // SDK needs the result to finish its login flow. A recreated activity has none yet, and
        // no login of its own to finish.
        if (mFacebook != null)
            mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
}
