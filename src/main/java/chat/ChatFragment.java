package chat;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.chat.ChatListAdapter;
import app.chat.MessageListAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.limits.AvatarImage;
import app.limits.ChatHostActivity;
import app.model.Avatar2;
import app.model.CommentViewModel;
import app.model.MatchDraft;
import app.util.ActivityUtils;
import app.util.AppConstants;
import app.util.AvatarPicker;
import app.util.BitmapCache;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.ChatPoster;
import app.util.DateUtils2;
import app.util.JsonUtils;
import app.util.SoundPlayer;

import com.zalbetec.R;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.FriendSearchActivity;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.common.AvatarBackground;
import com.zalbetec.common.AvatarNoNick;
import com.zalbetec.utilities.customlayouts.HideNavigationEditText;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Implements OnClickListener itself; onCreateView registers this fragment on every clickable view,
 * and onClick tells them apart by view id.
 */
public class ChatFragment extends Fragment implements View.OnClickListener {

	/**
	 * Shared by all instances: onCreateView replaces it with a new ChatReloadRunnable for the
	 * participant being opened, and each run reposts whatever this field holds at that moment, so
	 * the newest runnable carries the cycle on.
	 */
	private static Runnable refreshRunnable;
	/**
	 * Static so the reload cycle outlives a single fragment instance; cancelRefresh and
	 * releaseChatResources remove the runnable from it.
	 */
	private static final UiHandler uiHandler = new UiHandler();
	/**
	 * Milliseconds between reloads of an open conversation, 30 seconds.
	 */
	private static int refreshDelay = 30000;
	/**
	 * Milliseconds the read-receipt Timer waits before ReadReceiptTask marks comments as read.
	 */
	private static int timerDelay = 100;
	private TextView nickView;
	private ListView blockedChatsList;
	private LoadingDialog progressDialog;
	private ChatListAdapter blockedChatsAdapter;
	private RelativeLayout noChatsLayout;
	/**
	 * Rows of the blocked-chats overlay; parseChatPage clears and refills it on every blocked
	 * parse, and each row gets its selected flag set to mark it as blocked.
	 */
	private ArrayList<CommentViewModel> blockedChatItems;
	private LinearLayout noChatsButton;
	/**
	 * Rows read from local storage by dm.getChats; loadChat reads index 0 as comment id, 1 as
	 * "TRUE" for own comments, 2 as nick, 3 as text and 4 as date.
	 */
	private ArrayList<ArrayList<String>> chatRowsData;
	private ScrollView mainScroll;
	/**
	 * Chat rows still waiting for an avatar bitmap; loadNextAvatar takes one per call, so
	 * rendering runs as a chain rather than in parallel.
	 */
	ConcurrentLinkedQueue<CommentViewModel> avatarQueue;
	/**
	 * Same chain for the blocked overlay; loadNextAvatar prefers it while the overlay is visible
	 * or the main queue is empty.
	 */
	ConcurrentLinkedQueue<CommentViewModel> blockedAvatarQueue;
	/**
	 * Created lazily by whichever request runs first and torn down in onDestroy; each request
	 * method checks it for null before use.
	 */
	private RequestQueue requestQueue;
	/**
	 * Set only in the one-to-one mode; null means the list mode, and notificationReceiver picks
	 * its branch from this.
	 */
	private String otherUserId;
	private String otherUserNick;
	private String otherUserLanguage;
	/**
	 * Text of the comment being sent; the send request's getParams reads it when Volley builds the
	 * body, not when the request is queued.
	 */
	private String pendingText;
	/**
	 * Maps a chat id to its current position in chatListItems; parseChatPage and reindexChats keep
	 * it in step after every insert or move.
	 */
	private HashMap<String, Integer> chatIndexMap;
	private int avatarWidth;
	/**
	 * Hash code stored with the cached page, posted as hashCode so the server can answer sameHash;
	 * sent as the text "null" when no page is cached.
	 */
	private Integer lastHash;
	private int avatarHeight;
	/**
	 * Last main-list "chats" array, read by parseChatsLegacy and parseChatsPage.
	 */
	private JSONArray chatsArray;
	private int bigAvatarWidth;
	private JSONArray blockedChatsArray;
	private int bigAvatarHeight;
	private ImageView goalAndGoImage;
	private ImageView onlineImage;
	private TextView onlineTime;
	private TextView onlineStatus;
	/**
	 * Cleared whenever the list restarts from page 0.
	 */
	private HashMap<String, Boolean> loadedChatMap;
	private boolean hasLocalChats;
	/**
	 * True when the participant has blocked this user; sendChatMessage then shows the message
	 * locally without posting it. onCreateView sets it to FALSE before any unboxing.
	 */
	private Boolean blockedBy;
	private Button backButton;
	private Button backSearchButton;
	private RelativeLayout searchFriendNoChatsButton;
	private RelativeLayout searchFriendButton;
	private ImageView searchFriendImage;
	private ImageView chatTitleImage;
	private LinearLayout chatMainLayout;
	private TextView chatTitleText;
	private RelativeLayout backBlockedButton;
	private ArrayList<Integer> indexList;
	private RelativeLayout blockedButtonLayout;
	private RelativeLayout commentBox;
	private RelativeLayout blockedOverlay;
	private RelativeLayout commentBoxMini;
	private RelativeLayout commentLayout;
	/**
	 * Own message shown at once while its send request is in flight; addComment2 skips an incoming
	 * comment whose text matches it, and the success handler clears it.
	 */
	private MatchDraft pendingChat;
	private RelativeLayout searchChatLayout;
	private Button sendButton;
	private RelativeLayout notEnabledChatsLayout;
	/**
	 * Read from the host; true builds the one-to-one layout, false the list layout.
	 */
	private boolean isChatEnabled;
	private LinearLayout notEnabledOkButton;
	private boolean isGuestMode;
	private RelativeLayout notEnabledLayout;
	/**
	 * False while a send request is in flight so a second tap cannot send again; each response
	 * path of the request sets it back to true.
	 */
	private boolean canSendComment;
	private LinearLayout enableChatsYesButton;
	private LinearLayout enableChatsNoButton;
	private boolean receiverRegistered;
	private AdapterView.OnItemClickListener chatItemClickListener;
	/**
	 * Ids of comments already placed in chatItems or sent from this device; addComment2 drops any
	 * comment whose id is here, which removes duplicates between local storage, the server list
	 * and notifications.
	 */
	private HashMap<String, Boolean> sentCommentIds;
	private HashMap<String, Integer> chatUnreadMap;
	/**
	 * Comments added as unread and not yet confirmed as seen; scheduleReadReceipts hands a copy to
	 * ReadReceiptTask and starts a new list.
	 */
	private ArrayList<MatchDraft> pendingReadItems;
	private ArrayList<Object> chatItemObjects;
	private ListView chatsOneToOneList;
	private HideNavigationEditText commentEditText;
	private MessageListAdapter chatAdapter;
	/**
	 * Conversation rows shown by chatAdapter, mostly MatchDraft items; parseChatOneToOne keeps
	 * only the newest 100.
	 */
	private ArrayList<Object> chatItems;
	private ListView chatsList;
	private ImageView avatarImage;
	private ChatListAdapter chatsListAdapter;
	private RelativeLayout avatarLayout;
	/**
	 * Rows of the main conversation list, in the order the server pages give them.
	 */
	private ArrayList<CommentViewModel> chatListItems;
	/**
	 * Number read from the numPorras field of the participant response.
	 */
	private int porraCount = 0;
	/**
	 * Set after each parse to 5 minus the number of queued avatars, not below 0, and raised by one
	 * for each finished avatar in setAvatarLoaded. For example, 3 queued avatars give 2.
	 */
	private int avatarLoadCount = 0;
	/**
	 * Running count of unread comments in the open conversation, pushed to the host after each
	 * change.
	 */
	private int unreadCount = 0;
	/**
	 * readParticipantInfo sets this and participantUrl when cached participant data is missing or
	 * expired; fetchParticipantFromServer consumes both once.
	 */
	private boolean needParticipantLoad = false;
	private String participantUrl = null;
	/**
	 * Number of views whose first pre-draw has not happened yet; the postponed enter transition
	 * starts when it reaches zero.
	 */
	private int pendingPreDraws = 0;
	/**
	 * Makes scheduleRefresh post at most once per fragment.
	 */
	private boolean refreshScheduled = false;
	/**
	 * Server id of the open conversation; taken from the host or from the first response that
	 * carries chatID, and not replaced once non-empty.
	 */
	private String chatId = null;
	/**
	 * True only between a fling and the next idle state of the conversation list.
	 */
	private boolean userScrolling = false;
	/**
	 * Whether this user has blocked the participant; null until read from intent extras, the popup
	 * result or the first server response.
	 */
	private Boolean otherBlocked = null;
	private boolean isGoalGoFriend = false;
	/**
	 * Longest comment sendComment accepts, in characters.
	 */
	private int maxCommentLength = 500;
	/**
	 * Boxed and unboxed in several places; loadChat sets it to FALSE while replaying local rows
	 * and back to TRUE before the server request.
	 */
	private Boolean autoScroll = Boolean.TRUE;
	/**
	 * Reacts to local notification broadcasts. CODE 7 logs out. For CODE 20 (new message) and 22
	 * (read) it acts by mode: in the open conversation with the same sender it adds the comment or
	 * refreshes the read state; with another sender it invalidates cached data and, for a new
	 * message, raises a system notification; in the list mode it invalidates cached data and, for
	 * a new message, reloads the list.
	 */
	private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			ChatHostActivity parentActivity = (ChatHostActivity) getActivity();

