/*
 * Displays the device's configured Wi-Fi networks as a list sorted by signal strength. It lets the
 * user share or unshare each network through WebService, or open an info dialog for it. A refresh
 * runs NetworksManager on a background thread; its listener clones the results and posts
 * mRefreshResults to mHandler, which swaps them into mNetworks and tells MyListAdapter to redraw.
 * Tapping a row asks whether to share or unshare it. Networks that need a key first go through
 * getKeyAndShare, and WEP passphrases through getKeyFromPassphrase, before shareConfig uploads the
 * configuration. Each share, unshare or removal ends by forcing another refresh so the list shows
 * the new state.
 */
package com.zallalia.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.zallalia.util.Log;
import com.zallalia.util.Tracker;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class MyNetworksView extends NetworksView {
	final static String TAG = "MyNetworksView";
	// Manager for the main list
	private MyListAdapter mListData = new MyListAdapter();

	// Master list of our networks
	private ArrayList<NetworkData> mNetworks = new ArrayList<NetworkData>();
	/**
	 * Latest list from the listener, written on the callback's thread and read by mRefreshResults
	 * on the handler thread; it stays null until the first successful update, so mRefreshResults
	 * does nothing before then.
	 */
	private ArrayList<NetworkData> mRefreshResponse = null;

	// UI elements
	private LayoutInflater mInflater;
	private ListView mNetworksList;	
	private WifiManager mWifiManager = null;
	/**
	 * Row index recorded by a long click and read later by createInfoDialog once the activity
	 * shows the dialog.
	 */
	private int mSelectedItemForDialog = 0;
	/**
	 * Message view of the key entry dialog, captured in getKeyAndShare after show(); the radio
	 * buttons rewrite its text to match the chosen input type.
	 */
	private TextView mPassphraseAlertText = null; // text to change based on passphrase selection

	/**
	 * Guards the debug log lines written as if (D); log calls without this check run regardless.
	 */
	final private static boolean D = true;
	
	// Constructor.
	public MyNetworksView(Activity activity, ViewGroup vg, Facebook fb) {
		Tracker.trackPageView("/MyNetworks");
		mActivity = activity;
		mViewGroup = vg;
        mFacebook = fb;

        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                
		// Load and setup the GUI
		mView = mInflater.inflate(R.layout.mynetworks, null);
		// Clears whatever the container held so this view is its only child.
		mViewGroup.removeAllViews();
		mViewGroup.addView(mView);
		
		// Init the UI elements
		mNetworksList = (ListView) mView.findViewById(R.id.listview_mynetworks);
		mStatus = (TextView) mView.findViewById(R.id.txtInstructions);
		mNetworksList.setAdapter(mListData);
		// mNetworks is a new empty list at this point, so this branch always runs and the first
		// refresh is not forced.
		if (mNetworks.size() == 0) {
			setStatus("Refreshing wifi networks list");
			refresh(false);
		}
		
		// Help and info
		setupInfo(mView, mActivity.getString(R.string.uriHelpMyNetworks));
		
		// Handle network list events
		mNetworksList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Remembered before showDialog because createInfoDialog receives no position of
				// its own.
				mSelectedItemForDialog = pos;
				mActivity.showDialog(R.id.dlgMyNetworkInfo);
				return true;
			};
		});
		mNetworksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Copied into a final local so the dialog's button listeners can still read it
				// after this method returns.
				final int selectedItem = pos;
				// Name of the network
				final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mNetworks.get(pos).SSID);
				
				// Share (or unshare)
				final boolean shared = mNetworks.get(pos).shared;
				if (shared) {
					builder.setMessage("Un-share " + mNetworks.get(pos).SSID + "?");
				} else {
					String msg = mActivity.getResources().getString(R.string.txtShareNetwork);
					
					// Networks that need a key get an extra note that one will be asked for.
					if (mNetworks.get(selectedItem).needWpaKey || mNetworks.get(selectedItem).needWepKey) {
						msg += " ";
						msg += mActivity.getString(R.string.txtPasskeyEntryMessage);
					}
					
					builder.setMessage(msg);
				}
				builder.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {	
						// The connection is checked when Yes is pressed, not when the row is
						// tapped, so losing the connection while the dialog is open still blocks
						// sharing.
						if (!NetworksManager.isConnected(mActivity)) {
							postToast("Can only share or un-share while connected to a network");
						} else if (!shared) {
							// Open networks are shared straight from the stored configuration;
							// keyed ones go through getKeyAndShare to collect the secret first.
							if (!mNetworks.get(selectedItem).needWpaKey && !mNetworks.get(selectedItem).needWepKey) {
								WifiConfiguration config = null;
								try {
									config = NetworksManager.getConfigForSSID(mNetworks.get(selectedItem).SSID, mWifiManager);
									if (config != null) {
										shareConfig(config);
										postToast("Sharing " + config.SSID);
									} else {
										postToast("Error sharing config");
										Log.e(TAG, "null config returned");
									}
								} catch (IndexOutOfBoundsException e) {
									// No network to share (out of range)
								}
								
							} else {
								getKeyAndShare(selectedItem);
							}
						} else {
							// Unsharing needs only the SSID; the toast formats it into the
							// txtUnshareMessage resource.
							unshareConfig(mNetworks.get(selectedItem).SSID);
							String toastMsg = String.format(mActivity.getResources().getString(R.string.txtUnshareMessage), 
									mNetworks.get(selectedItem).SSID); 
							postToast(toastMsg);
						}
					}
				})
				.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Tracker.trackEvent("/ShareNoThanks");
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			});
	}
	
	public Dialog createInfoDialog(Context context) {
		Dialog d = null;
		
		NetworkData n = null;
		// A refresh may have replaced the list since the long click, so an index past the end
		// gives a null dialog instead of an exception.
		if (mSelectedItemForDialog < mNetworks.size()) {
			n = mNetworks.get(mSelectedItemForDialog);
		}
		if (n != null) {
			if (D) {Log.d(TAG, "MyNetworkInfo");}
			d = new Dialog(mActivity);
			d.setContentView(R.layout.mynetworkinfo);
			d.setTitle("Network SSID: " + n.SSID);
			
			View v = d.findViewById(R.id.shared);
			ImageView mainIcon = (ImageView)v.findViewById(R.id.imgMainIcon);
			TextView topline = (TextView) v.findViewById(R.id.txtTopline);
			if (n.shared) {
				mainIcon.setVisibility(View.VISIBLE);
				mainIcon.setImageResource(R.drawable.icon_share_on);
				topline.setText("Shared");
			} else if (n.fromFriend) {
				if (n.pic != null) {
					mainIcon.setVisibility(View.VISIBLE);
					mainIcon.setImageBitmap(n.pic);
				} else {
					mainIcon.setVisibility(View.INVISIBLE);
				}
				topline.setText("Shared by " + n.sharedUserName);
			} else {
				mainIcon.setVisibility(View.VISIBLE);
				mainIcon.setImageResource(R.drawable.icon_share_off);
				topline.setText("Not shared");
			}

			v = d.findViewById(R.id.connected);
			mainIcon = (ImageView)v.findViewById(R.id.imgMainIcon);
			topline = (TextView) v.findViewById(R.id.txtTopline);
			// Any positive signalStrength is shown as connected; zero or less is shown as not
			// connected.
			if (n.signalStrength > 0) {
				mainIcon.setImageResource(R.drawable.icon_wifi_on);
				topline.setText("Connected");
			} else {
				mainIcon.setImageResource(R.drawable.icon_wifi_off);
				topline.setText("Not connected");
			}
			
			v = d.findViewById(R.id.security);
			mainIcon = (ImageView)v.findViewById(R.id.imgMainIcon);
			topline = (TextView) v.findViewById(R.id.txtTopline);
			if (n.security == NetworkData.WPA) {
				mainIcon.setVisibility(View.INVISIBLE);
				topline.setText("Secured with WAP");
			} else if (n.security == NetworkData.WEP) {
				mainIcon.setVisibility(View.INVISIBLE);
				topline.setText("Secured with WEP");
			} else {
				mainIcon.setVisibility(View.INVISIBLE);
				topline.setText("Open");
			}

			// Removing the dialog on dismiss makes the activity build a fresh one on the next
			// showDialog, so the next long click shows its own network and not the cached one.
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Log.d(TAG, "dialog dismissed");
					mActivity.removeDialog(R.id.dlgMyNetworkInfo);
				}
			});
		}

		return d;
	}
	
	/**
	 * Offers the 64-bit and 128-bit keys derived from a WEP passphrase and shares whichever one
	 * the user picks. index is the transmit key slot, so the 64-bit entry shows the derived key
	 * for that slot. Choosing 64-bit writes all four derived keys into slots 0 to 3; choosing
	 * 128-bit writes the single key into slot 0 only. Sharing happens inside the click handler,
	 * after the choice is made.
	 */
	private void getKeyFromPassphrase(String passphrase, final int index, final WifiConfiguration config){
		final String keys64[] = new String[4];
		final String key128 = WifiWepPassphrase.getKey128(passphrase);
		WifiWepPassphrase.getKeys64(passphrase, keys64);
		final CharSequence[] items = {"64-bit\nKey: " + keys64[index], 
				"128-bit\nKey: " + key128};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.txtTitleSelectWepKey));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					config.wepKeys[0] = keys64[0]; 
					config.wepKeys[1] = keys64[1]; 
					config.wepKeys[2] = keys64[2]; 
					config.wepKeys[3] = keys64[3]; 
					if (D) Log.d(TAG, "64-bit selected");
				} else if (item == 1) {
					config.wepKeys[0] = key128;
					if (D) Log.d(TAG, "128-bit selected");
				}
				shareConfig(config);
				postToast("Sharing " + config.SSID);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	/**
	 * Asks for the WPA password, or the WEP passphrase or hex key, for row item, stores it in that
	 * network's configuration and shares it. If the network needs neither key, it returns without
	 * showing a dialog. The entered text and the configuration are both read only when Ok is
	 * pressed.
	 */
	private void getKeyAndShare(final int item) {
		// Show the network name
		AlertDialog.Builder entry = new AlertDialog.Builder(mActivity);
		if (mNetworks.get(item).needWpaKey) {
			entry.setTitle(mActivity.getString(R.string.txtTitleEnterPassword));
			entry.setMessage(mActivity.getString(R.string.txtEnterWpa));
		} else if (mNetworks.get(item).needWepKey) {
			entry.setTitle(mActivity.getString(R.string.txtTitleEnterKey));			
			entry.setMessage(mActivity.getString(R.string.txtEnterWepPassphrase));
		} else {
			Log.e(TAG, "Invalid network configuration to get key for");
			return;
		}

		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout holds the text field and the passphrase/hex radio buttons; the radio
		// group stays hidden unless the network is WEP.
		View layout = inflater.inflate(R.layout.wepkeyinput, (ViewGroup)mActivity.findViewById(R.id.dlgWepKeyInput));

		final EditText input = (EditText) layout.findViewById(R.id.txtWepKey);
		final RadioButton selPassphrase = (RadioButton)layout.findViewById(R.id.selPassphrase); 
		selPassphrase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPassphraseAlertText != null) {
					mPassphraseAlertText.setText(mActivity.getString(R.string.txtEnterWepPassphrase));
				}
			}
		});
		final RadioButton selWepKey = (RadioButton)layout.findViewById(R.id.selWepKey); 
		selWepKey.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPassphraseAlertText != null) {
					mPassphraseAlertText.setText(mActivity.getString(R.string.txtEnterWepHex));
				}
			}
		});
		if (mNetworks.get(item).needWepKey) {
			// only show the wep selection options if this is a wep network - we will still get the key for WPA
			RadioGroup grpWepTypeSelection = (RadioGroup)layout.findViewById(R.id.grpWepTypeSelection);
			grpWepTypeSelection.setVisibility(View.VISIBLE);
		}
		
		entry.setView(layout);
		
		entry.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString(); 
				Log.d(TAG, "wepKey entered, length " + value.length());
				
				final WifiConfiguration config = NetworksManager.getConfigForSSID(mNetworks.get(item).SSID, mWifiManager);
				if (config == null) {
					postToast("Error sharing config");
					Log.e(TAG, "null config returned");
				} else {
					// Add the passkey the network config
					if (mNetworks.get(item).needWpaKey) {
						// WPA takes the entered text as the pre-shared key exactly as typed.
						config.preSharedKey = value;
					} else if (mNetworks.get(item).needWepKey) {

						// get the tx key index break out early if we are having troubles
						int index = 0; 
						// The transmit key index picks the slot to fill: wepTxKeyIndex 2 gives
						// slot 2, while 4 or more falls back to slot 0.
						if (config.wepTxKeyIndex < 4) {
							index = config.wepTxKeyIndex;
						}
						if (config.wepKeys != null && config.wepKeys.length > 0) {
							if (config.wepKeys.length > index) {
								// if it's a passphrase
								if (selPassphrase.isChecked()) {
									if (value == null || value.length() == 0) {
										postToast("Must enter passphrase to share, please click network to share again.");
										value = null;
									} else {
										// Sharing is handed to the chooser in
										// getKeyFromPassphrase, so value is cleared to stop the
										// share below from also running.
										getKeyFromPassphrase(value, index, config);
										value = null;
									}
								} else {
									if (value == null) {
										postToast("Must enter passphrase to share, please press network to share again.");
										value = null;
									} else if (value.length() == 10 ||
											value.length() == 26) {
										// Lengths 10 and 26 match the hex digit counts of 64-bit
										// and 128-bit WEP keys; a 26-character entry, for example,
										// is stored as typed in the chosen slot.
										config.wepKeys[index] = value;
									} else {
										postToast("Valid WEP keys contain 10 or 26 hex digits. To share, please press network to share again.");
										value = null;
									}
								}
							} else {
								Log.e(TAG, "Invalid wepKeyIndex");
							}
						} else {
							Log.e(TAG, "Invalid WEP config");
						}
					}
					// value doubles as the go-ahead flag, and every rejected or deferred path
					// above sets it to null. WPA always reaches the share. A WEP network whose key
					// array or index fails the checks keeps its value and is shared with its
					// configuration unchanged.
					if (value != null) {
						shareConfig(config);
						postToast("Sharing " + config.SSID);
					} else {
						Log.d(TAG, "No config to share here, probably needs a passphrase");
					}
				}
			}
		});

		entry.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}   
		});

		AlertDialog dialog = entry.show();
		
		// find the textview that is showing the message
		mPassphraseAlertText = (TextView)dialog.findViewById(android.R.id.message);
		if (mPassphraseAlertText == null) {
			Log.e(TAG, "null textview");
		} else {
			Log.d(TAG, "got textview");
		}
	}
	
	/**
	 * Starts one background refresh at a time; a call made while mRefreshPending is set is
	 * ignored, even if its force differs. mSetRefreshProgress is posted before and after so the
	 * progress display follows the flag. force is passed on to NetworksManager.getNetworks, and
	 * results arrive through mNetworksListener, not from this method.
	 */
	private void refresh(final boolean force) {
		if (!mRefreshPending) {
			mRefreshPending = true;
			setStatus("Refreshing configured networks...");
			mHandler.post(mSetRefreshProgress);
			Thread t = new Thread() {
				public void run() {
					// get updated network info
					NetworksManager.updateConnectivityStatus(mActivity);
					NetworksManager.getNetworks(mNetworksListener, getFacebookId(), force, 
							mActivity, mWifiManager);
					// Cleared after getNetworks returns, whether or not the listener reported
					// results.
					mRefreshPending = false;
					mHandler.post(mSetRefreshProgress);
				}
			};
			t.start();
		}	
	}
	
	/**
	 * Runs on mHandler's thread. It replaces the whole list and sorts it strongest first before
	 * the adapter redraws; a null response leaves the list as it was.
	 */
	final Runnable mRefreshResults = new Runnable() {
		public void run() {
			if (mRefreshResponse != null) {
				mNetworks = mRefreshResponse;
				Collections.sort(mNetworks);
				mListData.notifyDataSetChanged();
				if (mNetworks.size() > 0) {
					setStatus("Currently configured networks");
				} else {
					setStatus("No currently configured networks (is wifi enabled?)");
				}
			}
		}
	};
	
	public WebService.NetworkUpdateListener mNetworksListener = new WebService.NetworkUpdateListener() {
		public void updateNetworks(ArrayList<NetworkData> results) {
			if (results != null) {
				// Cloned so later changes the caller makes to its own list do not reach the
				// displayed one; the clone is shallow, so the NetworkData objects themselves are
				// shared.
				mRefreshResponse = (ArrayList<NetworkData>) results.clone();
    	        mHandler.post(mRefreshResults);
			} else {
				Log.e(TAG, "Invalid results");
			}
		}
		public void updateFriends(ArrayList<FriendData> results) {
		}
		@Override
		public void error() {
			// Only a toast is shown; the list and the pending flag are left to the refresh thread.
			postToast("Sorry :-( Error contacting Zallalia server. Please try again by pressing refresh from menu.");
		}		
	};	

	/**
	 * Static, so at most one share started here runs across every instance of this view; a share
	 * requested while one is running is dropped without notice.
	 */
	private static boolean mShareConfigPending = false;
	private void shareConfig(final WifiConfiguration config) {
		if (!mShareConfigPending) {
			mShareConfigPending = true;
			Thread t = new Thread() {
				public void run() {
					if (config != null) {
						// The configuration is serialized to JSON and uploaded under the id from
						// getFacebookId().
						JSONObject newConfig = WifiConfigSerialize.packConfig(config);
						String userId = getFacebookId();
						Log.d(TAG, "Adding: ");
						Log.d(TAG, "   ID: " + userId);
						Log.d(TAG, "   SSID: " + config.SSID);
						WebService.addConfig(userId, newConfig);
						Tracker.trackEvent("/Share");
						// The optional wall post works with the activity's UI, so it is posted to
						// mHandler instead of running on this worker thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								FacebookService.optionalWallPost(mActivity, 
										mActivity.getString(R.string.txtWallPostShareUserMessage), 
										mActivity.getString(R.string.txtWallPostShareMessage), 
										mActivity.getString(R.string.txtWallPostShareDetails),
										mActivity.getString(R.string.txtWallPostShareUrl));
							}
						});
					} else {
						postToast("Problem accessing wifi configuration to share");
					}
					// Forced so the list picks up the new shared state; the pending flag is
					// cleared only after the refresh is started.
					refresh(true);
					mShareConfigPending = false;
				}
			};
			t.start();
		}
	}

	/**
	 * Static like the share flag, so only one unshare runs at a time across instances.
	 */
	private static boolean mUnShareConfigPending = false;
	private void unshareConfig(final String ssid) {
		if (!mUnShareConfigPending){
			mUnShareConfigPending = true;
			Thread t = new Thread() {
				public void run() {
					String userId = getFacebookId();
					Log.d(TAG, "Unsharing: ");
					Log.d(TAG, "   ID: " + userId);
					Log.d(TAG, "   SSID: " + ssid);
					postToast("Unsharing: " + ssid);				
					WebService.removeConfig(userId, ssid);
					Tracker.trackEvent("/UnShare");
					refresh(true);
					mUnShareConfigPending = false;
				}
			};
			t.start();
		}
	}
	
	private static boolean mRemoveConfigPending = false;
	/**
	 * Deletes the configuration from the device only, not from the server, then forces a refresh;
	 * a second call while one is running is ignored.
	 */
	private void removeConfig(final String ssid) {
		if (!mRemoveConfigPending){
			mRemoveConfigPending = true;
			Thread t = new Thread() {
				public void run() {
					Log.d(TAG, "Removing: ");
					Log.d(TAG, "   SSID: " + ssid);

					// Remove the configuration locally
					WifiConfigSerialize.removeConfigLocally(mWifiManager, ssid);
					
					refresh(true);
					mRemoveConfigPending = false;
				}
			};
			t.start();
		}
	}

	// Menu creation and handling
	public boolean prepareMenu(Menu menu) {
		// The item id comes from an integer resource so optionsItemSelected can match against the
		// same value.
		menu.add(0, mActivity.getResources().getInteger(R.integer.menuid_refresh), 0, "Refresh")
			.setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
	public boolean optionsItemSelected(MenuItem item) {
		// Any other id is only logged; true is returned either way, marking the item as handled.
		if (item.getItemId() == mActivity.getResources().getInteger(R.integer.menuid_refresh)) {
			refresh(true);
		} else {
			Log.e(TAG, "Invalid menu item " + item.getItemId());
		}
		return true;
	}
	
	/**
	 * Reads mNetworks on every call, so swapping the list in mRefreshResults and calling
	 * notifyDataSetChanged is enough to redraw.
	 */
	class MyListAdapter extends BaseAdapter {
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public int getCount() {
			return mNetworks.size();
		}

		@Override
		public Object getItem(int pos) {
			// Positions past the end return null instead of throwing.
			return pos < mNetworks.size()? mNetworks.get(pos) : null;
		}

		@Override
		public long getItemId(int pos) {
			// Ids are positions, which change whenever the list is re-sorted; that is why
			// hasStableIds returns false.
			return pos;
		}

		@Override
		public int getItemViewType(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every branch below sets the icons, so nothing carries
			// over from the row's previous network.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_text, parent, false);
			}
			
			TextView topLine = (TextView) convertView.findViewById(R.id.txtTopline);
			ImageView mainIcon = (ImageView) convertView.findViewById(R.id.imgMainIcon);
			ImageView subIcon = (ImageView) convertView.findViewById(R.id.imgSubIcon);
			
			topLine.setText(mNetworks.get(pos).SSID);
			// A friend's network shows that friend's picture even if it is also shared; the info
			// dialog checks shared first instead.
			if (mNetworks.get(pos).fromFriend) {
				if (mNetworks.get(pos).pic != null) {
					mainIcon.setVisibility(View.VISIBLE);
					mainIcon.setImageBitmap(mNetworks.get(pos).pic);
				} else {
					mainIcon.setVisibility(View.INVISIBLE);
				}
			} else if (mNetworks.get(pos).shared) {
				mainIcon.setVisibility(View.VISIBLE);
				mainIcon.setImageResource(R.drawable.icon_share_on);
			} else {
				mainIcon.setVisibility(View.VISIBLE);
				mainIcon.setImageResource(R.drawable.icon_share_off);
			}
			
			subIcon.setVisibility(View.VISIBLE);
			if (mNetworks.get(pos).signalStrength > 0) {
				subIcon.setImageResource(R.drawable.icon_wifi_on);
			} else {
				subIcon.setImageResource(R.drawable.icon_wifi_off);
			}
			
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return mNetworks.size() == 0;
		}
	}
	
}
