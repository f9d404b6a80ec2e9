/*
 * Abstract contract that game activities fill in, so their fragments can ask about the two
 * players, the shared chat and display options without knowing the concrete screen. Getters
 * describe the participants and the chat. Setters and callbacks let fragments push chat ids,
 * pending counts, online state and chat events back to the screen.
 */
package com.zalbetec.utilities;

import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;

import app.model.Avatar2;

/**
 * Base of the game screens. The game's fragments (board, duel chat) only know their host through
 * these methods: who plays against whom, the chat the game uses and what the screen shows.
 */
public abstract class BaseGameActivity extends ImmersiveAppFragmentActivity {

    /** Whether the screen has a chat page. */
    public abstract boolean supportsChat();

    /** Whether messages can be written from the screen. */
    public abstract boolean supportsComments();

    public abstract String getParticipantId();

    public abstract String getParticipantNick();

    /** The opponent's avatar description (JSON text). */
    public abstract String getParticipantAvatar();

    public abstract String getMyNick();

    public abstract Avatar2 getMyUserInfo();

    /** The user's own avatar description (JSON text). */
    public abstract String getMyAvatarJson();

    /** Id of the chat between both players, null until the server gave one. */
    public abstract String getChatId();

    /**
     * A fragment stores the chat id here once the server gives one; getChatId then stops returning
     * null.
     */
    public abstract void setChatId(String id);

    public abstract void setFacebookId(String id);

    public abstract void sendChatMessage(String text, boolean silent);

    public abstract void setCommentsEnabled(boolean enabled);

    /** Number of chat messages not seen yet, shown on the chat badge. */
    public abstract void setPendingChatCount(int count);

    public abstract boolean showsTrickArrows();

    public abstract void setChatVisible(boolean visible);

    public abstract void setOpponentOnline(boolean online);

    /**
     * Event codes are plain ints, given meaning by each implementing screen.
     */
    public abstract void onChatEvent(int event);

    public abstract int getGameType();

    public abstract boolean isGroupChat();

    public abstract boolean showsEloBadge();

    public abstract void applyImmersiveMode();

    /** Whether the chat page is the one on screen. */
    public abstract boolean isOnChatPage();
}
