/*
 * Fetches the user's friends through the async Facebook runner and shows their names in a list.
 * Tapping a row opens the apprequests dialog addressed to that friend's id. mFriendIds and the
 * adapter's rows are filled together in the same order, so a row's position is also the index of
 * its id.
 */
package com.branotro.facebook;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.branotro.Application;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the user's Facebook friends; picking one sends that friend an invitation to the game.
 */
public class FriendsList extends ListActivity {
	private static final String TAG = "FriendsList";
	private static final String INVITE_MESSAGE = "Come and play with me!";

	private final ArrayList<String> mFriendIds = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(mAdapter);
		Application.async_fb_runner.request("me/friends", new AsyncFacebookRunner.RequestListener() {
			public void onComplete(String response) {
				try {
					final JSONArray friends = new JSONObject(response).getJSONArray("data");
					// The adapter is changed only on the UI thread. Adding the ids in the same
					// runnable keeps them aligned with the visible rows.
					runOnUiThread(new Runnable() {
						public void run() {
							for (int i = 0; i < friends.length(); i++) {
								JSONObject friend = friends.optJSONObject(i);
								mFriendIds.add(friend.optString("id"));
								mAdapter.add(friend.optString("name"));
							}
						}
					});
				} catch (JSONException e) {
					// A reply that is not JSON or has no data array leaves the list empty.
					Log.e(TAG, "Friends not read: " + response, e);
				}
			}

			public void onIOException(IOException e) {
				Log.e(TAG, "Friends not fetched", e);
			}
		});
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Bundle parameters = new Bundle();
		// position indexes mFriendIds because both lists grew together, one entry per friend.
		parameters.putString("to", mFriendIds.get(position));
		parameters.putString("message", INVITE_MESSAGE);
		Application.facebook.dialog(this, "apprequests", parameters, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				Toast.makeText(FriendsList.this, "Invitation sent", Toast.LENGTH_SHORT).show();
			}

			public void onFacebookError(FacebookError e) {
				Toast.makeText(FriendsList.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}

			public void onError(DialogError e) {
				Toast.makeText(FriendsList.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}

			public void onCancel() {
			}
		});
	}
}
