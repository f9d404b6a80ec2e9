/*
 * Reads the conversation extras from the launching Intent once, in onCreate, and keeps them for
 * the activity's lifetime, next to the counters and flags the hosted chat fragment reads and
 * writes. The lifecycle callbacks keep the backgrounded flag current. isVisible and needsRefresh
 * combine that flag with window focus or the finishing state. Subclasses supply loadChat. The own
 * avatar falls back to AppDatabase when the extra is absent, and the own nick always comes from
 * there. A LoadingDialog created in onCreate is shown and hidden only through setLoading and is
 * dismissed again in onDestroy.
 */
package app.limits;

import android.content.Intent;
import android.os.Bundle;

import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.model.Avatar2;

/**
 * Base of the screens that host chat.ChatFragment. It reads the conversation extras once (who the
 * other participant is, the chat id, the own avatar, the unseen count) and keeps the state the
 * fragment asks for while it loads, sends and reloads messages.
 *
 * With a PARTICIPANT_ID the screen shows one conversation; without it, the list of chats.
 */
public abstract class ChatHostActivity extends ImmersiveAppFragmentActivity {

	private String participantId;
	private String participantNick;
	private String participantAvatar;
	private String chatId;
	private String facebookId;
	private String ownAvatar;
	private boolean blocked;
	private int numCommentsNotSeen;

	/**
	 * True between onPause and onResume; the fragment's reload loop and notification handling
	 * skip work while the screen is not in front.
	 */
	private boolean backgrounded = false;
	private boolean directChat = false;
	private boolean refreshPending = false;
	private int pendingCount = 0;
	private int unseenCount = 0;
	/**
	 * Null until onCreate runs, which is why setLoading checks it before use.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Reloads the open conversation, through the hosted fragment.
	 */
	public abstract void loadChat(String participantId, boolean fullLoad);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		participantId = intent.getStringExtra("PARTICIPANT_ID");
		participantNick = intent.getStringExtra("PARTICIPANT_NICK");
		participantAvatar = intent.getStringExtra("PARTICIPANT_AVATAR");
		chatId = intent.getStringExtra("chatID");
		facebookId = intent.getStringExtra("FACEBOOK_ID");
		ownAvatar = intent.getStringExtra("AVATAR");
		// The lowercase key wins, as in the fragment.
		blocked = intent.hasExtra("blocked") ? intent.getBooleanExtra("blocked", false)
				: intent.getBooleanExtra("BLOCKED", false);
		numCommentsNotSeen = intent.getIntExtra("numCommentsNotSeen", 0);

		loadingDialog = new LoadingDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		backgrounded = false;
	}

	@Override
	protected void onPause() {
		// Set before super.onPause, so the fragment sees the screen as backgrounded as soon as
		// pausing starts.
		backgrounded = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog still showing, so it is not left on the window of an activity that is
		// going away.
		stopLoading();
		super.onDestroy();
	}

	/**
	 * True when the screen shows a conversation, false for the list of chats.
	 */
	public boolean isChatEnabled() {
		// A null id and an empty id both mean the list of chats.
		return participantId != null && !participantId.equals("");
	}

	/**
	 * True when no user is signed in on this device.
	 */
	public boolean isGuestMode() {
		// Opens a new AppDatabase on every call; nothing is cached.
		return !new AppDatabase(this).isUserLoggedIn();
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isBackgrounded() {
		return backgrounded;
	}

	/**
	 * In front and holding the window focus (no popup over it).
	 */
	public boolean isVisible() {
		// hasWindowFocus is false while a dialog or another window holds focus, even though the
		// activity is resumed.
		return !backgrounded && hasWindowFocus();
	}

	/**
	 * The conversation is reloaded periodically only while the screen is in front.
	 */
	public boolean needsRefresh() {
		// Also false as soon as finish() has been called, even before onPause runs.
		return !backgrounded && !isFinishing();
	}

	public String getParticipantId() {
		return participantId;
	}

	public String getParticipantNick() {
		return participantNick;
	}

	public String getParticipantAvatar() {
		return participantAvatar;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public int getNumCommentsNotSeen() {
		return numCommentsNotSeen;
	}

	/**
	 * The own avatar JSON: the AVATAR extra, else the one stored at sign-in.
	 */
	public String getOwnAvatar() {
		// Lazily filled and cached: the database is read only the first time the extra was
		// missing. Later calls return the stored string.
		if (ownAvatar == null) {
			ownAvatar = new AppDatabase(this).getAvatar();
		}
		return ownAvatar;
	}

	/**
	 * The own avatar, for the messages this user sends; a default avatar when none can be read.
	 */
	public Avatar2 getAvatarId() {
		try {
			// Any JSONException or NullPointerException while building the avatar from the string
			// yields a default Avatar2 instead of failing the send.
			return new Avatar2(new JSONObject(getOwnAvatar()));
		}
		catch (JSONException | NullPointerException e) {
			return new Avatar2();
		}
	}

	public String getOwnNick() {
		return new AppDatabase(this).getNick();
	}

	/**
	 * Unread messages over all chats, as counted by the list.
	 */
	public void setPendingCount(int count) {
		pendingCount = count;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	/**
	 * Unread messages of the open conversation.
	 */
	public void setUnseenCount(int count) {
		unseenCount = count;
	}

	public int getUnseenCount() {
		return unseenCount;
	}

	public void decrementUnseen() {
		// Clamped at zero: with unseenCount 0, a call leaves it at 0 rather than -1.
		if (unseenCount > 0) {
			unseenCount--;
		}
	}

	/**
	 * Set when a conversation or the search was opened from this screen.
	 */
	public void setDirectChat(boolean directChat) {
		this.directChat = directChat;
	}

	public boolean isDirectChat() {
		return directChat;
	}

	/**
	 * Set when what this screen shows may change while another screen is in front.
	 */
	public void setRefreshPending(boolean refreshPending) {
		this.refreshPending = refreshPending;
	}

	public boolean isRefreshPending() {
		return refreshPending;
	}

	/**
	 * Shows the loading dialog (true) or hides it (false).
	 */
	public void setLoading(boolean loading) {
		if (loadingDialog == null) {
			return;
		}
		// Shows only when it is not already showing and the activity is not finishing. Repeated
		// calls with the same value are no-ops.
		if (loading && !isFinishing() && !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		else if (!loading && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void stopLoading() {
		setLoading(false);
	}
}
