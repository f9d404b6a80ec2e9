/*
 * Shows either the user's chat list or one conversation, both drawn by the single ChatFragment
 * page of the ViewPager, while this activity passes row taps, avatar results, profile results and
 * activity results on to the adapter or the fragment. The static isPaused flag goes false on
 * resume and true on pause, so other code can tell whether a chat screen is in front. Erasing a
 * conversation first opens a confirm dialog; its result starts a POST on a Volley queue that is
 * created on first use. Each request carries this activity as its tag, so onDestroy can cancel all
 * of them.
 */
package com.zalbetec.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.zalbetec.R;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatPagerAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.limits.ChatHostActivity;
import app.model.CommentViewModel;
import app.util.SoundPlayer;

import chat.ChatFragment;

/**
 * Chats: the list of the user's conversations, or one conversation when started with
 * PARTICIPANT_ID (from the list, the people search, or a chat notification). Both are the one page
 * of ChatPagerAdapter, a chat.ChatFragment that picks its mode from isChatEnabled().
 *
 * Extras: AVATAR (own avatar JSON), chatID, PARTICIPANT_ID, PARTICIPANT_NICK, PARTICIPANT_AVATAR,
 * FACEBOOK_ID, BLOCKED or blocked, numCommentsNotSeen, delayedTransition, enabledChats (read by
 * the fragment). A conversation returns 23 with "block" when the block state changed.
 */
public class ChatActivity extends ChatHostActivity {

	/**
	 * True while no chat screen is in front; the notification services then post a system
	 * notification instead of leaving the message to the open chat.
	 */
	public static boolean isPaused = true;

	/**
	 * Identifies the confirm dialog's result in onActivityResult; it must differ from 0 and 31,
	 * whose results are handed on to the fragment.
	 */
	private static final int REQUEST_ERASE_CHAT = 40;

	private ViewPager pager;
	private ChatPagerAdapter pagerAdapter;
	private RequestQueue requestQueue;

	/**
	 * Chats in the last list reply that could be shown; counts down for each one that fails to
	 * parse.
	 */
	private int chatsCount = 0;
	/**
	 * Keeps the user chosen in confirmDelete until the dialog returns, because the dialog's result
	 * carries no id.
	 */
	private String eraseUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// The shared avatar and nick of the opened conversation are animated in once the fragment
		// has drawn them (ChatFragment starts the postponed transition).
		if (getIntent().getBooleanExtra("delayedTransition", false)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			postponeEnterTransition();
		}

		pager = (ViewPager) findViewById(R.id.vpChat);
		pagerAdapter = new ChatPagerAdapter(this, getSupportFragmentManager(), false);
		pager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;