			if (parentActivity != null) {

				// Repeats the action given to the IntentFilter in registerNotificationReceiver.
				if (!"NEW_NOTIFICATION_GOL".equals(intent.getAction())) {
					return;
				}

				try {
					JSONObject jsonExtras = JsonUtils.bundleToJson(intent.getExtras());
					Log.e("Chat", "Notification = " + jsonExtras);

					// CODE defaults to 0, so a broadcast without it goes to the message branch.
					if (intent.getIntExtra("CODE", 0) == 7) {
						Intent temporaryIntent = new Intent(parentActivity.getApplicationContext(), InitActivity.class);
						temporaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						temporaryIntent.putExtra("LOGOUT", true);
						startActivity(temporaryIntent);
						parentActivity.finish();
					}
					else {
						// A missing senderID throws, and the catch below then ignores the whole
						// broadcast.
						String senderId = jsonExtras.getString("senderID");

						// The conversation and notification branches need the host in the
						// foreground; the list branch further down does not.
						if (!parentActivity.isBackgrounded()) {

							if (isChatEnabled && senderId.equals(otherUserId)) {

								if (intent.getIntExtra("CODE", 0) == 20) {
									addIncomingComment(parentActivity, jsonExtras);
									try {
										// Using the message time as both the last connection and
										// the current time gives a gap of zero minutes, so the
										// sender shows as online.
										jsonExtras.put("lastConnectionOther", jsonExtras.getString("dateTime"));
										jsonExtras.put("now", jsonExtras.getString("dateTime"));
									}
									catch (JSONException e) {
										// keep the notification data as received
									}
									refreshChatAdapter(jsonExtras);
									// Tells the server the new comment has been seen while the
									// conversation is open.
									sendChatAck();
								}
								else if (intent.getIntExtra("CODE", 0) == 22) {
									Log.e("DateChat", "Read Messages");
									refreshChatAdapter(jsonExtras);
								}
							}
							else if (otherUserId != null) {

								if (intent.getIntExtra("CODE", 0) == 20) {
									// Clearing page 0's expiry makes the list refetch from the
									// server when it is next shown.
									clearChatTimestamp(new AppDatabase(parentActivity), 0);
									showChatNotification(jsonExtras);
								}
								else if (intent.getIntExtra("CODE", 0) == 22) {
									Log.e("DateChat", "Read Messages other");
									clearChatTimestampFor(new AppDatabase(parentActivity), senderId);
								}
							}
						}

						// otherUserId is only null in the list mode.
						if (otherUserId == null) {

							if (intent.getIntExtra("CODE", 0) == 20) {
								clearChatTimestamp(new AppDatabase(parentActivity), 0);
								clearChatTimestampFor(new AppDatabase(parentActivity), senderId);
								loadChatsList(true, true);
							}
							else if (intent.getIntExtra("CODE", 0) == 22) {
								clearChatTimestampFor(new AppDatabase(parentActivity), senderId);
							}
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	private boolean resumed = true;
	private boolean avatarKnown = true;
	private boolean needsBlurBackground = true;
	private boolean blockedOverlayShown = true;
	int pendingCount = 0;
	private int chatPage = 0;
	private boolean hasMoreChats = true;
	private boolean hasBlockedChats = false;
	private int chatIndexOffset = -1;
	CommentViewModel selectedChat = null;
	int selectedChatPosition = -1;
	private boolean chatBlockedRequested = false;

	/**
	 * Defaults to an empty string when the response has no language field.
	 */
	private void readLanguage(JSONObject parsed) {
		otherUserLanguage = "";
		try {
			otherUserLanguage = parsed.getString("language");
		}
		catch (JSONException e) {
			// no language
		}
	}

	/**
	 * Only a response with error "0" updates porraCount; a missing field or a bad number leaves
	 * the previous value.
	 */
	private void readPorraCount(JSONObject response) {
		try {
			if (response.getString("error").equals("0")) {
				porraCount = Integer.parseInt(response.getString("numPorras"));
			}
		}
		catch (Exception ex) {
			// keep previous count
		}
	}

	/**
	 * Tells the server the open conversation was just seen by posting chatID to the
	 * last-connection endpoint. Needs an attached activity and a known chatId; the reply is only
	 * logged.
	 */
	private void sendChatAck() {

		Activity activity = getActivity();

		if (activity != null && chatId != null) {

			String[] credentials = new AppDatabase(activity).getUserIdAndToken();
			// Credentials are appended to the path as user id then token, as with the other
			// endpoints in this class.
			String url = AppUrls.getUpdateLastConnectionUrl() + credentials[0] + "/" + credentials[1];

			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
			}

			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						Log.e("ChatMessage", "ACK sent: " + new JSONObject(response));
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("Error.Response", error.toString());
				}
			};

			Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String, String> params = new HashMap<>();
					params.put("chatID", ChatFragment.this.chatId);
					return params;
				}
			};

			// No HTTP caching, a 120-second timeout with no retries, and the activity as tag so
			// onDestroy can cancel it.
			request.setShouldCache(false);
			request.setTag(activity);
			request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
			requestQueue.getCache().clear();
			Log.e("ChatMessage", "Calling ACK");
			requestQueue.add(request);
		}
	}

	/**
	 * Stores when the cached participant data expires: now plus the repCallUserInfo value from
	 * getCallDelayMinutes, added as seconds. With a value of 300 the cached data counts as fresh
	 * for five minutes.
	 */
	private void savePorraCheckTime(AppDatabase dm) {
		Date currentTime = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(currentTime);
		c.add(Calendar.SECOND, dm.getCallDelayMinutes("repCallUserInfo"));
		Date callDate = c.getTime();
		dm.saveUrlDate("porraParticipant" + otherUserId, callDate);
	}

	/**
	 * Expiry of the cached blocked list, using the same repCallChatList delay as the list pages.
	 */
	private void saveChatBlockedTime(AppDatabase dm) {
		Date currentTime = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(currentTime);
		c.add(Calendar.SECOND, dm.getCallDelayMinutes("repCallChatList"));
		dm.saveUrlDate("chats_blocked", c.getTime());
	}

	/**
	 * Returns the day label shown above a comment: today, yesterday, day and month within the
	 * current year, or the full date otherwise. Returns null while the fragment is detached.
	 */
	private String formatChatDate(Date date) {

		Activity activity = getActivity();
		if (activity == null) {
			return null;
		}

		Calendar cNow = Calendar.getInstance();
		Calendar cChat = Calendar.getInstance();
		cChat.setTime(date);

		if (DateUtils2.isSameDay(cNow, cChat)) {
			return activity.getString(R.string.chat_today);
		}

		// The year is compared before cNow is moved back a day, so it is judged against the real
		// current date.
		boolean sameYear = DateUtils2.isSameYear(cNow, cChat);
		// Calendar is lenient, so on the first of a month this rolls back to the last day of the
		// previous month.
		cNow.set(Calendar.DATE, cNow.get(Calendar.DATE) - 1);

		if (DateUtils2.isSameDay(cNow, cChat)) {
			return activity.getString(R.string.chat_yesterday);
		}
		if (sameYear) {
			return DateUtils2.formatDayMonth(activity, date);
		}
		return DateUtils2.formatFullDate(activity, date);
	}

	/**
	 * Expiry of one list page under "chats" plus the page number; the page's JSON is cached
	 * separately under "chats_" plus the number.
	 */
	private void saveChatsPageTime(AppDatabase dm, int page) {
		Date currentTime = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(currentTime);
		c.add(Calendar.SECOND, dm.getCallDelayMinutes("repCallChatList"));
		Date callDate = c.getTime();
		dm.saveUrlDate("chats" + page, callDate);
	}

	/**
	 * Expiry of the open conversation, keyed by "chats" plus the participant id and checked by
	 * isChatOneToOneStale.
	 */
	private void saveChatOneToOneTime(AppDatabase dm) {
		Date currentTime = new Date();
		Calendar c = Calendar.getInstance();
		c.setTime(currentTime);
		c.add(Calendar.SECOND, dm.getCallDelayMinutes("repCallChatOneToOne"));
		Date callDate = c.getTime();
		dm.saveUrlDate("chats" + otherUserId, callDate);
	}

	/**
	 * Asks the server to turn chats on for this user, then reloads whatever this fragment shows.
	 * The reply body is not inspected: any response counts as success.
	 */
	private void enableChats() {

		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		final AppDatabase dm = new AppDatabase(activity);

		String[] credentials = dm.getUserIdAndToken();
		String url = AppUrls.getEnableChatUrl() + credentials[0] + "/" + credentials[1];

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
		}

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				notEnabledLayout.setVisibility(View.GONE);
				notEnabledChatsLayout.setVisibility(View.GONE);
				chatTitleText.setVisibility(View.VISIBLE);
				chatTitleImage.setVisibility(View.VISIBLE);

				MainActivity.enabledChats = Boolean.TRUE;

				// The host's class name picks the reload: exactly ChatActivity reloads the list
				// from page 0 with its expiry cleared, any other host reloads the conversation.
				if (activity.getClass().getName().equals(ChatActivity.class.getName())) {
					clearChatTimestamp(dm, 0);
					loadChatsList(true, true);
				}
				else {
					clearChatTimestampFor(dm, otherUserId);
					loadChat(otherUserId, autoScroll, activity, chatId);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(activity, getString(R.string.error_no_response), Toast.LENGTH_SHORT).show();
			}
		};

		Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return new HashMap<>();
			}
		};

		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
		requestQueue.getCache().clear();
		requestQueue.add(request);
	}

	/**
	 * Counts the view, and once every counted view has reached its first pre-draw it starts the
	 * activity's postponed enter transition. The one-to-one mode registers two views, so the
	 * transition waits for both.
	 */
	private void scheduleWaitForDraw(final View view) {

		pendingPreDraws++;

		view.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {

						Activity activity = getActivity();

						// Returning false while detached cancels this draw pass but keeps the
						// listener and the count, so the check repeats on the next pass.
						if (activity == null) {
							return false;
						}

						view.getViewTreeObserver().removeOnPreDrawListener(this);
						pendingPreDraws--;
						if (pendingPreDraws <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							activity.startPostponedEnterTransition();
						}
						return true;
					}
				});
	}

	/**
	 * Opens the blocked-chats overlay, building its background only the first time and reloading
	 * the blocked list on every opening.
	 */
	private void showBlurredBackground() {

		if (needsBlurBackground) {

			Drawable bgImage = new BitmapDrawable(getResources(),
					BitmapUtils.decodeBitmap(getResources(), R.drawable.main_bg_green_circle_to_black_from_top));

			// The first row sums red, green and blue into the red channel, the next two rows zero
			// green and blue, and the last keeps alpha, giving a red-only version of the image.
			ColorMatrix cm = new ColorMatrix(new float[] { 1, 1, 1, 0, 0,
					0, 0, 0, 0, 0,
					0, 0, 0, 0, 0,
					0, 0, 0, 1, 0
			});

			bgImage.setColorFilter(new ColorMatrixColorFilter(cm));
			blockedOverlay.setBackground(bgImage);
			needsBlurBackground = false;
		}

		loadBlockedChats();

		blockedOverlay.setVisibility(View.VISIBLE);
		blockedOverlayShown = true;
	}

	private void setBlockedButtonVisible(boolean howToSet) {

		if (howToSet) {
			blockedButtonLayout.setVisibility(View.VISIBLE);
		}
		else {
			blockedButtonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets a day label on md when it starts a new day. The first row of the list always gets one;
	 * later rows get one only when the previous row is a MatchDraft dated on another day. A
	 * missing date is copied from the previous row, so that row never opens a new day.
	 */
	private void addDateHeader(MatchDraft md) {

		ArrayList<Object> items = chatItems;
		int size = items.size();

		if (size > 0) {
			Object lastObject = items.get(size - 1);

			if (lastObject.getClass().getName().equals(MatchDraft.class.getName())) {

				Date lastDate = ((MatchDraft) lastObject).getDate();
				Date currentDate = md.getDate();

				if (currentDate == null) {
					md.setDate(lastDate);
				}

				if (lastDate != null && !DateUtils2.isSameDate(md.getDate(), lastDate)) {
					md.setPendingText(formatChatDate(md.getDate()));
				}
			}
		}
		else {
			md.setPendingText(formatChatDate(md.getDate()));
		}
	}

	/**
	 * Shows the prompt to enable chats in place of the list and records the state globally in
	 * MainActivity.
	 */
	private void showNotEnabledState() {

		MainActivity.enabledChats = Boolean.FALSE;

		notEnabledLayout.setVisibility(View.VISIBLE);
		chatsList.setVisibility(View.GONE);
		// showChatsLayout also shows the search button, so hiding it has to come after this call.
		showChatsLayout();
		searchFriendButton.setVisibility(View.GONE);
	}

	private void showNoChatsLayout() {

		chatTitleImage.setVisibility(View.GONE);
		chatTitleText.setVisibility(View.GONE);
		noChatsLayout.setVisibility(View.VISIBLE);
		backSearchButton.setVisibility(View.GONE);
		searchFriendButton.setVisibility(View.GONE);
	}

	/**
	 * Posts a grouped system notification listing all pending chat messages, including the one
	 * just received. Skipped when the chat entry of getNotificationCounts is not 1.
	 */
	private void showChatNotification(JSONObject response) {

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		AppDatabase dm = new AppDatabase(activity);
		boolean isOn = ((Integer) dm.getNotificationCounts().get(AppConstants.sourceChats)).intValue() == 1;

		if (!isOn) {
			return;
		}

		String chatText = "";
		String chatNick = "";
		String chatSenderAvatar = "";
		String chatSenderId = "";
		String chatId = "";

		// Fields are read in order; the first missing one ends the block, so every later field
		// keeps its empty default.
		try {

			chatText = response.getString("text");
			chatNick = response.getString("senderNick");
			String chatDate = response.getString("dateTime");

			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date d = f.parse(chatDate);
				d.setMinutes(d.getMinutes() - 2);
				d.setSeconds(d.getSeconds() - 30);
				d.toString();
			}
			catch (Exception e) {
				// date is not used
			}

			chatSenderAvatar = response.getString("avatarSender");
			chatSenderId = response.getString("senderID");
			chatId = response.getString("_id");
		}
		catch (Exception ex) {
			// missing fields stay empty
		}

		AvatarNoNick avatarNoNick = new AvatarNoNick(activity);
		avatarNoNick.setSize(50, 70);
		Bitmap senderAvatarBitmap;
		if (!chatSenderAvatar.equals("")) {
			try {
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, activity.getResources().getDisplayMetrics());
				avatarNoNick.setAvatarBig(new Avatar2(new JSONObject(chatSenderAvatar)));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			senderAvatarBitmap = avatarNoNick.getBitmap();
		}
		else {
			senderAvatarBitmap = avatarNoNick.getBitmap();
		}

		Uri alarmSound = Uri.parse("android.resource://" + activity.getPackageName() + "/2131623994");
		dm.savePendingChatNotification(chatId, chatSenderId, chatNick, chatText);

		// Each stored row holds chat id, sender id, nick and text, in that order.
		ArrayList<ArrayList<String>> newChats = dm.getPendingChatNotifications();

		NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

		HashMap<String, Boolean> participantIds = new HashMap<String, Boolean>();
		int chatCount = newChats.size();
		int participants = 0;

		// Adds one line per pending message and counts distinct senders. For example, three
		// messages from two senders give chatCount 3 and participants 2.
		for (int i = 0; i < chatCount; i++) {

			ArrayList<String> newChat = newChats.get(i);

			String pendingChatId = newChat.get(0);
			String participantId = newChat.get(1);
			inbox.addLine(newChat.get(2) + ": " + newChat.get(3));

			if (participantIds.get(participantId) == null) {
				participants++;
				participantIds.put(participantId, true);
			}
		}

		// One message uses the singular text; more messages use the count followed by the plural
		// text.
		String chatsText;
		if (chatCount == 1) {
			chatsText = activity.getResources().getString(R.string.pendingChat);
		}
		else {
			chatsText = chatCount + " " + activity.getResources().getString(R.string.pendingChats);
		}

		String summaryText;
		// With a single sender the summary names that sender; otherwise it gives the number of
		// senders.
		if (participants == 1) {
			summaryText = chatsText + " " + chatNick + ".";
		}
		else {
			String hasChats = chatsText + " " + participants + " ";
			summaryText = hasChats + activity.getResources().getString(R.string.chat);
		}

		inbox.setSummaryText(summaryText);

		Intent chatIntent = new Intent(activity, ChatActivity.class);

		// Only with a single sender does the tap open that conversation directly; otherwise
		// ChatActivity opens without participant extras.
		if (participants == 1) {
			chatIntent.putExtra("LEFT_GAME", true);
			chatIntent.putExtra("PARTICIPANT_NICK", chatNick);
			chatIntent.putExtra("PARTICIPANT_AVATAR", chatSenderAvatar);
			chatIntent.putExtra("PARTICIPANT_ID", chatSenderId);
		}

		Intent mainIntent = new Intent(activity, MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity.getApplicationContext());
		stackBuilder.addParentStack(ChatActivity.class);
		stackBuilder.addNextIntent(chatIntent);

		// Two activities are started so that leaving the chat lands on MainActivity; FLAG_ONE_SHOT
		// makes the intent usable once.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivities(activity.getApplicationContext(), 0, new Intent[]{mainIntent, chatIntent},
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder;
		// Only the single-sender case carries the sender's avatar as the large icon.
		if (participants == 1) {
			builder = new NotificationCompat.Builder(activity.getApplicationContext())
					.setContentTitle(summaryText)
					.setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(senderAvatarBitmap)
					.setStyle(inbox)
					.setPriority(1)
					.setDefaults(6)
					.setSound(alarmSound)
					.setContentIntent(resultPendingIntent)
					.setGroup("group_chats")
					.setGroupSummary(true);
		}
		else {
			builder = new NotificationCompat.Builder(activity.getApplicationContext())
					.setContentTitle(summaryText)
					.setSmallIcon(R.drawable.ic_launcher)
					.setStyle(inbox)
					.setPriority(1)
					.setDefaults(6)
					.setSound(alarmSound)
					.setContentIntent(resultPendingIntent)
					.setGroup("group_chats")
					.setGroupSummary(true);
		}

		NotificationManager notificationManager =
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed notification id, so each call replaces the previous chat notification instead of
		// adding another.
		notificationManager.notify(2, builder.build());
	}

	/**
	 * true means this user's chats are off and shows the enable prompt; false means the
	 * participant has them off and shows that notice in its place.
	 */
	private void showNotEnabledMessage(boolean selfEnabled) {

		if (getActivity() == null) {
			return;
		}

		if (selfEnabled) {
			notEnabledLayout.setVisibility(View.VISIBLE);
		}
		else {
			getString(R.string.chat_not_enabled_other);
			notEnabledChatsLayout.setVisibility(View.VISIBLE);
			notEnabledLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Drops the cached JSON of a list page, not its expiry.
	 */
	private void clearChatsPage(AppDatabase dm, int page) {
		dm.saveCall("chats_" + page, 0, null);
	}

	/**
	 * Opens the participant popup with request code 31, which onActivityResult reads to apply a
	 * block change. The blocked extra may be null while nothing is known yet.
	 */
	private void openParticipantPopup() {

		Activity activity = getActivity();

		if (activity != null) {
			Intent temporaryIntent = new Intent(activity.getApplicationContext(), ParticipantPopupActivity.class);
			temporaryIntent.putExtra(AppConstants.sourceChats, true);
			temporaryIntent.putExtra("id", otherUserId);
			temporaryIntent.putExtra("nick", otherUserNick);
			temporaryIntent.putExtra("language", otherUserLanguage);
			temporaryIntent.putExtra("avatar", ((ChatHostActivity) activity).getParticipantAvatar());
			temporaryIntent.putExtra("blocked", otherBlocked);

			activity.startActivityForResult(temporaryIntent, 31);
		}
	}

	/**
	 * A null expiry makes the matching stale check return true, so the next load of that page
	 * calls the server.
	 */
	private void clearChatTimestamp(AppDatabase dm, int page) {
		dm.saveUrlDate("chats" + page, null);
	}

	/**
	 * A null id falls back to the open participant.
	 */
	private void clearChatTimestampFor(AppDatabase dm, String id) {

		if (id != null) {
			dm.saveUrlDate("chats" + id, null);
		}
		else {
			dm.saveUrlDate("chats" + otherUserId, null);
		}
	}

	/**
	 * Rewrites chatIndexMap for every position after startFrom; the entry at startFrom itself is
	 * left to the caller. Keys come from getUserName, which has to match the chat id parseChatPage
	 * uses when inserting.
	 */
	private void reindexChats(ArrayList<CommentViewModel> chats, int startFrom) {

		int size = chats.size();

		for (int i = startFrom + 1; i < size; i++) {
			String chatId = chats.get(i).getUserName();
			chatIndexMap.put(chatId, i);
		}
	}

	/**
	 * Refreshes the online status and the last-connection mark, then redraws the comments.
	 */
	private void refreshChatAdapter(JSONObject parsed) {
		updateLastOnline(parsed);
		if (chatAdapter != null) {
			chatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The argument is not read. Uses the cached participant data while it has not expired;
	 * otherwise only records the URL and leaves the request to fetchParticipantFromServer, which
	 * loadChat calls once the conversation data is in place.
	 */
	private void readParticipantInfo(HashMap<String, String> extras) {

		FragmentActivity activity = getActivity();

		if (activity != null) {

			AppDatabase dm = new AppDatabase(activity);

			String[] credentials = dm.getUserIdAndToken();
			String url = AppUrls.getUserNumGamesByIdUrl() + credentials[0] + "/" + credentials[1];
			CodeLabel lastResult = dm.getCall("porraParticipant" + otherUserId);

			if (!isParticipantStale(dm) && lastResult != null) {

				String lastJson = lastResult.getLabel();

				if (lastJson != null) {
					try {
						Log.e("Chat", "Local data usage - PARTICIPANT");
						readPorraCount(new JSONObject(lastJson));
						return;
					}
					catch (JSONException e) {
						// load from server instead
					}
				}
			}

			needParticipantLoad = true;
			participantUrl = url;
		}
	}

	/**
	 * Sends the deferred participant request once per readParticipantInfo decision, clearing the
	 * flag and saving the new expiry before the request so a second call does nothing.
	 */
	private void fetchParticipantFromServer() {

		Activity activity = getActivity();
		if (activity != null && needParticipantLoad && participantUrl != null) {

			final AppDatabase dm = new AppDatabase(activity);

			Log.e("Chat", "Calling server participant data");
			savePorraCheckTime(dm);
			needParticipantLoad = false;

			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
			}

			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject responseObject = new JSONObject(response);
						readPorraCount(responseObject);
						// The reply is cached even when its error field is not "0"; readPorraCount
						// only applies a successful one.
						dm.saveCall("porraParticipant" + otherUserId, 0, responseObject.toString());
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("Error.Response", error.toString());
				}
			};

			Request<String> request = new StringRequest(Request.Method.POST, participantUrl, listener, errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String, String> params = new HashMap<>();
					params.put("userID", otherUserId);
					params.put("avatar", Boolean.toString(!avatarKnown));
					return params;
				}
			};

			request.setShouldCache(false);
			request.setTag(activity);
			request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
			requestQueue.getCache().clear();
			Log.e("Speed", "Calling User Data");
			requestQueue.add(request);
		}
	}

	/**
	 * Each stale check returns true when no expiry was saved or it was cleared, or when now is
	 * past the saved expiry.
	 */
	private boolean isParticipantStale(AppDatabase dm) {
		Date savedDate = dm.getUrlDate("porraParticipant" + otherUserId);
		Date currentDate = new Date();
		return savedDate == null || currentDate.after(savedDate);
	}

	private boolean isBlockedChatsStale(AppDatabase dm) {
		Date savedDate = dm.getUrlDate("chats_blocked");
		Date currentDate = new Date();
		return savedDate == null || currentDate.after(savedDate);
	}

	private boolean isChatsPageStale(AppDatabase dm) {
		Date savedDate = dm.getUrlDate("chats" + chatPage);
		Date currentDate = new Date();
		return savedDate == null || currentDate.after(savedDate);
	}

	/**
	 * Checks page 0 whatever chatPage is; loadChatsList uses it to restart paging once the first
	 * page expires.
	 */
	private boolean isChatsFirstPageStale(AppDatabase dm) {
		Date savedDate = dm.getUrlDate("chats0");
		Date currentDate = new Date();
		return savedDate == null || currentDate.after(savedDate);
	}

	private boolean isChatOneToOneStale(AppDatabase dm) {
		Date savedDate = dm.getUrlDate("chats" + otherUserId);
		Date currentDate = new Date();
		return savedDate == null || currentDate.after(savedDate);
	}

	/**
	 * Reverse of showNoChatsLayout.
	 */
	private void showChatsLayout() {

		chatTitleImage.setVisibility(View.VISIBLE);
		chatTitleText.setVisibility(View.VISIBLE);
		noChatsLayout.setVisibility(View.GONE);
		backSearchButton.setVisibility(View.VISIBLE);
		searchFriendButton.setVisibility(View.VISIBLE);
	}

	// Inserts the chat before the first entry with an earlier date (the lists are newest first),
	// or at the end when none is earlier
	private void insertByDate(ArrayList<CommentViewModel> chats, CommentViewModel chat) {

		if (chats == null) {
			return;
		}

		int size = chats.size();
		for (int i = 0; i < size; i++) {
			if (chats.get(i).getParsedDate().before(chat.getParsedDate())) {
				chats.add(i, chat);
				return;
			}
		}
		chats.add(chat);
	}

	public static ChatFragment newInstance() {
		return new ChatFragment();
	}

	/**
	 * Used when the server sets hasToOrderChats: sorts all chats newest first, skips blocked ones,
	 * keeps one row per participant and appends the rows to chatListItems without clearing it.
	 */
	public void parseChatsLegacy(Activity activity, AppDatabase dm) {

		Log.e("ParseChats", "OLD parse: something went wrong");

		int chatsLength = chatsArray.length();

		// The arguments are swapped so the queue polls the newest date first.
		Comparator<CommentViewModel> myComparator = new Comparator<CommentViewModel>() {
			@Override
			public int compare(CommentViewModel arg0, CommentViewModel arg1) {
				return arg1.getParsedDate().compareTo(arg0.getParsedDate());
			}
		};

		PriorityQueue<CommentViewModel> chatQueue = new PriorityQueue<CommentViewModel>(10, myComparator);

		if (activity.getClass().getName().equals(ChatActivity.class.getName())) {
			((ChatActivity) activity).setChatsCount(chatsLength);
		}

		HashMap<String, Boolean> participantsToDelete = new HashMap<String, Boolean>();
		new ArrayList<String>();
		ArrayList<String> participantIds = new ArrayList<String>();
		ArrayList<CommentViewModel> participantsOverwrite = new ArrayList<CommentViewModel>();

		int unseenMessages = 0;

		for (int i = 0; i < chatsLength; i++) {

			try {

				JSONObject chatObject = (JSONObject) chatsArray.get(i);
				JSONObject chatUserObject = chatObject.getJSONObject("user");
				String chatId = chatObject.getString("chatID");

				String facebookId;
				String facebookLink = "";

				try {
					facebookId = chatUserObject.getString("facebookID");
					facebookLink = chatUserObject.getString("facebookProfileUrl");
				}
				catch (JSONException e) {
					facebookId = "";
				}

				String userId = chatUserObject.getString("userID");

				JSONObject avatarObject;
				try {
					avatarObject = chatUserObject.getJSONObject("avatar");
				}
				catch (JSONException e) {
					avatarObject = new Avatar2().toJson();
				}

				String nick = chatUserObject.getString("nick");
				int numCommentsNotSeen = 0;

				try {
					numCommentsNotSeen = chatObject.getInt("numCommentsNotSeen");
				}
				catch (JSONException e) {
					// none unseen
				}

				// Counted for every parsed chat, blocked ones included.
				unseenMessages += numCommentsNotSeen;

				String lastDate = chatObject.getString("lastDate");
				String lastText = chatObject.getString("lastText");
				Boolean isZalbetec = chatObject.getBoolean("isZalbetec");
				Boolean isFacebook = chatObject.getBoolean("isFacebook");

				// A chat blocked by the other side loses its profile link.
				try {
					if (chatObject.getBoolean("blockedBy")) {
						facebookLink = null;
					}
				}
				catch (JSONException e) {
					// not blocked by the other user
				}

				Boolean blocked = Boolean.FALSE;

				try {
					blocked = chatObject.getBoolean("blocked");
				}
				catch (JSONException e) {
					// chat not blocked
				}

				CommentViewModel lastItem = new CommentViewModel(activity, chatId, lastText, numCommentsNotSeen, lastDate,
						avatarObject, userId, nick, facebookId, facebookLink, isFacebook, isZalbetec, blocked);

				BitmapCache lastAvatar = MainActivity.getCachedAvatar(userId);

				if (lastAvatar != null) {
					Bitmap avatarMini = lastAvatar.getAvatar();
					if (avatarMini != null) {
						lastItem.setAvatar(avatarMini);
					}
				}

				// Blocked chats are left out of this list entirely.
				if (!blocked) {
					chatQueue.add(lastItem);
				}
				// Skips the failure report below; only a chat whose JSON fails reaches it.
				continue;
			}
			catch (JSONException e) {
				// skip this chat
			}

			if (activity.getClass().getName().equals(ChatActivity.class.getName())) {
				((ChatActivity) activity).onChatParseFailed();
			}
		}

		HashMap<String, Boolean> loadedIds = new HashMap<String, Boolean>();
		int size = chatQueue.size();

		// Polling yields the newest first, and setReplyCount stores that rank. For example, the
		// newest chat gets 0 and the third newest 2.
		for (int i = 0; i < size; i++) {
			CommentViewModel newItem = chatQueue.poll();
			newItem.setReplyCount(i);

			if (newItem.getAvatar() == null) {
				queueAvatarLoad(newItem, false);
			}

			// getCategory holds the participant id; a second chat with the same participant is
			// dropped.
			String loaderId = newItem.getCategory();
			if (loadedIds.get(loaderId) == null) {
				loadedIds.put(loaderId, true);
				chatListItems.add(newItem);
			}

			newItem.getMatchId();

			if (participantsToDelete.get(loaderId) != null) {
				participantIds.add(loaderId);
				participantsOverwrite.add(newItem);
			}
		}

		// Same avatar counter rule as parseChatPage: 5 minus queued avatars, not below 0.
		if (avatarQueue.size() >= 5) {
			avatarLoadCount = 0;
		}
		else {
			avatarLoadCount = 5 - avatarQueue.size();
		}

		updateUnreadBadge(unseenMessages);
		loadNextAvatar(avatarWidth, avatarHeight, activity);

		chatsList.setVisibility(View.VISIBLE);
		chatsListAdapter.notifyDataSetChanged();
	}

	/**
	 * Selects the 50-row window for the current page and parses either the main or the blocked
	 * array. When a cached copy was already parsed, chatPage has moved on, so one page is taken
	 * off to land on the same window: page 1 with hasLocalChats gives rows 0 to 49.
	 */
	public void parseChatsPage(Activity activity, AppDatabase dm, boolean hasLocalChats, boolean blocked, boolean refresh) {

		if (activity == null) {
			activity = getActivity();
			if (activity == null) {
				return;
			}
		}

		if (dm == null) {
			dm = new AppDatabase(activity);
		}

		int chatsStart = (hasLocalChats ? chatPage - 1 : chatPage) * 50;
		int chatsEnd = chatsStart + 50;
		if (!blocked) {
			parseChatPage(activity, dm, chatsStart, chatsEnd, hasLocalChats, chatsArray, false, refresh);
		}
		else {
			parseChatPage(activity, dm, chatsStart, chatsEnd, hasLocalChats, blockedChatsArray, blocked, refresh);
		}
	}

	/**
	 * Adds each server comment through addComment2 as an old list entry, marking only the last
	 * unreadCount comments as unread. Returns true if at least one comment was new; a comment
	 * missing any required field is skipped.
	 */
	public boolean parseNewChatsOneToOne2(JSONArray jsonChat, ChatHostActivity activity, int unreadCount) {

		if (activity == null) {
			return false;
		}

		int currentMessages = jsonChat.length();
		boolean newComments = false;

		for (int i = 0; i < currentMessages; i++) {

			try {
				JSONObject parsedComment = jsonChat.getJSONObject(i);

				String iText = parsedComment.getString("text");
				String senderId = parsedComment.getString("senderID");
				String commentId = parsedComment.getString("_id");
				String date = parsedComment.getString("dateTime");
				JSONArray receiverMatches = parsedComment.getJSONArray("receiverMatches");
				JSONArray senderMatches = parsedComment.getJSONArray("senderMatches");
				// With 10 comments and 3 unread, indexes 0 to 6 are treated as seen and 7 to 9 as
				// unread.
				boolean isNew = currentMessages - unreadCount > i;

				Log.e("ChatDebug", "AddComment from parseNewChatsOneToOne() - Date:  " + date);
				boolean isChanged = addComment2(activity, iText, senderId,
						commentId, date, receiverMatches, senderMatches, isNew, true, true);

				if (!newComments) {
					newComments = isChanged;
				}
			}
			catch (JSONException e) {
				// skip this comment
			}
		}

		return newComments;
	}

	/**
	 * Stops the periodic reload while the screen is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cancelRefresh();
	}

	/**
	 * Applies participant flags from a conversation response. isGoalGo, the profile flag and
	 * blockedBy are required in that order; the first missing one skips everything after it,
	 * including the badge and the language.
	 */
	public void applyOtherUserInfo(JSONObject parsed, ChatHostActivity activity) {

		if (activity == null) {
			return;
		}

		try {
			Boolean isGoalGo = parsed.getBoolean("isGoalGo");
			// Once set, isGoalGoFriend is not cleared by a later response.
			if (!isGoalGoFriend && isGoalGo) {
				isGoalGoFriend = true;
			}

			if (!parsed.getBoolean("isFacebook")) {
				MainActivity.markNotFacebook(otherUserId);
			}

			blockedBy = parsed.getBoolean("blockedBy");

			// The profile id goes to the host only while autoScroll is set.
			if (autoScroll) {
				String facebookId;
				try {
					facebookId = parsed.getString("facebookID");
				}
				catch (JSONException e) {
					facebookId = "";
				}
				activity.setFacebookId(facebookId);
			}

			try {
				if (!parsed.getBoolean("otherEnabledChats")) {
					showNotEnabledMessage(false);
				}
			}
			catch (JSONException e) {
				// flag not sent
			}

			if (blockedBy == null) {
				blockedBy = Boolean.FALSE;
			}

			// A value from intent extras or the popup result takes precedence; the response only
			// fills otherBlocked while it is still null.
			Boolean previousBlocked = otherBlocked;
			if (previousBlocked == null) {
				otherBlocked = parsed.getBoolean("blocked");
			}

			if (previousBlocked != null) {
				Boolean currentBlocked = otherBlocked;
				// if flag changed, hide or show layout
				if (currentBlocked != previousBlocked && commentBox != null) {
					// Blocked keeps the box visible with a translucent background but hides the
					// text field and send button; unblocked restores the normal box.
					if (currentBlocked) {
						commentBox.setVisibility(View.VISIBLE);
						commentBox.setBackgroundResource(0);
						commentBoxMini.setBackgroundColor(activity.getResources().getColor(R.color.transparenteClaro));
						commentLayout.setVisibility(View.GONE);
						sendButton.setVisibility(View.GONE);
					}
					else {
						commentBox.setVisibility(View.VISIBLE);
						commentBoxMini.setBackgroundColor(0);
						commentBox.setBackgroundResource(R.drawable.ic_chat_cajatexto_bg);
						commentLayout.setVisibility(View.VISIBLE);
						sendButton.setVisibility(View.VISIBLE);
					}
				}
			}

			// The badge stays visible either way; full opacity marks the flag as set, 0.2 dims it.
			if (goalAndGoImage != null) {
				if (isGoalGo != null && isGoalGo) {
					goalAndGoImage.setVisibility(View.VISIBLE);
					goalAndGoImage.setAlpha(1.0f);
				}
				else {
					goalAndGoImage.setVisibility(View.VISIBLE);
					goalAndGoImage.setAlpha(0.2f);
				}
			}

			readLanguage(parsed);
		}
		catch (JSONException e) {
			// incomplete user info
		}
	}

	/**
	 * Checks the typed text and starts a send. Empty text only closes the keyboard; text over
	 * maxCommentLength gets a toast and is kept; whitespace-only text is refused and cleared. For
	 * example, 501 characters are refused and kept, while two spaces are cleared with an error.
	 */
	public void sendComment() {

		ChatHostActivity activity = (ChatHostActivity) getActivity();

		if (activity != null) {
			String textString = commentEditText.getText().toString();

			if (textString.length() > 0) {

				if (textString.length() <= maxCommentLength) {

					if (!textString.isEmpty() && !textString.trim().isEmpty()) {

						// canSendComment blocks a second send while one is in flight. When
						// blockedBy is true the message is never posted, so nothing sets the flag
						// back, and blockedBy has to let later messages through.
						if (canSendComment || blockedBy) {
							pendingText = commentEditText.getText().toString();
							canSendComment = false;
							sendChatMessage();
							activity.stopLoading();
							commentEditText.setText("");
						}
					}
					else {
						Toast.makeText(activity.getApplicationContext(), getString(R.string.error_empty), Toast.LENGTH_SHORT).show();
						commentEditText.setText("");
						commentEditText.clearFocus();
					}
				}
				else {
					Toast.makeText(activity.getApplicationContext(), getString(R.string.lessThan440Chars), Toast.LENGTH_SHORT).show();
				}
			}
			else {
				hideKeyboard(activity.getWindow().getDecorView().findViewById(android.R.id.content));
				commentEditText.clearFocus();
			}
		}
	}

	/**
	 * Blocked rows go to their own queue so the overlay can be served first while it is open.
	 */
	public void queueAvatarLoad(CommentViewModel newItem, boolean isBlocked) {

		if (!isBlocked) {
			avatarQueue.add(newItem);
			Log.e("QueueAvatar", "Non blocked");
		}
		else {
			blockedAvatarQueue.add(newItem);
			Log.e("QueueAvatar", "Blocked");
		}
	}

	/**
	 * Returns whether registration happened, so releaseChatResources knows whether to unregister.
	 */
	public boolean registerNotificationReceiver() {

		Activity activity = getActivity();
		if (activity != null) {
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(notificationReceiver,
					new IntentFilter("NEW_NOTIFICATION_GOL"));
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = false;
	}

	/**
	 * Shows the pending text at once as an own MatchDraft, then posts it unless the participant
	 * has blocked this user. The server reply fills in id and date, stores the comment locally and
	 * re-enables sending.
	 */
	public void sendChatMessage() {

		final ChatHostActivity activity = (ChatHostActivity) getActivity();

		if (activity != null) {
			final AppDatabase dm = new AppDatabase(activity);
			String[] credentials = dm.getUserIdAndToken();

			if (chatAdapter == null) {
				chatAdapter = new MessageListAdapter(activity, chatItems);
				chatsOneToOneList.setAdapter(chatAdapter);
			}

			// The local time is passed through its toString form; when setEndTimeFromIso yields no
			// date from it, the item is dated two and a half minutes ahead of now.
			Calendar c = Calendar.getInstance();
			pendingChat = new MatchDraft(credentials[0], dm.getNick(), pendingText,
					"0", activity.getAvatarId(), "propio");
			pendingChat.setOwned(true);
			pendingChat.setOwnership("propio");
			String pendingDateString = c.getTime().toString();
			pendingChat.setEndTimeFromIso(pendingDateString);

			if (pendingChat.getDate() == null) {
				Date newDate = new Date();
				newDate.setMinutes(newDate.getMinutes() + 2);
				newDate.setSeconds(newDate.getSeconds() + 30);
				pendingChat.setDate(newDate);
			}

			// The day label is decided before the item is appended, by comparing with the last
			// existing row.
			addDateHeader(pendingChat);

			chatItems.add(pendingChat);
			chatAdapter.notifyDataSetChanged();
			scrollToLatest();
			chatsOneToOneList.setVisibility(View.VISIBLE);

			final String text = pendingText;

			// Only sent when the other user has not blocked this one
			if (blockedBy == null || !blockedBy) {

				String url = AppUrls.getSendMessageUrl() + credentials[0] + "/" + credentials[1];

				if (requestQueue == null) {
					requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
				}

				Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						JSONObject responseObject;

						try {
							// Both expiries are cleared first, so the list and this conversation
							// are fetched from the server on their next load.
							clearChatTimestamp(dm, 0);
							clearChatTimestampFor(dm, otherUserId);

							responseObject = new JSONObject(response);
							String error = responseObject.getString("error");
							if (!error.equals("0")) {
								// Errors 1, 2 and 3 end the session: the login screen starts in a
								// cleared task with the LOGOUT extra.
								if (error.equals("1") | error.equals("2") | error.equals("3")) {
									Intent temporaryIntent = new Intent(activity.getApplicationContext(), InitActivity.class);
									temporaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									temporaryIntent.putExtra("LOGOUT", true);
									canSendComment = true;
									startActivity(temporaryIntent);
									activity.finish();
									return;
								}
								Toast.makeText(activity.getApplicationContext(), R.string.error_send_comment, Toast.LENGTH_SHORT).show();
								canSendComment = true;
								activity.stopLoading();
								return;
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
							canSendComment = true;
							activity.stopLoading();
							Toast.makeText(activity.getApplicationContext(), R.string.error_send_comment, Toast.LENGTH_SHORT).show();
							return;
						}

						String messageId = "";
						String dateText = "";
						String dateString = "";
						Date d = null;
						boolean hasDateTime = false;

						try {
							// Id and date are only read when dateTime is present; without it the
							// comment is stored with an empty id and empty date text.
							dateString = responseObject.getString("dateTime");
							hasDateTime = true;
						}
						catch (JSONException e) {
							dateString = "";
						}

						if (hasDateTime) {
							try {
								// Server dates are ISO-8601 in UTC with milliseconds; the parsed
								// Date is kept, and dateText holds its toString form for local
								// storage.
								SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
								f.setTimeZone(TimeZone.getTimeZone("UTC"));
								d = f.parse(dateString);
								dateText = d.toString();

								try {
									dateString = f.format(d);
								}
								catch (Exception e) {
									// keep the received date string
								}

								try {
									if (chatAdapter != null) {
										Date lastConn = chatAdapter.getLastConnection();
										Log.e("DateChat", "LastConnOther = " + lastConn);
										Log.e("DateChat", "SentMessage = " + d);

										// When the participant's last-connection mark is later
										// than this message, it is moved to one millisecond before
										// the send time, so the mark never lies after this
										// message.
										if (lastConn.after(d)) {
											Date updatedDate = new Date();
											updatedDate.setTime(d.getTime() - 1L);
											Log.e("DateChat", "Updated date conn = " + updatedDate);
											chatAdapter.setLastConnection(updatedDate);
										}
									}
								}
								catch (Exception e) {
									// no last connection yet
								}
							}
							catch (Exception e) {
								// unparseable date
							}

							try {
								messageId = responseObject.getString("messageID");
							}
							catch (JSONException e) {
								// no message id
							}
						}

						pendingChat.setOpponent(messageId);
						pendingChat.setStartTime(dateText);
						if (d != null) {
							pendingChat.setDate(d);
						}

						// Recording the id makes addComment2 drop the same comment when it comes
						// back in the server list or a notification.
						if (sentCommentIds.get(messageId) == null) {
							sentCommentIds.put(messageId, true);
						}

						// Stored in Date.toString form, as AppDatabase.getChats reads the dates it sorts by
						ChatPoster.postChat(activity, otherUserId, messageId, true, "TRUE", text, dateText, null);
						// Clearing pendingChat ends the text match in addComment2.
						pendingChat = null;
						chatAdapter.notifyDataSetChanged();

						canSendComment = true;
						activity.stopLoading();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						canSendComment = true;
						activity.stopLoading();
						Toast.makeText(activity.getApplicationContext(), R.string.error_send_comment, Toast.LENGTH_SHORT).show();
					}
				}) {
					@Override
					protected Map<String, String> getParams() {

						// chatID is only sent once the host knows it; pendingText is read here,
						// when Volley builds the body.
						HashMap<String, String> params = new HashMap<String, String>();

						params.put("userID", activity.getParticipantId());
						String currentChatId = activity.getChatId();

						if (currentChatId != null) {
							params.put("chatID", currentChatId);
						}
						params.put("text", pendingText);

						Log.e("Chat", "Data sent: " + params);

						return params;
					}
				};

				request.setShouldCache(false);
				request.setTag(activity);
				request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
				requestQueue.getCache().clear();
				requestQueue.add(request);
			}
		}
	}

	/**
	 * Fills each view with a random avatar from resources at 150 by 180 dp; usedIds collects the
	 * ids already picked in this call and is passed to every pick.
	 */
	public void loadAvatarBitmaps(ArrayList<ImageView> avatarViews) {

		Activity activity = getActivity();
		ArrayList<Integer> usedIds = new ArrayList<Integer>();
		Resources resources = getResources();

		if (activity != null) {

			String packageName = activity.getPackageName();
			int avatarWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
					resources.getDisplayMetrics());
			int avatarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
					resources.getDisplayMetrics());

			int avatarCount = avatarViews.size();

			for (int i = 0; i < avatarCount; i++) {
				ImageView avatarView = avatarViews.get(i);
				AvatarImage avatarImage = AvatarPicker.randomUniqueAvatar(resources, packageName, avatarWidth, avatarHeight, usedIds);
				usedIds.add(avatarImage.id);
				avatarView.setImageBitmap(avatarImage.bitmap);
			}
		}
	}

	/**
	 * Two sets of four decorative avatars, one for the normal screen and one for the not-enabled
	 * panel; each set is picked separately.
	 */
	public void loadAvatarViews(View v) {

		ArrayList<ImageView> avatarViews = new ArrayList<ImageView>();

		avatarViews.add((ImageView) v.findViewById(R.id.imAvatar0));
		avatarViews.add((ImageView) v.findViewById(R.id.imAvatar1));
		avatarViews.add((ImageView) v.findViewById(R.id.imAvatar2));
		avatarViews.add((ImageView) v.findViewById(R.id.imAvatar3));

		loadAvatarBitmaps(avatarViews);

		ArrayList<ImageView> avatarViewsNotEnabled = new ArrayList<ImageView>();

		avatarViewsNotEnabled.add((ImageView) v.findViewById(R.id.imAvatar0NotEnabled));
		avatarViewsNotEnabled.add((ImageView) v.findViewById(R.id.imAvatar1NotEnabled));
		avatarViewsNotEnabled.add((ImageView) v.findViewById(R.id.imAvatar2NotEnabled));
		avatarViewsNotEnabled.add((ImageView) v.findViewById(R.id.imAvatar3NotEnabled));

		loadAvatarBitmaps(avatarViewsNotEnabled);
	}

	/**
	 * Decides where the conversation list rests after new data. The end counts as visible when the
	 * last child exists, the last visible position is the adapter's last, and the second-to-last
	 * child, or the only one, ends inside the list. If the user is scrolled up and there are
	 * unread comments the position is kept; otherwise the list jumps to the end.
	 */
	public void scrollToBottomIfNeeded(boolean changed, int unseenMessages) {

		if (changed || autoScroll) {

			// With five children this checks child 3, so a partly cut last row still counts as
			// being at the bottom.
			int threshold = chatsOneToOneList.getChildCount() > 1 ? 2 : 1;

			boolean lastItemVisible =
					chatsOneToOneList.getChildAt(chatsOneToOneList.getChildCount() - 1) != null
							&& chatsOneToOneList.getLastVisiblePosition() == chatsOneToOneList.getAdapter().getCount() - 1
							&& chatsOneToOneList.getChildAt(chatsOneToOneList.getChildCount() - threshold).getBottom() <= chatsOneToOneList.getHeight();

			if (!lastItemVisible && unseenMessages != 0) {

				// Keeps the current position instead of jumping to the bottom
				final int firstVisiblePosition = chatsOneToOneList.getFirstVisiblePosition();
				View itemView = chatsOneToOneList.getChildAt(0);
				final int top = itemView == null ? chatsOneToOneList.getCount() - 1 : itemView.getTop() - chatsOneToOneList.getPaddingTop();

				// Posted so the selection applies after the list has laid out the new rows.
				chatsOneToOneList.post(new Runnable() {
					@Override
					public void run() {
						chatsOneToOneList.setSelectionFromTop(firstVisiblePosition, top);
						chatsOneToOneList.setVisibility(View.VISIBLE);
					}
				});
			}
			else {
				chatsOneToOneList.post(new Runnable() {
					@Override
					public void run() {
						chatsOneToOneList.setSelection(chatsOneToOneList.getCount() - 1);
						chatsOneToOneList.setVisibility(View.VISIBLE);
					}
				});
			}
		}

		if (autoScroll) {
			scrollToLatest();
		}

		// Runs last, after the scroll, so the read check sees the rows now at the end.
		checkReadReceipts();
	}

	public void setAutoScroll(boolean howToSet) {
		autoScroll = howToSet;
	}

	/**
	 * Posted for the same reason: the count must include rows added just before the call.
	 */
	public void scrollToLatest() {

		chatsOneToOneList.post(new Runnable() {
			@Override
			public void run() {
				chatsOneToOneList.setSelection(chatsOneToOneList.getCount() - 1);
			}
		});
	}

	/**
	 * Passes the total unseen count of the list to the host.
	 */
	public void updateUnreadBadge(int unseenMessages) {
		ChatHostActivity activity = (ChatHostActivity) getActivity();

		if (activity != null) {
			activity.setPendingCount(unseenMessages);
		}
	}

	/**
	 * Adds a comment from a push notification. It counts as read only when the user is at the
	 * bottom of the list and the host is visible; otherwise it is unread and waits in
	 * pendingReadItems. As a live comment it is also stored locally.
	 */
	public void addIncomingComment(ChatHostActivity activity, JSONObject parsed) {

		try {
			String senderId = parsed.getString("senderID");
			String text = parsed.getString("text");
			String date = parsed.getString("dateTime");
			String commentId = parsed.getString("_id");

			int threshold = chatsOneToOneList.getChildCount() > 1 ? 2 : 1;

			boolean lastItemVisible =
					chatsOneToOneList.getChildAt(chatsOneToOneList.getChildCount() - 1) != null
							&& chatsOneToOneList.getLastVisiblePosition() == chatsOneToOneList.getAdapter().getCount() - 1
							&& chatsOneToOneList.getChildAt(chatsOneToOneList.getChildCount() - threshold).getBottom() <= chatsOneToOneList.getHeight();

			ChatHostActivity foregroundActivity = (ChatHostActivity) getActivity();
			// A detached fragment counts as visible.
			boolean visible = foregroundActivity == null || foregroundActivity.isVisible();

			Log.e("ChatDebug", "AddComment from addComment(notify) - Date:  " + date);
			boolean newComments = addComment2(activity, text, senderId, commentId, date, new JSONArray(), new JSONArray(),
					lastItemVisible && visible, false, false);

			Log.e("Chat", "Adding comment 'changed = " + newComments + "'");

			if (newComments) {

				if (chatAdapter == null) {
					chatAdapter = new MessageListAdapter(activity, chatItems);
					chatsOneToOneList.setAdapter(chatAdapter);
				}
				chatAdapter.notifyDataSetChanged();

				// Only follows the new comment when the user was already at the bottom.
				if (lastItemVisible) {
					chatsOneToOneList.post(new Runnable() {
						@Override
						public void run() {
							chatsOneToOneList.setSelection(chatsOneToOneList.getCount() - 1);
							chatsOneToOneList.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}
		catch (JSONException e) {
			// incomplete notification
		}
	}

	/**
	 * Marks the pending unread comments as read after timerDelay. The task gets a copy and
	 * pendingReadItems is replaced by a fresh list, so comments arriving meanwhile wait for the
	 * next round. Does nothing while the host is not visible.
	 */
	public void scheduleReadReceipts() {

		ChatHostActivity activity = (ChatHostActivity) getActivity();

		if (activity != null && activity.isVisible()) {
			Handler h = new Handler();
			final ArrayList<MatchDraft> uiUpdates = (ArrayList<MatchDraft>) pendingReadItems.clone();

			h.post(new Runnable() {
				@Override
				public void run() {
					// A new Timer per call runs the task off the UI thread; the task hops back
					// with runOnUiThread.
					new Timer().schedule(new ReadReceiptTask(uiUpdates), ChatFragment.timerDelay);
				}
			});

			pendingReadItems = new ArrayList<>();
		}
	}

	/**
	 * Appends one comment to chatItems and returns true when it was added. It is dropped when its
	 * id is already in sentCommentIds or its text equals the message being sent. notify true adds
	 * it as read; false adds it as unread, queues it for a read receipt and raises unreadCount.
	 * isOld skips writing it to local storage.
	 */
	public boolean addComment2(ChatHostActivity activity, String text, String senderId, String commentId, String date,
							   JSONArray receiverMatches, JSONArray senderMatches, boolean notify, boolean isOld, boolean fromList) {

		String dateText = date;
		JSONArray links = new JSONArray();

		if (sentCommentIds != null && sentCommentIds.get(commentId) == null) {

			if (pendingChat == null || !pendingChat.getTeamName().equals(text)) {
				// The id is recorded before the date is parsed, so a comment with an unreadable
				// date is not tried again either.
				sentCommentIds.put(commentId, true);

				// Comment written by the other participant?
				boolean fromParticipant = senderId != null && senderId.equals(activity.getParticipantId());

				new HashMap<>();

				String nick;
				String from;
				boolean isDeviceUser;

				// The participant's comments take its nick and "ajeno"; every other sender is
				// treated as this device's user with "propio".
				if (fromParticipant) {
					nick = otherUserNick;
					from = "ajeno";
					isDeviceUser = false;
				}
				else {
					nick = activity.getOwnNick();
					from = "propio";
					isDeviceUser = true;
				}

				Date d = null;

				try {
					// Server comments use the UTC ISO pattern; stored comments hold Date.toString
					// text, which the second pattern reads back.
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					d = f.parse(date);
					dateText = d.toString();
				}
				catch (Exception e) {
					try {
						SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
						f.setTimeZone(TimeZone.getTimeZone("UTC"));
						d = f.parse(date);
						dateText = d.toString();
					}
					catch (Exception ex) {
						// unparseable date, comment is skipped
					}
				}

				// Only live comments are saved (in Date.toString form, which AppDatabase.getChats reads).
				// isOld rows come from local storage or the server list and are saved in bulk.
				if (!isOld) {
					ChatPoster.postChat(activity, otherUserId, commentId, !fromParticipant, "TRUE", text, dateText, links);
				}

				// Without a parsable date the comment is not shown and false is returned.
				if (d != null) {

					MatchDraft newItem = new MatchDraft(senderId, nick, text, commentId,
							null, from, "", dateText, isDeviceUser);

					newItem.setUnread(!notify);
					newItem.setDate(d);
					newItem.setOwned(from.equals("propio"));
					addDateHeader(newItem);

					chatItems.add(newItem);

					if (!notify) {
						pendingReadItems.add(newItem);
						addUnread(1);
					}

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * diff may be negative; ReadReceiptTask subtracts the number of comments it marks.
	 */
	public void addUnread(int diff) {
		unreadCount += diff;
		ChatHostActivity activity = (ChatHostActivity) getActivity();

		if (activity != null) {
			activity.setUnseenCount(unreadCount);
		}
	}

	/**
	 * Shows the participant's online state and returns their last connection, which also goes to
	 * chatAdapter. Null input shows offline and clears the mark. A gap up to 1 minute shows
	 * online, up to 60 minutes offline with the minutes, more than that offline alone. For
	 * example, a gap of 45.5 minutes shows 45'.
	 */
	public Date updateLastOnline(JSONObject parsed) {

		FragmentActivity activity = getActivity();
		Date date = null;

		if (activity == null) {
			return null;
		}

		if (parsed == null) {

			if (onlineTime != null) {
				onlineImage.setEnabled(false);
				onlineImage.setVisibility(View.VISIBLE);
				onlineTime.setVisibility(View.VISIBLE);
				onlineStatus.setText(getString(R.string.chat_offline));
				if (chatAdapter != null) {
					chatAdapter.setLastConnection(null);
				}
				Log.e("DateChat", "Last connection set null");
			}
			return null;
		}

		try {

			// A missing lastConnectionOther throws to the outer catch, which shows offline and
			// leaves the returned date null.
			String lastConnString = parsed.getString("lastConnectionOther");
			DateUtils2.parseServerDate(lastConnString);

			Calendar cNow = Calendar.getInstance();
			Calendar cLast = Calendar.getInstance();

			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = f.parse(lastConnString);
			}
			catch (Exception e) {
				// An unreadable date becomes now, which shows as online.
				date = new Date();
			}

			cLast.setTime(date);

			Date nowDate;
			try {
				String now = parsed.getString("now");
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				nowDate = f.parse(now);
			}
			catch (Exception e) {
				Log.e("DateChat", "-----> CAUGHT EXCEPTION");
				// Without a server time the device clock is used, and the last connection is moved
				// two and a half minutes later, which shortens the computed gap by that much.
				nowDate = new Date();
				date.setMinutes(date.getMinutes() + 2);
				date.setSeconds(date.getSeconds() + 30);
			}

			cNow.setTime(nowDate);

			double diff = cNow.getTimeInMillis() - cLast.getTimeInMillis();

			try {
				double decimalMinutes = diff / 1000.0 / 60.0;

				if (decimalMinutes <= 1) {
					onlineTime.setText("");
					onlineImage.setEnabled(true);
					onlineImage.setVisibility(View.VISIBLE);
					onlineTime.setVisibility(View.VISIBLE);
					onlineStatus.setText(getString(R.string.chat_online));
				}
				else if (decimalMinutes <= 60) {
					onlineTime.setText(Integer.toString((int) decimalMinutes) + "'");
					onlineImage.setEnabled(false);
					onlineImage.setVisibility(View.VISIBLE);
					onlineTime.setVisibility(View.VISIBLE);
					onlineStatus.setText(getString(R.string.chat_offline));
				}
				else {
					onlineTime.setText("");
					onlineImage.setEnabled(false);
					onlineTime.setVisibility(View.VISIBLE);
					onlineImage.setVisibility(View.VISIBLE);
					onlineStatus.setText(getString(R.string.chat_offline));
				}
			}
			catch (Exception e) {
				onlineImage.setVisibility(View.VISIBLE);
				onlineImage.setEnabled(false);
				onlineTime.setText("");
				onlineStatus.setText(getString(R.string.chat_offline));
				e.printStackTrace();
			}
		}
		catch (Exception ex) {
			onlineImage.setVisibility(View.VISIBLE);
			onlineImage.setEnabled(false);
			onlineTime.setText("");
			onlineStatus.setText(getString(R.string.chat_offline));
			ex.printStackTrace();
		}

		Log.e("DateChat", "-  CalculateTimeSinceLastOnline BEFORE : " + date);

		if (chatAdapter != null) {
			Log.e("DateChat", "-  CalculateTimeSinceLastOnline AFTER : " + date);
			Log.e("DateChat", "---  CalculateTimeSinceLastOnline NOW : " + new Date());
			chatAdapter.setLastConnection(date);
		}

		return date;
	}

	/**
	 * Removes queued posts of the static reload runnable; onPause calls it.
	 */
	public void cancelRefresh() {
		Runnable runnable = refreshRunnable;
		if (runnable != null) {
			uiHandler.removeCallbacks(runnable);
		}
	}

	/**
	 * Renders at most one queued avatar per call, at the given size. The blocked queue is used
	 * while the overlay is visible or the main queue is empty, the main queue otherwise.
	 */
	public void loadNextAvatar(int avatarWidth, int avatarHeight, Activity activity) {

		ConcurrentLinkedQueue<CommentViewModel> targetQueue = avatarQueue;

		if ((blockedOverlay.getVisibility() == View.VISIBLE || avatarQueue == null || avatarQueue.size() == 0)
				&& blockedAvatarQueue != null && blockedAvatarQueue.size() > 0) {
			targetQueue = blockedAvatarQueue;
			Log.e("QueueAvatar", "Charge blocked");
		}
		else {
			Log.e("QueueAvatar", "Charge non blocked");
		}

		if (targetQueue != null && targetQueue.size() > 0) {
			CommentViewModel newItem = targetQueue.poll();

			if (activity != null) {

				AvatarBackground avatarBackground = new AvatarBackground(activity);

				try {
					avatarBackground.buildAvatar(new Avatar2(new JSONObject(newItem.getJson())), avatarWidth, avatarHeight,
							activity, newItem.getCategory(), null, newItem);
				}
				catch (JSONException e) {
					// invalid avatar
				}
			}
		}
	}

	// Marks pending comments as read once they are among the last visible rows
	public void checkReadReceipts() {

		// Runs only for 1 to 4 pending comments, and each must be one of the adapter's last four
		// items. For example, with 2 pending and both among the last four rows, the receipts are
		// scheduled; one miss ends the search.
		int size = pendingReadItems != null ? pendingReadItems.size() : 0;

		if (size > 0 && size <= 4) {
			boolean found = true;
			for (int i = 0; found && i < size; i++) {
				found = false;
				for (int j = 0; !found && j < 4; j++) {
					MatchDraft item = (MatchDraft) chatAdapter.getItem(chatAdapter.getCount() - 1 - j);
					MatchDraft pending = pendingReadItems.get(i);
					if (pending != null && pending.equals(item)) {
						found = true;
					}
				}
			}
			if (found) {
				scheduleReadReceipts();
			}
		}
	}

	/**
	 * Creates the list adapter once; later calls keep it, and only the data list changes.
	 */
	public void setupChatsList(Activity activity) {

		if (chatsListAdapter == null) {
			chatsListAdapter = new ChatListAdapter(activity, chatListItems);
			chatsList.setAdapter(chatsListAdapter);
			chatsList.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// When scrolling stops at the end and more pages exist, the next page is
					// loaded, posted so it runs after the scroll callback returns.
					if (scrollState == SCROLL_STATE_IDLE) {

						int threshold = chatsList.getChildCount() > 1 ? 2 : 1;

						boolean lastItemVisible =
								chatsList.getChildAt(chatsList.getChildCount() - 1) != null
										&& chatsList.getLastVisiblePosition() == chatsList.getAdapter().getCount() - 1
										&& chatsList.getChildAt(chatsList.getChildCount() - threshold).getBottom() <= chatsList.getHeight();

						if (lastItemVisible && hasMoreChats) {
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									loadChatsList(false, false);
								}
							});
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
		}
	}

	/**
	 * Detaches background callbacks through the whole tree and empties each ViewGroup after its
	 * children. AdapterView is skipped because it does not support removeAllViews and throws
	 * instead.
	 */
	public void recycleViewTree(View v) {
		if (v != null && v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				recycleViewTree(((ViewGroup) v).getChildAt(i));
			}

			if (!(v instanceof AdapterView)) {
				((ViewGroup) v).removeAllViews();
			}
		}
	}

	/**
	 * Stops the reload cycle and unregisters the broadcast receiver if
	 * registerNotificationReceiver succeeded.
	 */
	public void releaseChatResources() {
		uiHandler.removeCallbacks(refreshRunnable);

		Activity activity = getActivity();
		if (activity != null && receiverRegistered) {
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(notificationReceiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Loads the blocked list for the overlay. Only the first call may use the cached copy: if it
	 * parses and has not expired, no request is made; every later call asks the server.
	 */
	public void loadBlockedChats() {

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		final AppDatabase dm = new AppDatabase(activity);

		if (blockedAvatarQueue == null) {
			blockedAvatarQueue = new ConcurrentLinkedQueue<CommentViewModel>();
		}

		if (blockedChatsAdapter == null) {
			blockedChatItems = new ArrayList<CommentViewModel>();
			blockedChatsAdapter = new ChatListAdapter(activity, blockedChatItems);
			blockedChatsAdapter.setShowJail(true);
			blockedChatsList.setAdapter(blockedChatsAdapter);
		}

		CodeLabel lastResult = dm.getCall("chats_blocked");
		String lastJson = null;

		if (lastResult != null) {
			lastHash = lastResult.getCode();
			lastJson = lastResult.getLabel();
		}
		else {
			lastHash = null;
		}

		if (lastJson != null && !chatBlockedRequested) {

			boolean hasData;
			try {
				parseChatsResponse(new JSONObject(lastJson), activity, dm, false, true, false);
				hasData = true;
			}
			catch (JSONException e) {
				e.printStackTrace();
				hasData = false;
			}

			// A cache that fails to parse falls through to the server even if its expiry is still
			// ahead.
			if (hasData && !isBlockedChatsStale(dm)) {
				chatBlockedRequested = true;
				return;
			}
		}

		chatBlockedRequested = true;
		Log.e("Chat", "Calling server ChatBlocked (server)");

		String[] credentials = dm.getUserIdAndToken();
		String url = AppUrls.getBlockedChatsPostUrl() + credentials[0] + "/" + credentials[1];

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
		}

		// The expiry is saved before the request, so a failed request still counts as fresh until
		// that expiry.
		saveChatBlockedTime(dm);

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				try {
					JSONObject responseObject = new JSONObject(response);
					String error = responseObject.getString("error");
					FragmentActivity current = getActivity();

					// Replies are ignored unless the host is exactly ChatActivity.
					if (current == null || !current.getClass().getName().equals(ChatActivity.class.getName())) {
						return;
					}
					ChatActivity chatActivity = (ChatActivity) current;

					if (error.equals("0")) {
						dm.saveCall("chats_blocked", 0, responseObject.toString());
						parseChatsResponse(responseObject, chatActivity, dm, hasLocalChats, true, true);
						chatActivity.stopLoading();
					}
					else if (error.equals("1") | error.equals("2") | error.equals("3")) {
						Intent temporaryIntent = new Intent(chatActivity.getApplicationContext(), InitActivity.class);
						temporaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						temporaryIntent.putExtra("LOGOUT", true);
						startActivity(temporaryIntent);
						chatActivity.finish();
					}
					else if (!error.equals("4") && !error.equals("6")) {
						if (error.equals("7")) {
							showNotEnabledState();
						}
						else {
							Toast.makeText(chatActivity.getApplicationContext(), R.string.error_chat_retrieval, Toast.LENGTH_SHORT).show();
							canSendComment = true;
							chatActivity.stopLoading();
						}
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				catch (JSONException e) {

					FragmentActivity current = getActivity();

					if (current != null && current.getClass().getName().equals(ChatActivity.class.getName())) {
						ChatActivity chatActivity = (ChatActivity) current;
						e.printStackTrace();
						chatActivity.stopLoading();
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				FragmentActivity current = getActivity();

				if (current != null && current.getClass().getName().equals(ChatActivity.class.getName())) {
					((ChatActivity) current).stopLoading();
				}
			}
		};

		Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() {
				return new HashMap<>();
			}
		};

		request.setShouldCache(false);
		request.setTag(activity);
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
		requestQueue.getCache().clear();
		requestQueue.add(request);
	}

	/**
	 * Loads one conversation in up to three stages: with fullLoad it replays locally stored rows,
	 * then it parses the cached server response, and finally, when nothing is cached or the cache
	 * has expired, it asks the server. fetchParticipantFromServer is called once the conversation
	 * data is in place.
	 */
	public void loadChat(final String participantId, final boolean fullLoad, Activity activity, String chatId) {

		Log.e("Chat", "Get chat");
		Activity usedActivity;

		if (activity == null) {
			usedActivity = getActivity();
		}
		else {
			usedActivity = activity;
		}

		if (usedActivity != null) {

			final ChatHostActivity parentActivity = (ChatHostActivity) usedActivity;
			final AppDatabase dm = new AppDatabase(parentActivity);
			String[] credentials = dm.getUserIdAndToken();

			// A chat id already known is kept; the argument only fills an empty one.
			if (this.chatId == null || this.chatId.equals("")) {
				this.chatId = chatId;
			}

			int currentMessages;

			// autoScroll is off while the stored rows are replayed and turned back on before the
			// server request.
			if (fullLoad) {
				autoScroll = Boolean.FALSE;
				parentActivity.setLoading(false);

				chatRowsData = dm.getChats(participantId);

				if (chatItems == null) {
					chatItems = new ArrayList<Object>();
					chatAdapter = new MessageListAdapter(parentActivity, chatItems);
					chatsOneToOneList.setAdapter(chatAdapter);
				}
				else {
					chatItems.clear();
				}

				currentMessages = chatRowsData.size();

				boolean changed = false;

				for (int i = 0; i < currentMessages; i++) {

					ArrayList<String> chatRowData = chatRowsData.get(i);

					String rowId = chatRowData.get(0);
					// Stored rows mark own comments with "TRUE" in column 1; those get this user's
					// id so addComment2 treats them as own.
					String partId = chatRowData.get(1).equals("TRUE") ? credentials[0] : otherUserId;
					String storedNick = chatRowData.get(2);
					String text = chatRowData.get(3);
					String date = chatRowData.get(4);

					JSONArray imLinksLocalChat = new JSONArray();
					JSONArray imLinksChatWindow = new JSONArray();

					Log.e("ChatDebug", "AddComment from getChat() - Date:  " + date);
					// Replayed as read and as old, so they are not written back to storage.
					boolean newComments = addComment2(parentActivity, text, partId,
							rowId, date, imLinksLocalChat, imLinksChatWindow, true, true, false);

					if (!changed) {
						changed = newComments;
					}
				}
			}
			else {
				currentMessages = 0;
			}

			Log.e("ChatDeb", "Got all messages");

			boolean isLocalLoaded = false;
			CodeLabel lastResult = dm.getCall("chatOneToOne" + participantId);

			if (lastResult != null) {
				Log.e("Chat", "Got chat from DB");
				String lastJson = lastResult.getLabel();

				if (lastJson != null) {
					try {
						parseChatOneToOne(true, new JSONObject(lastJson), parentActivity);
						Log.e("ChatID", "ChatID after local parse = " + this.chatId);
						progressDialog.dismiss();
						isLocalLoaded = true;
					}
					catch (JSONException e) {
						// stored chat is invalid
					}
				}

				// A parsed cache that has not expired ends the load here without a request.
				if (isLocalLoaded && !isChatOneToOneStale(dm)) {
					fetchParticipantFromServer();
					return;
				}
			}

			if (!isLocalLoaded) {
				if (chatAdapter == null) {
					chatAdapter = new MessageListAdapter(parentActivity, chatItems);
					chatsOneToOneList.setAdapter(chatAdapter);
				}
				else {
					chatAdapter.notifyDataSetChanged();
				}
			}

			Log.e("Chat", "Getting chat from server: " + new Date().getSeconds());
			// Saved before the request, so a reload within the delay uses the cache even if this
			// request fails.
			saveChatOneToOneTime(dm);
			String url = AppUrls.getChatByIdUrl() + credentials[0] + "/" + credentials[1];

			if (requestQueue == null) {
				requestQueue = Volley.newRequestQueue(parentActivity.getApplicationContext());
			}

			if (fullLoad) {
				autoScroll = Boolean.TRUE;
			}

			// Number of locally replayed rows, sent as indexComments while the server has supplied
			// no index. For example, 40 stored rows with chatIndexOffset at -1 send "40".
			final int startedAt = currentMessages;

			Request<String> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {

					FragmentActivity current = getActivity();

					if (current == null) {
						return;
					}

					try {
						Log.e("Chat", "GotChat " + new Date().getSeconds());
						JSONObject responseObject = new JSONObject(response);
						// The reply is cached before its error code is checked.
						dm.saveCall("chatOneToOne" + participantId, 0, responseObject.toString());

						String error = responseObject.getString("error");
						ChatHostActivity hostActivity = (ChatHostActivity) current;

						if (error.equals("0")) {
							parseChatOneToOne(true, responseObject, hostActivity);
							fetchParticipantFromServer();
							Log.e("ChatID", "ChatID after server parse = " + ChatFragment.this.chatId + " " + new Date().getSeconds());
						}
						else if (error.equals("1") | error.equals("2") | error.equals("3")) {
							Intent temporaryIntent = new Intent(hostActivity.getApplicationContext(), InitActivity.class);
							temporaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							temporaryIntent.putExtra("LOGOUT", true);
							startActivity(temporaryIntent);
							hostActivity.finish();
						}
						else if (error.equals("5") | error.equals("4")) {

							// Errors 4 and 5 mean there is no conversation yet: the list is
							// emptied and the participant is shown offline.
							if (fullLoad) {
								readLanguage(responseObject);
							}

							Boolean isGoalGo = null;

							try {
								isGoalGo = responseObject.getBoolean("isGoalGo");
							}
							catch (Exception e) {
								// flag not sent
							}

							if (goalAndGoImage != null) {
								if (isGoalGo != null && isGoalGo) {
									goalAndGoImage.setVisibility(View.VISIBLE);
									goalAndGoImage.setAlpha(1.0f);
								}
								else {
									goalAndGoImage.setVisibility(View.VISIBLE);
									goalAndGoImage.setAlpha(0.2f);
								}
							}

							// no chat with this user yet
							if (chatItems == null) {
								chatItems = new ArrayList<>();
								chatAdapter = new MessageListAdapter(hostActivity, chatItems);
								chatsOneToOneList.setAdapter(chatAdapter);
							}
							else {
								chatItems.clear();
							}
							hostActivity.stopLoading();
							updateLastOnline(null);
							fetchParticipantFromServer();
						}

						// Dismissal is posted to the handler so it follows the updates above.
						new UiHandler().post(new Runnable() {
							@Override
							public void run() {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
							}
						});
					}
					catch (JSONException e) {

						e.printStackTrace();

						parentActivity.stopLoading();
						Toast.makeText(parentActivity.getApplicationContext(), R.string.error_chat_retrieval, Toast.LENGTH_SHORT).show();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

					parentActivity.stopLoading();
					Toast.makeText(parentActivity.getApplicationContext(), R.string.error_chat_retrieval, Toast.LENGTH_SHORT).show();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}) {
				@Override
				protected Map<String, String> getParams() {

					HashMap<String, String> params = new HashMap<String, String>();

					params.put("userID", participantId);
					if (ChatFragment.this.chatId != null) {
						params.put("chatID", ChatFragment.this.chatId);
					}

					if (chatIndexOffset >= 0) {
						params.put("indexComments", Integer.toString(chatIndexOffset));
					}
					else {
						params.put("indexComments", Integer.toString(startedAt));
					}

					Log.e("Chat", "Data sent: " + params);

					return params;
				}
			};

			request.setShouldCache(false);
			request.setTag(parentActivity);
			request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
			requestQueue.getCache().clear();
			Log.e("SpeedChat", "Calling Chat Data");
			requestQueue.add(request);
		}
		else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Posts the reload runnable once per fragment, and only with a real participant id; an empty
	 * id and the text "null" are both refused. The runnable reposts itself afterwards.
	 */
	public void scheduleRefresh() {

		if (!refreshScheduled && otherUserId != null && !otherUserId.equals("") && !otherUserId.equals("null")) {
			uiHandler.post(refreshRunnable);
		}
		refreshScheduled = true;
	}

	/**
	 * Request 31 comes from the participant popup and request 0 from openChat; result 23 with a
	 * block extra carries a changed block state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 31) {
			if (resultCode == 23) {
				Activity activity = getActivity();
				if (activity != null && data != null && data.hasExtra("block")) {
					otherBlocked = data.getBooleanExtra("block", true);
					Intent result = new Intent();
					result.putExtra("block", otherBlocked);
					// The change is forwarded as this activity's own result, so the screen that
					// opened it learns about it too.
					activity.setResult(23, result);
				}
			}
		}
		else if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				Activity activity = getActivity();
				if (activity != null) {
					// A conversation that finished with RESULT_OK finishes this host as well,
					// passing the result on.
					activity.setResult(Activity.RESULT_OK, null);
					activity.finish();
				}
			}
			else if (resultCode == 23 && data != null && data.hasExtra("block")) {
				boolean blocked = data.getBooleanExtra("block", false);

				// isSelected holds the row's blocked flag. A change moves the row: from the
				// blocked list to the main one while the overlay is open, otherwise from the main
				// list to the blocked one, inserted by date.
				if (selectedChat != null && selectedChat.isSelected() != blocked) {
					selectedChat.setSelected(blocked);

					ArrayList<CommentViewModel> targetList;
					if (selectedChatPosition >= 0) {
						if (blockedOverlay.getVisibility() == View.VISIBLE) {
							blockedChatItems.remove(selectedChatPosition);
							targetList = chatListItems;
						}
						else {
							chatListItems.remove(selectedChatPosition);
							targetList = blockedChatItems;
						}
					}
					else {
						// Without a recorded position nothing is moved, though the flag on the row
						// still changes.
						targetList = null;
					}

					insertByDate(targetList, selectedChat);

					if (blockedChatsAdapter != null) {
						blockedChatsAdapter.notifyDataSetChanged();
					}
					if (chatsListAdapter != null) {
						chatsListAdapter.notifyDataSetChanged();
					}
				}
			}
			selectedChat = null;
			selectedChatPosition = -1;
		}
	}

	/**
	 * Loads one page of the conversation list: restarts at page 0 when asked or when page 0 has
	 * expired, shows a cached copy of the page at once, and calls the server when there is no
	 * cache or it has expired.
	 */
	public void loadChatsList(boolean firstPage, boolean forceRefresh) {

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		final AppDatabase dm = new AppDatabase(activity);

		if (firstPage | isChatsFirstPageStale(dm)) {
			chatPage = 0;
			loadedChatMap.clear();
		}

		if (avatarQueue == null) {
			avatarQueue = new ConcurrentLinkedQueue<CommentViewModel>();
		}

		if (blockedAvatarQueue == null) {
			blockedAvatarQueue = new ConcurrentLinkedQueue<CommentViewModel>();
		}

		// Page 0 starts over with an empty list and index map; later pages append.
		if (chatPage == 0) {
			if (chatListItems != null) {
				chatListItems.clear();
				if (chatIndexMap != null) {
					chatIndexMap.clear();
				}
			}
			else {
				chatListItems = new ArrayList<>();
			}
		}

		setupChatsList(activity);

		final CodeLabel lastResult = dm.getCall("chats_" + chatPage);
		String lastJson = null;
		if (lastResult != null) {
			// The cached hash goes with the request so the server can reply sameHash.
			lastHash = lastResult.getCode();
			lastJson = lastResult.getLabel();
		}
		else {
			lastHash = null;
		}

		// Size before this page, used to undo the page if the server reports no more chats. loadId
		// keeps the page number fixed even if chatPage moves before the reply.
		final int contentBefore = chatListItems.size();
		final int loadId = chatPage;
		hasLocalChats = false;

		if (lastJson != null) {
			Log.e("Chat", "lastJson!=null");
			boolean parsed;
			try {
				parseChatsResponse(new JSONObject(lastJson), activity, dm, false, false, false);
				// Set only after the cache parsed; the reply handler then parses into the same
				// 50-row window without advancing the page again.
				hasLocalChats = true;
				Log.e("Chat", "Not calling server (local)");
				parsed = true;
			}
			catch (JSONException e) {
				parsed = false;
				Log.e("Chat", "Exception parsing lastJson");
				e.printStackTrace();
			}

			if (parsed && !isChatsPageStale(dm)) {
				Log.e("Chat", "!hasToCallServerChatList(dm)");
				return;
			}
		}

		Log.e("Chat", "Calling server (server)");

		String[] credentials = dm.getUserIdAndToken();
		String url = AppUrls.getChatsPostUrl() + credentials[0] + "/" + credentials[1];

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
		}

		// The next page's expiry is cleared so it is fetched from the server when reached.
		saveChatsPageTime(dm, loadId);
		clearChatTimestamp(dm, loadId + 1);

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				try {
					JSONObject responseObject = new JSONObject(response);
					String error = responseObject.getString("error");

					FragmentActivity current = getActivity();

					if (current == null || !current.getClass().getName().equals(ChatActivity.class.getName())) {
						return;
					}

					ChatActivity chatActivity = (ChatActivity) current;

					if (error.equals("0")) {

						try {
							// sameHash means the cached copy is still current and is parsed again;
							// otherwise the reply and its new hash replace the cache. A reply
							// lacking these fields is parsed without being cached.
							if (responseObject.getBoolean("sameHash") && lastResult != null) {
								responseObject = new JSONObject(lastResult.getLabel());
							}
							else {
								Integer hashCode = responseObject.getInt("hashCode");
								dm.saveCall("chats_" + loadId, hashCode, responseObject.toString());
							}
						}
						catch (JSONException e) {
							// no hash
						}

						// refresh is true, so rows absent from this reply are removed in
						// parseChatPage.
						parseChatsResponse(responseObject, chatActivity, dm, hasLocalChats, false, true);
						chatActivity.stopLoading();
					}
					else if (error.equals("1") | error.equals("2") | error.equals("3")) {
						Intent temporaryIntent = new Intent(chatActivity.getApplicationContext(), InitActivity.class);
						temporaryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						temporaryIntent.putExtra("LOGOUT", true);
						canSendComment = true;
						startActivity(temporaryIntent);
						chatActivity.finish();
					}
					else if (error.equals("4")) {
						if (loadId == 0) {
							showNoChatsLayout();
						}
					}
					else if (error.equals("6")) {

						if (loadId == 0) {
							showNoChatsLayout();
						}

						// Error 6 means the page is past the end: paging stops, and if a cached
						// copy had been shown, chatPage steps back, that page's cache is dropped
						// and its rows are removed. For example, loading page 1 with 50 rows
						// already shown trims the list back to 50 and leaves chatPage at 1.
						hasMoreChats = false;

						if (hasLocalChats) {
							// Back to the last page that had chats
							chatPage--;
							// Removes rows from the end until the list is back to its size before
							// this page, keeping chatIndexMap in step.
							clearChatsPage(dm, chatPage);

							while (chatListItems.size() > 0 && chatListItems.size() > contentBefore) {
								CommentViewModel item = chatListItems.remove(chatListItems.size() - 1);
								if (chatIndexMap != null) {
									chatIndexMap.remove(item.getUserName());
								}
							}

							chatsListAdapter.notifyDataSetChanged();
						}
					}
					else if (error.equals("7")) {
						showNotEnabledState();
					}
					else {
						Toast.makeText(chatActivity.getApplicationContext(), R.string.error_chat_retrieval, Toast.LENGTH_SHORT).show();
						canSendComment = true;
						chatActivity.stopLoading();
					}

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				catch (JSONException e) {

					FragmentActivity current = getActivity();

					if (current != null && current.getClass().getName().equals(ChatActivity.class.getName())) {
						ChatActivity chatActivity = (ChatActivity) current;

						e.printStackTrace();
						canSendComment = true;
						chatActivity.stopLoading();

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				FragmentActivity current = getActivity();

				if (current != null && current.getClass().getName().equals(ChatActivity.class.getName())) {
					ChatActivity chatActivity = (ChatActivity) current;
					canSendComment = true;
					chatActivity.stopLoading();

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		};

		Request<String> request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() {

				HashMap<String, String> params = new HashMap<String, String>();

				// The hash is sent as text, "null" when no page is cached.
				params.put("hashCode", lastHash != null ? Integer.toString(lastHash.intValue()) : "null");
				params.put("index", Integer.toString(loadId));
				return params;
			}
		};

		request.setShouldCache(false);
		request.setTag(activity);
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
		requestQueue.getCache().clear();
		requestQueue.add(request);
	}

	/**
	 * Stores a finished avatar on its row, then, posted with no delay to the current thread's
	 * looper, redraws both lists and starts the next queued avatar, which keeps the one-at-a-time
	 * chain going.
	 */
	public void setAvatarLoaded(CommentViewModel newItem, Bitmap bitmapBackground, final Activity activity) {

		newItem.setAvatar(bitmapBackground);
		newItem.getPosition();
		newItem.getSourceName();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				avatarLoadCount++;
				if (avatarLoadCount == 5) {
					activity.getClass().getName().equals(ChatActivity.class.getName());
				}

				chatsList.getLastVisiblePosition();
				chatsList.getFirstVisiblePosition();

				chatsListAdapter.notifyDataSetChanged();

				if (blockedChatsAdapter != null) {
					blockedChatsAdapter.notifyDataSetChanged();
				}

				loadNextAvatar(avatarWidth, avatarHeight, activity);
			}
		}, 0L);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * Opens the selected conversation in ChatActivity with request code 0 and remembers the row
	 * and position so onActivityResult can move the row when its block state changes.
	 */
	public void openChat(CommentViewModel item, int position, View avatarView, View nickTextView) {

		selectedChat = item;
		selectedChatPosition = position;
		String participantId = item.getCategory();
		String participantNick = item.getSourceName();
		Activity activity = getActivity();

		if (activity != null) {
			SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
			ChatHostActivity parentActivity = (ChatHostActivity) activity;
			String selfAvatar = parentActivity.getOwnAvatar();
			Intent intent = new Intent(activity.getApplicationContext(), ChatActivity.class);
			intent.putExtra("AVATAR", selfAvatar);
			intent.putExtra("chatID", item.getUserName());
			intent.putExtra("PARTICIPANT_ID", participantId);
			intent.putExtra("PARTICIPANT_NICK", participantNick);
			intent.putExtra("PARTICIPANT_AVATAR", item.getJson());
			intent.putExtra("FACEBOOK_ID", item.getMatchId());
			intent.putExtra("FACEBOOK_LINK", item.getMatchTitle());
			intent.putExtra("FACEBOOK_NAME", item.getSubtitle());
			// isSelected is passed as the BLOCKED extra, which onCreateView reads into
			// otherBlocked.
			intent.putExtra("BLOCKED", item.isSelected());
			intent.putExtra("numCommentsNotSeen", item.getPosition());

			// On Lollipop and later the avatar and nick become shared elements of the transition,
			// and delayedTransition tells the new screen about it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				avatarView.setTransitionName("avatar" + participantId);
				nickTextView.setTransitionName("nick" + participantId);
				ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity,
						Pair.create(avatarView, "localName" + participantId),
						Pair.create(nickTextView, "visitorName" + participantId));
				intent.putExtra("delayedTransition", true);
				activity.startActivityForResult(intent, 0, options.toBundle());
			}
			else {
				activity.startActivityForResult(intent, 0);
			}

			parentActivity.setDirectChat(true);
			parentActivity.setRefreshPending(true);
		}
	}

	/**
	 * Dispatches by view id; the final branch builds a FriendSearchActivity intent but starts it
	 * only for the two search buttons.
	 */
	@Override
	public void onClick(View v) {

		Activity activity = getActivity();

		if (v.getId() == backButton.getId() || v.getId() == backSearchButton.getId() || v.getId() == noChatsButton.getId()) {
			if (activity != null) {
				SoundPlayer.playSound(activity.getApplicationContext(), R.raw.popup_out);
				activity.onBackPressed();
			}
		}
		else if (v.getId() == backBlockedButton.getId()) {
			hideBlockedOverlay();
		}
		else if (v.getId() == blockedButtonLayout.getId()) {
			if (activity != null) {
				SoundPlayer.playSound(activity.getApplicationContext(), R.raw.btn_generico);
				showBlurredBackground();
			}
		}
		else if (v.getId() == notEnabledOkButton.getId()) {
			if (activity != null) {
				SoundPlayer.playSound(activity.getApplicationContext(), R.raw.btn_generico);
				activity.onBackPressed();
			}
		}
		else if (v.getId() == enableChatsYesButton.getId()) {
			enableChats();
		}
		else if (v.getId() == enableChatsNoButton.getId()) {
			if (activity != null) {
				activity.onBackPressed();
			}
		}
		else if (v.getId() == sendButton.getId()) {
			// Keyboard and focus are handled first; sendComment runs even when the fragment is
			// detached, and then does nothing.
			if (activity != null) {
				hideKeyboard(activity.getWindow().getDecorView().findViewById(android.R.id.content));
				commentEditText.clearFocus();
				SoundPlayer.playSound(activity.getApplicationContext(), R.raw.boton_tipo_1);
			}
			sendComment();
		}
		else if (v.getId() == avatarLayout.getId()) {
			if (activity != null) {
				SoundPlayer.playSound(activity.getApplicationContext(), R.raw.btn_generico);
			}
			openParticipantPopup();
		}
		else if (activity != null) {
			Intent intent = new Intent(activity, FriendSearchActivity.class);

			if (v.getId() == searchFriendButton.getId() || v.getId() == searchFriendNoChatsButton.getId()) {

				SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
				intent.putExtra("CODE", "PARTICIPANT_ID");
				if (activity.getClass().getName().equals(ChatActivity.class.getName())) {
					((ChatActivity) activity).setDirectChat(true);
				}

				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Binds all views, then splits on the host's isChatEnabled(). The one-to-one branch reads the
	 * participant from the host, shows the cached or rendered avatar, prepares participant data,
	 * clears pending notifications for that user and starts the reload cycle. The list branch
	 * either loads page 0 or shows the not-enabled panel, depending on the enabledChats intent
	 * extra.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		ActivityUtils.prepare(getActivity());

		boolean partAvLoadedFromCache = false;
		View chatMainView = inflater.inflate(R.layout.fragment_chat_main, container, false);
		Activity activity = getActivity();

		if (activity == null) {
			return chatMainView;
		}

		AppDatabase dm = new AppDatabase(activity);

		chatItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				Activity activity = getActivity();

				if (activity != null) {
					SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
					ChatHostActivity parentActivity = (ChatHostActivity) activity;
					String selfAvatar = parentActivity.getOwnAvatar();
					Intent intent = new Intent(activity.getApplicationContext(), ChatActivity.class);
					intent.putExtra("AVATAR", selfAvatar);
					CommentViewModel item = chatListItems.get(position);
					intent.putExtra("PARTICIPANT_ID", item.getCategory());
					intent.putExtra("PARTICIPANT_NICK", item.getSourceName());
					intent.putExtra("PARTICIPANT_AVATAR", item.getJson());
					intent.putExtra("FACEBOOK_ID", item.getMatchId());
					intent.putExtra("FACEBOOK_LINK", item.getMatchTitle());
					intent.putExtra("FACEBOOK_NAME", item.getSubtitle());
					intent.putExtra("BLOCKED", item.isSelected());
					intent.putExtra("numCommentsNotSeen", item.getPosition());

					activity.startActivity(intent);

					parentActivity.setDirectChat(true);
					parentActivity.setRefreshPending(true);
				}
			}
		};

		loadedChatMap = new HashMap<String, Boolean>();
		indexList = new ArrayList<Integer>();

		mainScroll = (ScrollView) chatMainView.findViewById(R.id.fragmentChatMain);
		chatMainLayout = (LinearLayout) chatMainView.findViewById(R.id.rlChatMain);

		onlineImage = (ImageView) chatMainView.findViewById(R.id.imOnlineParticipant);
		onlineImage.setEnabled(false);
		onlineTime = (TextView) chatMainView.findViewById(R.id.tvOnlineParticipant);
		onlineTime.setText("");
		onlineStatus = (TextView) chatMainView.findViewById(R.id.tvOnlineParticipantStatus);
		onlineStatus.setText("");

		commentEditText = (HideNavigationEditText) chatMainView.findViewById(R.id.etCommentChat);

		notEnabledChatsLayout = (RelativeLayout) chatMainView.findViewById(R.id.rlNotEnabledChats);
		notEnabledChatsLayout.setVisibility(View.GONE);

		notEnabledOkButton = (LinearLayout) chatMainView.findViewById(R.id.btnNotEnabledOk);
		notEnabledOkButton.setOnClickListener(this);

		notEnabledLayout = (RelativeLayout) chatMainView.findViewById(R.id.rlNotEnabled);
		enableChatsYesButton = (LinearLayout) chatMainView.findViewById(R.id.btnEnableChatsYes);
		enableChatsNoButton = (LinearLayout) chatMainView.findViewById(R.id.btnEnableChatsNo);
		enableChatsYesButton.setOnClickListener(this);
		enableChatsNoButton.setOnClickListener(this);
		notEnabledLayout.setVisibility(View.GONE);

		commentBox = (RelativeLayout) chatMainView.findViewById(R.id.lyCommentChat);
		commentBoxMini = (RelativeLayout) chatMainView.findViewById(R.id.lyCommentChatMini);
		commentLayout = (RelativeLayout) chatMainView.findViewById(R.id.rlCommentChat);
		searchChatLayout = (RelativeLayout) chatMainView.findViewById(R.id.rlSearchChat);
		noChatsLayout = (RelativeLayout) chatMainView.findViewById(R.id.rlNoChats);
		noChatsButton = (LinearLayout) chatMainView.findViewById(R.id.btnNoChats);
		goalAndGoImage = (ImageView) chatMainView.findViewById(R.id.imGoalAndGoFriend);
		sendButton = (Button) chatMainView.findViewById(R.id.btnSendCommentChat);
		searchFriendNoChatsButton = (RelativeLayout) chatMainView.findViewById(R.id.btnSearchFriendGoalNoChats);
		searchFriendButton = (RelativeLayout) chatMainView.findViewById(R.id.btnSearchFriendGoal);
		searchFriendImage = (ImageView) chatMainView.findViewById(R.id.imSearchFriendGoal);
		searchFriendImage.setVisibility(View.GONE);

		backButton = (Button) chatMainView.findViewById(R.id.btnBack);
		backSearchButton = (Button) chatMainView.findViewById(R.id.btnBackSearch);
		backButton.setOnClickListener(this);
		backSearchButton.setOnClickListener(this);

		chatTitleText = (TextView) chatMainView.findViewById(R.id.tvChatTitle);
		chatTitleImage = (ImageView) chatMainView.findViewById(R.id.imChatTitle);

		backBlockedButton = (RelativeLayout) chatMainView.findViewById(R.id.btnBackBlocked);
		backBlockedButton.setOnClickListener(this);

		blockedButtonLayout = (RelativeLayout) chatMainView.findViewById(R.id.rlBtnBlocked);
		blockedButtonLayout.setOnClickListener(this);
		blockedButtonLayout.setVisibility(View.GONE);

		blockedOverlay = (RelativeLayout) chatMainView.findViewById(R.id.rlBlocked);
		blockedOverlay.setOnClickListener(this);
		blockedOverlay.setVisibility(View.GONE);
		blockedOverlayShown = false;

		// The popup path passes blocked and the list path BLOCKED; the first one found sets
		// otherBlocked.
		if (activity.getIntent().hasExtra("blocked")) {
			otherBlocked = activity.getIntent().getBooleanExtra("blocked", false);
		}
		else if (activity.getIntent().hasExtra("BLOCKED")) {
			otherBlocked = activity.getIntent().getBooleanExtra("BLOCKED", false);
		}

		commentEditText.setHint(getString(R.string.writeHere));

		// The keyboard action sends through performClick, so it takes the same path as tapping the
		// send button.
		commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				Activity activity = getActivity();

				if (activity != null) {
					hideKeyboard(activity.getWindow().getDecorView().findViewById(android.R.id.content));
					((ChatHostActivity) activity).stopLoading();
					sendButton.requestFocus();
					sendButton.performClick();
				}
				return true;
			}
		});

		// Grows the field with its content, from 1 up to 6 visible lines.
		commentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				int lines = commentEditText.getLineCount();

				if (lines <= 1) {
					commentEditText.setLines(1);
				}
				else if (lines <= 6) {
					commentEditText.setLines(lines);
				}
				else if (commentEditText.getLineCount() > 6) {
					commentEditText.setLines(6);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				commentEditText.setChangingText(true);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		commentEditText.setScrollParent(true, mainScroll);

		progressDialog = new LoadingDialog(getActivity());
		sendButton.setOnClickListener(this);
		noChatsButton.setOnClickListener(this);
		// Set here because sendComment and sendChatMessage unbox it.
		blockedBy = Boolean.FALSE;
		chatsList = (ListView) chatMainView.findViewById(R.id.lvChats);
		blockedChatsList = (ListView) chatMainView.findViewById(R.id.lvBlockedChats);
		chatsOneToOneList = (ListView) chatMainView.findViewById(R.id.lvChatsOneToOne);
		chatsOneToOneList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == SCROLL_STATE_IDLE) {

					int threshold = chatsOneToOneList.getChildCount() <= 1 ? 1 : 2;

					boolean lastItemVisible =
							chatsOneToOneList.getChildAt(chatsOneToOneList.getChildCount() - 1) != null
									&& chatsOneToOneList.getLastVisiblePosition() == chatsOneToOneList.getAdapter().getCount() - 1
									&& chatsOneToOneList.getChildAt(chatsOneToOneList.getChildCount() - threshold).getBottom() <= chatsOneToOneList.getHeight();

					// Receipts are scheduled only when a fling ends at the bottom; a slow drag
					// never sets userScrolling.
					if (lastItemVisible && userScrolling) {
						scheduleReadReceipts();
					}
					userScrolling = false;
				}
				else if (scrollState == SCROLL_STATE_FLING) {
					userScrolling = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		chatItemObjects = new ArrayList<Object>();
		chatUnreadMap = new HashMap<String, Integer>();

		nickView = (TextView) chatMainView.findViewById(R.id.tvNickChat);
		avatarLayout = (RelativeLayout) chatMainView.findViewById(R.id.rlAvatar);
		avatarImage = (ImageView) chatMainView.findViewById(R.id.imAvatarChat);
		avatarLayout.setOnClickListener(this);
		pendingText = "";
		canSendComment = true;
		sentCommentIds = new HashMap<String, Boolean>();
		chatRowsData = new ArrayList<ArrayList<String>>();
		pendingReadItems = new ArrayList<MatchDraft>();
		receiverRegistered = false;

		searchFriendNoChatsButton.setOnClickListener(this);
		searchFriendButton.setOnClickListener(this);

		searchFriendImage.setVisibility(View.VISIBLE);

		// Pixel sizes for list-row avatars, 100 by 109 dp, and large avatars, 150 by 180 dp.
		avatarWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
				activity.getResources().getDisplayMetrics());
		avatarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 109,
				activity.getResources().getDisplayMetrics());
		bigAvatarWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
				activity.getResources().getDisplayMetrics());
		bigAvatarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
				activity.getResources().getDisplayMetrics());

		chatListItems = new ArrayList<CommentViewModel>();
		chatItems = new ArrayList<Object>();

		ChatHostActivity parentActivity = (ChatHostActivity) activity;
		isChatEnabled = parentActivity.isChatEnabled();
		isGuestMode = parentActivity.isGuestMode();

		// Registered in both modes; the result decides whether releaseChatResources unregisters.
		receiverRegistered = registerNotificationReceiver();

		if (isChatEnabled) {

			searchFriendNoChatsButton.setVisibility(View.GONE);
			commentBox.setVisibility(View.VISIBLE);
			commentBoxMini.setBackgroundColor(0);
			commentBox.setBackgroundResource(R.drawable.ic_chat_cajatexto_bg);
			commentLayout.setVisibility(View.VISIBLE);
			searchChatLayout.setVisibility(View.GONE);
			sendButton.setVisibility(View.VISIBLE);
			commentEditText.setVisibility(View.VISIBLE);
			chatMainLayout.setVisibility(View.VISIBLE);
			chatsOneToOneList.setVisibility(View.VISIBLE);
			chatsList.setVisibility(View.GONE);

			// A blocked participant keeps the comment box but hides the text field and send
			// button.
			if (parentActivity.isBlocked()) {
				commentBox.setVisibility(View.VISIBLE);
				commentBox.setBackgroundResource(0);
				commentBoxMini.setBackgroundColor(activity.getResources().getColor(R.color.transparenteClaro));
				commentLayout.setVisibility(View.GONE);
				sendButton.setVisibility(View.GONE);
			}

			try {
				String partAvatarSt = ((ChatHostActivity) activity).getParticipantAvatar();
				otherUserNick = ((ChatHostActivity) activity).getParticipantNick();
				otherUserId = ((ChatHostActivity) activity).getParticipantId();
				chatId = ((ChatHostActivity) activity).getChatId();

				// Replaces the shared static runnable, so a reload cycle already running now
				// reloads this participant.
				refreshRunnable = new ChatReloadRunnable((ChatHostActivity) getActivity(), otherUserId, autoScroll, progressDialog);

				BitmapCache participantAvatar = MainActivity.getCachedAvatar(otherUserId);

				// A cached bitmap is used when present; otherwise the avatar JSON from the host is
				// rendered and cached for the next opening.
				if (participantAvatar != null) {
					Bitmap avatarBitmap = participantAvatar.getAvatar();
					if (avatarBitmap != null) {
						avatarImage.setImageBitmap(avatarBitmap);
						partAvLoadedFromCache = true;
					}
				}

				if (!partAvLoadedFromCache) {
					AvatarNoNick avatarNoNick = new AvatarNoNick(activity);
					if (partAvatarSt != null) {
						avatarNoNick.setAvatarBig(new Avatar2(new JSONObject(partAvatarSt)));
						Bitmap avatarBitmap = avatarNoNick.getBitmap();
						MainActivity.cacheAvatar(otherUserId, avatarBitmap);
						avatarImage.setImageBitmap(avatarBitmap);
					}
				}

				nickView.setText(otherUserNick);

				// Must run before the first loadChat so fetchParticipantFromServer has its URL
				// ready.
				readParticipantInfo(null);

				// Pending notification rows from this participant are removed now that the
				// conversation is open.
				dm.deletePendingChatNotification(otherUserId);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				nickView.setTransitionName("nick" + otherUserId);
				avatarImage.setTransitionName("avatar" + otherUserId);
				scheduleWaitForDraw(nickView);
				scheduleWaitForDraw(avatarImage);
			}

			// The first post runs the reload at once; it then repeats every refreshDelay.
			if (otherUserId != null && !otherUserId.equals("") && !otherUserId.equals("null")) {
				uiHandler.post(refreshRunnable);
			}
		}
		else {

			commentBox.setVisibility(View.GONE);
			searchChatLayout.setVisibility(View.VISIBLE);
			chatsList.setVisibility(View.VISIBLE);
			chatsOneToOneList.setVisibility(View.GONE);
			chatMainLayout.setVisibility(View.GONE);

			// Defaults to true when the extra is missing.
			if (activity.getIntent().getBooleanExtra("enabledChats", true)) {

				chatTitleText.setVisibility(View.VISIBLE);
				chatTitleImage.setVisibility(View.VISIBLE);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					chatTitleImage.setTransitionName("chat");
					scheduleWaitForDraw(chatTitleImage);
				}

				loadChatsList(true, false);
			}
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					scheduleWaitForDraw(notEnabledLayout);
				}
				showNotEnabledState();
				chatTitleText.setVisibility(View.GONE);
				chatTitleImage.setVisibility(View.GONE);
			}
		}

		loadAvatarViews(chatMainView);
		return chatMainView;
	}

	/**
	 * Returns true only when it actually closed the overlay, so a caller can tell whether anything
	 * was closed.
	 */
	public boolean hideBlockedOverlay() {

		if (blockedOverlayShown && blockedOverlay.getVisibility() == View.VISIBLE) {
			blockedOverlayShown = false;
			blockedOverlay.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Cancels requests tagged with the activity or its application context, then all remaining
	 * ones, and stops the queue; setting it to null lets a later call build a new one.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Activity activity = getActivity();
		if (activity != null && requestQueue != null) {
			requestQueue.cancelAll(activity);
			requestQueue.cancelAll(activity.getApplicationContext());
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			requestQueue.getCache().clear();
			requestQueue.stop();
			requestQueue = null;
		}
	}

	/**
	 * Needs an attached activity.
	 */
	public void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Routes a list response: blocked responses fill blockedChatsArray; main responses fill
	 * chatsArray, show or hide the blocked button from hasBlocked, and use the legacy parser when
	 * hasToOrderChats is true. A response without a chats array changes nothing beyond showing the
	 * list layout.
	 */
	public void parseChatsResponse(JSONObject response, Activity activity,
								   AppDatabase dm, boolean hasLocalChats, boolean blocked, boolean refresh) {

		if (activity == null) {
			return;
		}

		try {

			showChatsLayout();

			if (!blocked) {

				chatsArray = response.getJSONArray("chats");
				// An empty first page shows the no-chats layout instead.
				if (chatsArray.length() <= 0 && chatPage == 0) {
					showNoChatsLayout();
				}
				boolean newOrder = false;
				try {
					hasBlockedChats = response.getBoolean("hasBlocked");

					if (hasBlockedChats) {
						setBlockedButtonVisible(true);
					}
					else {
						setBlockedButtonVisible(false);
					}
				}
				catch (JSONException e) {
					// flag not sent
				}
				try {
					newOrder = response.getBoolean("hasToOrderChats");
				}
				catch (JSONException e) {
					// flag not sent
				}

				if (newOrder) {
					parseChatsLegacy(activity, dm);
				}
				else {
					parseChatsPage(activity, dm, hasLocalChats, blocked, refresh);
				}
			}
			else {
				blockedChatsArray = response.getJSONArray("chats");
				parseChatsPage(activity, dm, hasLocalChats, blocked, refresh);
			}
		}
		catch (JSONException e) {
			// no chats array
		}
	}

	/**
	 * Applies a one-to-one response: enabled state, participant info, comment index and chat id,
	 * then the comments under chat.chat, the online state, local storage and the scroll position.
	 * Without a chat object the method stops after the participant info, before stopLoading.
	 */
	public void parseChatOneToOne(boolean reload, JSONObject responseObject, Activity activity) {

		Log.e("Chat", "JSON: " + responseObject);
		Log.e("Chat", "ParseChatOneToOne : " + new Date().getSeconds());

		if (activity == null) {
			return;
		}

		ChatHostActivity parentActivity = (ChatHostActivity) activity;

		try {
			if (!responseObject.getBoolean("selfEnabledChats")) {
				showNotEnabledMessage(true);
			}
			else {
				notEnabledLayout.setVisibility(View.GONE);
				notEnabledChatsLayout.setVisibility(View.GONE);
			}
		}
		catch (JSONException e) {
			// flag not sent
		}

		try {
			// The host's unread count is the fallback when the response has none.
			int unreadCount = parentActivity.getNumCommentsNotSeen();

			try {
				unreadCount = responseObject.getInt("numCommentsNotSeen");
			}
			catch (JSONException e) {
				// keep the activity count
			}

			applyOtherUserInfo(responseObject, parentActivity);
			Log.e("Chat", "Parsed Other User Info: " + new Date().getSeconds());

			try {
				chatIndexOffset = responseObject.getInt("index");
			}
			catch (JSONException e) {
				// no index
			}

			// Only an empty chat id is filled, and the host learns it too.
			if (this.chatId == null || this.chatId.equals("")) {
				Log.e("Chat", "ChatID null");
				try {
					this.chatId = responseObject.getString("chatID");
					parentActivity.setChatId(this.chatId);
					Log.e("Chat", "Set chatID : " + this.chatId);
				}
				catch (JSONException e) {
					Log.e("Chat", "Caught e: " + e);
				}
			}

			JSONObject chatObject = responseObject.getJSONObject("chat");
			boolean newComments = reload ? parseNewChatsOneToOne2(chatObject.getJSONArray("chat"), parentActivity, unreadCount) : false;

			// The online state comes from the inner chat object, not from the top level.
			Date lastDate = updateLastOnline(chatObject);

			// Limit how many chats are stored locally
			while (chatItems.size() > 100) {
				chatItems.remove(0);
			}

			// The trimmed list is handed to ChatPoster for local storage after every parse.
			ChatPoster.postChats(parentActivity, otherUserId, chatItems);

			parentActivity.stopLoading();

			// A new adapter gets the last connection directly, since updateLastOnline had no
			// adapter to set it on.
			if (chatAdapter == null) {
				chatAdapter = new MessageListAdapter(parentActivity, chatItems);
				chatAdapter.setLastConnection(lastDate);
				chatsOneToOneList.setAdapter(chatAdapter);
				autoScroll = Boolean.TRUE;
			}
			else {
				chatAdapter.notifyDataSetChanged();
			}

			scrollToBottomIfNeeded(newComments, unreadCount);
		}
		catch (JSONException ex) {
			// no chat for this user
		}
	}

	/**
	 * Parses one window of chats. Main rows are placed at chatsStart plus their index, replacing
	 * any earlier row of the same chat and keeping chatIndexMap in step; blocked rows replace the
	 * whole blocked list. With refresh, main rows not present in this response are removed
	 * afterwards.
	 */
	public void parseChatPage(Activity activity, AppDatabase dm,
							  int chatsStart, int chatsEnd, boolean hasLocalChats, JSONArray chats, boolean blocked, boolean refresh) {

		int totalChats = chats.length();

		if (blocked) {
			blockedChatItems.clear();
		}
		else {
			// A page parsed without a cached copy first advances chatPage; a server reply after a
			// cached parse does not, because the cached parse already did.
			if (!hasLocalChats) {
				chatPage++;
			}
			if (chatIndexMap == null) {
				chatIndexMap = new HashMap<String, Integer>();
			}
		}

		int unseenMessages = 0;

		for (int i = 0; i < totalChats; i++) {
			int actualIndex = chatsStart + i;
			try {

				JSONObject chatObject = (JSONObject) chats.get(i);

				JSONObject chatUserObject;
				try {
					// Older and newer response shapes are both read: user or userID for the user
					// object, chatID or chat, userID or _id, lastDate or lastChat, lastText or
					// lastChatText. nick has no fallback, so a row without it is skipped.
					chatUserObject = chatObject.getJSONObject("user");
				}
				catch (JSONException e) {
					chatUserObject = chatObject.getJSONObject("userID");
				}

				String chatId = null;
				try {
					chatId = chatObject.getString("chatID");
				}
				catch (JSONException e) {
					try {
						chatId = chatObject.getString("chat");
					}
					catch (JSONException ex) {
						// no chat id
					}
				}

				String facebookId;
				String facebookLink;

				try {
					facebookId = chatUserObject.getString("facebookID");
					facebookLink = chatUserObject.getString("facebookProfileUrl");
				}
				catch (JSONException e) {
					facebookId = "";
					facebookLink = "";
				}

				String userId;
				try {
					userId = chatUserObject.getString("userID");
				}
				catch (JSONException e) {
					try {
						userId = chatUserObject.getString("_id");
					}
					catch (JSONException ex) {
						userId = "";
					}
				}

				JSONObject avatarObject;
				try {
					avatarObject = chatUserObject.getJSONObject("avatar");
				}
				catch (JSONException e) {
					avatarObject = new Avatar2().toJson();
				}

				String nick = chatUserObject.getString("nick");
				int numCommentsNotSeen = 0;

				try {
					numCommentsNotSeen = chatObject.getInt("numCommentsNotSeen");
				}
				catch (JSONException e) {
					// none unseen
				}

				// Unread comments invalidate the stored chat
				if (numCommentsNotSeen > 0) {
					clearChatTimestampFor(dm, userId);
				}

				unseenMessages += numCommentsNotSeen;

				String lastDate;
				try {
					lastDate = chatObject.getString("lastDate");
				}
				catch (JSONException e) {
					try {
						lastDate = chatObject.getString("lastChat");
					}
					catch (JSONException ex) {
						lastDate = "";
					}
				}

				String chatText;
				try {
					chatText = chatObject.getString("lastText");
				}
				catch (JSONException e) {
					try {
						chatText = chatObject.getString("lastChatText");
					}
					catch (JSONException ex) {
						chatText = "";
					}
				}

				CommentViewModel newItem = new CommentViewModel(activity, chatId, chatText, numCommentsNotSeen, lastDate,
						avatarObject, userId, nick, facebookId, facebookLink, false, false, false);

				// Marks the row as present in this pass; the refresh step below keeps only marked
				// rows.
				newItem.setExpanded(refresh);

				BitmapCache newAvatar = MainActivity.getCachedAvatar(userId);
				boolean avatarLoaded = false;

				if (newAvatar != null) {
					Bitmap avatarMini = newAvatar.getAvatar();
					if (avatarMini != null) {
						newItem.setAvatar(avatarMini);
						avatarLoaded = true;
					}
				}

				if (!avatarLoaded) {
					queueAvatarLoad(newItem, blocked);
				}

				if (!blocked) {

					// A chat already listed is taken out first and then re-inserted at its new
					// position. For example, a chat moving from 7 to 2 is removed at 7, inserted
					// at 2, and the positions after 2 are renumbered.
					Integer oldIndex = chatIndexMap.get(chatId);
					if (oldIndex != null && oldIndex.intValue() < chatListItems.size()) {
						chatListItems.remove(oldIndex.intValue());

						if (oldIndex.intValue() != actualIndex) {
							reindexChats(chatListItems, Math.min(oldIndex.intValue(), actualIndex));
						}
					}

					// Positions past the end append instead, with the index recorded as the end
					// position.
					if (actualIndex < chatListItems.size()) {
						chatListItems.add(actualIndex, newItem);
						chatIndexMap.put(chatId, actualIndex);
					}
					else {
						chatIndexMap.put(chatId, chatListItems.size());
						chatListItems.add(newItem);
					}

					if (oldIndex == null) {
						reindexChats(chatListItems, actualIndex);
					}
					else if (oldIndex.intValue() != actualIndex) {
						reindexChats(chatListItems, Math.min(oldIndex.intValue(), actualIndex));
					}
				}
				else {
					// Blocked rows carry selected = true, which openChat passes on as BLOCKED.
					newItem.setSelected(true);
					blockedChatItems.add(newItem);
				}
			}
			catch (JSONException e) {
				// skip this chat
			}
		}

		if (!blocked) {

			if (refresh) {
				// Drops chats that were not present in the refreshed response
				int newSize = chatListItems.size();
				// Each kept row's replyCount drops by the number of rows removed before it. For
				// example, with replyCount 0 to 4 and the rows holding 1 and 3 removed, 2 becomes
				// 1 and 4 becomes 2.
				int deletedCount = 0;
				for (int j = 0; j < newSize; j++) {
					CommentViewModel chatItem = chatListItems.get(j);
					if (!chatItem.isExpanded()) {
						chatListItems.remove(j);
						newSize--;
						// j steps back so the row shifted into this slot is checked too.
						j--;
						deletedCount++;
					}
					else {
						chatItem.setReplyCount(chatItem.getReplyCount() - deletedCount);
					}
				}
			}

			if (avatarQueue.size() >= 5) {
				avatarLoadCount = 0;
			}
			else {
				avatarLoadCount = 5 - avatarQueue.size();
			}
		}

		updateUnreadBadge(unseenMessages);
		loadNextAvatar(avatarWidth, avatarHeight, activity);

		if (!blocked) {

			chatsList.setVisibility(View.VISIBLE);
			chatsListAdapter.notifyDataSetChanged();

			// The loading dialog closes 200 ms later, after the list has redrawn.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}, 200L);
		}
		else {
			blockedChatsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {}

	public void notifyCommentAdded(String txt, String nick, String authorId,
								   Bitmap posterAvatar, boolean devicePost, String matchId) {}

	public void notifyCommentChanged(String ownerId, String chatId, String newText, Bitmap chatAvatar, boolean devicePost, String date) {}

	/**
	 * Runs on a Timer thread and only posts the work: marking the given comments read, lowering
	 * unreadCount by their number and redrawing. Nothing happens once the fragment is detached.
	 */
	class ReadReceiptTask extends TimerTask {
		Runnable uiUpdate;
		private ArrayList<MatchDraft> items;

		public ReadReceiptTask(ArrayList<MatchDraft> items) {
			this.items = items;
		}

		@Override
		public void run() {
			uiUpdate = new Runnable() {
				@Override
				public void run() {
					int size = items.size();
					for (int i = 0; i < size; i++) {
						items.get(i).setUnread(false);
					}

					addUnread(-size);
					chatAdapter.notifyDataSetChanged();
				}
			};

			if (getActivity() != null) {
				getActivity().runOnUiThread(uiUpdate);
			}
		}
	}

	/**
	 * Reload job shared through the static refreshRunnable. It keeps weak references so the static
	 * field does not hold the host or the dialog alive; after each run it reposts the current
	 * static runnable after refreshDelay. An exception closes the dialog and ends the cycle
	 * without a repost.
	 */
	private static class ChatReloadRunnable implements Runnable {
		private final WeakReference<ChatHostActivity> activityRef;
		private WeakReference<String> participantRef;
		private WeakReference<Boolean> forceRef;
		private WeakReference<LoadingDialog> dialogRef;

		ChatReloadRunnable(ChatHostActivity activity, String participant,
						   Boolean forceAllLoad, LoadingDialog dialog) {
			this.activityRef = new WeakReference<>(activity);
			this.participantRef = new WeakReference<>(participant);
			this.forceRef = new WeakReference<>(forceAllLoad);
			this.dialogRef = new WeakReference<>(dialog);
		}

		/**
		 * Only the first run uses the caller's force flag; each later run reloads without it.
		 */
		public void setForceReload(boolean value) {
			this.forceRef = new WeakReference<>(Boolean.valueOf(value));
		}

		@Override
		public void run() {
			try {

				WeakReference<ChatHostActivity> reference = activityRef;

				if (reference == null) {
					if (dialogRef != null && dialogRef.get() != null && dialogRef.get().isShowing()) {
						dialogRef.get().dismiss();
					}
					return;
				}

				ChatHostActivity hostActivity = reference.get();

				if (hostActivity != null) {

					// The host decides whether a reload is due; if not, only the loading dialog is
					// closed.
					if (hostActivity.needsRefresh()) {
						Log.e("Chat", "Get Chat from runnable");
						hostActivity.loadChat(participantRef.get(), forceRef.get().booleanValue());
						hostActivity.setLoading(false);
					}
					else {
						if (dialogRef != null && dialogRef.get() != null && dialogRef.get().isShowing()) {
							dialogRef.get().dismiss();
						}
					}
				}
				else {
					if (dialogRef != null && dialogRef.get() != null && dialogRef.get().isShowing()) {
						dialogRef.get().dismiss();
					}
				}

				setForceReload(false);

				// Reposts whatever refreshRunnable holds now, which may be a newer instance.
				if (ChatFragment.uiHandler != null && ChatFragment.refreshRunnable != null) {
					ChatFragment.uiHandler.postDelayed(ChatFragment.refreshRunnable, ChatFragment.refreshDelay);
				}
			}
			catch (Exception e) {
				if (dialogRef != null && dialogRef.get() != null && dialogRef.get().isShowing()) {
					dialogRef.get().dismiss();
				}
			}
		}
	}

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that initializes this
	 * class.
	 */
	private static class UiHandler extends Handler {}
}
