package app.porra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalbetec.R;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.popup.LikeUnlikeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.ChatAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.Avatar2;
import app.model.FeedComment;
import app.model.PlayerStats;
import app.util.AppConstants;
import app.util.DateUtils2;

/**
 * Chat page of the porra screen (page 1 of ScenarioNavigationAdapter): the participants'
 * comments mixed with the match events (goals and cards) in match order. While the user is on the
 * match page new comments wait in a pending list and are counted on the activity's badge; they are
 * shown when the chat page is opened.
 */
public class ChatFragment extends Fragment {

    private static final int REQUEST_LIKE = 73;

    private EscenarioPrincipalGlobalActivity activity;
    private ListView chatList;
    private TextView messageText;
    private ChatAdapter chatAdapter;
    private final ArrayList<FeedComment> messages = new ArrayList<>();
    private final ArrayList<FeedComment> pendingMessages = new ArrayList<>();
    // Own comments shown before the server has confirmed them
    private final ArrayList<FeedComment> localEchoes = new ArrayList<>();
    private final ArrayList<FeedComment> events = new ArrayList<>();
    private boolean autoScroll = false;
    // The comment whose like popup is open
    private FeedComment selectedComment;

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        if (context instanceof EscenarioPrincipalGlobalActivity) {
            activity = (EscenarioPrincipalGlobalActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_porra_chat, container, false);
        chatList = (ListView) rootView.findViewById(R.id.lvChat);
        messageText = (TextView) rootView.findViewById(R.id.tvChatMessage);
        messageText.setVisibility(View.GONE);
        if (activity != null) {
            chatAdapter = new ChatAdapter(activity, messages);
            chatList.setAdapter(chatAdapter);
            chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onCommentTap(messages.get(position));
                }
            });
            // A long press answers the comment: the reply box opens and the reply carries its ref.
            chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    String commentId = messages.get(position).getCommentId();
                    if (commentId != null) {
                        activity.replyToComment(commentId);
                    }
                    return commentId != null;
                }
            });
        }
        return rootView;
    }

    /**
     * Another participant's comment opens the like popup (like, or report as spam or troll) when
     * the screen allows likes, as ChatAdapter shows the like icon.
     */
    private void onCommentTap(FeedComment comment) {
        if (activity == null || !"ajeno".equals(comment.getOwnership()) || comment.getCommentId() == null
                || !activity.isLikeAllowed()) {
            return;
        }
        selectedComment = comment;
        startActivityForResult(new Intent(activity, LikeUnlikeActivity.class), REQUEST_LIKE);
    }

    /**
     * LikeUnlikeActivity's result: a like is sent once per comment; "just spam" flags the comment
     * as troll; a report asks the moderators to ban its author. The user's like counts at once;
     * the other counts come back with the porra's changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final FeedComment comment = selectedComment;
        if (requestCode != REQUEST_LIKE || comment == null || activity == null) {
            return;
        }
        selectedComment = null;
        HashMap<String, String> params = new HashMap<>();
        params.put("porraID", activity.getPorraId());
        if (resultCode == Activity.RESULT_FIRST_USER && !comment.isLiked()) {
            params.put("comments", new JSONArray().put(comment.getCommentId()).toString());
            activity.postPorraRequest(AppUrls.getLikeMultipleCommentsUrl(), params, new Runnable() {
                @Override
                public void run() {
                    comment.setLiked(true);
                    comment.incrementLikes();
                    notifyList();
                }
            });
        } else if (resultCode == Activity.RESULT_FIRST_USER + 1) {
            params.put("commentID", comment.getCommentId());
            activity.postPorraRequest(AppUrls.getReportTrollUrl(), params, null);
        } else if (resultCode == Activity.RESULT_FIRST_USER + 2) {
            params.put("commentID", comment.getCommentId());
            params.put("userID", comment.getId());
            activity.postPorraRequest(AppUrls.getRequestBanUserUrl(), params, null);
        }
    }

    private String currentUserId() {
        return activity == null ? null : new AppDatabase(activity).getUserIdAndToken()[0];
    }

    private void notifyList() {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    public void scrollToBottom() {
        if (chatList != null && !messages.isEmpty()) {
            chatList.setSelection(messages.size() - 1);
        }
    }

    /**
     * Moves the waiting comments into the list and clears the badge.
     */
    public void flushPendingMessages() {
        if (!pendingMessages.isEmpty()) {
            messages.addAll(pendingMessages);
            pendingMessages.clear();
            sortMessages();
        }
        if (activity != null) {
            activity.setPendingComments(0);
        }
        notifyList();
    }

    /**
     * Leaving the chat page: the badge starts again from 0 and new comments wait from now on.
     */
    public void resetAndSchedulePending() {
        autoScroll = false;
        if (activity != null) {
            activity.setPendingComments(pendingMessages.size());
        }
    }

    public void updateListAndScroll() {
        notifyList();
        if (autoScroll) {
            scrollToBottom();
        }
    }

    /**
     * Comments the user sent are shown at once even when others are waiting.
     */
    public void flushPendingByUser() {
        String me = currentUserId();
        boolean moved = false;
        for (int i = pendingMessages.size() - 1; i >= 0; i--) {
            FeedComment comment = pendingMessages.get(i);
            if (me != null && me.equals(comment.getId())) {
                messages.add(comment);
                pendingMessages.remove(i);
                moved = true;
            }
        }
        if (moved) {
            sortMessages();
        }
        updateListAndScroll();
    }

    public void sortMessages() {
        Collections.sort(messages);
        notifyList();
    }

    /**
     * Rebuilds the goal and card rows from the match events. Each event carries its minute,
     * player, side ("local"/"visitor") and, for cards, the type (Yellow, Red, YellowRed).
     */
    public void addEventsFromJson(boolean firstLoad, JSONArray goals, JSONArray cards, String localName,
                                  String visitorName, String startTime, int matchState) {
        if (activity == null) {
            return;
        }
        messages.removeAll(events);
        events.clear();
        addEvents(goals, "goal", localName, visitorName);
        addEvents(cards, null, localName, visitorName);
        messages.addAll(events);
        sortMessages();
        if (!firstLoad && autoScroll) {
            scrollToBottom();
        }
    }

    private void addEvents(JSONArray array, String fixedType, String localName, String visitorName) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject event = array.optJSONObject(i);
            if (event == null) {
                continue;
            }
            String type = fixedType != null ? fixedType : event.optString("type", "Yellow");
            if (type.equals("yellow")) {
                type = "Yellow";
            } else if (type.equals("red")) {
                type = "Red";
            }
            String team = event.optString("team").equals("local") ? localName : visitorName;
            Date date = event.has("date") ? DateUtils2.parseDate(event.optString("date")) : null;
            events.add(new FeedComment(activity, type, event.optString("date", ""), event.optString("player", ""),
                    team, event.optString("minute", ""), date, event.optInt("period", 0)));
        }
    }

    /**
     * Adds one comment from its JSON. countPending counts it on the badge while the chat is not
     * shown; mine marks the user's own comment (a server confirmation replaces its local echo);
     * localEcho is the copy shown before sending, and grouped an echo of a short comment that is
     * still held to be sent with the next ones.
     */
    public void addMessageFromJson(JSONObject json, boolean countPending, boolean animate, boolean mine,
                                   boolean localEcho, boolean grouped) {
        if (activity == null) {
            return;
        }
        String userId = json.optString("user", json.optString("id", ""));
        String text = json.optString("text", "");
        String commentId = json.optString("commentID", null);
        FeedComment listed = findComment(commentId);
        if (listed != null) {
            // A comment already listed takes the server's counts.
            listed.setLikes(json.optInt("likes", listed.getLikes()));
            listed.setTrollFlags(json.optInt("trollFlag", listed.getTrollFlags()));
            notifyList();
            return;
        }
        PlayerStats author = activity.findParticipant(userId);
        String nick = author != null ? author.getNick() : "";
        Avatar2 avatar = null;
        if (author != null && author.getAvatar() != null) {
            try {
                avatar = new Avatar2(new JSONObject(author.getAvatar()));
            } catch (JSONException ignored) {
            }
        }
        String dateString = json.optString("dateTime", json.optString("date", null));
        Date date = dateString != null ? DateUtils2.parseDate(dateString) : new Date();
        // A comment kept in the cached porra carries FeedComment.toJson's Date.toString form.
        if (date == null && dateString != null) date = DateUtils2.parseServerDate(dateString);
        String me = currentUserId();
        String ownership = me != null && me.equals(userId) ? "propio" : "ajeno";
        FeedComment comment = new FeedComment(activity, userId, nick, text, commentId, avatar, ownership,
                json.optString("matchTime", ""), date, !countPending || json.optBoolean("read", false),
                json.optInt("period", currentPeriod()));
        comment.setLikes(json.optInt("likes", 0));
        comment.setTrollFlags(json.optInt("trollFlag", 0));
        comment.setSpam(json.optBoolean("spam", false));
        if (json.has("liked")) {
            comment.setLiked(json.optBoolean("liked"));
        }
        if (json.has("ref")) {
            comment.setParent(findComment(json.optString("ref")));
        }
        // Stored comments were saved already.
        if (!countPending && !animate && !mine) {
            comment.setSaved(true);
        }
        if (localEcho) {
            localEchoes.add(comment);
            messages.add(comment);
        } else {
            if (mine) {
                removeEcho(text);
            }
            if (!autoScroll && countPending && !mine) {
                pendingMessages.add(comment);
                if (activity != null) {
                    activity.addPendingComments(1);
                    activity.addFeedComment(comment, false, true, false);
                }
                return;
            }
            messages.add(comment);
        }
        if (!grouped || localEcho) {
            sortMessages();
            if (autoScroll || mine) {
                scrollToBottom();
            }
        }
    }

    /**
     * The match phase (AppConstants.MatchPhase) given to a comment that carries none, as the local
     * echo of one being sent: comments sort among the match events by phase, then by date.
     */
    private int currentPeriod() {
        if (activity.isEnded()) {
            return AppConstants.MatchPhase.End.code;
        }
        if (!activity.isStarted()) {
            return AppConstants.MatchPhase.Pre.code;
        }
        // The start of each later part, as the server sends it; half time stays with the first half.
        if (activity.getDateStartOvertimeSecond() != null) {
            return AppConstants.MatchPhase.SecondOve.code;
        }
        if (activity.getDateStartOvertimeFirst() != null) {
            return AppConstants.MatchPhase.FirstOve.code;
        }
        return activity.getDateStartSecond() != null ? AppConstants.MatchPhase.Second.code : AppConstants.MatchPhase.First.code;
    }

    private void removeEcho(String text) {
        for (int i = 0; i < localEchoes.size(); i++) {
            FeedComment echo = localEchoes.get(i);
            if (echo.getText() != null && text.contains(echo.getText())) {
                localEchoes.remove(i);
                messages.remove(echo);
                return;
            }
        }
    }

    public ArrayList<FeedComment> getMessages() {
        ArrayList<FeedComment> all = new ArrayList<>();
        for (FeedComment message : messages) {
            // Events and unconfirmed echoes are not stored.
            if (!events.contains(message) && !localEchoes.contains(message)) {
                all.add(message);
            }
        }
        all.addAll(pendingMessages);
        return all;
    }

    public void applyTrollFlag(JSONObject data) {
        FeedComment comment = findComment(data.optString("commentID", null));
        if (comment != null) {
            comment.applyTrollFlags(1);
            notifyList();
        }
    }

    public void markSpam(JSONObject data) {
        FeedComment comment = findComment(data.optString("commentID", null));
        if (comment != null) {
            comment.setSpam(true);
            comment.setVisible(false);
            notifyList();
        }
    }

    public void showMessage(String message) {
        if (messageText != null) {
            messageText.setText(message);
            messageText.setVisibility(message == null || message.equals("") ? View.GONE : View.VISIBLE);
        }
    }

    public void setAutoScroll(boolean enabled) {
        autoScroll = enabled;
        if (enabled) {
            scrollToBottom();
        }
    }

    public FeedComment findComment(String commentId) {
        if (commentId == null) {
            return null;
        }
        for (FeedComment message : messages) {
            if (commentId.equals(message.getCommentId())) {
                return message;
            }
        }
        for (FeedComment message : pendingMessages) {
            if (commentId.equals(message.getCommentId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Opens the replied-to comment: it is scrolled into view.
     */
    public void showComment(FeedComment comment) {
        int position = messages.indexOf(comment);
        if (chatList != null && position >= 0) {
            chatList.setSelection(position);
        }
    }

    public void handleBack() {
        autoScroll = false;
        showMessage(null);
    }

    public void removeComment(FeedComment comment) {
        messages.remove(comment);
        pendingMessages.remove(comment);
        localEchoes.remove(comment);
        notifyList();
    }
}