		// Back from a conversation or the search: the list shows the latest chats again, from the
		// server when something may have changed there, from the stored copy otherwise.
		if (!isChatEnabled()) {
			if (isRefreshPending()) {
				pagerAdapter.setLoading(true);
			}
			else if (isDirectChat()) {
				pagerAdapter.setLoading(false);
			}
		}
		// Both flags are cleared on every resume, so a later resume reloads only if something sets
		// them again.
		setRefreshPending(false);
		setDirectChat(false);
	}

	@Override
	protected void onPause() {
		isPaused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the reload loop and the notification receiver of the fragment.
		if (pagerAdapter != null) {
			pagerAdapter.refresh();
		}
		if (requestQueue != null) {
			// Matches the tag set on each request in eraseChat, so no reply callback runs against
			// a destroyed activity.
			requestQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		ChatFragment fragment = getChatFragment();
		// The blocked chats overlay closes first.
		if (fragment != null && fragment.hideBlockedOverlay()) {
			return;
		}
		SoundPlayer.playSound(this, R.raw.popup_out);
		super.onBackPressed();
	}

	/**
	 * Returns the first attached ChatFragment, or null before the pager has added it or after it
	 * is gone, which is why every caller checks for null.
	 */
	private ChatFragment getChatFragment() {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ChatFragment) {
				return (ChatFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * The queue is created only on the first erase, so onDestroy has to allow for a null queue.
	 */
	private RequestQueue getRequestQueue() {
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(this);
		return requestQueue;
	}

	@Override
	public void loadChat(String participantId, boolean fullLoad) {
		ChatFragment fragment = getChatFragment();
		if (fragment != null) {
			// The fragment needs this activity as host and the chat id held by ChatHostActivity to
			// load the messages.
			fragment.loadChat(participantId, fullLoad, this, getChatId());
		}
	}

	public void setChatsCount(int count) {
		chatsCount = count;
	}

	/**
	 * For example, if the count is set to 5 and two chats fail to parse, the log reports 3 left.
	 */
	public void onChatParseFailed() {
		chatsCount--;
		Log.e("Chat", "A chat could not be read, " + chatsCount + " left");
	}

	/**
	 * A row of the list was tapped: the fragment opens that conversation.
	 */
	public void loadAvatar(CommentViewModel item, int position, ImageView avatar, TextView nick) {
		pagerAdapter.bindItem(item, position, avatar, nick);
	}

	/**
	 * AvatarBackground finished drawing the avatar of a row.
	 */
	public void applyAvatar(CommentViewModel item, Bitmap avatar, Activity activity) {
		pagerAdapter.setChatInfo(item, avatar, activity);
	}

	/**
	 * FacebookProfileLoader's answer for a participant who signed in with Facebook.
	 */
	public void addComment(String userId, String name, String link, Bitmap avatar, String cacheKey, boolean refresh) {
		pagerAdapter.updateHeader(userId, name, link, avatar, refresh, cacheKey);
	}

	/**
	 * Long press on a row of the list: asks before the conversation with that user is erased.
	 */
	public void confirmDelete(String userId, String avatarJson, String nick, String country) {
		eraseUserId = userId;
		Intent intent = new Intent(this, ConfirmDialogActivity.class);
		intent.putExtra("TEXT", getString(R.string.chat_erase_confirm) + " " + nick);
		// The answer comes back through onActivityResult under REQUEST_ERASE_CHAT, where
		// eraseUserId is read.
		startActivityForResult(intent, REQUEST_ERASE_CHAT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_ERASE_CHAT) {
			// -1 is the dialog's OK.
			if (resultCode == -1 && eraseUserId != null) {
				eraseChat(eraseUserId);
			}
			// Cleared for any outcome, including cancel, so a stale id can never be erased by a
			// later result.
			eraseUserId = null;
		}
		else if (requestCode == 0 || requestCode == 31) {
			// The fragment started these from the activity: a conversation opened from the list
			// (0) and the participant popup (31). It handles their results.
			ChatFragment fragment = getChatFragment();
			if (fragment != null) {
				// Results of activities started through this activity arrive here and not in the
				// fragment, so they are passed on by hand.
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Erases the conversation with userId on the server, drops the stored messages and reloads the
	 * list.
	 */
	private void eraseChat(final String userId) {
		final AppDatabase db = new AppDatabase(this);
		String[] user = db.getUserIdAndToken();
		// The path carries the signed-in user's id and token from the database, in that order,
		// while the erased user's id goes in the POST body through getParams.
		String url = AppUrls.getEraseChatUrl() + user[0] + "/" + user[1];
		// Both listeners call stopLoading, so the indicator ends whether the server answers or the
		// request fails.
		setLoading(true);

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						stopLoading();
						try {
							JSONObject json = new JSONObject(response);
							// getString throws if "error" is missing, and the catch below only
							// logs, so the user then sees no message.
							String error = json.getString("error");
							if (error.equals("0")) {
								// Drops the stored messages and clears the saved dates of this
								// conversation and of the list, so the next load of either asks
								// the server instead of reusing the stored copy.
								db.deleteChat(userId);
								db.saveUrlDate("chats" + userId, null);
								db.saveUrlDate("chats0", null);
								db.saveCall("chatOneToOne" + userId, 0, null);
								// Reloads the list now that the erased conversation is gone.
								pagerAdapter.setLoading(true);
							} else if (error.equals("1") || error.equals("2") || error.equals("3")) {
								Intent intent = new Intent(ChatActivity.this, InitActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.putExtra("LOGOUT", true);
								startActivity(intent);
								finish();
							} else {
								Toast.makeText(ChatActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e("ChatActivity", "Bad erase reply", e);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stopLoading();
						Toast.makeText(ChatActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("userID", userId);
				return params;
			}
		};
		request.setTag(this);
		// A 30-second timeout with zero retries, so Volley never sends the erase POST a second
		// time.
		request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
		// Switches off Volley's cache, so every erase reaches the server.
		request.setShouldCache(false);
		getRequestQueue().add(request);
	}
}
