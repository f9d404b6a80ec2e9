/*
 * Drives the match page of the porra screen: it inflates the scoreboard and participant list,
 * keeps participants split into an in-porra list and an out-of-porra list, and keeps
 * lowest/highest period point maps that every row is scaled by. The host activity, captured in
 * onAttach, pushes server events through the public methods. These parse JSON into PlayerStats,
 * re-check each player's hits against the stored score and cards, and call refreshList so the
 * adapter redraws. Most setters store a field and then call updateViews, which does nothing until
 * onCreateView has set rootView, so values set earlier appear once the view exists. handleBack and
 * release cancel the reload posted on the handler.
 */
package app.porra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalbetec.R;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.popup.InviteSharePopupActivity;
import com.zalbetec.activities.popup.faq.ClueActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.ParticipantAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.FeedComment;
import app.model.PlayerStats;
import app.util.DateUtils2;
import app.util.ShareHelper;
import app.util.TeamNames;

/**
 * Match page of the porra screen (page 0 of ScenarioNavigationAdapter): the scoreboard (teams,
 * score, half-time score, minute, scorers, prize) and the ranked list of participants with their
 * predictions. The activity pushes every server change through the adapter; this page keeps the
 * participants (in the porra and pending) and redraws itself.
 */
public class MatchFragment extends Fragment implements View.OnClickListener {

    /**
     * Request codes only tell the clue popup and the invitation popup apart when onActivityResult
     * comes back, so they just need to differ from each other.
     */
    private static final int REQUEST_CLUE = 81;
    private static final int REQUEST_INVITE = 82;
    // InviteSharePopupActivity's result when the user chose to share
    private static final int RESULT_SHARE = 33;

    /**
     * Set only when the hosting context is EscenarioPrincipalGlobalActivity; otherwise it stays
     * null, and almost every method checks it before calling back into the activity.
     */
    private EscenarioPrincipalGlobalActivity activity;
    private View rootView;
    private TextView headerText;
    private TextView localNameText;
    private TextView visitorNameText;
    private TextView localScoreText;
    private TextView visitorScoreText;
    private TextView halfScoreText;
    private TextView minuteText;
    private TextView scorersText;
    private TextView prizeText;
    private TextView scoreChangesText;
    private TextView messageText;
    private RelativeLayout statsButton;
    private Button inviteButton;
    private ListView participantsList;
    private ParticipantAdapter participantAdapter;

    /**
     * Final, so the list handed to ParticipantAdapter in onCreateView stays the same object here;
     * it is filled, sorted and cleared in place, never reassigned.
     */
    private final ArrayList<PlayerStats> inPorraParticipants = new ArrayList<>();
    /**
     * Users known to the porra but not in it; they are never given to the adapter, and only
     * findParticipant, removeById and the getter read them.
     */
    private final ArrayList<PlayerStats> outPorraParticipants = new ArrayList<>();
    // Lowest and highest period points over all participants, which the rows scale their bars by
    private final HashMap<String, Double> lowestScores = new HashMap<>();
    /**
     * Filled by PlayerStats.loadPeriodStats as players arrive; orderParticipants hands the adapter
     * the "none" entries of both maps.
     */
    private final HashMap<String, Double> highestScores = new HashMap<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * reloadRunnable runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Team names start empty, so the scoreboard and scorer lines print nothing for them before
     * setTeams runs.
     */
    private String localName = "";
    private String visitorName = "";
    /**
     * Stays null until set; updateViews then leaves the header as the layout had it, and
     * updateMatchTime fills it from the group name only while it is still null.
     */
    private String headerTitle;
    /**
     * Null or negative hides the prize line.
     */
    private Integer prize;
    private int localScore = 0;
    private int visitorScore = 0;
    /**
     * -1 on either side means no half-time score, which hides halfScoreText.
     */
    private int localScoreHalf = -1;
    private int visitorScoreHalf = -1;
    private boolean started = false;
    private boolean statsVisible = false;
    private boolean participantsLoaded = false;
    /**
     * -1 means unknown and shows an empty counter; canEditScore treats anything below 1 after the
     * start as no changes left.
     */
    private int scoreChangesRemaining = -1;
    private int minute = 0;
    /**
     * -1 when nothing is selected; selectItem turns a null position into it.
     */
    private int selectedPosition = -1;
    /**
     * Never null: setGoals and countCards swap a null array for an empty one, so the loops over
     * goals and cards need no null check.
     */
    private JSONArray goals = new JSONArray();
    private JSONArray cards = new JSONArray();
    /**
     * Kept only for getLineups and saveState; nothing on this page draws it.
     */
    private JSONObject lineups;
    private boolean lineupAvailable = false;

