/*
 * Lists the user's friends who share wifi networks and lets a tap either add a friend's in-range
 * network config or open that friend's detail view. The constructor inflates the layout, attaches
 * the adapter and starts a refresh. The refresh runs on a background thread that calls
 * NetworksManager. Friend results come back through mNetworksListener, are parked in
 * mRefreshResponse, and reach the list only when mRefreshResults runs via mHandler. The adapter
 * reads mFriends directly, and a successful config add triggers a forced refresh.
 */
package com.zallalia.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.zallalia.util.Log;
import com.zallalia.util.Tracker;
import com.zallalia.util.Util;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class FriendsNetworksView extends NetworksView {

	static final String TAG = "FriendsNetworksView";
	private ListView mFriendsList;
	private LayoutInflater mInflater;
	private FriendsListAdapter mListData = new FriendsListAdapter();
	private ArrayList<FriendData> mFriends = new ArrayList<FriendData>();
	/**
	 * Hand-off slot between the updateFriends callback and mRefreshResults; each new response
	 * replaces it before the runnable is posted.
	 */
	private ArrayList<FriendData> mRefreshResponse = null;
	/**
	 * Empty until a row is tapped or "No" is chosen in the dialog; returned by getSelectedFriend.
	 */
	private String mSelectedId = "";

	public FriendsNetworksView(ZallaliaActivity activity, ViewGroup viewGroup,
			Facebook fb) {
		Tracker.trackPageView("/FriendsNetworks");

		mActivity = activity;
		mViewGroup = viewGroup;
		mFacebook = fb;
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = mInflater.inflate(R.layout.friendsnetworks, null);
		// Clears the group so this view replaces whatever was shown there before.
		mViewGroup.removeAllViews();
		mViewGroup.addView(mView);
		mFriendsList = (ListView) mView
				.findViewById(R.id.listview_friends);
		mStatus = (TextView) mView.findViewById(R.id.txtInstructions);
		mFriendsList.setAdapter(mListData);
		// mFriends was just initialised to an empty list, so this is always true here and every
		// construction starts a non-forced refresh.
		if (mFriends.size() == 0) {
			setStatus("Refreshing friends list from network");
			refresh(false);
		}
		setupInfo(mView,
				mActivity.getString(R.string.uriHelpFriendsNetworks));

		mFriendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				boolean connected = false;

				// Guards against a position beyond the current mFriends; such taps are only logged
				// in the else branch.
				if (pos < mFriends.size()) {

					// See if the network is in range and we just need to add a
					// config or if we're already connected.
					if (mFriends.get(pos).inRange) {
						// If a phone config already has the friend's in-range SSID (compared after
						// Util.removeQuotes), the friend counts as connected and the dialog is
						// skipped in favour of the friend view.
						try {
							WifiManager wman = (WifiManager) mActivity
									.getSystemService(Context.WIFI_SERVICE);
							ArrayList<String> networks = NetworksManager
									.getSSIDList(wman.getConfiguredNetworks());
							String ssid = mFriends.get(pos).configs
									.getJSONObject(
											mFriends.get(pos).inRangeConfigIndex)
									.getString("SSID");
							ssid = Util.removeQuotes(ssid);
							if (networks.contains(ssid)) {
								connected = true;
								Log.d(TAG, "Already connected to: "
										+ mFriends.get(pos).name);
							}
						} catch (JSONException e) {
							Log.e(TAG,
									"Problem checking if friend's SSID is in range. pos: "
											+ pos);
							e.printStackTrace();
						}
					}
					// Network is in range, Ask user if it's okay to move to
					// that friends network
					if (mFriends.get(pos).inRange && !connected) {

						// Sets up the dialog box
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						// The buttons act on the friend tapped, even if a refresh replaces mFriends
						// while the dialog shows.
						final FriendData friend = mFriends.get(pos);
						builder.setTitle(mFriends.get(pos).name);
						builder.setMessage("Connect to "
								+ mFriends.get(pos).name + "'s network?");
						builder.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// The add result is reported later through
												// mAddListener.rc, not by this call.
												NetworksManager
														.addConfig(
																friend.inRangeConfigIndex,
																getFacebookId(),
																friend.id,
																mActivity,
																mAddListener,
																mHandler);
												String text = "Connecting to "
														+ friend.name
														+ "'s network";
												Log.d(TAG,
														text
																+ " item: "
																+ friend.inRangeConfigIndex);
												postToast(text);
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												// Declining still records the friend and switches to
												// the friend view, as a tap on a non-in-range friend
												// does.
												setSelectedFriend(friend.id);
												((ZallaliaActivity) mActivity)
														.setCurrentView(ZallaliaActivity.VIEW_FRIEND);
											}
										});
						AlertDialog alert = builder.create();
						alert.show(); // generates the pop up
					} else { // if friend is not in range or already connected
								// to.
						setSelectedFriend(mFriends.get(pos).id);
						((ZallaliaActivity) mActivity)
								.setCurrentView(ZallaliaActivity.VIEW_FRIEND);
					}
				} else {
					Log.e(TAG, "Invalid selection " + pos + " of "
							+ mFriends.size());
				}
			}
		});
	}

	public String getSelectedFriend() {
		return mSelectedId;
	}

	public void setSelectedFriend(String id) {
		mSelectedId = id;
	}

	private void refresh(final boolean force) {
		// Drops any call made while a refresh is running, including a forced one from the menu or
		// from mAddListener.
		if (!mRefreshPending) {
			mRefreshPending = true;
			setStatus("Refreshing friend's networks...");
			Thread t = new Thread() {

				// Runs the network calls off the UI thread; afterwards it clears the pending flag
				// so the next refresh can start, then posts a progress update.
				public void run() {
					NetworksManager.updateConnectivityStatus(mActivity);
					refreshFriendsList(force);
					mRefreshPending = false;
					mHandler.post(mSetRefreshProgress);
				}
			};
			t.start();
		}
	}

	/**
	 * force is passed straight through: false on first display, true from the menu and after a
	 * config is added.
	 */
	public void refreshFriendsList(boolean force) {
		NetworksManager.getFriendsNetworks(mNetworksListener, mProgressListener,
				mFacebook.getAccessToken(), force, mActivity);
	}

	public WebService.ProgressListener mProgressListener = new WebService.ProgressListener() {
		public void updateProgress(float primary, float secondary) {
			Log.d(TAG, "updateProgress " + primary + " " + secondary);
			// Each progress report only posts mSetRefreshProgress to the handler.
			mHandler.post(mSetRefreshProgress);
		}
	};

	public WebService.NetworkUpdateListener mNetworksListener = new WebService.NetworkUpdateListener() {

		@Override
		public void updateFriends(ArrayList<FriendData> results) {
			// Null results are logged and ignored, so the shown list stays as it was.
			if (results != null) {
				Log.d(TAG, "UpdateFriends");
				// mFriends itself is replaced only inside mRefreshResults on the handler's thread,
				// never directly in this callback.
				mRefreshResponse = results;
				mHandler.post(mRefreshResults);
			} else
				Log.e(TAG, "Invalid results");
		}

		@Override
		public void updateNetworks(ArrayList<NetworkData> results) {
			// Shouldn't get here
		}

		@Override
		public void error() {
			// Errors only show a toast; the list and status text are left unchanged.
			postToast("Sorry :-( Error contacting Zallalia server. Please try again by pressing refresh from menu.");
		}
	};

	private NetworksManager.ConfigChangeListener mAddListener = new NetworksManager.ConfigChangeListener() {
		public void rc(boolean rc) {
			// On success the list is re-fetched with force so rows reflect the new connection
			// state.
			if (rc) {
				refresh(true);
			} else {
				postToast("Problem adding new network to your phone. Is wifi enabled? Zallalia' can't access your wifi configuration if wifi is disabled.");
			}
		}
	};

	final Runnable mRefreshResults = new Runnable() {
		public void run() {
			// A shallow copy is sorted by FriendData's natural ordering, so a later response
			// replacing mRefreshResponse cannot change what is displayed until this runs again.
			mFriends = (ArrayList<FriendData>) mRefreshResponse.clone();
			Collections.sort(mFriends);
			mListData.notifyDataSetChanged();
			if (mFriends.size() > 0) {
				setStatus("Select friend to add network");
			} else {
				setStatus("Currently no active friends");
			}
		}
	};

	public boolean prepareMenu(Menu menu) {
		menu.add(
				0,
				mActivity.getResources().getInteger(R.integer.menuid_refresh),
				0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	public boolean optionsItemSelected(MenuItem item) {
		// Always returns true, even for an unknown item id.
		if (item.getItemId() == mActivity.getResources().getInteger(
				R.integer.menuid_refresh)) {
			refresh(true);
		} else {
			Log.e(TAG, "Invalid menu item " + item.getItemId());
		}
		return true;
	}

	class FriendsListAdapter extends BaseAdapter {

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
			return mFriends.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end, though getView itself indexes mFriends without this
			// check.
			return (position < mFriends.size()) ? mFriends.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id; hasStableIds is false because sorting can move a friend
			// to another position.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so every field below is set on each call to avoid showing a
			// previous friend's icon or text.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_text_subtext,
						parent, false);
			}

			// Set the name, picture and network info for this friend's row
			FriendData friend = mFriends.get(position);
			// For example, a friend with 3 configs who is not in range shows "3" and, unless
			// sponsored, "3 network shared with you".
			int numNetworks = friend.configs.length();
			final TextView name = (TextView) convertView
					.findViewById(R.id.txtTopline);
			final ImageView pic = (ImageView) convertView
					.findViewById(R.id.imgMainIcon);
			final TextView txtNumber = (TextView) convertView
					.findViewById(R.id.txtNumber);
			final TextView txtBottomline = (TextView) convertView
					.findViewById(R.id.txtBottomline);
			final ImageView subIcon = (ImageView) convertView
					.findViewById(R.id.imgSubIcon);

			name.setText(friend.name);
			pic.setImageBitmap(friend.pic);
			pic.setBackgroundResource(R.drawable.background_photo);
			// Show the wifi icon if in range, otherwise the number of networks
			if (friend.inRange) {
				subIcon.setImageResource(R.drawable.icon_wifi_on);
				subIcon.setVisibility(View.VISIBLE);
				txtNumber.setText("");
				txtNumber.setVisibility(View.GONE);
			} else {
				txtNumber.setText("" + numNetworks);
				txtNumber.setVisibility(View.VISIBLE);
				subIcon.setVisibility(View.GONE);
			}
			
			// Set the line at the bottom
			if (friend.sponsored) {
				txtBottomline.setText(friend.sponsoredMsg);
			} else {
				txtBottomline.setText(numNetworks
						+ " network shared with you");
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
			return mFriends.size() == 0;
		}

	}

}
