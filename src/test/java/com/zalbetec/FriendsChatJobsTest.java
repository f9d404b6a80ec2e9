/*
 * Robolectric tests that drive the friends, chats, blocked-users and people-search screens from
 * the main screen onward. Each test taps a menu item or view, takes the next started intent, and
 * builds the target activity by hand with Robolectric; activity results are handed back with
 * receiveResult. Loads are awaited by polling AppTestSupport.idleUntil against a wall-clock
 * deadline, while timed delays are skipped by advancing the system clock and idling the main
 * looper. Rows are found by nick through each list's adapter, and AppTestSupport.shownRow supplies
 * the bound view.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbetec.activities.AvatarZoomActivity;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.FriendSearchActivity;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import app.model.CommentViewModel;
import app.model.NewsItem2;

/** Friends, friend requests, blocked users, people search and chats, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsChatJobsTest {

    /**
     * Runs before every test, so each starts from AppTestSupport's fresh state; tests that call
     * setUpSeed afterwards replace that seed before opening any screen.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /** Lets the screens' one-second double-tap guards pass, with the looper's clock bounded. */
    private static void waitASecond() {
        // 1100 ms is 100 ms past the one-second guard, so a tap that lands right at the boundary
        // is not taken as a double tap.
        later(Duration.ofMillis(1100));
    }

    /** AppTestSupport.idleUntil with more time: a busy machine answers slower. */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // A 40000 ms wall-clock deadline; idleUntil is retried until it returns true. Returning
        // false lets the caller's assertTrue fail instead of hanging.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            if (AppTestSupport.idleUntil(condition)) return true;
        }
        return false;
    }

    /** AppTestSupport.nextStarted with more time. */
    private static Intent next(android.app.Activity activity) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local. getNextStartedActivity
        // removes the intent from the shadow's queue, so it is stored the moment it appears. The
        // result is null if nothing starts before the deadline.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Moves the clock on at once, so that the illustrations' frames in between are not run one by one. */
    private static void later(Duration duration) {
        // advanceBy moves the clock in one jump; idle then runs every main-looper task due by the
        // new time in a single pass.
        ShadowSystemClock.advanceBy(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linear scan that returns the first adapter item whose getName equals the nick, or null.
     * Calling equals on the nick keeps items with null names from throwing.
     */
    private static NewsItem2 friend(ListView list, String nick) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (nick.equals(((NewsItem2) list.getAdapter().getItem(i)).getName()))
                return (NewsItem2) list.getAdapter().getItem(i);
        }
        return null;
    }

    /** The row of the list that shows the given nick, bound by the list's own adapter. */
    private static View friendRow(ListView list, String nick) {
        // Same scan as friend, but it returns the bound row view at the matching index. Callers
        // reach buttons inside that row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (nick.equals(((NewsItem2) list.getAdapter().getItem(i)).getName()))
                return AppTestSupport.shownRow(list, i);
        }
        return null;
    }

    /**
     * True when some row's name equals the nick; it relies on friendRow returning null when there
     * is no match.
     */
    private static boolean listed(ListView list, String nick) {
        return friendRow(list, nick) != null;
    }

    @Test
    public void friendsZoomARequestAcceptItRejectAnother() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        shadowOf(main).clickMenuItem(R.id.menuFriends);
        Intent intent = next(main);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
        ListView list = friends.findViewById(R.id.lvProfileFriends);
        // The adapter is null until the first load ends, so the condition checks for null before
        // counting the three seeded entries.
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        assertFalse("the no-friends offer over her friends", friends.findViewById(R.id.btnNewGameFriends).isShown());

        // A request's avatar opens its zoom.
        waitASecond();
        // waitASecond before each tap keeps the previous tap, or the screen opening, from making
        // the guard swallow this one.
        AppTestSupport.tap(friendRow(list, "Carla").findViewById(R.id.imAvatarProfileFriend));
        Intent zoom = next(friends);
        assertEquals(AvatarZoomActivity.class.getName(), zoom.getComponent().getClassName());
        AvatarZoomActivity zoomed = Robolectric.buildActivity(AvatarZoomActivity.class, zoom).setup().get();
        assertNotNull(((ImageView) zoomed.findViewById(R.id.imAvatar)).getDrawable());

        waitASecond();
        AppTestSupport.tap(friendRow(list, "Carla").findViewById(R.id.btnFriendAccept));
        // Acceptance shows as Carla still being listed with isImportant false.
        assertTrue(await(() -> friend(list, "Carla") != null && !friend(list, "Carla").isImportant()));
        waitASecond();
        AppTestSupport.tap(friendRow(list, "Diego").findViewById(R.id.btnFriendReject));
        // Rejecting Diego drops the count from three to two, and Carla must still be there.
        assertTrue(await(() -> list.getAdapter().getCount() == 2 && !listed(list, "Diego") && listed(list, "Carla")));
    }

    /** Ana's chats list, opened from the main screen's burger menu. */
    private static ActivityController<ChatActivity> openChats() throws Exception {
        // Uses a freshly started main screen; the overload below reuses a given one.
        return openChats(AppTestSupport.startMain());
    }

    /**
     * Returns the controller rather than the activity, so callers can pause and resume the list.
     */
    private static ActivityController<ChatActivity> openChats(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.menuChats);
        Intent intent = next(main);
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /**
     * Like friend, but it matches chat items on getSourceName.
     */
    private static CommentViewModel chat(ListView list, String nick) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CommentViewModel item = (CommentViewModel) list.getAdapter().getItem(i);
            if (nick.equals(item.getSourceName())) return item;
        }
        return null;
    }

    private static View chatRow(ListView list, String nick) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (nick.equals(((CommentViewModel) list.getAdapter().getItem(i)).getSourceName()))
                return AppTestSupport.shownRow(list, i);
        }
        return null;
    }

    @Test
    public void chatsListSendAMessageAndEraseAChat() throws Exception {
        // The controller is kept so the list can be paused while the conversation is open and
        // resumed after.
        ActivityController<ChatActivity> listController = openChats();
        ChatActivity chats = listController.get();
        ListView list = chats.findViewById(R.id.lvChats);
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // ChatActivity serves as both list and conversation; in list mode the composer and the
        // no-chats button stay hidden while chats exist.
        assertFalse(chats.findViewById(R.id.btnNoChats).isShown() || chats.findViewById(R.id.etCommentChat).isShown());

        ChatActivity talk = openConversation(chats, "Luis");
        // Pausing the list mirrors it going into the background under the conversation, so the
        // later resume reloads it.
        listController.pause();
        ListView messages = talk.findViewById(R.id.lvChatsOneToOne);
        assertEquals(2, messages.getAdapter().getCount());
        assertFalse(talk.findViewById(R.id.btnNoChats).isShown());
        ((EditText) talk.findViewById(R.id.etCommentChat)).setText("Voy con el empate");
        AppTestSupport.tap(talk.findViewById(R.id.btnSendCommentChat));
        // Polls the device database for participant "2" until its rows grow from two to three; a
        // new AppDatabase is made on each poll.
        assertTrue(await(() -> new app.db.AppDatabase(talk).getChats("2").size() == 3));
        assertEquals(3, messages.getAdapter().getCount());
        // Kept on the device after the earlier messages, its date in the form they are sorted by.
        java.util.ArrayList<java.util.ArrayList<String>> kept = new app.db.AppDatabase(talk).getChats("2");
        java.text.SimpleDateFormat stored = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", java.util.Locale.ENGLISH);
        // Column 3 of a stored row holds the text and column 4 the date string.
        assertEquals("Voy con el empate", kept.get(2).get(3));
        assertTrue(stored.parse(kept.get(1).get(4)).before(stored.parse(kept.get(2).get(4))));
        talk.finish();

        // Back on the list, it asks the server again and shows the message sent.
        listController.resume();
        // In the chats list an item's getName carries the last message text, so it changes to the
        // message just sent.
        assertTrue(await(() -> chat(list, "Luis") != null
                && "Voy con el empate".equals(chat(list, "Luis").getName())));

        // A long press asks before the chat with Elena is erased.
        assertTrue(chatRow(list, "Elena").findViewById(R.id.rlItemChat).performLongClick());
        Intent confirm = next(chats);
        assertEquals(ConfirmDialogActivity.class.getName(), confirm.getComponent().getClassName());
        // -1 is Activity.RESULT_OK, which confirms the erase; Elena's chat disappears while Luis's
        // stays.
        shadowOf(chats).receiveResult(confirm, -1, null);
        assertTrue(await(() -> chat(list, "Elena") == null && chat(list, "Luis") != null));
    }

    /** The conversation with the given nick, opened from its row of the chats list. */
    private static ChatActivity openConversation(ChatActivity chats, String nick) throws Exception {
        return openConversation(chats, chats.findViewById(R.id.lvChats), nick);
    }

    private static ChatActivity openConversation(ChatActivity chats, ListView list, String nick) throws Exception {
        // Waits for the list to load and the nick's chat to appear before tapping.
        assertTrue(await(() -> list.getAdapter() != null && chat(list, nick) != null));
        // A row flashes, then opens the conversation.
        AppTestSupport.tap(chatRow(list, nick).findViewById(R.id.rlItemChat));
        // Three seconds covers the row's flash delay in one jump instead of frame by frame.
        later(Duration.ofSeconds(3));
        Intent intent = next(chats);
        // The conversation is addressed by the row item's getCategory, carried as the
        // PARTICIPANT_ID extra.
        assertEquals(chat(list, nick).getCategory(), intent.getStringExtra("PARTICIPANT_ID"));
        ChatActivity talk = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ListView messages = talk.findViewById(R.id.lvChatsOneToOne);
        // The conversation loads its messages on its own, so at least one must arrive before it is
        // returned.
        assertTrue(await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0));
        return talk;
    }

    @Test
    public void blockFromAChatShowsInTheBlockedListUntilUnblocked() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        ChatActivity chats = openChats(main).get();
        ChatActivity talk = openConversation(chats, "Elena");

        // Tapping the avatar opens the participant popup, whose block button sets result code 23.
        AppTestSupport.tap(talk.findViewById(R.id.rlAvatar));
        Intent popupIntent = next(talk);
        assertEquals(ParticipantPopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        ParticipantPopupActivity popup = Robolectric.buildActivity(ParticipantPopupActivity.class, popupIntent).setup().get();
        AppTestSupport.tap(popup.findViewById(R.id.btnBlock));
        assertTrue(await(() -> shadowOf(popup).getResultCode() == 23));
        // The popup's result is handed to the conversation by receiveResult, because each activity
        // here is built on its own; the conversation then sets the same code for its own caller.
        shadowOf(talk).receiveResult(popupIntent, 23, shadowOf(popup).getResultIntent());
        assertEquals(23, shadowOf(talk).getResultCode());

        // The chats list keeps Elena's chat apart, behind its blocked chats button.
        ChatActivity again = openChats(main).get();
        ListView list = again.findViewById(R.id.lvChats);
        View blockedButton = again.findViewById(R.id.rlBtnBlocked);
        assertTrue(await(() -> blockedButton.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1));
        AppTestSupport.tap(blockedButton);
        ListView blockedChats = again.findViewById(R.id.lvBlockedChats);
        // The tap fills a second list, and Elena's chat must appear there.
        assertTrue(await(() -> blockedChats.getAdapter() != null && chat(blockedChats, "Elena") != null));

        shadowOf(main).clickMenuItem(R.id.menuFriends);
        Intent intent = next(main);
        assertEquals(FriendsActivity.class.getName(), intent.getComponent().getClassName());
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
        ListView blocked = friends.findViewById(R.id.lvBlockedFriends);
        assertTrue(await(() -> blocked.getAdapter().getCount() == 1));
        // In the blocked-friends list the nick is read from the item's getCode.
        assertEquals("Elena", ((app.model.MediaItem) blocked.getAdapter().getItem(0)).getCode());

        // The blocked list is the page left of the friends.
        ((androidx.viewpager.widget.ViewPager) friends.findViewById(R.id.vpFriends)).setCurrentItem(0);
        // The settings button of the first blocked row starts a confirm dialog; a RESULT_OK answer
        // unblocks Elena and empties the list.
        AppTestSupport.tap(AppTestSupport.shownRow(blocked, 0).findViewById(R.id.btnBlockedSettings));
        Intent confirm = next(friends);
        assertEquals(ConfirmDialogActivity.class.getName(), confirm.getComponent().getClassName());
        shadowOf(friends).receiveResult(confirm, -1, null);
        assertTrue(await(() -> blocked.getAdapter().getCount() == 0));
    }

    /** A chat unblocked from its conversation, opened from the blocked list, goes back to the chats list at its date's place. */
    @Test
    public void aChatUnblockedFromTheBlockedListReturnsToTheChatsByDate() throws Exception {
        // Ana has blocked Elena, whose chat is newer than Luis's.
        AppTestSupport.setUpSeed("\"blocked\": []", "\"blocked\": [{\"by\": \"1\", \"userID\": \"5\"}]");
        ChatActivity chats = openChats().get();
        ListView list = chats.findViewById(R.id.lvChats);
        View blockedButton = chats.findViewById(R.id.rlBtnBlocked);
        // Elena's chat is left out of the main list from the start, so only Luis's is counted.
        assertTrue(await(() -> blockedButton.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1));
        AppTestSupport.tap(blockedButton);
        // The conversation is opened from the blocked list, not from lvChats.
        ChatActivity talk = openConversation(chats, chats.findViewById(R.id.lvBlockedChats), "Elena");

        AppTestSupport.tap(talk.findViewById(R.id.rlAvatar));
        Intent popupIntent = next(talk);
        ParticipantPopupActivity popup = Robolectric.buildActivity(ParticipantPopupActivity.class, popupIntent).setup().get();
        AppTestSupport.tap(popup.findViewById(R.id.btnBlock));
        // Pressing block here on a blocked participant yields result code 23 too, and it is passed
        // from popup to conversation to list in that order.
        assertTrue(await(() -> shadowOf(popup).getResultCode() == 23));
        shadowOf(talk).receiveResult(popupIntent, 23, shadowOf(popup).getResultIntent());
        shadowOf(chats).receiveResult(talk.getIntent(), 23, shadowOf(talk).getResultIntent());

        // Newest first: Elena's chat (30 minutes ago) before Luis's (80).
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Elena", ((CommentViewModel) list.getAdapter().getItem(0)).getSourceName());
        assertEquals("Luis", ((CommentViewModel) list.getAdapter().getItem(1)).getSourceName());
    }

    @Test
    public void searchPeopleByNickOpensAChat() throws Exception {
        ChatActivity chats = openChats().get();
        ListView list = chats.findViewById(R.id.lvChats);
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // The search button on the chats list opens FriendSearchActivity.
        AppTestSupport.tap(chats.findViewById(R.id.btnSearchFriendGoal));
        Intent intent = next(chats);
        assertEquals(FriendSearchActivity.class.getName(), intent.getComponent().getClassName());
        FriendSearchActivity search = Robolectric.buildActivity(FriendSearchActivity.class, intent).setup().get();
        GridView grid = search.findViewById(R.id.lvFriendSearch);
        EditText nick = search.findViewById(R.id.etNameSearch);
        TextView hint = search.findViewById(R.id.tvNotSearching);

        // Too short: nothing is sent, the hint says why.
        nick.setText("Ca");
        // Two seconds clears the search field's wait before it acts on the text; the extra idle
        // runs anything posted by that pass.
        later(Duration.ofSeconds(2));
        shadowOf(Looper.getMainLooper()).idle();
        // Two characters are below the minimum, so the hint shows the not-enough-characters string
        // and the grid stays empty.
        assertEquals(search.getString(R.string.participateSearchNotEnoughChars), hint.getText().toString());
        assertEquals(0, grid.getAdapter().getCount());

        // The lower-case "carl" still finds Carla, with participant id "3".
        nick.setText("carl");
        later(Duration.ofSeconds(2));
        assertTrue(await(() -> grid.getAdapter().getCount() == 1));
        AppTestSupport.tap(AppTestSupport.shownRow(grid, 0).findViewById(R.id.imAvatarSearchFriend));
        Intent chat = next(search);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", chat.getStringExtra("PARTICIPANT_ID"));
        ChatActivity talk = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
        assertEquals("Carla", ((TextView) talk.findViewById(R.id.tvNickChat)).getText().toString());
        // A conversation opened from search shows its send button straight away.
        assertEquals(View.VISIBLE, talk.findViewById(R.id.btnSendCommentChat).getVisibility());
    }

    @Test
    public void chatsTurnedOffShowTheRefusalUntilTurnedOn() throws Exception {
        // Ana has turned her chats off.
        AppTestSupport.setUpSeed("\"chatsOff\": [\"6\"]", "\"chatsOff\": [\"6\", \"1\"]");
        ChatActivity chats = openChats().get();
        View refusal = chats.findViewById(R.id.rlNotEnabled);
        ListView list = chats.findViewById(R.id.lvChats);
        assertTrue(await(() -> refusal.getVisibility() == View.VISIBLE));
        // Loading the chats also sets MainActivity.enabledChats, a static, to FALSE when chats are
        // off.
        assertEquals(Boolean.FALSE, MainActivity.enabledChats);

        AppTestSupport.tap(chats.findViewById(R.id.btnEnableChatsYes));
        // After turning chats on, the normal two chats load and the refusal panel is hidden.
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertEquals(View.GONE, refusal.getVisibility());
    }

    @Test
    public void anInvalidSessionOnTheFriendsListLogsOut() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        shadowOf(main).clickMenuItem(R.id.menuFriends);
        // The intent is taken first and the stored login replaced afterward, so the friends
        // screen's first request goes out with the stale token.
        Intent intent = next(main);
        new app.db.AppDatabase(main).clearUserLogin();
        new app.db.AppDatabase(main).saveUserLogin("1", "", "stale-token", "Ana",
                "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
        Intent next = next(friends);
        // The invalid session sends the user to InitActivity with the LOGOUT extra set to true.
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("LOGOUT", false));
    }

    @Test
    public void aChatPushShowsTheMessageInTheOpenConversation() throws Exception {
        ChatActivity talk = openConversation(openChats().get(), "Luis");
        ListView messages = talk.findViewById(R.id.lvChatsOneToOne);
        // The count is taken after loading, so exactly one new message is expected.
        int before = messages.getAdapter().getCount();
        // A chat push for Luis's conversation: senderID "2" matches it, CODE 20 marks a chat
        // message, and dateTime is ISO-8601 UTC with milliseconds.
        Intent push = new Intent("NEW_NOTIFICATION_GOL").putExtra("CODE", 20).putExtra("senderID", "2")
                .putExtra("_id", "push1").putExtra("text", "Mira el marcador")
                .putExtra("dateTime", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .withZone(java.time.ZoneOffset.UTC).format(java.time.Instant.now()));
        // Sent through LocalBroadcastManager, where the open conversation's receiver adds it to
        // the list and to the database.
        LocalBroadcastManager.getInstance(talk).sendBroadcast(push);
        assertTrue(await(() -> messages.getAdapter().getCount() == before + 1));
        // Kept on the device after the earlier messages, with a date getChats can read.
        java.util.ArrayList<java.util.ArrayList<String>> kept = new app.db.AppDatabase(talk).getChats("2");
        assertEquals("Mira el marcador", kept.get(kept.size() - 1).get(3));
        // parse throws ParseException if the stored date is not in this form, and that throw is
        // what fails the test.
        new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", java.util.Locale.ENGLISH).parse(kept.get(kept.size() - 1).get(4));
    }
}