    /**
     * Posted through scheduleResourceReload, so a burst of reload requests collapses into a single
     * adapter refresh.
     */
    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList();
        }
    };

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        // A context of any other type leaves activity null, which turns off the list adapter and
        // every activity callback.
        if (context instanceof EscenarioPrincipalGlobalActivity) {
            activity = (EscenarioPrincipalGlobalActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_porra_match, container, false);
        headerText = (TextView) rootView.findViewById(R.id.tvMatchHeader);
        localNameText = (TextView) rootView.findViewById(R.id.tvLocalName);
        visitorNameText = (TextView) rootView.findViewById(R.id.tvVisitorName);
        localScoreText = (TextView) rootView.findViewById(R.id.tvLocalScore);
        visitorScoreText = (TextView) rootView.findViewById(R.id.tvVisitorScore);
        halfScoreText = (TextView) rootView.findViewById(R.id.tvHalfScore);
        minuteText = (TextView) rootView.findViewById(R.id.tvMatchMinute);
        scorersText = (TextView) rootView.findViewById(R.id.tvScorers);
        prizeText = (TextView) rootView.findViewById(R.id.tvPrize);
        scoreChangesText = (TextView) rootView.findViewById(R.id.tvScoreChanges);
        messageText = (TextView) rootView.findViewById(R.id.tvMatchMessage);
        statsButton = (RelativeLayout) rootView.findViewById(R.id.btnMatchStats);
        participantsList = (ListView) rootView.findViewById(R.id.lvParticipants);
        inviteButton = (Button) rootView.findViewById(R.id.btnInvitePorra);
        // The fragment handles all three clicks itself and tells them apart by view id in onClick.
        statsButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        messageText.setOnClickListener(this);
        // The message bar stays hidden until showMessage has a comment or a summary to show.
        messageText.setVisibility(View.GONE);
        // Without the activity the list gets no adapter, so refreshList, setMode and the filter
        // calls do nothing.
        if (activity != null) {
            participantAdapter = new ParticipantAdapter(activity, inPorraParticipants, participantsList, true);
            participantsList.setAdapter(participantAdapter);
            // A participant's row opens their popup, as their avatar in the chat does
            participantsList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    // position is used as an index into inPorraParticipants, the list given to the
                    // adapter, so both must stay the same object.
                    activity.onAvatarClick(inPorraParticipants.get(position).getId());
                }
            });
            // The porra screen waits for the first page before running its entry transition.
            activity.startPostponedEnterTransition();
        }
        // Draws whatever the setters stored before the view existed, since updateViews skipped
        // them while rootView was null.
        updateViews();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnMatchStats) {
            if (activity != null) {
                activity.openStats();
            }
        } else if (v.getId() == R.id.btnInvitePorra) {
            openInvite();
        } else if (v.getId() == R.id.tvMatchMessage) {
            // Tapping the last comment opens the chat page.
            messageText.setVisibility(View.GONE);
            if (activity != null) {
                activity.showChatPage();
            }
        }
    }

    private void openInvite() {
        if (activity != null) {
            // Started from the fragment rather than the activity, so the result comes back to this
            // fragment's onActivityResult under REQUEST_INVITE.
            Intent intent = new Intent(activity, InviteSharePopupActivity.class);
            intent.putExtra("friends", true);
            startActivityForResult(intent, REQUEST_INVITE);
        }
    }

    /**
     * The clue about being alone in the porra leads to the invitation popup. A share chosen there
     * (or an invitation passed back) is sent to the server as an invitation to this porra, and a
     * share goes on to the system's share chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activity == null) {
            return;
        }
        // A clue closed with RESULT_OK leads straight into the invitation popup.
        if (requestCode == REQUEST_CLUE && resultCode == Activity.RESULT_OK) {
            openInvite();
        } else if (requestCode == REQUEST_INVITE && (resultCode == RESULT_SHARE || resultCode == Activity.RESULT_OK)) {
            sendInvite(resultCode == RESULT_SHARE ? "share" : "friends");
            if (resultCode == RESULT_SHARE) {
                // The server request goes out first, then the chooser opens with the content of
                // the activity's share layout.
                ShareHelper.shareViaChooser(activity, activity.getShareLayout());
            }
        }
    }

    private void sendInvite(String channel) {
        HashMap<String, String> params = new HashMap<>();
        // Needs a non-null activity; the only caller returns early when it is null.
        params.put("porraID", activity.getPorraId());
        params.put("channel", channel);
        activity.postPorraRequest(AppUrls.getInviteUrl(), params, null);
    }

    /**
     * Before the start, a user alone in the porra is told once (per porra) that it is more fun
     * with others; closing the clue offers the invitation.
     */
    private void showAloneClue() {
        // Called only from orderParticipants after a server sync, before the start, while activity
        // is set and the fragment is added, so startActivityForResult can run here.
        AppDatabase db = new AppDatabase(activity);
        String me = db.getUserIdAndToken()[0];
        // The key is per porra, so being alone in another porra is checked afresh.
        String key = "ClueAlone_" + activity.getPorraId();
        // The clue needs exactly one ranked participant who is the current user and a stored count
        // below 1 for this key; the count is saved as 1 before the popup starts, so later syncs
        // find it already recorded.
        if (inPorraParticipants.size() == 1 && me.equals(inPorraParticipants.get(0).getId()) && db.getTrick(key) < 1) {
            db.saveTrickCount(1, key);
            Intent intent = new Intent(activity, ClueActivity.class);
            intent.putExtra("CODE", "ALONE");
            startActivityForResult(intent, REQUEST_CLUE);
        }
    }

    /**
     * Reads the logged-in user id from the database on every call; returns null without the
     * activity, which findIn treats as no match.
     */
    private String currentUserId() {
        if (activity == null) {
            return null;
        }
        return new AppDatabase(activity).getUserIdAndToken()[0];
    }

    /**
     * Only tells the adapter its data changed; callers edit the lists before calling this.
     */
    private void refreshList() {
        if (participantAdapter != null) {
            participantAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds every scoreboard view from fields alone, so it may be called any number of times,
     * and it ends with a list refresh.
     */
    private void updateViews() {
        if (rootView == null) {
            return;
        }
        if (headerTitle != null) {
            headerText.setText(headerTitle);
        }
        localNameText.setText(localName);
        visitorNameText.setText(visitorName);
        // Before the start the scoreboard shows dashes, as the main list does.
        localScoreText.setText(started ? Integer.toString(localScore) : "-");
        visitorScoreText.setText(started ? Integer.toString(visitorScore) : "-");
        // Shown only when both halves are known: 1 and 0 give "(1 - 0)".
        if (localScoreHalf >= 0 && visitorScoreHalf >= 0) {
            halfScoreText.setText("(" + localScoreHalf + " - " + visitorScoreHalf + ")");
            halfScoreText.setVisibility(View.VISIBLE);
        } else {
            halfScoreText.setVisibility(View.GONE);
        }
        // Minute 0 (before the start, after the end, or an unparsable start time) shows nothing
        // rather than 0'.
        minuteText.setText(started && minute > 0 ? minute + "'" : "");
        // A prize of 50 reads as the prize string, then ": 50€".
        prizeText.setText(prize == null || prize < 0 ? "" : getString(R.string.prize) + ": " + prize + "€");
        // A negative count leaves the field empty, while 0 is shown as 0.
        scoreChangesText.setText(scoreChangesRemaining >= 0 ? Integer.toString(scoreChangesRemaining) : "");
        statsButton.setVisibility(statsVisible ? View.VISIBLE : View.GONE);
        scorersText.setText(buildScorersText());
        refreshList();
    }

    // One line per goal: minute, player and team side
    private String buildScorersText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < goals.length(); i++) {
            JSONObject goal = goals.optJSONObject(i);
            if (goal == null) {
                continue;
            }
            // The newline is added only between lines, so null entries skipped at the start leave
            // no empty first line.
            if (text.length() > 0) {
                text.append("\n");
            }
            // A goal with minute 23, player P and team local gives "23' P (" + localName + ")"; no
            // minute drops the prefix and any other team drops the brackets.
            String minuteLabel = goal.optString("minute", "");
            if (!minuteLabel.equals("")) {
                text.append(minuteLabel).append("' ");
            }
            text.append(goal.optString("player", ""));
            String team = goal.optString("team", "");
            if (team.equals("local")) {
                text.append(" (").append(localName).append(")");
            } else if (team.equals("visitor")) {
                text.append(" (").append(visitorName).append(")");
            }
        }
        return text.toString();
    }

    // Builds a participant from its JSON (the server's or the one PlayerStats.toJson stored)
    private PlayerStats parsePlayer(JSONObject json) throws JSONException {
        // getString makes id required: without it a JSONException is thrown, parseParticipant
        // swallows it and that user is skipped. The other fields fall back to defaults, with -1
        // for an unknown predicted score.
        PlayerStats player = new PlayerStats(json.getString("id"), json.optBoolean("inPorra", true),
                json.optString("nick", ""), json.optString("avatar", ""),
                json.optInt("localScore", -1), json.optInt("visitorScore", -1),
                json.optInt("numWinsStrategoal", 0), json.optInt("changedDuringGame", 0),
                json.optInt("likes", 0), json.optInt("originalBet", 0));
        // The half-time prediction is set only when both halves are present; otherwise PlayerStats
        // keeps its own value.
        if (json.has("localScoreHalf") && json.has("visitorScoreHalf")) {
            player.setLocalScoreHalf(json.getInt("localScoreHalf"));
            player.setVisitorScoreHalf(json.getInt("visitorScoreHalf"));
        }
        player.setLanguage(json.optString("language", null));
        player.setNumLoses(json.optInt("numLosesStrategoal", 0));
        player.setNumStarted(json.optInt("numStartedStrategoal", 0));
        player.setNumDraws(json.optInt("numDrawsStrategoal", 0));
        player.setTrollPoints(json.optInt("trollFlag", 0));
        player.setTroll(json.optBoolean("isTroll", false));
        player.setDuelPointsUsed(json.optInt("duelPointsUsed", -1));
        player.setGroup(json.optInt("group", 0));
        JSONArray likes = json.optJSONArray("likesList");
        // An absent likesList is parsed as an empty array rather than skipped.
        player.parseComments(likes == null ? new JSONArray() : likes);
        JSONArray duels = json.optJSONArray("duelList");
        if (duels != null) {
            player.mergeDuels(duels);
        }
        JSONObject pointsStats = json.optJSONObject("pointsStats");
        if (pointsStats != null) {
            // Passes this fragment's shared maps, so each parsed player can widen the ranges that
            // scale every row.
            player.loadPeriodStats(pointsStats, lowestScores, highestScores);
        }
        // Following holds if the server says so or the activity's followed map has any non-null
        // entry for the id, whatever Boolean it holds.
        HashMap<String, Boolean> followed = activity != null ? activity.getFollowedUsers() : null;
        player.setFollowing(json.optBoolean("following", false)
                || (followed != null && followed.get(player.getId()) != null));
        // The reply gives the user's own bet to see
        player.setHasScore(player.getId().equals(currentUserId()));
        // As applyTrollBlock: the current user, blocked as troll, may not comment
        if (player.isTroll() && activity != null && player.getId().equals(currentUserId())) {
            activity.setShouldBlockTrollComment(true);
        }
        return player;
    }

    private void checkPlayerHits(PlayerStats player, int localResult, int visitorResult, boolean played,
                                 int localResultHalf, int visitorResultHalf) {
        // Card totals add both sides, so 2 local and 1 visitor yellow cards pass 3; the empty map
        // and list are new for every check.
        int[] yellow = countCardsOf("yellow");
        int[] red = countCardsOf("red");
        player.checkHits(localResult, visitorResult, played, new HashMap<String, Integer>(),
                new ArrayList<String>(), localResultHalf, visitorResultHalf,
                yellow[0] + yellow[1], red[0] + red[1]);
    }

    private void putParticipant(PlayerStats player) {
        // Removing first makes a repeated user replace their old entry, and a user who left or
        // joined moves between the lists instead of appearing twice.
        removeById(player.getId());
        if (player.isInPorra()) {
            inPorraParticipants.add(player);
        } else {
            outPorraParticipants.add(player);
        }
        // Any participant, in either list, marks the page loaded for isLoaded.
        participantsLoaded = true;
    }

    private void removeById(String userId) {
        // Both lists are searched, since the id's list is not known; a null or unknown id changes
        // nothing.
        PlayerStats old = findIn(inPorraParticipants, userId);
        if (old != null) {
            inPorraParticipants.remove(old);
        }
        old = findIn(outPorraParticipants, userId);
        if (old != null) {
            outPorraParticipants.remove(old);
        }
    }

    private static PlayerStats findIn(ArrayList<PlayerStats> list, String userId) {
        // Linear search by id returning the first match; a null id matches nothing.
        if (userId == null) {
            return null;
        }
        for (PlayerStats player : list) {
            if (userId.equals(player.getId())) {
                return player;
            }
        }
        return null;
    }

    private PlayerStats participantOf(JSONObject data, String key) {
        // A missing key gives a null id and so a null participant.
        return findParticipant(data.optString(key, null));
    }

    // yellow or red cards of each side: [local, visitor]
    private int[] countCardsOf(String type) {
        int[] count = new int[2];
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            // Cards of another type, or with a team that is neither side, are not counted: two
            // local and one visitor yellow card return [2, 1] for "yellow".
            if (card == null || !type.equals(card.optString("type"))) {
                continue;
            }
            if (card.optString("team").equals("local")) {
                count[0]++;
            } else if (card.optString("team").equals("visitor")) {
                count[1]++;
            }
        }
        return count;
    }

    // ----- Called through ScenarioNavigationAdapter -----

    public void scheduleResourceReload() {
        // Removing before posting keeps at most one reload pending, so calls made before the next
        // loop pass give a single refresh.
        handler.removeCallbacks(reloadRunnable);
        handler.post(reloadRunnable);
    }

    public void onDuelStarted(JSONObject data) {
        String userId = data.optString("userID", null);
        String otherUserId = data.optString("otherUserID", null);
        PlayerStats user = findParticipant(userId);
        PlayerStats other = findParticipant(otherUserId);
        // Each side is updated only when that player is found and the opponent's id is present;
        // the pending flag is cleared on both.
        if (user != null && otherUserId != null) {
            user.setPendingFlag(false);
            user.addStartedById(otherUserId);
        }
        if (other != null && userId != null) {
            other.setPendingFlag(false);
            other.addStartedById(userId);
        }
        refreshList();
    }

    /**
     * userID is the winner and otherUserID the loser.
     */
    public void onDuelEnded(JSONObject data) {
        String userId = data.optString("userID", null);
        String otherUserId = data.optString("otherUserID", null);
        PlayerStats winner = findParticipant(userId);
        PlayerStats loser = findParticipant(otherUserId);
        // The winner records a win against the loser and the loser a loss against the winner; a
        // player not in the lists is skipped.
        if (winner != null && otherUserId != null) {
            winner.addWinById(otherUserId);
        }
        if (loser != null && userId != null) {
            loser.addLossById(userId);
        }
        refreshList();
    }

    public void onDuelUpdated(JSONObject data) {
        String userId = data.optString("userID", null);
        String otherUserId = data.optString("otherUserID", null);
        PlayerStats user = findParticipant(userId);
        PlayerStats other = findParticipant(otherUserId);
        // A draw is recorded on both players, each against the other's id.
        if (user != null && otherUserId != null) {
            user.addDrawById(otherUserId);
        }
        if (other != null && userId != null) {
            other.addDrawById(userId);
        }
        refreshList();
    }

    public void onBetPanelHidden() {
        refreshList();
    }

    /**
     * Also empties the score ranges so the next players rebuild them, and marks the page unloaded
     * until a participant arrives again.
     */
    public void clearItems() {
        inPorraParticipants.clear();
        outPorraParticipants.clear();
        lowestScores.clear();
        highestScores.clear();
        participantsLoaded = false;
        refreshList();
    }

    /**
     * Hands the activity how many users share the current user's prediction in each way, which
     * it returns to the main list when the screen closes.
     */
    public void applyUsersStats(JSONObject data, AppDatabase db) {
        if (activity == null) {
            return;
        }
        // Each count comes from the event when present, else from the current user's PlayerStats,
        // else -1: an event without usersWithThis1x2 and no entry for the user passes -1.
        PlayerStats me = findParticipant(db.getUserIdAndToken()[0]);
        int userLocal = me != null ? me.getLocalScore() : -1;
        int userVisitor = me != null ? me.getVisitorScore() : -1;
        activity.setScoreStats(data.optInt("usersWithThisScore", me != null ? me.getUsersWithThisScore() : -1),
                data.optInt("usersWithThisScoreDifference", me != null ? me.getUsersWithThisScoreDifference() : -1),
                data.optInt("usersWithThisGoalsWinner", me != null ? me.getUsersWithThisGoalsWinner() : -1),
                data.optInt("usersWithThisGoalsTotal", me != null ? me.getUsersWithThisGoalsTotal() : -1),
                data.optInt("usersWithThis1x2", me != null ? me.getUsersWithThis1x2() : -1),
                userLocal, userVisitor);
    }

    /**
     * Returns the match minute: the minutes since the start time while the match runs, 0 before
     * and after it. The activity slows its polling once this passes 60.
     */
    public int updateMatchTime(AppDatabase db, int matchState, String porraState, String porraDate,
                               String startTime, String porraId, String matchID, String groupName) {
        // Reset first, so any state other than "EnCurso", or a start that does not parse, returns
        // 0.
        minute = 0;
        if ("EnCurso".equals(porraState)) {
            // A non-empty startTime takes precedence; otherwise the porra date is used as the
            // start.
            String start = startTime != null && !startTime.equals("") ? startTime : porraDate;
            java.util.Date startDate = start != null ? DateUtils2.parseDate(start) : null;
            if (startDate != null) {
                long elapsed = System.currentTimeMillis() - startDate.getTime();
                // Whole minutes, truncated: 150000 ms elapsed gives 2, and a start still in the
                // future gives 0.
                minute = elapsed > 0 ? (int) (elapsed / 60000L) : 0;
            }
        }
        // The group name only fills an empty header, so a title from setHeaderText is kept.
        if (groupName != null && !groupName.equals("") && headerTitle == null) {
            headerTitle = groupName;
        }
        updateViews();
        return minute;
    }

    public void onPlayerSelected(String nick) {
        if (participantAdapter != null) {
            // Filtering happens in the adapter; the lists keep every participant.
            participantAdapter.setNickFilter(nick);
            refreshList();
        }
    }

    public boolean isLiked(String commentId) {
        // False when the activity or the comment cannot be found.
        FeedComment comment = activity != null ? activity.findFeedComment(commentId) : null;
        return comment != null && comment.isLiked();
    }

    public void countCards(JSONArray newCards) {
        // Replaces the cards wholesale and reports per-side counts to the activity as the
        // yellowCards and redCards stats.
        cards = newCards == null ? new JSONArray() : newCards;
        if (activity != null) {
            int[] yellow = countCardsOf("yellow");
            int[] red = countCardsOf("red");
            activity.setCardsStat("yellowCards", yellow[0], yellow[1]);
            activity.setCardsStat("redCards", red[0], red[1]);
        }
    }

    public void updateScore(JSONArray newGoals, JSONArray newCards, boolean started) {
        // Goals and cards are stored before the hit checks so every player is scored with the new
        // card totals; the score itself is the one the last setScores stored.
        this.started = started;
        setGoals(newGoals);
        countCards(newCards);
        for (PlayerStats player : inPorraParticipants) {
            checkPlayerHits(player, localScore, visitorScore, started, localScoreHalf, visitorScoreHalf);
        }
        updateViews();
    }

    public void setTeams(String localTeamName, String visitorTeamName, Integer localTeamID, Integer visitorTeamID) {
        if (activity != null) {
            // Display names come from TeamNames when the activity exists; without it the raw names
            // are kept.
            localName = TeamNames.getDisplayName(activity, localTeamName, localTeamID);
            visitorName = TeamNames.getDisplayName(activity, visitorTeamName, visitorTeamID);
        } else {
            localName = localTeamName;
            visitorName = visitorTeamName;
        }
        updateViews();
    }

    /**
     * A like or dislike given to a comment: the comment and its author both count it.
     */
    public void onCommentLiked(JSONObject data) {
        // The author's count and the comment's count both move by one: +1 when like is true or
        // absent, -1 when it is false.
        applyLike(data);
        FeedComment comment = activity != null ? activity.findFeedComment(data.optString("commentID", null)) : null;
        if (comment != null) {
            comment.applyLikes(data.optBoolean("like", true) ? 1 : -1);
        }
    }

    public void showScenarioSummary(JSONObject data) {
        String text = data.optString("text", "");
        // Empty or absent text leaves the message bar as it was.
        if (!text.equals("")) {
            showMessage(text);
        }
    }

    public void applyLike(JSONObject data) {
        PlayerStats author = participantOf(data, "userID");
        if (author != null) {
            // Adds +1 or -1 to the author's likes; a participant not found leaves everything
            // unchanged and skips the redraw.
            author.setLikes(author.getLikes() + (data.optBoolean("like", true) ? 1 : -1));
            refreshList();
        }
    }

    /**
     * Ranks the participants (PlayerStats' own order) and numbers them.
     */
    public void orderParticipants(boolean started, boolean dataChanged, boolean isServerSync, boolean allowPrefetch) {
        this.started = started;
        // Hits are re-checked only when the data changed; otherwise the sort uses the results of
        // the last check.
        if (dataChanged) {
            for (PlayerStats player : inPorraParticipants) {
                checkPlayerHits(player, localScore, visitorScore, started, localScoreHalf, visitorScoreHalf);
            }
        }
        // Uses PlayerStats' natural order; only the in-porra list is ranked.
        Collections.sort(inPorraParticipants);
        for (int i = 0; i < inPorraParticipants.size(); i++) {
            // Default positions are 0-based indexes after the sort, so the top row gets 0 and the
            // fifth gets 4.
            inPorraParticipants.get(i).setDefaultPosition(i);
        }
        // Skipped until some player's pointsStats have filled the maps; the adapter then gets each
        // map's "none" entry.
        if (participantAdapter != null && !highestScores.isEmpty()) {
            participantAdapter.setDefaultScores(highestScores.get("none"), lowestScores.get("none"));
        }
        refreshList();
        // The alone clue is considered only on a server sync before the start and while the
        // fragment is added, because it starts an activity for result.
        if (isServerSync && !started && activity != null && isAdded()) {
            showAloneClue();
        }
    }

    public void applyFollowState(JSONObject data, boolean following) {
        PlayerStats player = participantOf(data, "userID");
        if (player != null) {
            // The flag comes from the caller, not from the event.
            player.setFollowing(following);
            refreshList();
        }
    }

    public void loadUsers(JSONArray users) {
        // Each user is checked against the scoreboard fields as they stand, so the score should be
        // set before loading; one refresh covers the whole batch.
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null) {
                parseParticipant(user, localScore, visitorScore, started, localScoreHalf, visitorScoreHalf);
            }
        }
        refreshList();
    }

    public void addParticipant(JSONObject userObject, int localActualScore, int visitorActualScore,
                               boolean started, int localScoreHalf, int visitorScoreHalf) {
        parseParticipant(userObject, localActualScore, visitorActualScore, started, localScoreHalf, visitorScoreHalf);
        refreshList();
    }

    /**
     * Same as addParticipant without redrawing: used for the many users of a compilation.
     */
    public void parseParticipant(JSONObject userObject, int localActualScore, int visitorActualScore,
                                 boolean started, int localScoreHalf, int visitorScoreHalf) {
        // A JSONException, such as a user without an id, drops only this user and leaves both
        // lists as they were.
        try {
            PlayerStats player = parsePlayer(userObject);
            // Hits are checked before the player enters a list, so no listed player is left
            // unchecked.
            checkPlayerHits(player, localActualScore, visitorActualScore, started, localScoreHalf, visitorScoreHalf);
            putParticipant(player);
        } catch (JSONException ignored) {
        }
    }

    /**
     * A user changed the predicted score; a change after the start counts as a change during
     * the game.
     */
    public void applyScores(JSONObject data, int localActualScore, int visitorActualScore,
                            boolean started, int localScoreHalf, int visitorScoreHalf) {
        PlayerStats player = participantOf(data, "userID");
        if (player == null) {
            return;
        }
        // Fields absent from the event keep the player's current prediction.
        player.setLocalScore(data.optInt("localScore", player.getLocalScore()));
        player.setVisitorScore(data.optInt("visitorScore", player.getVisitorScore()));
        if (data.has("localScoreHalf") && data.has("visitorScoreHalf")) {
            player.setLocalScoreHalf(data.optInt("localScoreHalf"));
            player.setVisitorScoreHalf(data.optInt("visitorScoreHalf"));
        }
        // Every change after the start adds one, so two changes during the game add 2.
        if (started) {
            player.setChangedDuringGame(player.getChangedDuringGame() + 1);
        }
        checkPlayerHits(player, localActualScore, visitorActualScore, started, localScoreHalf, visitorScoreHalf);
        refreshList();
    }

    public void openEntryDetail(String userId) {
        // Selects by rank in the in-porra list; an id found only in the out list, or not at all,
        // does nothing.
        PlayerStats player = findIn(inPorraParticipants, userId);
        if (player != null) {
            selectItem(inPorraParticipants.indexOf(player));
        }
    }

    public ArrayList<PlayerStats> getOutPorraParticipants() {
        // Both getters return the live lists, not copies, so callers that change them change what
        // this page shows.
        return outPorraParticipants;
    }

    public ArrayList<PlayerStats> getInPorraParticipants() {
        return inPorraParticipants;
    }

    public PlayerStats findParticipant(String userId) {
        // In-porra participants take precedence; putParticipant keeps each id in at most one list.
        PlayerStats player = findIn(inPorraParticipants, userId);
        return player != null ? player : findIn(outPorraParticipants, userId);
    }

    public void removeParticipant(JSONObject data) {
        // An event without userID gives null, which removes nothing.
        removeById(data.optString("userID", null));
        refreshList();
    }

    public void applyDuelPoints(JSONObject data) {
        PlayerStats player = participantOf(data, "userID");
        if (player != null) {
            // Keeps the old value when the event has no duelPointsUsed.
            player.setDuelPointsUsed(data.optInt("duelPointsUsed", player.getDuelPointsUsed()));
            refreshList();
        }
    }

    public void applyPlayerInfo(JSONObject data) {
        PlayerStats player = participantOf(data, "userID");
        JSONObject pointsStats = data.optJSONObject("pointsStats");
        // Needs both a known player and pointsStats; the new stats may also widen the shared
        // lowest/highest ranges.
        if (player != null && pointsStats != null) {
            player.loadPeriodStats(pointsStats, lowestScores, highestScores);
            refreshList();
        }
    }

    /**
     * A new chat comment: while the match page is shown, its text appears in the message bar
     * (tapping it opens the chat); the first flag counts it as pending on the chat badge.
     */
    public void queueOrShowComment(FeedComment comment, boolean countPending, boolean show, boolean fromNotification) {
        if (comment == null) {
            return;
        }
        // Counting and showing are separate: a comment may be counted without being shown, and one
        // from a notification is shown even when show is false.
        if (countPending && activity != null) {
            activity.addPendingComments(1);
        }
        if (show || fromNotification) {
            // A null author drops the "name: " prefix.
            String author = comment.getAuthor() != null ? comment.getAuthor() + ": " : "";
            showMessage(author + comment.getText());
        }
    }

    public void applyOriginalBet(JSONObject data) {
        PlayerStats player = participantOf(data, "userID");
        if (player != null) {
            // Keeps the old value when the event has no originalBet.
            player.setOriginalBet(data.optInt("originalBet", player.getOriginalBet()));
            refreshList();
        }
    }

    /**
     * Shares the final score and the user's prediction as text; the pending result is then done.
     */
    public void sharePoints(Activity host, String extraText) {
        PlayerStats me = findParticipant(currentUserId());
        // Builds lines such as "A 2 - 1 B", then "nick: 1 - 1" when the user has a prediction
        // (local score 0 or more), then any extra text.
        String text = localName + " " + localScore + " - " + visitorScore + " " + visitorName;
        if (me != null && me.getLocalScore() >= 0) {
            text = text + "\n" + me.getNick() + ": " + me.getLocalScore() + " - " + me.getVisitorScore();
        }
        if (extraText != null && !extraText.equals("")) {
            text = text + "\n" + extraText;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser starts from the host passed in, which need not be the attached activity.
        host.startActivity(Intent.createChooser(share, host.getString(R.string.share)));
        if (activity != null) {
            activity.clearPendingResult(null);
        }
    }

    public void markUserPresent(JSONObject data) {
        PlayerStats player = participantOf(data, "userID");
        if (player != null) {
            // Sets the active flag only; nothing on this page clears it.
            player.setActive(true);
            refreshList();
        }
    }

    public void scrollToPosition(int indexPosition, int lastVisibleIndex, boolean needsScroll,
                                 int elementsLeftIndex, int left) {
        if (participantsList == null) {
            return;
        }
        // Scrolls when forced or when the index lies outside the visible range: index 12 with last
        // visible 9 puts row 12 at offset left from the top.
        if (needsScroll || indexPosition > lastVisibleIndex || indexPosition < elementsLeftIndex) {
            participantsList.setSelectionFromTop(indexPosition, left);
        }
    }

    public void selectItem(Integer position) {
        // The position is stored even before the list exists; a negative one is stored but not
        // applied.
        selectedPosition = position == null ? -1 : position;
        if (participantsList != null && selectedPosition >= 0) {
            participantsList.setSelection(selectedPosition);
        }
    }

    public void setMode(int mode) {
        if (participantAdapter != null) {
            // The view mode is passed to the adapter; without an adapter the call is dropped.
            participantAdapter.setViewMode(mode);
        }
    }

    public void applyTrollFlag(JSONObject data) {
        PlayerStats player = participantOf(data, "userID");
        if (player != null) {
            // Adds one troll flag per event; blocking arrives separately through applyTrollBlock.
            player.addTrollFlag();
            refreshList();
        }
    }

    /**
     * A blocked user is marked as troll; when it is the current user the activity stops its
     * comments.
     */
    public void applyTrollBlock(JSONObject data) {
        String userId = data.optString("userID", null);
        PlayerStats player = findParticipant(userId);
        if (player != null) {
            player.setTroll(true);
        }
        // The comment block for the current user applies even when that user is in neither list.
        if (activity != null && userId != null && userId.equals(currentUserId())) {
            activity.setShouldBlockTrollComment(true);
        }
        refreshList();
    }

    public void setPrize(Integer prize) {
        // Null or negative hides the line in updateViews.
        this.prize = prize;
        updateViews();
    }

    public void setLineups(JSONObject lineups, boolean lineupAvailable) {
        this.lineups = lineups;
        this.lineupAvailable = lineupAvailable;
    }

    public JSONObject getLineups() {
        return lineups;
    }

    public void setScores(int localScore, int visitorScore, boolean started, int localScoreHalf, int visitorScoreHalf) {
        // Stores the result that later hit checks read; it does not re-check players itself, which
        // updateScore and orderParticipants do.
        this.localScore = localScore;
        this.visitorScore = visitorScore;
        this.started = started;
        this.localScoreHalf = localScoreHalf;
        this.visitorScoreHalf = visitorScoreHalf;
        updateViews();
    }

    public void setScoreChangesRemaining(int remaining) {
        scoreChangesRemaining = remaining;
        if (activity != null) {
            // The activity gets the same count, then this page redraws its own counter.
            activity.updateScoreChangesRemaining(remaining);
        }
        updateViews();
    }

    public void setGoals(JSONArray newGoals) {
        // A null array becomes empty, so the scorer text clears.
        goals = newGoals == null ? new JSONArray() : newGoals;
        updateViews();
    }

    public void setHeaderText(String text) {
        // A null text keeps whatever the header showed, since updateViews only writes a non-null
        // title.
        headerTitle = text;
        updateViews();
    }

    public void showMessage(String message) {
        // Does nothing before the view exists; a new message replaces the previous one.
        if (messageText != null) {
            messageText.setText(message);
            messageText.setVisibility(View.VISIBLE);
        }
    }

    public boolean isUserInPorra(String userId) {
        // Only the in-porra list counts; a null id gives false.
        return findIn(inPorraParticipants, userId) != null;
    }

    // ----- Called by EscenarioPrincipalGlobalActivity -----

    public void hideStats() {
        // The flag outlives the view and is applied by updateViews, also after onCreateView.
        statsVisible = false;
        updateViews();
    }

    public void showStats() {
        statsVisible = true;
        updateViews();
    }

    public boolean isLoaded() {
        // True only once the view exists and at least one participant has been put in a list since
        // the last clearItems.
        return rootView != null && participantsLoaded;
    }

    public void followUser(String userId) {
        PlayerStats player = findParticipant(userId);
        if (player != null) {
            player.setFollowing(true);
            refreshList();
        }
    }

    public void refreshFollowing() {
        // Without the map nothing changes; with it, every in-porra flag is rewritten from the map
        // alone, replacing a follow flag that came only from the server in parsePlayer.
        HashMap<String, Boolean> followed = activity != null ? activity.getFollowedUsers() : null;
        if (followed == null) {
            return;
        }
        for (PlayerStats player : inPorraParticipants) {
            player.setFollowing(followed.get(player.getId()) != null);
        }
        refreshList();
    }

    public void dismissPopups() {
        if (messageText != null) {
            messageText.setVisibility(View.GONE);
        }
    }

    /**
     * The current user may change the prediction when in the porra, scores are enabled and,
     * after the start, changes are left.
     */
    public boolean canEditScore() {
        if (activity == null || !activity.isScoresEnabled() || !isUserInPorra(currentUserId())) {
            return false;
        }
        // Before the start edits are unlimited; after it 1 change left allows it, while 0 or the
        // unknown -1 does not.
        return !started || scoreChangesRemaining > 0;
    }

    public void refreshDuels() {
        refreshList();
    }

    /**
     * Share of the porra's participants per predicted score, keyed "local-visitor".
     */
    public HashMap<String, Double> getScoreProbabilities() {
        HashMap<String, Double> result = new HashMap<>();
        int total = 0;
        for (PlayerStats player : inPorraParticipants) {
            // Players without a full prediction (a -1) are left out of both the counts and the
            // total.
            if (player.getLocalScore() < 0 || player.getVisitorScore() < 0) {
                continue;
            }
            String key = player.getLocalScore() + "-" + player.getVisitorScore();
            Double count = result.get(key);
            result.put(key, count == null ? 1.0 : count + 1.0);
            total++;
        }
        for (String key : result.keySet()) {
            // Each count is divided by the total: 3 of 4 players predicting 1-0 give 0.75; with no
            // predictions the map is empty and this loop does not run.
            result.put(key, result.get(key) / total);
        }
        return result;
    }

    /**
     * Share of the porra's participants per predicted result: "1", "X" or "2".
     */
    public HashMap<String, Double> getResultProbabilities() {
        HashMap<String, Double> result = new HashMap<>();
        // All three keys start at 0, so callers always get "1", "X" and "2".
        result.put("1", 0.0);
        result.put("X", 0.0);
        result.put("2", 0.0);
        int total = 0;
        for (PlayerStats player : inPorraParticipants) {
            if (player.getLocalScore() < 0 || player.getVisitorScore() < 0) {
                continue;
            }
            // Local above visitor is "1", equal is "X", below is "2"; a 2-1 prediction counts as
            // "1".
            String key = player.getLocalScore() > player.getVisitorScore() ? "1"
                    : player.getLocalScore() == player.getVisitorScore() ? "X" : "2";
            result.put(key, result.get(key) + 1.0);
            total++;
        }
        // With no predictions all three stay 0 instead of being divided by zero.
        if (total > 0) {
            for (String key : result.keySet()) {
                result.put(key, result.get(key) / total);
            }
        }
        return result;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getMinute() {
        return minute;
    }

    public HashMap<String, Double> getHighestScores() {
        return highestScores;
    }

    public HashMap<String, Double> getLowestScores() {
        return lowestScores;
    }

    /**
     * The "win" value of userId's duel against otherUserId (1 won, 0 started), or -1 without one.
     */
    public int getDuelResult(String userId, String otherUserId) {
        PlayerStats player = findParticipant(userId);
        if (player == null || player.getDuelList() == null) {
            return -1;
        }
        JSONArray duels = player.getDuelList();
        for (int i = 0; i < duels.length(); i++) {
            JSONObject duel = duels.optJSONObject(i);
            // The first duel whose id matches otherUserId decides; a duel without a win field also
            // gives -1.
            if (duel != null && otherUserId != null && otherUserId.equals(duel.optString("id"))) {
                return duel.optInt("win", -1);
            }
        }
        return -1;
    }

    public void handleBack() {
        dismissPopups();
        // Clears the message bar and cancels a pending reload, leaving the lists as they are.
        handler.removeCallbacks(reloadRunnable);
    }

    /**
     * Stores the lineups next to the porra so that the lineups screen can show them offline.
     */
    public void saveState(AppDatabase db) {
        if (lineups != null && activity != null) {
            // The key is per porra; nothing is written while lineups are null.
            db.saveText("lineups_" + activity.getPorraId(), lineups.toString());
        }
    }

    public void release() {
        // Cancels the pending reload first, then drops view references so later calls find null
        // and skip their view work.
        handler.removeCallbacks(reloadRunnable);
        participantsList = null;
        participantAdapter = null;
        rootView = null;
    }
}
