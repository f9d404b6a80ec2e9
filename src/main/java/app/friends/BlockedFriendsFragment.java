/*
 * Blocked-users page of FriendsActivity. refreshList posts through the activity's request queue,
 * and readBlocked turns the reply into MediaItems kept in allBlocked. applySearch copies the
 * matching items into shown, the list the adapter draws, and refreshes the empty-state panel.
 * search, onAvatarLoaded and resetList all end in applySearch or an adapter refresh. clearList
 * detaches the adapter and resetList attaches it again before reloading.
 */
package app.friends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.adapter.FriendsBlockedAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.MediaItem;
import app.util.SoundPlayer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.zalbetec.R;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.InitActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First page of FriendsActivity: the users this user has blocked, from the server's blocked list.
 * A row can open a chat with the user or lift the block (FriendsBlockedAdapter, through the
 * activity).
 *
 * Each row is a MediaItem: title the avatar JSON, subtitle the user id, code the nick, url the
 * Facebook id (empty when none), photo the drawn avatar, thumbnail the Facebook picture.
 */
public class BlockedFriendsFragment extends Fragment implements View.OnClickListener {

	private ListView blockedList;
	private RelativeLayout noBlockedLayout;
	private Button backButton;
	private FriendsBlockedAdapter blockedAdapter;
	/**
	 * Every blocked user of the last reply; shown holds those that match the search.
	 */
	private ArrayList<MediaItem> allBlocked = new ArrayList<MediaItem>();
	/**
	 * Is the very list handed to the adapter, so it is cleared and refilled in place and never
	 * reassigned.
	 */
	private ArrayList<MediaItem> shown = new ArrayList<MediaItem>();
	private String query = "";

	public static BlockedFriendsFragment newInstance() {
		return new BlockedFriendsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_friends_blocked, container, false);

		blockedList = (ListView) view.findViewById(R.id.lvBlockedFriends);
		noBlockedLayout = (RelativeLayout) view.findViewById(R.id.rlNoBlocked);
		backButton = (Button) view.findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		noBlockedLayout.setVisibility(View.GONE);

		blockedAdapter = new FriendsBlockedAdapter(getActivity(), shown);
		blockedList.setAdapter(blockedAdapter);

		// Every time the view is created the list is asked for again.
		refreshList();
		return view;
	}

	@Override
	public void onClick(View v) {
		Activity activity = getActivity();
		// Only the back button is handled; it plays the button sound before going back.
		if (activity != null && v.getId() == backButton.getId()) {
			SoundPlayer.playSound(activity, R.raw.btn_generico);
			activity.onBackPressed();
		}
	}

	/**
	 * Asks the server for the blocked users; the rows shown stay until the reply replaces them.
	 */
	public void refreshList() {
		Activity activity = getActivity();
		// The request needs FriendsActivity's queue, so under any other activity nothing loads.
		if (activity == null || !(activity instanceof FriendsActivity)) {
			return;
		}

		String[] user = new AppDatabase(activity).getUserIdAndToken();
		String url = AppUrls.getBlockedListUrl() + user[0] + "/" + user[1];

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Read again because the fragment may be detached when the reply arrives;
						// then the reply is dropped.
						Activity activity = getActivity();
						if (activity == null) {
							return;
						}
						try {
							JSONObject json = new JSONObject(response);
							String error = json.getString("error");
							if (error.equals("0")) {
								// A missing "blocked" array arrives as null and leaves the list
								// empty.
								readBlocked(json.optJSONArray("blocked"));
							}
							else if (error.equals("1") || error.equals("2") || error.equals("3")) {
								Intent intent = new Intent(activity.getApplicationContext(), InitActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.putExtra("LOGOUT", true);
								// Codes 1 to 3 log out: the new task clears the back stack and
								// LOGOUT marks the reason.
								startActivity(intent);
								activity.finish();
							}
							else {
								// Any other code: nobody is blocked.
								readBlocked(null);
							}
						}
						catch (JSONException e) {
							// On a bad reply the rows shown before stay.
							Log.e("BlockedFriends", "Bad blocked list reply", e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("BlockedFriends", "No blocked list: " + error);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return new HashMap<String, String>();
			}
		};
		// Tagging with the activity lets all its requests be cancelled together by that tag.
		request.setTag(activity);
		// 30 s timeout and no retries.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
		request.setShouldCache(false);
		((FriendsActivity) activity).getRequestQueue().add(request);
	}

	private void readBlocked(JSONArray blocked) {
		allBlocked.clear();
		if (blocked != null) {
			for (int i = 0; i < blocked.length(); i++) {
				JSONObject entry = blocked.optJSONObject(i);
				// Entries that are not objects or lack "userID" are skipped, so a row always has a
				// user id.
				if (entry == null || !entry.has("userID")) {
					continue;
				}
				JSONObject avatar = entry.optJSONObject("avatar");
				// A missing avatar becomes "{}", so the title is always parseable JSON; absent
				// nick or external id give the empty string.
				allBlocked.add(new MediaItem(avatar == null ? "{}" : avatar.toString(), entry.optString("userID"),
						entry.optString("nick"), entry.optString("facebookID"), "", true, true));
			}
		}
		applySearch();
	}

	private void applySearch() {
		shown.clear();
		// Case is ignored on both sides: query "Ana" matches nick "mariana".
		String wanted = query.toLowerCase();
		for (MediaItem item : allBlocked) {
			if (wanted.equals("") || (item.getCode() != null && item.getCode().toLowerCase().contains(wanted))) {
				shown.add(item);
			}
		}
		if (noBlockedLayout != null) {
			// The empty-state panel depends on allBlocked, not shown, so a search with no match
			// shows an empty list without it.
			noBlockedLayout.setVisibility(allBlocked.isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (blockedAdapter != null) {
			blockedAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows only the blocked users whose nick contains query (any case); an empty query shows
	 * them all.
	 */
	public void search(String query) {
		this.query = query == null ? "" : query;
		applySearch();
	}

	/**
	 * FacebookProfileLoader's picture of a blocked user, keyed by the Facebook id.
	 */
	public void onAvatarLoaded(String facebookId, String name, String link, Bitmap picture, boolean refreshed,
							   String cacheKey) {
		for (MediaItem item : allBlocked) {
			// Every item with that id gets the picture; a null id matches none.
			if (facebookId != null && facebookId.equals(item.getUrl())) {
				item.setThumbnail(picture);
			}
		}
		if (blockedAdapter != null) {
			blockedAdapter.notifyDataSetChanged();
		}
	}

	public void clearList() {
		// Detached here; resetList attaches the same adapter again before it reloads.
		if (blockedList != null) blockedList.setAdapter(null);
		allBlocked.clear();
		shown.clear();
	}

	/**
	 * Empties the page and loads it again from the server.
	 */
	public void resetList() {
		allBlocked.clear();
		query = "";
		// Clears the rows and resets the search before the reply comes, so the empty-state panel
		// shows meanwhile.
		applySearch();
		if (blockedList != null && blockedList.getAdapter() == null) {
			blockedList.setAdapter(blockedAdapter);
		}
		refreshList();
	}
}
