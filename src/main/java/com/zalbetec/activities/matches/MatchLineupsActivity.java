/*
 * Shows two teams' lineups on a pitch and replays a match's goals, cards and substitutions over
 * them, with a text list of both squads beside it. Match data comes either as intent extras or,
 * through the local cache or a Volley POST, as a JSON match that launchMatch turns into the same
 * extras. readIntent then runs parseLineups, which rebuilds the pitch views, builds and sorts the
 * event list and applies the events already played. Playback alternates two handler runnables:
 * stepRunnable plays the next event and tickRunnable counts the clock up to the following event's
 * minute. Shared state such as eventIndex, playerViews, positionPlayers and the score fields is
 * read and written by these callbacks and by the click listeners.
 */
package com.zalbetec.activities.matches;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.PlayerLineupView;

import app.adapter.HalfPlayerScorerAdapter;
import app.adapter.PlayerScorerAdapter;
import app.limits.AppUrls;
import app.db.AppDatabase;
import events.CardEvent;
import events.EventComparator;
import events.GoalEvent;
import events.MatchEvent;
import events.SubstitutionEvent;
import app.model.MatchPlayer;
import players.PlayerInfo;
import app.util.BitmapUtils;
import app.util.CodeLabel;
import app.util.AppConstants.PlayerPosition;
import app.util.SoundPlayer;
import app.util.TeamNameFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchLineupsActivity extends ImmersiveAppActivity implements View.OnClickListener {
    /**
     * Index in timelineEvents of the next event to play. applyInitialEvents sets it past what it
     * applied and resetTimeline sets it to 0. A value at or past the list size means playback has
     * reached the end.
     */
    private int eventIndex = 0;
    /**
     * Clock value shown for the end of the match. It comes from the intent's minute extra (default
     * 90) and is raised by setMinute whenever an event's minute exceeds it.
     */
    private int matchMinute = 90;
    /**
     * Minute last passed to setMinute. A negative value, as after resetTimeline, stops the step
     * and tick runnables from rescheduling each other.
     */
    private int currentMinute = 0;
    /**
     * Minute of the event after the one just played, as returned by advanceEvent. -1 means there
     * is none, and the clock then runs to matchMinute instead.
     */
    private int nextMinute = 0;
    /**
     * Minute the clock text currently shows. The time animator's updates keep it current, so the
     * next count starts where the previous one stopped, even after a pause.
     */
    private int displayedMinute = 0;
    private JSONArray localLineupPlayers;
    private JSONArray visitorLineupPlayers;
    
    /**
     * Squad details by player id. addLineupPlayers fills it from the team data, and buildPlayers
     * and buildPlayerViews add lineup players missing from the squad.
     */
    private HashMap<String, PlayerInfo> playerInfo;
    /**
     * List rows by player id. parseEventCommon records events on these rows while the first load
     * builds the timeline.
     */
    private HashMap<String, MatchPlayer> playersById;

    /**
     * Every timeline event, including the start (minute 0) and end (minute -1) markers from
     * buildEvents, kept in EventComparator order.
     */
    private ArrayList<MatchEvent> timelineEvents;
    private MatchEvent currentEvent;
    private JSONArray goalsJson = null,
            cardsJson = null,
            substitutionsJson = null;

    private ArrayList<MatchPlayer> localPlayers, visitorPlayers;
    private PlayerScorerAdapter localAdapter, visitorAdapter;
    private HalfPlayerScorerAdapter localHalfAdapter, visitorHalfAdapter;
    private ListView localPlayersList,
            visitorPlayersList,
            localHalfList,
            visitorHalfList;
    private LinearLayout leftPanel, rightPanel;
    private RelativeLayout lineupListLayout;
    private LinearLayout bothListsLayout,
                        localLineupLayout,
                        visitorLineupLayout;

    private int localScore = 0, visitorScore = 0;
    /**
     * Whether the match has begun. When false, the scores and clock stay hidden or blank, the text
     * lineup shows both squads side by side, and resetTimeline shows no playback control.
     */
    private boolean matchStarted = true;
    private boolean matchEnded = true;
    private boolean localTabSelected = true;
    private TextView localScoreText, visitorScoreText;
    private TextView localScoreLineupText, visitorScoreLineupText;
    private TextView localNameText, visitorNameText;
    private TextView localNameLineupText, visitorNameLineupText;
    private ImageView changeTeamButton;

    private String localName, visitorName;

    /**
     * Lineup players keyed by side and slot, such as "true5" for local slot 5 or "false1" for
     * visitor slot 1. buildPlayers fills it and buildPlayerViews reads it to place players.
     */
    private HashMap<String, PlayerInfo> positionPlayers;

    private ImageView backButton;
    private TextView timeText;
    private ImageView localGoalIcon, visitorGoalIcon, ballIcon, cardIcon;
    private RelativeLayout changeTeamLayout;
    private RelativeLayout localTeamLayout, visitorTeamLayout;
    private LinearLayout timelineLayout, timelineSmallLayout;
    private ImageView timelineSmallButton;

    private ImageView playButton, pauseButton, stopButton, stepBackButton;

    private int localTeamId, visitorTeamId;

    private ImageView localScoreIcon, visitorScoreIcon;

    /**
     * Created lazily by countPosition, one per side. buildPlayers discards them before each
     * rebuild, so a null counter means no starter of that side needed a computed slot.
     */
    private FormationCounter localFormationCounter, visitorFormationCounter;

    private JSONArray matchData = null;

    private JSONObject localTeamLineup,
            visitorTeamLineup;

    /**
     * Set during the first load when a substitution names a known squad player. It adds an extra
     * sort marker row to the player lists.
     */
    private boolean hasSubstitutions = false;

    private RelativeLayout lineupRoot;
    private RelativeLayout textLineupPanel;
    private ImageView menuButton;
    private ImageView btnCloseTextLineup;

    /**
     * True until parseLineups finishes once. While true, squad rows are appended to the lists and
     * events are recorded on them, so later rebuilds do not duplicate rows.
     */
    private boolean firstLoad = true;
    /**
     * Ensures the play-button highlight animation runs at most once for this activity.
     */
    private boolean playAnimationShown = false;

    /**
     * Key of the cached server response in use. isCacheExpired and setCacheExpiry both read this
     * field, so it must be set before either is called.
     */
    private String cacheKey;

    private RequestQueue requestQueue;

    /**
     * The tick and step handlers hand control back and forth. stepRunnable plays an event and
     * posts tickRunnable a second later. tickRunnable then counts the clock for one second and
     * posts stepRunnable.
     */
    private Handler tickHandler = new Handler();
    // Regular handler calling the regular runnable (moves the minute).
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing both pending callbacks first leaves at most one step or tick queued, even
            // if play is pressed while a cycle is already scheduled.
            stepHandler.removeCallbacks(stepRunnable);
            tickHandler.removeCallbacks(tickRunnable);
            
            if (currentMinute >= 0) {
                int targetMinute;
                // After the last event nextMinute is -1, so the clock runs on to matchMinute. With
                // the next event at minute 57, the clock counts from the shown minute up to 57.
                if (nextMinute < 0) {
                    targetMinute = matchMinute;
                } else {
                    targetMinute = nextMinute;
                }
                
                // Duration of the minute counter animation.
                final int MIN_DURATION = 1000;
                int duration = MIN_DURATION;
                
                // The count starts from the minute actually on screen, not from currentMinute, so
                // an interrupted count picks up where it stopped.
                animateTime(displayedMinute, targetMinute, duration);

                // Schedule the next minute change.
                stepHandler.postDelayed(stepRunnable, duration);
            }
        }
    };

    private Handler stepHandler = new Handler();
    // Advances to the next event.
    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            stepHandler.removeCallbacks(stepRunnable);
            tickHandler.removeCallbacks(tickRunnable);
            
            // advanceEvent plays the event at eventIndex, which may call setMinute and change
            // currentMinute, and returns the minute of the following event.
            MatchLineupsActivity.this.nextMinute = MatchLineupsActivity.this.advanceEvent();
            
            // Wait a second before running the regular tick.
            if (currentMinute >= 0) {
                // The cycle stops only when playEvent left a negative minute. An event with no
                // player id and a non-zero minute has its clock moved to matchMinute instead.
                tickHandler.postDelayed(tickRunnable, 1000);
            }
        }
    };
    
    /**
     * Single clock animator. Each new count cancels the previous one, so two animations never
     * write the clock text at once.
     */
    private ValueAnimator timeAnimator = null;

    // Resets the ordering, selection, scores, etc.
    private void resetTimeline() {
        // Cancels every pending clock animation, step and tick before clearing state, so no queued
        // callback plays an event from the old timeline.
        if (timeAnimator != null) {
            timeAnimator.cancel();
        }
        if (stepHandler != null) {
            stepHandler.removeCallbacks(stepRunnable);
        }
        if (tickHandler != null) {
            tickHandler.removeCallbacks(tickRunnable);
        }

        // -1 blanks the clock. Scores of -1 show dashes and zero both score fields, so the next
        // goal counts from 0.
        setMinute(-1);

        setScores(-1, -1);

        // Rewinds playback to the first sorted event. displayedMinute is zeroed so the next clock
        // count starts at 0.
        eventIndex = 0;
        displayedMinute = 0;
        
        if (matchStarted) {
            showPlayButton();
        } else {
            showTimelineControls(null);
        }
        
        // Rebuilding recreates the pitch views without goals or cards, to match the cleared
        // scores, and registers the new views in playerViews.
        rebuildLineups();
    }

    // Slides the substituted player view back into place.
    private void animateSubOut(final PlayerLineupView av, final SubstitutionEvent scorer, float sx, float ty) {
        final float toX = 0;
        final float toY = 0;
        float fromX = 0;
        float fromY = ty;
        if (scorer.isLocal()) {
            lineupRoot.getHeight();
        } else {
            lineupRoot.getY();
        }
        
        TranslateAnimation anim;
        // Moves the view from ty, the offset animateSubstitution slid it to, back to its layout
        // position over 600 ms. A local view slid down 300 pixels starts 300 below its place and
        // decelerates back to 0.
        anim = new TranslateAnimation(Animation.ABSOLUTE, fromX, Animation.ABSOLUTE, toX,
                                        Animation.ABSOLUTE, fromY, Animation.ABSOLUTE, toY);
        anim.setDuration(600);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        av.startAnimation(anim);
    }

    // Stops the timeline animations.
    final void stopPlayback() {
        // Pausing keeps eventIndex and the shown minute, so resumePlayback continues from the next
        // event. The play button takes the pause button's place.
        resetPlayButton();
        if (stepHandler != null) {
            stepHandler.removeCallbacks(stepRunnable);
        }
        if (tickHandler != null) {
            tickHandler.removeCallbacks(tickRunnable);
        }
        if (timeAnimator != null) {
            timeAnimator.cancel();
        }
    }

    /**
     * Animates a substitution on the outgoing player's view. Players with no view on the pitch,
     * such as squad members not lined up, are skipped.
     */
    private void playSubstitution(SubstitutionEvent event) {
        PlayerLineupView av = playerViews.get(event.getPlayerId());
        if (av != null) {
            playEventAnimation(av, event);
        }
    }

    /**
     * Applies a substitution at once, without animation, as is done for events already played when
     * the lineup loads.
     */
    private void applySubstitution(SubstitutionEvent event) {
        PlayerLineupView av = playerViews.get(event.getPlayerId());
        if (av != null) {
            applySubstitutionView(av, event);
        }
    }

    /**
     * Adds one SubstitutionEvent per entry. A malformed entry is logged and skipped, and a missing
     * playerIn is kept as an empty string.
     */
    private void parseSubstitutions(JSONArray marks, ArrayList<MatchEvent> events) {
        if (marks == null) {
            return;
        }

        String playerIn;
        for (int i = 0; i < marks.length(); i++) {
            try {
                JSONObject item = marks.getJSONObject(i);
                SubstitutionEvent evt = new SubstitutionEvent();

                playerIn = "";
                try {
                    playerIn = item.getString("playerIn");
                } catch (JSONException ex) {
                }

                // The "substitutions" key makes parseEventCommon mark the rows of both the
                // outgoing and incoming players during the first load.
                parseEventCommon(item, evt, "substitutions", playerIn);
                evt.setPlayerIn(playerIn);

                events.add(evt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * buildPlayers must run first, because it fills positionPlayers and the formation counter that
     * buildPlayerViews reads.
     */
    private void buildTeamLineup(boolean local, JSONObject lineup, LinearLayout layout) {
        buildPlayers(local, lineup, layout);
        buildPlayerViews(local, lineup, layout);
    }

    private void showCard(PlayerLineupView av, CardEvent event) {
        av.addCard(event.getType());
    }

    private void showGoal(PlayerLineupView av, GoalEvent event) {
        av.addGoal();
    }

    /**
     * Turns an outgoing player's view into the incoming player's view. It is registered under the
     * incoming id, so later events for that player reach it, and it gets a new name, number,
     * substitution marker and click target.
     */
    private void applySubstitutionView(PlayerLineupView av, SubstitutionEvent event) {
        String player;

        player = event.getPlayerIn();
        PlayerInfo info = playerInfo.get(player);
        if (info != null) {
            // The outgoing id still maps to this view as well; only the incoming key is added.
            playerViews.put(player, av);

            String playerName = info.getName();
            av.setPlayer(playerName);

            int number = info.getNumber();
            av.setNumber(number);
            av.reset();
            av.showSubs();

            final MatchPlayer scorer = new MatchPlayer(playerName, number, player);
            scorer.setEventText(info.getCountry());
            scorer.setParticipationText(info.getPositionLabel());
            scorer.setLocal(av.isLocal());
            av.setOnClickListener(createPlayerClickListener(scorer));
        } else {
            // An incoming id missing from the squad data leaves the view showing the outgoing
            // player.
            Log.e("Substitution", "Player null: " + player);
        }
    }

    /**
     * Creates the player maps on first use and loads the squads from the shared team data. Later
     * calls keep the maps and overwrite entries that share an id.
     */
    private void initLineups() {
        if (playerInfo == null) {
            playerInfo = new HashMap<>();
        }
        if (playersById == null) {
            playersById = new HashMap<>();
        }

        loadMatchData(localTeamId, visitorTeamId);
    }

    /**
     * Adds a marker row for one side to the sort queue. compareForDisplay decides where it lands
     * among the players, and it stays in the list after sorting.
     */
    private void addSortKey(PriorityQueue<MatchPlayer> q, boolean local) {
        MatchPlayer key = new MatchPlayer(this, local, false);
        q.add(key);
    }
    
    /**
     * Adds the substitutes marker row, which fillSortQueue uses only when hasSubstitutions is set.
     */
    private void addSubstitutionSortKey(PriorityQueue<MatchPlayer> q) {
        MatchPlayer key = new MatchPlayer(this, false, true);
        q.add(key);
    }

    /**
     * Rebuilds the lineup lists for both teams.
     */
    private void rebuildLineups() {
        // The squads must be loaded before building, because buildPlayers and buildPlayerViews
        // look players up in playerInfo and playersById.
        initLineups();

        if (localTeamLineup != null) {
            buildTeamLineup(true, localTeamLineup, localLineupLayout);
        }
        if (visitorTeamLineup != null) {
            buildTeamLineup(false, visitorTeamLineup, visitorLineupLayout);
        }
    }

    private void fillSortQueue(PriorityQueue<MatchPlayer> q) {
        addSortKey(q, true);
        addSortKey(q, false);
        if (hasSubstitutions) {
            addSubstitutionSortKey(q);
        }
    }
    
    // Shows the text-based player list of one of the teams.
    private void showTab(boolean local, boolean force) {
        localTabSelected = local;
        // Inactive tab elements are multiplied by this opaque grey, which darkens their colours.
        // Clearing the filter restores the active look.
        final int inactiveFilterColor = 0xff888888;
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(inactiveFilterColor, PorterDuff.Mode.MULTIPLY);
        
        if (localTabSelected) {
            localPlayersList.setVisibility(View.VISIBLE);
            visitorPlayersList.setVisibility(View.GONE);

            // Change icons and text color.
            localScoreIcon.clearColorFilter();
            localNameLineupText.getBackground().clearColorFilter();
            localNameLineupText.setTextColor(getResources().getColor(R.color.white));
            visitorNameLineupText.getBackground().setColorFilter(colorFilter);
            visitorScoreIcon.setColorFilter(colorFilter);
            visitorNameLineupText.setTextColor(getResources().getColor(R.color.grey));
            
            // Change switch arrow.
            changeTeamButton.setScaleX(1);
        } else {
            localPlayersList.setVisibility(View.GONE);
            visitorPlayersList.setVisibility(View.VISIBLE);

            // Change icons and text color.
            localNameLineupText.getBackground().setColorFilter(colorFilter);
            localScoreIcon.setColorFilter(colorFilter);
            localNameLineupText.setTextColor(getResources().getColor(R.color.grey));
            visitorNameLineupText.getBackground().clearColorFilter();
            visitorScoreIcon.clearColorFilter();
            visitorNameLineupText.setTextColor(getResources().getColor(R.color.white));
            
            // Change switch arrow.
            changeTeamButton.setScaleX(-1);
        }

        // The selected state of the team headers follows the chosen side.
        visitorTeamLayout.setSelected(!local);
        localTeamLayout.setSelected(local);
    }

    // Keeps track of position counts to create a
    // formation-like organization for the lineups.
    private class FormationCounter {
        /**
         * Starters counted per line, used by getFormation. Goalkeepers are not counted, and any
         * position other than defender, forward or goalkeeper counts as a midfielder.
         */
        public int midfielderCount = 0,
                forwardCount = 0,
                defenderCount = 0;
        
        /**
         * Slot 1 belongs to the goalkeeper, so outfield slots start at baseCount + 1.
         */
        public int baseCount = 1;
        
        /**
         * Slots nextSlot has already handed out in each line. They start at zero on a fresh
         * counter, which buildPlayers ensures by discarding the old one.
         */
        public int defenderSlots = 0;
        public int midfielderSlots = 0;
        public int forwardSlots = 0;
        public int goalkeeperSlots = 0;
        
        public void addPlayer(PlayerPosition position) {
            switch (position) {
                case Defender:
                    defenderCount++;
                    break;
                case Forward:
                    forwardCount++;
                    break;
                case Goalkeeper:
                    // Disregard just in case.
                    break;
                default:
                    midfielderCount++;
                    break;
            }
        }
        
        /**
         * Formation string without the goalkeeper. For example, 4 defenders, 3 midfielders and 3
         * forwards give "4-3-3", to which buildPlayerViews prefixes "1-".
         */
        public String getFormation() {
            return defenderCount + "-" + midfielderCount + "-" + forwardCount;
        }
        
        
        // Returns a slot number for a player in a position.
        public int nextSlot(PlayerPosition position) {
            // Slots follow the lines in order: defenders, then midfielders, then forwards. For
            // 4-4-2, defenders get 2 to 5, midfielders 6 to 9 and forwards 10 and 11. A goalkeeper
            // gets 1 and uses up no slot.
            int slot = 1;
            switch (position) {
                case Defender:
                    slot = baseCount + 1 + defenderSlots;
                    defenderSlots++;
                    break;
                case Forward:
                    // Forward and midfielder slots depend on the line totals, so every addPlayer
                    // call must come before the first nextSlot.
                    slot = baseCount + 1 + defenderCount + 
                                midfielderCount + forwardSlots;
                    forwardSlots++;
                    break;
                case Goalkeeper:
                    // Disregard just in case.
                    break;
                default:
                    slot = baseCount + 1 + defenderCount + 
                                midfielderSlots;
                    midfielderSlots++;
                    break;
            }
            
            return slot;
        }
    };
    
    // Counts a player's position for a team's formation.
    private void countPosition(boolean local, PlayerPosition pos) {
        // Creates the side's counter on first use after buildPlayers discarded it.
        FormationCounter counter;
        if (local) {
            if (localFormationCounter == null) {
                localFormationCounter = new FormationCounter();
            }
            
            counter = localFormationCounter;
        } else {
            if (visitorFormationCounter == null) {
                visitorFormationCounter = new FormationCounter();
            }
            
            counter = visitorFormationCounter;
        }
        
        counter.addPlayer(pos);
    }
    
    // Plays an event's animation on a player view.
    private void playEventAnimation(final PlayerLineupView av, final MatchEvent event) {
        // Starts the animation chain. EventRunnable runs after 200 ms, EventDelayRunnable 100 ms
        // later, and the actual animation 200 ms after that, so about half a second passes before
        // the ball, card or player moves.
        av.markEventGoing();
        new Handler().postDelayed(new EventRunnable(this, av, event), 200);
    }

    // Shows the scores.
    private void setScores(int local, int visitor) {
        // Negative values show a dash and store 0. Non-negative values update both the pitch score
        // and the text lineup score. The null checks make this do nothing before onCreate has
        // found the views.
        if (localScoreText == null) {
            return;
        }
        
        // The old values are kept so that only an increase, such as 1 to 2 after a goal, plays the
        // grow animation.
        int oldLocalScore = localScore;
        int oldVisitorScore = visitorScore;
        
        if (local >= 0) {
            localScore = local;
            localScoreText.setText(Integer.toString(local));
            localScoreLineupText.setText(Integer.toString(localScore));
        } else {
            // Reset to zero in case of error.
            localScore = 0;
            localScoreText.setText("-");
            localScoreLineupText.setText("-");
        }
        
        if (visitorScoreText == null) {
            return;
        }
        
        if (visitor >= 0) {
            visitorScore = visitor;
            visitorScoreText.setText(Integer.toString(visitor));
            visitorScoreLineupText.setText(Integer.toString(visitorScore));
        } else {
            // Reset to zero in case of error.
            visitorScore = 0;
            visitorScoreText.setText("-");
            visitorScoreLineupText.setText("-");
        }
        
        if (oldLocalScore < localScore) {
            Animation growAnim = AnimationUtils.loadAnimation(this, 
                    R.anim.button_grow_same_position_vertical_fixed);
            localScoreText.startAnimation(growAnim);
        }
        
        if (oldVisitorScore < visitorScore) {
            Animation growAnim = AnimationUtils.loadAnimation(this, 
                    R.anim.button_grow_same_position_vertical_fixed);
            visitorScoreText.startAnimation(growAnim);
        }
        
        // Before kick-off both pitch scores are hidden, even though their text has been set.
        if (!matchStarted) {
            localScoreText.setVisibility(View.GONE);
            visitorScoreText.setVisibility(View.GONE);
        } else {
            localScoreText.setVisibility(View.VISIBLE);
            visitorScoreText.setVisibility(View.VISIBLE);
        }
    }
    
    private void showTextLineup() {
        textLineupPanel.setVisibility(View.VISIBLE);

        // A started match shows one team at a time with the switch button. Otherwise both squads
        // are listed side by side with neutral tab colours.
        if (matchStarted) {
            changeTeamLayout.setVisibility(View.VISIBLE);
            lineupListLayout.setVisibility(View.VISIBLE);
            bothListsLayout.setVisibility(View.GONE);
        } else {
            resetTabColors();
            changeTeamLayout.setVisibility(View.GONE);
            lineupListLayout.setVisibility(View.GONE);
            bothListsLayout.setVisibility(View.VISIBLE);
        }
    }
    
    // Shows the scores without animation.
    private void setLineupScores(int local, int visitor) {
        // Unlike setScores, this touches only the pitch scores, never animates, and shows dashes
        // whenever the match has not started.
        if (!matchStarted) {
            local = -1;
            visitor = -1;
        }
        
        if (localScoreText == null) {
            return;
        }
        
        if (local >= 0) {
            localScore = local;
            localScoreText.setText(Integer.toString(local));
        } else {
            // Reset to zero in case of error.
            localScore = 0;
            localScoreText.setText("-");
        }
        
        if (visitorScoreText == null) {
            return;
        }
        
        if (visitor >= 0) {
            visitorScore = visitor;
            visitorScoreText.setText(Integer.toString(visitor));
        } else {
            // Reset to zero in case of error.
            visitorScore = 0;
            visitorScoreText.setText("-");
        }
    }
    
    /**
     * Walks the shared match data until both teams have a non-empty player list. A team found in
     * an earlier entry keeps its list while the search goes on for the other. A team never found
     * ends with the empty array from the last entry searched, and matchData must be non-null.
     */
    private void findTeamPlayers(int localTeamId, int visitorTeamId) throws JSONException {
        boolean localFound = false,
                visitorFound = false;
        JSONObject matchDatum;
        int numberMatches = matchData.length();
        int i = 0;
        while ((!localFound || !visitorFound) && i < numberMatches) {
            // Gets a match from a team.
            matchDatum = (JSONObject) matchData.get(i);
            
            if (!localFound) {
                localLineupPlayers = getTeamPlayers(matchDatum, localTeamId);
            }
            
            if (!visitorFound) {
                visitorLineupPlayers = getTeamPlayers(matchDatum, visitorTeamId);
            }
            
            localFound |= (localLineupPlayers != null && 
                            localLineupPlayers.length() > 0);
            visitorFound |= (visitorLineupPlayers != null && 
                            visitorLineupPlayers.length() > 0);
            
            i++;
        }
    }

    /**
     * Adds the squad players of both teams to the player maps.
     */
    private void addAllLineupPlayers() {
        // Both sides' squads go into the shared maps. An id present in both keeps the visitor's
        // entry, because the visitor is added last.
        addLineupPlayers(localLineupPlayers, true);
        addLineupPlayers(visitorLineupPlayers, false);
    }

    /**
     * Creates the priority queue used for lineup sorting.
     *
     * @return the queue.
     */
    private PriorityQueue<MatchPlayer> createPlayerQueue() {
        // We use a PriorityQueue to create a sorted list of players.
        Comparator<MatchPlayer> comparator = new Comparator<MatchPlayer>() {
            @Override
            public int compare(MatchPlayer first, MatchPlayer second) {
                return first.compareForDisplay(second);
            }
        };
        // The queue orders by compareForDisplay. 10 is only the initial capacity, and the queue
        // grows as needed.
        return new PriorityQueue<>(10, comparator);
    }

    // Selects one of the team tabs.
    private void selectTab(boolean local) {
        // Toggles only when the requested side is not already shown, so tapping the active header
        // changes nothing.
        if ((local && !localTabSelected) || (!local && localTabSelected)) {
            toggleTab();
        }
    }

    /**
     * Reads each squad member's display name and id, both required. A missing one ends the loop
     * for the rest of the array through the outer catch.
     */
    private void addLineupPlayers(JSONArray players, boolean local) {
        try {
            int n = players.length();
            JSONObject playerData;
            PlayerInfo info;
            int shirt;
            String knownAs, id, countryName;
            for (int i = 0; i < n; i++) {
                playerData = players.getJSONObject(i);
                knownAs = playerData.getString("known");
                id = playerData.getString("id");
                info = new PlayerInfo();
                info.setId(id);
                info.setName(knownAs);

                // The shirt number comes from "number", else from "playerShirt", else it is 0.
                try {
                    shirt = playerData.getInt("number");
                } catch (JSONException ex) {
                    try {
                        shirt = playerData.getInt("playerShirt");
                    } catch (JSONException ex2) {
                        shirt = 0;
                    }
                }

                MatchPlayer p = new MatchPlayer(knownAs, shirt, id);

                try {
                    countryName = playerData.getString("country");
                    info.setCountry(countryName);
                    p.setEventText(countryName);
                } catch (JSONException ex) {
                }

                // The position code indexes PlayerPosition.values(). A missing code leaves the
                // position unset, while a code outside the enum's range throws an exception this
                // catch does not handle.
                try {
                    int posCode = playerData.getInt("position");
                    info.setPosition(this, PlayerPosition.values()[posCode]);
                    p.setPosition(this, info.getPosition());
                } catch (JSONException ex) {

                }

                // Map entries are refreshed on every load. Rows are added only on the first load,
                // so rebuilding the lineups does not duplicate them in the lists.
                playerInfo.put(id, info);
                playersById.put(id, p);

                if (firstLoad) {
                    if (local) {
                        p.setTeamName(localName);
                        localPlayers.add(p);
                    } else {
                        p.setTeamName(visitorName);
                        visitorPlayers.add(p);
                    }
                }
            }
        } catch (JSONException je) {

        }
    }
    
    // Changes the lineup tab.
    private void toggleTab() {
        localTabSelected = !localTabSelected;
        showTab(localTabSelected, true);
    }
    
    /**
     * Stores now plus the configured "repCallMatchesTeam" delay, added as seconds, under the
     * current cacheKey. A delay of 600 gives an expiry ten minutes later.
     */
    private void setCacheExpiry(AppDatabase appDb) {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int delay = appDb.getCallDelayMinutes("repCallMatchesTeam");
        cal.add(Calendar.SECOND, delay);
        date = cal.getTime();
        appDb.saveUrlDate(cacheKey, date);
    }

    /**
     * Only the compact timeline is shown. The right panel is hidden before kick-off.
     */
    private void showTimelineSmall() {
        timelineLayout.setVisibility(View.GONE);
        timelineSmallLayout.setVisibility(View.VISIBLE);

        if (matchStarted) {
            rightPanel.setVisibility(View.VISIBLE);
        } else {
            rightPanel.setVisibility(View.GONE);
        }
    }

    // Shows only the given timeline controls.
    private void showTimelineControls(ArrayList<ImageView> controlViews) {
        // All four controls are hidden first, so exactly the given controls end up visible. Null
        // hides them all.
        playButton.setVisibility(View.GONE);
        stepBackButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);

        // Show only the necessary views.
        if (controlViews != null) {
            for (int i = 0; i < controlViews.size(); i++) {
                final ImageView control = controlViews.get(i);
                // The small timeline button mirrors the last control in the list, taking its icon
                // and forwarding clicks to it.
                timelineSmallButton.setImageDrawable(control.getDrawable());
                timelineSmallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        control.callOnClick();
                    }
                });

                control.setVisibility(View.VISIBLE);

                // The first time the play button is shown it gets the zoom highlight. The
                // highlight is posted, so it runs after the current call returns rather than
                // during it.
                if (!playAnimationShown) {
                    if (controlViews.get(i).getId() == playButton.getId()) {
                        playAnimationShown = true;
                        Handler playHandler = new Handler();
                        playHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                animateHighlight(playButton);
                            }
                        });
                    }
                }
            }
        }
    }

    // Moves the ball from the scorer to the goal icon.
    final void animateGoal(final PlayerLineupView goalAV, final GoalEvent goalScorer) {
        // The scorer's and target's screen positions become the ball's path, centring the ball on
        // each. With the scorer at x 100 and 80 wide and a ball 20 wide, fromX is 100 + 40 - 10 =
        // 130.
        int[] screenLoc = new int[2];
        goalAV.getLocationOnScreen(screenLoc);

        // The ball flies to the opposing side's goal icon, so a local scorer aims at the visitor
        // goal.
        ImageView scoreIcon = localGoalIcon;
        if (goalScorer.isLocal()) {
            scoreIcon = visitorGoalIcon;
        }

        // Animate the score/goal icon.
        int[] siLoc = new int[2];
        scoreIcon.getLocationOnScreen(siLoc);

        float fromX = (screenLoc[0] + goalAV.getWidth()/2.0f) - (ballIcon.getWidth()/2.0f);
        float toX = (siLoc[0] + scoreIcon.getWidth()/2.0f) - (ballIcon.getWidth()/2.0f);

        float fromY = (screenLoc[1] + goalAV.getHeight()/2.0f) - (ballIcon.getHeight()/2.0f);
        float toY = (siLoc[1] + scoreIcon.getHeight()/2.0f) - (ballIcon.getHeight()/2.0f);

        final int duration = 800;

        TranslateAnimation translateAnim = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, fromX,
                TranslateAnimation.ABSOLUTE, toX,
                TranslateAnimation.ABSOLUTE, fromY,
                TranslateAnimation.ABSOLUTE, toY);

        translateAnim.setDuration(duration);
        translateAnim.setInterpolator(new DecelerateInterpolator());
        // The ball is visible only while it moves. The goal mark is added to the player view when
        // the ball arrives.
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ballIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ballIcon.setVisibility(View.GONE);
                showGoal(goalAV, goalScorer);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ballIcon.startAnimation(translateAnim);
    }

    // Drops a card from the field edge onto the player's card spot.
    final void animateCard(final PlayerLineupView goalAV, final CardEvent cardScorer) {
        // The card moves straight up or down into the centre of the player's card spot, starting
        // at the edge of the lineup area on the player's side.
        View v = goalAV.getCardView();

        int resId;
        // Only "Red" gets the red image. Any other type, including "YellowRed", shows the yellow
        // one during the flight.
        switch (cardScorer.getType()) {
            case "Red":
                resId = R.drawable.ic_card_participate_red;
                break;
            default:
                resId = R.drawable.ic_card_participate_yellow;
                break;
        }
        cardIcon.setImageResource(resId);

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        float cardX = (location[0] + v.getWidth()/2.0f) - (cardIcon.getWidth() / 2.0f);
        float cardY = (location[1] + v.getHeight()/2.0f) - (cardIcon.getHeight() / 2.0f);

        final int duration = 800;

        float left = cardX;
        // Visitor cards start at the lineup area's top and local cards at its height, which is its
        // bottom edge.
        float top = lineupRoot.getY();

        if (cardScorer.isLocal()) {
            top = lineupRoot.getHeight();
        }

        TranslateAnimation translateAnim = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, left,
                TranslateAnimation.ABSOLUTE, left,
                TranslateAnimation.ABSOLUTE, top,
                TranslateAnimation.ABSOLUTE, cardY);

        translateAnim.setDuration(duration);
        translateAnim.setInterpolator(new DecelerateInterpolator());
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                cardIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The card is added to the view only after the flying icon lands and hides.
                cardIcon.setVisibility(View.GONE);
                showCard(goalAV, cardScorer);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        cardIcon.startAnimation(translateAnim);
    }

    /**
     * A missing stored date counts as expired, so the first request for a key always goes to the
     * server.
     */
    private boolean isCacheExpired(AppDatabase db) {
        Date cacheDate = db.getUrlDate(cacheKey);
        Date currentDate = new Date();
        return cacheDate == null || currentDate.after(cacheDate);
    }

    private int eventMinute(MatchEvent event) {
        return event.getMinute();
    }


    /**
     * Converts a server match object into the extras an intent from another screen would carry and
     * passes it to readIntent, so network and intent data share one parsing path. The Intent
     * itself is never started. A missing goals, cards, substitutions or lineups field simply
     * leaves that extra out.
     */
    private void launchMatch(JSONObject match, String teamId, String teamName) {
        Intent data = new Intent(this, MatchLineupsActivity.class);

        // Both sides start as the given team, and the match fields then overwrite one or both.
        String localTeamId = teamId;
        String visitorTeamId = teamId;
        String localTeamName = teamName;
        String visitorTeamName = teamName;
        int minute = 0;

        try {
            try {
                minute = match.getInt("minute");
            } catch (JSONException ex) {

            }
            data.putExtra("minute", minute);
        } catch (Exception ex) {

        }

        try {
            JSONArray goals = match.getJSONArray("goals");
            data.putExtra("goals", goals.toString());
        } catch (JSONException ex) {

        }

        try {
            JSONArray cards = match.getJSONArray("cards");
            data.putExtra("cards", cards.toString());
        } catch (JSONException ex) {

        }

        try {
            JSONArray substitutions = match.getJSONArray("substitutions");
            data.putExtra("substitutions", substitutions.toString());
        } catch (JSONException ex) {

        }

        try {
            JSONObject lineups = match.getJSONObject("lineups");
            data.putExtra("lineups", lineups.toString());
        } catch (JSONException ex) {

        }

        // Set teams ids and names.
        if (match.has("teamID")) {
            // With "teamID", the match is described from one team's side. "local" true means the
            // given team is local and the object's team is the visitor; false means the reverse.
            try {
                boolean local;
                local = match.getBoolean("local");
                if (local) {
                    visitorTeamId = match.getString("teamID");
                    visitorTeamName = match.getString("teamName");
                } else {
                    localTeamId = match.getString("teamID");
                    localTeamName = match.getString("teamName");
                }
            } catch (JSONException ex) {

            }
        } else {
            // Otherwise both ids are read directly, with "localTeam" and "visitorTeam" as fallback
            // name keys. A failure keeps the defaults for whatever was not yet read.
            try {
                localTeamId = match.getString("localID");
                visitorTeamId = match.getString("visitorID");

                try {
                    localTeamName = match.getString("localName");
                } catch (JSONException ex) {
                    localTeamName = match.getString("localTeam");
                }

                try {
                    visitorTeamName = match.getString("visitorName");
                } catch (JSONException ex) {
                    visitorTeamName = match.getString("visitorTeam");
                }
            } catch (JSONException ex) {

            }
        }

        // Both ids must be decimal strings by now, or Integer.parseInt throws
        // NumberFormatException.
        data.putExtra("localID", Integer.parseInt(localTeamId));
        data.putExtra("visitorID", Integer.parseInt(visitorTeamId));
        data.putExtra("localName", localTeamName);
        data.putExtra("visitorName", visitorTeamName);

        // The caller's started flag is passed on only when it was given; otherwise readIntent
        // falls back to true.
        if (getIntent().hasExtra("started")) {
            data.putExtra("started", getIntent().getBooleanExtra("started", true));
        }

        readIntent(data);
    }

    // Zooms the view in from the center of the lineup area.
    private void animateHighlight(final View av) {
        // The offsets are computed for a 3x starting scale, so the enlarged button starts over the
        // centre of the lineup area.
        float fromX = computeOffset(true, av, 3);
        float toX = 0;
        float fromY = computeOffset(false, av, 3);
        float toY = 0;

        // Translate and scale share the 300 ms start offset and the 666 ms duration, so the view
        // shrinks to normal size while it moves back to its place.
        TranslateAnimation translateAnim = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, fromX,
                TranslateAnimation.RELATIVE_TO_SELF, toX,
                TranslateAnimation.ABSOLUTE, fromY,
                TranslateAnimation.RELATIVE_TO_SELF, toY);

        float startScale = 3.0f;
        ScaleAnimation scaleAnim = new ScaleAnimation(
                startScale, 1, startScale, 1);

        int startOffset = 300;

        translateAnim.setStartOffset(startOffset);
        scaleAnim.setStartOffset(translateAnim.getStartOffset());

        int duration = 666;

        translateAnim.setDuration(duration);
        scaleAnim.setDuration(translateAnim.getDuration());

        AnimationSet highlightAnim = new AnimationSet(true);

        highlightAnim.addAnimation(translateAnim);
        highlightAnim.addAnimation(scaleAnim);

        av.startAnimation(highlightAnim);
    }

    private void launchLastMatch(JSONArray results, String teamId, String teamName) {
        try {
            // The last entry of the cached matches array is the one shown. An empty array throws,
            // and nothing is launched.
            JSONObject lastNextMatch = results.getJSONObject(results.length() - 1);
            launchMatch(lastNextMatch, teamId, teamName);
        } catch (JSONException ex) {

        }
    }

    /**
     * Slides the outgoing player's view off to its side's edge of the lineup area over 600 ms. It
     * then swaps in the incoming player and slides the view back.
     */
    final void animateSubstitution(final PlayerLineupView av, final SubstitutionEvent subScorer) {
        int[] screenLoc = new int[2];
        av.getLocationOnScreen(screenLoc);

        final float screenX = screenLoc[0];
        float fromX = 0, toX = 0;
        float fromY = 0;
        final float toY;

        // toY is the distance from the view to the edge. A local view at screen y 1500 in an area
        // 1800 high moves down 300. A visitor view moves up until it sits just above the top edge,
        // its own height beyond it.
        if (subScorer.isLocal()) {
            toY = lineupRoot.getHeight() - screenLoc[1];
        } else {
            toY = lineupRoot.getY() - screenLoc[1] - av.getHeight();
        }

        // Slide the player view to the field edge.

        final int duration = 600;

        TranslateAnimation translateAnim = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, fromX,
                TranslateAnimation.ABSOLUTE, toX,
                TranslateAnimation.ABSOLUTE, fromY,
                TranslateAnimation.ABSOLUTE, toY);
        translateAnim.setDuration(duration);
        translateAnim.setInterpolator(new DecelerateInterpolator());
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap happens while the view is off the field, and animateSubOut then brings
                // it back from the same offset.
                applySubstitutionView(av, subScorer);
                animateSubOut(av, subScorer, screenX, toY);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        av.startAnimation(translateAnim);
    }

    /**
     * Sorts the lineups for a match by position.
     */
    private void sortLineups() {
        // Must run after buildEvents, because hasSubstitutions decides whether the substitutes
        // marker row is added.
        sortPlayers(localPlayers, localAdapter);
        sortPlayers(visitorPlayers, visitorAdapter);
    }

    /**
     * Sorts a players list.
     * @param list the list to sort.
     */
    private void sortPlayers(ArrayList<MatchPlayer> list, PlayerScorerAdapter adapter) {
        // Sorts by draining a priority queue. The side markers and all players go in, and polling
        // n times refills the list in compareForDisplay order.
        PriorityQueue<MatchPlayer> q = createPlayerQueue();
        fillSortQueue(q);
        q.addAll(list);
        list.clear();
        int n = q.size();
        // n is read before polling because the queue's size shrinks with each poll.
        for (int i = 0; i < n; i++) {
            list.add(q.poll());
        }
    }

    private void showPlayButton() {
        ArrayList<ImageView> views = new ArrayList<>();
        views.add(playButton);
        showTimelineControls(views);
    }

    private void resetPlayButton() {
        ArrayList<ImageView> views = new ArrayList<>();
        views.add(playButton);
        showTimelineControls(views);
    }

    private void showStopButton() {
        ArrayList<ImageView> views = new ArrayList<>();
        views.add(stopButton);
        showTimelineControls(views);
    }

    private void showPauseButton() {
        ArrayList<ImageView> views = new ArrayList<>();
        views.add(pauseButton);
        showTimelineControls(views);
    }

    // Sets up the player list views and their adapters.
    private void initLists() {
        // The full-width and half-width adapters wrap the same two lists, so a row added or sorted
        // for one appears in both once the adapters are notified.
        localPlayersList = (ListView) findViewById(R.id.lvPlayersLocal);
        visitorPlayersList = (ListView) findViewById(R.id.lvPlayersVisitor);

        localPlayers = new ArrayList<>();
        visitorPlayers = new ArrayList<>();
        localAdapter = new PlayerScorerAdapter(this, localPlayers);
        visitorAdapter = new PlayerScorerAdapter(this, visitorPlayers);
        localAdapter.setHome(true);
        visitorAdapter.setHome(false);
        localAdapter.setHideCards(false);
        visitorAdapter.setHideCards(false);
        localPlayersList.setAdapter(localAdapter);
        visitorPlayersList.setAdapter(visitorAdapter);

        lineupListLayout = (RelativeLayout) findViewById(R.id.rlLineupList);
        bothListsLayout = (LinearLayout) findViewById(R.id.lyLineupBothLists);
        lineupListLayout.setVisibility(View.VISIBLE);
        bothListsLayout.setVisibility(View.GONE);

        // Set up the half-width list views.
        localHalfList = (ListView) findViewById(R.id.lvPlayersLocalHalf);
        visitorHalfList = (ListView) findViewById(R.id.lvPlayersVisitorHalf);
        localHalfAdapter = new HalfPlayerScorerAdapter(this, localPlayers);
        visitorHalfAdapter = new HalfPlayerScorerAdapter(this, visitorPlayers);
        localHalfAdapter.setHome(true);
        visitorHalfAdapter.setHome(false);
        localHalfList.setAdapter(localHalfAdapter);
        visitorHalfList.setAdapter(visitorHalfAdapter);
    }

    private void handleIntent(Intent intent) {
        String teamId;
        String teamName;
        String matchId;
        // A team id loads that team's latest match; otherwise the match id extra is used.
        if (intent.hasExtra("teamID")) {
            teamId = intent.getStringExtra("teamID");
            teamName = intent.getStringExtra("teamName");
            loadTeamMatches(teamId, teamName);
        } else {
            matchId = intent.getStringExtra("matchID");
            loadMatchById(matchId);
        }
    }

    private void loadTeamMatches(String teamId, String teamName) {
        // Two cache entries are tried in turn: first the team's match list, whose last entry is
        // shown, then the single last match.
        cacheKey = "matches_team_" + teamId;

        if (teamId == null) {
            return;
        }

        RequestQueue queue = getRequestQueue();

        final AppDatabase appDb = new AppDatabase(this);
        // A cached entry's hash code is sent with the request. It stays 0, and is then left out,
        // when no fresh entry was found.
        int lastHashCode = 0;
        if (!isCacheExpired(appDb)) {
            CodeLabel lastCall = appDb.getCall(cacheKey);
            if (lastCall != null) {
                lastHashCode = lastCall.getCode();
                String lastResponse = lastCall.getLabel();
                JSONObject savedJSON = null;
                if (lastResponse != null) {
                    try {
                        savedJSON = new JSONObject(lastResponse);
                        JSONArray nextMatches = savedJSON.getJSONArray("matches");
                        final String finalTeamId = teamId;
                        final String finalTeamName = teamName;
                        launchLastMatch(nextMatches, finalTeamId, finalTeamName);
                        Log.e("MatchesTeam", "Not calling server");
                        return;
                    } catch (JSONException ex) {

                    }
                }
            }
        }
        // The key switches before the second lookup, and a server response is later saved under
        // this second key.
        cacheKey = "matches_team_last_" + teamId;

        if (!isCacheExpired(appDb)) {
            CodeLabel lastCall = appDb.getCall(cacheKey);
            if (lastCall != null) {
                lastHashCode = lastCall.getCode();
                String lastResponse = lastCall.getLabel();
                JSONObject savedJSON = null;
                if (lastResponse != null) {
                    try {
                        savedJSON = new JSONObject(lastResponse);
                        JSONObject lastMatch = savedJSON.getJSONObject("match");
                        final String finalTeamId = teamId;
                        final String finalTeamName = teamName;
                        launchMatch(lastMatch, finalTeamId, finalTeamName);
                        return;
                    } catch (JSONException ex) {

                    }
                }
            }
        }

        Log.e("MatchesTeam", "Calling server");

        // The user id and token from the database are appended to the URL as two path segments.
        String[] auth = appDb.getUserIdAndToken();
        String url = AppUrls.getLastMatchUrl();
        url += auth[0] + "/" + auth[1];
        final MatchLineupsActivity context = this;
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject serverResponse = new JSONObject(response);
                    Log.e("MatchesList", "Server response");
                    String codeResp = serverResponse.getString("error");

                    // Error "0" launches the match and refreshes the cache, and "4" is ignored.
                    // "1" to "3" log the user out by restarting at InitActivity with a cleared
                    // task.
                    if (codeResp.equals("0")) {
                        String msgResp = serverResponse.getString("message_es");

                        JSONObject lastMatch = null;
                        try {
                            lastMatch = serverResponse.getJSONObject("match");
                            final String finalTeamId = teamId;
                            final String finalTeamName = teamName;
                            launchMatch(lastMatch, finalTeamId, finalTeamName);
                        } catch (JSONException ex) {

                        }
                        // The expiry is written even when the match object is missing. The whole
                        // response is stored with its hash code, or 0 if it has none.
                        setCacheExpiry(appDb);
                        int hashCode = 0;
                        try {
                            hashCode = serverResponse.getInt("hashCode");
                        } catch (JSONException e) {}
                        appDb.saveCall(cacheKey, hashCode, serverResponse.toString());
                    } else if (codeResp.equals("4")) {
                        // Do nothing.
                    } else if (codeResp.equals("1") | codeResp.equals("2") | codeResp.equals("3")) {
                        Intent intent = new Intent(context, InitActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("LOGOUT", true);
                        startActivity(intent);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        
        final int hashCodeToSend = lastHashCode;
        final String finalTeamId = teamId;
        
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("teamID", finalTeamId);
                // hashCode is included only when a cached one exists.
                if (hashCodeToSend > 0) {
                    params.put("hashCode", Integer.toString(hashCodeToSend));
                }
                return params;
            }
        };

        // A 120 s timeout with no retries. Volley's own cache is disabled and cleared, so
        // responses come only from the server or from AppDatabase.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));
        stringRequest.setShouldCache(false);
        queue.getCache().clear();
        queue.add(stringRequest);
    }

    private void loadMatchById(String matchId) {
        // Same flow as loadTeamMatches, keyed by match id, but only the match list cache is
        // checked. A server response is launched with an empty team id and name, so the match's
        // own fields must supply both ids.
        cacheKey = "matches_team_" + matchId;

        if (matchId == null) {
            return;
        }

        RequestQueue queue = getRequestQueue();

        final AppDatabase appDb = new AppDatabase(this);
        int lastHashCode = 0;
        if (!isCacheExpired(appDb)) {
            CodeLabel lastCall = appDb.getCall(cacheKey);
            if (lastCall != null) {
                lastHashCode = lastCall.getCode();
                String lastResponse = lastCall.getLabel();
                JSONObject savedJSON = null;
                if (lastResponse != null) {
                    try {
                        savedJSON = new JSONObject(lastResponse);
                        JSONArray nextMatches = savedJSON.getJSONArray("matches");
                        final String finalTeamId = matchId;
                        // The match id also serves as the team id and name here.
                        launchLastMatchById(nextMatches, finalTeamId);
                        Log.e("MatchesTeam", "Not calling server");
                        return;
                    } catch (JSONException ex) {

                    }
                }
            }
        }
        Log.e("MatchesTeam", "Calling server");

        String[] auth = appDb.getUserIdAndToken();
        String url = AppUrls.getMatchUrl();
        url += auth[0] + "/" + auth[1];
        Response.Listener responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject serverResponse = new JSONObject(response);
                    Log.e("MatchesList", "Server response");
                    String codeResp = serverResponse.getString("error");

                    if (codeResp.equals("0")) {
                        String msgResp = serverResponse.getString("message_es");

                        JSONObject lastMatch = null;
                        try {
                            lastMatch = serverResponse.getJSONObject("match");
                            launchMatch(lastMatch, "", "");
                        } catch (JSONException ex) {

                        }
                        setCacheExpiry(appDb);
                        int hashCode = 0;
                        try {
                            hashCode = serverResponse.getInt("hashCode");
                        } catch (JSONException ignored) {}
                        appDb.saveCall(cacheKey, hashCode, serverResponse.toString());
                    } else if (codeResp.equals("4")) {
                        // Do nothing.
                    } else if (codeResp.equals("1") | codeResp.equals("2") | codeResp.equals("3")) {
                        Intent intent = new Intent(MatchLineupsActivity.this, InitActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("LOGOUT", true);
                        startActivity(intent);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        final int hashCodeToSend = lastHashCode;
        final String finalTeamId = matchId;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("matchID", finalTeamId);
                if (hashCodeToSend > 0) {
                    params.put("hashCode", Integer.toString(hashCodeToSend));
                }
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1f));
        stringRequest.setShouldCache(false);
        queue.getCache().clear();
        queue.add(stringRequest);
    }

    private void launchLastMatchById(JSONArray results, String teamId) {
        try {
            JSONObject lastNextMatch = results.getJSONObject(results.length() - 1);
            launchMatch(lastNextMatch, teamId, teamId);
        } catch (JSONException ex) {

        }
    }

    /**
     * Returns the players of the team with this numeric id from the match's "teams" array, or an
     * empty array when no team matches. A missing "teams" key throws.
     */
    private JSONArray getTeamPlayers(JSONObject match, int teamId) throws JSONException {
        JSONObject team;
        boolean foundTeam = false;
        JSONArray teams = (JSONArray) match.get("teams");

        int numberTeams = teams.length();
        int i = 0;

        while(!foundTeam && i < numberTeams) {
            team = (JSONObject) teams.get(i);
            foundTeam = (team.getInt("id") == teamId);
            if (foundTeam) {
                return (JSONArray) team.get("players");
            }
            i++;
        }
        return new JSONArray();
    }

    /**
     * Start offset, in unscaled units, that puts the centre of the view, enlarged by scale, on the
     * centre of lineupRoot along one axis. For x, with the area at 0 and 1000 wide and the view at
     * 800 and 100 wide at scale 3: (500 - 150) - 800 = -450.
     */
    private float computeOffset(boolean x, View playerView, float scale) {
        int[] pos = new int[2];
        playerView.getLocationOnScreen(pos);

        float offsetC;
        int pivotC;
        float sideC;

        if (x) {
            offsetC = lineupRoot.getX();
            offsetC += lineupRoot.getWidth()/2.0f;
            sideC = playerView.getWidth();
            pivotC = pos[0];
        } else {
            offsetC = lineupRoot.getY();
            offsetC += lineupRoot.getHeight()/2.0f;
            sideC = playerView.getHeight();
            pivotC = pos[1];
        }
        float side = sideC * scale;
        offsetC = (offsetC - side/2.0f) - pivotC;

        // Divided by the scale because the animation set also scales the view by that factor, so
        // -450 becomes -150.
        offsetC = offsetC / scale;

        return offsetC;
    }
    
    /**
     * Equivalent to obj instanceof the named class, except that the class is resolved by name at
     * run time, which can throw ClassNotFoundException.
     */
    public static boolean isInstanceOf(Object obj, String dst) throws ClassNotFoundException {
        Class cls = Class.forName(dst);  
        return cls.isInstance(obj);  
    }  

    /**
     * The shared team data is read once and kept in matchData. Any failure while finding the teams
     * or adding players is swallowed, leaving whatever was added before it.
     */
    public void loadMatchData(int localTeamId, int visitorTeamId) {
        try {
            if (matchData == null) {
                matchData = MainActivity.getTeamPlayers(this);
            }
            findTeamPlayers(localTeamId, visitorTeamId);
            addAllLineupPlayers();
        } catch (Exception e) {}
    }

    /**
     * Opens the player's match list for the team on the player's side. If that side's team id is
     * negative (-1 when the intent lacked it), nothing opens.
     */
    public void openPlayerMatches(MatchPlayer scorer, String playerId, String playerName) {
        Intent intent = new Intent(this, MatchesTeamActivity.class);
        intent.putExtra("playerName", playerName);
        intent.putExtra("playerID", playerId);
        intent.putExtra("country", scorer.getEventText());
        intent.putExtra("position", scorer.getPosition());

        int id;
        String team;
        
        if (scorer.isLocal()) {
            if (localTeamId >= 0) {
                id = localTeamId;
                team = localName;
            } else {
                return;
            }
        } else {
            if (visitorTeamId >= 0) {
                id = visitorTeamId;
                team = visitorName;
            } else {
                return;
            }
        }
        
        intent.putExtra("teamID", id);
        intent.putExtra("team", team);
        startActivity(intent);
    }

    /**
     * Created lazily. onDestroy stops it and sets the field back to null.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the text lineup panel if it is open; only a second press leaves the
        // screen.
        if (textLineupPanel.getVisibility() == View.VISIBLE) {
            textLineupPanel.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == backButton.getId()) {
            SoundPlayer.playSound(this, R.raw.popup_out);
            onBackPressed();
        } else if (id == localNameLineupText.getId()) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            selectTab(true);
        } else if (id == visitorNameLineupText.getId()) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            selectTab(false);
        } else if (id == changeTeamButton.getId()) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            toggleTab();
        } else if (id == btnCloseTextLineup.getId()) {
            SoundPlayer.playSound(this, R.raw.popup_out);
            textLineupPanel.setVisibility(View.GONE);
        } else if (id == menuButton.getId()) {
            SoundPlayer.playSound(this, R.raw.popup_out);
            showTextLineup();
        } else if (id == stopButton.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            resetTimeline();
        } else if (id == playButton.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            resumePlayback();
        } else if (id == pauseButton.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            stopPlayback();
        }
    }

    // Resumes the timeline animations.
    private void resumePlayback() {
        // If playback has already reached the end, the lineups and timeline are rebuilt so play
        // starts again from the first event. This happens right after loading a finished match,
        // since applyInitialEvents moved past every event.
        if (timelineEvents != null && (eventIndex >= timelineEvents.size())) {
            rebuildLineups();
            resetTimeline();
        }
        showPauseButton();
        if (stepHandler != null) {
            // Posting rather than calling directly lets the click handler return first. The step
            // then plays the next event at once.
            stepHandler.post(stepRunnable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_lineups);

        lineupRoot = (RelativeLayout) findViewById(R.id.rlMatchLineups);

        // Map of players by team and position slot.
        positionPlayers = new HashMap<>();

        leftPanel = (LinearLayout) findViewById(R.id.lyListLeft);
        rightPanel = (LinearLayout) findViewById(R.id.lyPlayRight);

        textLineupPanel = (RelativeLayout) findViewById(R.id.rlTextLineup);
        textLineupPanel.setOnClickListener(this);


        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlMatchLineups);
        // The large background is decoded through BitmapUtils and shared with the text lineup
        // panel below.
        Drawable rlBg = new BitmapDrawable(
                getResources(),
                BitmapUtils.decodeBitmap(
                        getResources(),
                        R.drawable.main_bg_green_circle_to_black_from_top));

        rl.setBackground(rlBg);

        textLineupPanel.setBackground(rl.getBackground()); // copy the main background to the text listing panel.
        textLineupPanel.setVisibility(View.GONE);

        timelineEvents = new ArrayList<>();

        // Find time and icon views.
        timeText = (TextView) findViewById(R.id.tvTime);
        localGoalIcon = (ImageView) findViewById(R.id.imGoalLocal);
        visitorGoalIcon = (ImageView) findViewById(R.id.imGoalVisitor);
        ballIcon = (ImageView) findViewById(R.id.imBall);
        cardIcon = (ImageView) findViewById(R.id.imCard);
        ballIcon.setVisibility(View.INVISIBLE);
        cardIcon.setVisibility(View.INVISIBLE);

        localTeamLayout = (RelativeLayout) findViewById(R.id.rlLocalTeam);
        visitorTeamLayout = (RelativeLayout) findViewById(R.id.rlVisitorTeam);

        timelineLayout = (LinearLayout) findViewById(R.id.lyTimeline);
        timelineSmallLayout = (LinearLayout) findViewById(R.id.lyTimelineSmall);
        timelineLayout.setVisibility(View.GONE);

        timelineSmallLayout.setVisibility(View.VISIBLE);
        timelineSmallButton = (ImageView) findViewById(R.id.btnTimelineSmall);

        menuButton = (ImageView) findViewById(R.id.btnBurguer);
        menuButton.setOnClickListener(this);

        pauseButton = (ImageView) findViewById(R.id.btnTimelinePause);
        playButton = (ImageView) findViewById(R.id.btnTimelinePlay);
        stopButton = (ImageView) findViewById(R.id.btnTimelineStop);
        stepBackButton = (ImageView) findViewById(R.id.btnTimelineStepBack);
        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        stepBackButton.setOnClickListener(this);


        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        btnCloseTextLineup = (ImageView) findViewById(R.id.btnBackTextLineup);
        btnCloseTextLineup.setOnClickListener(this);

        localLineupLayout = (LinearLayout) findViewById(R.id.lyLocal);
        visitorLineupLayout = (LinearLayout) findViewById(R.id.lyVisitor);

        // Find score text views.
        localScoreText = (TextView) findViewById(R.id.tvLocalScore);
        visitorScoreText = (TextView) findViewById(R.id.tvVisitorScore);
        localScoreLineupText = (TextView) findViewById(R.id.tvLocalScoreTextLineup);
        visitorScoreLineupText = (TextView) findViewById(R.id.tvVisitorScoreTextLineup);
        localNameText = (TextView) findViewById(R.id.tvLocalName);
        visitorNameText = (TextView) findViewById(R.id.tvVisitorName);
        localNameLineupText = (TextView) findViewById(R.id.tvLocalNameTextLineup);
        visitorNameLineupText = (TextView) findViewById(R.id.tvVisitorNameTextLineup);
        changeTeamButton = (ImageView) findViewById(R.id.btnChangeTeam);
        changeTeamLayout = (RelativeLayout) findViewById(R.id.rlBtnChangeTeam);
        localNameLineupText.setOnClickListener(this);
        visitorNameLineupText.setOnClickListener(this);
        changeTeamButton.setOnClickListener(this);

        Resources res = getResources();
        Drawable d1 = res.getDrawable(R.drawable.ic_porraglobal_ficha_nombre_no_margin);
        Drawable d2 = res.getDrawable(R.drawable.ic_porraglobal_ficha_nombre_no_margin);
        // Each header gets a mutated copy of the drawable, so the colour filter showTab sets on
        // one tab's background does not tint the other.
        localNameLineupText.setBackground(d1.mutate());
        visitorNameLineupText.setBackground(d2.mutate());

        localScoreIcon = (ImageView) findViewById(R.id.imLocalScore);
        visitorScoreIcon = (ImageView) findViewById(R.id.imVisitorScore);

        // The lists and adapters must exist before readIntent, which configures the adapters and
        // may append rows.
        initLists();
        showTab(true, false);

        // Use the lineups from the intent, or load the match first.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Intents that already carry lineups are shown at once. Others load the match from the
        // cache or the server, and readIntent runs later from launchMatch.
        if (intent.hasExtra("lineups")) {
            readIntent(intent);
        } else {
            // Read here because readIntent waits until the data arrives; launchMatch forwards the
            // same flag.
            matchStarted = intent.getBooleanExtra("started", true);
            handleIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending steps, ticks and the clock animation so none of them runs on the
        // destroyed activity.
        stepHandler.removeCallbacks(stepRunnable);
        tickHandler.removeCallbacks(tickRunnable);
        if (timeAnimator != null) {
            timeAnimator.cancel();
        }
        if (requestQueue != null) {
            // The last cancelAll uses a filter that accepts every request, so all queued requests
            // are cancelled regardless of tag before the queue stops.
            requestQueue.cancelAll(getApplicationContext());
            requestQueue.cancelAll(this);
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * Invalid lineup JSON closes the screen. Otherwise the team names are shown and each side's
     * formation and starters are copied into its lineup object. Then the rebuild, event parsing,
     * first-load sorting and applying of past events run, in that order.
     */
    private void parseLineups(String lineups) {
        JSONObject lineupMessage;
        try {
            lineupMessage = new JSONObject(lineups);
        } catch (JSONException e) {
            finish();
            return;
        }
        if (localNameText == null) {
            return;
        }
        localNameText.setText(localName);
        localNameLineupText.setText(localName);
        visitorNameText.setText(visitorName);
        visitorNameLineupText.setText(visitorName);

        localTeamLineup = new JSONObject();
        visitorTeamLineup = new JSONObject();

        try {
            String formation = lineupMessage.getString("localFormation");
            // A "1-0-0-0" formation is treated as none, so the formation is then computed from the
            // players' positions.
            if (!formation.equals("1-0-0-0")) {
                localTeamLineup.put("formation", formation);
            }
        } catch (JSONException ex) {

        }

        try {
            JSONArray starters = lineupMessage.getJSONArray("local");
            localTeamLineup.put("players", starters);
        } catch (JSONException ex) {

        }

        try {
            String formation = lineupMessage.getString("visitorFormation");
            if (!formation.equals("1-0-0-0")) {
                visitorTeamLineup.put("formation", formation);
            }
        } catch (JSONException ex) {

        }

        try {
            JSONArray starters = lineupMessage.getJSONArray("visitor");
            visitorTeamLineup.put("players", starters);
        } catch (JSONException ex) {

        }

        // playerViews must exist before resetTimeline, because its rebuild registers every new
        // player view in it.
        playerViews = new HashMap<>();
        resetTimeline();
        // Events are parsed after the rebuild because parseEventCommon marks rows found through
        // playersById, which the rebuild filled.
        buildEvents();

        // Sorting waits until after buildEvents, because hasSubstitutions, set while parsing
        // substitutions, decides whether the substitutes marker row is added.
        if (firstLoad) {
            sortLineups();
            visitorAdapter.notifyDataSetChanged();
            localAdapter.notifyDataSetChanged();
            firstLoad = false;
        }
        // Past events are applied to the fresh views without the flying animations. This leaves
        // eventIndex at the point where playback resumes.
        applyInitialEvents();

        showTimelineSmall();
    }

    private void readIntent(Intent data) {
        if (data == null) {
            return;
        }

        // The defaults are started true, not ended, minute 90 and team ids of -1. A -1 id stops
        // openPlayerMatches from opening anything.
        matchStarted = data.getBooleanExtra("started", true);
        matchEnded = data.getBooleanExtra("ended", false);
        matchMinute = data.getIntExtra("minute", 90);
        localTeamId = data.getIntExtra("localID", -1);
        visitorTeamId = data.getIntExtra("visitorID", -1);

        // Goals.
        try {
            // Each event array is optional. A missing or invalid one keeps the previous value,
            // null on first use, which the parsers skip.
            String goals = data.getStringExtra("goals");
            goalsJson = new JSONArray(goals);
        } catch (Exception ex) {

        }
        // Cards.
        try {
            String cards = data.getStringExtra("cards");
            cardsJson = new JSONArray(cards);
        } catch (Exception ex) {

        }

        // Substitutions.
        try {
            String substitutions = data.getStringExtra("substitutions");
            substitutionsJson = new JSONArray(substitutions);
        } catch (Exception ex) {

        }

        localName = data.getStringExtra("localName");
        visitorName = data.getStringExtra("visitorName");

        // Names are shortened before use, since every later label and row takes them from these
        // fields.
        localName = TeamNameFormatter.shortName(this, localName, localTeamId);
        visitorName = TeamNameFormatter.shortName(this, visitorName, visitorTeamId);

        localAdapter.setTeamName(localName);
        visitorAdapter.setTeamName(visitorName);

        localAdapter.setTeamId(localTeamId);
        visitorAdapter.setTeamId(visitorTeamId);

        localAdapter.setShowLineup(true);
        visitorAdapter.setShowLineup(true);
        localHalfAdapter.setShowLineup(true);
        visitorHalfAdapter.setShowLineup(true);

        // Add starting lineups.
        parseLineups(data.getStringExtra("lineups")); // Add events.
    }

    private void animateTime(int oldMinute, int newMinute, int duration) {
        if (timeAnimator != null) {
            timeAnimator.cancel();
        }
        
        // Animates whole minutes, for example from 12 to 57 over one second, writing each value
        // with a trailing apostrophe.
        timeAnimator = ValueAnimator.ofInt(oldMinute, newMinute);
        timeAnimator.setDuration(duration);
        
        timeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                timeText.setText(valueAnimator.getAnimatedValue().toString() + "'");
                int value = (Integer)valueAnimator.getAnimatedValue();
                // Recorded on every frame, so a cancelled count still leaves displayedMinute at
                // the last minute shown.
                displayedMinute = value;
            }
        });
        
        timeAnimator.start();
    }
    
    private View.OnClickListener createPlayerClickListener(MatchPlayer scorer) {
        return new PlayerClickListener(this, scorer);
    }

    private void resetTabColors() {
        localScoreIcon.clearColorFilter();
        localNameLineupText.getBackground().clearColorFilter();
        localNameLineupText.setTextColor(getResources().getColor(R.color.white));

        visitorScoreIcon.clearColorFilter();
        visitorNameLineupText.getBackground().clearColorFilter();
        visitorNameLineupText.setTextColor(getResources().getColor(R.color.white));
    }

    // Plays an event of the timeline with its animation.
    private void playEvent(MatchEvent event) {
        // Events with no player id act as markers. Minute 0 resets the score to 0-0; any other
        // minute puts the clock at matchMinute and shows the stop button.
        String data = event.getPlayerId();
        int minute = event.getMinute();
        setMinute(minute);

        if (data == null) {
            if (minute == 0) {
                setScores(0, 0);
            } else {
                setMinute(matchMinute);
                showStopButton();
            }
            return;
        }

        // Goals update the score and animate; cards and substitutions only animate. Any exception
        // while dispatching is ignored, so a failing event is skipped and playback goes on.
        try {
            if (isInstanceOf(event, GoalEvent.class.getName())) {
                handleGoalEvent((GoalEvent) event);
            } else if (isInstanceOf(event, CardEvent.class.getName())) {
                handleCardEvent((CardEvent) event);
            } else if (isInstanceOf(event, SubstitutionEvent.class.getName())) {
                playSubstitution((SubstitutionEvent) event);
            }
        } catch (Exception ex) {

        }
    }

    // Applies an event to the timeline.
    private void applyEvent(MatchEvent event) {
        // Instant counterpart of playEvent for events already played. Marks appear without the
        // flying animations, and goals still update the score through setScores.
        if (event == null) {
            return;
        }
        
        String data = event.getPlayerId();
        int minute = event.getMinute();
        setMinute(minute);
        
        // Here, marker events reset the scores through setLineupScores or set the clock, but never
        // show the stop button.
        if (data == null) {
            if (minute == 0) {
                setLineupScores(0, 0);
            } else {
                setMinute(matchMinute);
            }
            return;
        }
        
        try {
            // Apply the event to the player views.
            if (playerViews != null) {
                if (isInstanceOf(event, GoalEvent.class.getName())) {
                    applyGoal((GoalEvent) event);
                } else if (isInstanceOf(event, CardEvent.class.getName())) {
                    applyCard((CardEvent) event);
                } else if (isInstanceOf(event, SubstitutionEvent.class.getName())) {
                    applySubstitution((SubstitutionEvent) event);
                }
            }
        } catch (Exception ex) {

        }
    }
    
    // Advances (plays) to the next event.
    private int advanceEvent() {
        // Returns -1 both when nothing is left and after playing the last event. Otherwise it
        // returns the next event's minute, which tickRunnable counts toward. eventIndex advances
        // only after the event is played.
        if (eventIndex >= timelineEvents.size()) {
            return -1;
        } else {
            currentEvent = timelineEvents.get(eventIndex);
            playEvent(currentEvent);
            eventIndex++;
            
            if (eventIndex < timelineEvents.size()) {
                return eventMinute(timelineEvents.get(eventIndex));
            } else {
                return -1;
            }
        }
    }

    private void setMinute(int minute) {
        currentMinute = minute;
        // The match length grows to fit late events: a goal at 93 with matchMinute 90 makes the
        // end clock 93.
        if (minute > matchMinute) {
            matchMinute = minute;
        }
        String res = minute + "'";
        // Negative minutes and matches not yet started show no clock text.
        if (minute < 0 || !matchStarted) {
            res = "";
        }
        if (timeText != null) {
            timeText.setText(res);
        }
    }

    // Applies a card event to the rows.
    private void handleCardEvent(CardEvent event) {
        PlayerLineupView av = playerViews.get(event.getPlayerId());
        if (av != null) {
            playEventAnimation(av, event);
        }
    }
    private void applyCard(CardEvent event) {
        PlayerLineupView av = playerViews.get(event.getPlayerId());
        if (av != null) {
            showCard(av, event);
        }
    }

    // Applies a goal event to the rows.
    private void handleGoalEvent(GoalEvent event) {
        // The score changes at once, while the ball animation follows about half a second later.
        if (event.isLocal()) {
            setScores(localScore + 1, visitorScore);
        } else {
            setScores(localScore, visitorScore + 1);
        }
        PlayerLineupView av = playerViews.get(event.getPlayerId());
        if (av != null) {
            playEventAnimation(av, event);
        }
    }

    private void applyGoal(GoalEvent event) {
        if (event.isLocal()) {
            setScores(localScore + 1, visitorScore);
        } else {
            setScores(localScore, visitorScore + 1);
        }
        PlayerLineupView av = playerViews.get(event.getPlayerId());
        if (av != null) {
            showGoal(av, event);
        }
    }

    /**
     * Goal totals per side from the last parseGoals call, shown in the text lineup once the match
     * has started.
     */
    private int localGoals, visitorGoals;

    private void parseGoals(JSONArray goals, ArrayList<MatchEvent> events) {
        if (goals == null) {
            return;
        }

        // The counts restart on each parse, so they reflect only this goals array.
        this.localGoals = 0;
        this.visitorGoals = 0;
        for (int i = 0; i < goals.length(); i++) {
            try {
                JSONObject item = goals.getJSONObject(i);
                GoalEvent evt = new GoalEvent();

                parseEventCommon(item, evt, "goal_", null);

                if (evt.isLocal()) {
                    this.localGoals++;
                } else {
                    this.visitorGoals++;
                }

                events.add(evt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (matchStarted) {
            this.localScoreLineupText.setText(Integer.toString(localGoals));
            this.visitorScoreLineupText.setText(Integer.toString(visitorGoals));
        }
    }

    private void parseCards(JSONArray cards, ArrayList<MatchEvent> events) {
        if (cards == null) {
            return;
        }

        String type;
        for (int i = 0; i < cards.length(); i++) {
            try {
                JSONObject item = cards.getJSONObject(i);
                CardEvent evt = new CardEvent();

                // A card without "type" counts as "Yellow". The type is also the key that makes
                // parseEventCommon record the card on the player's row.
                type = "Yellow";
                try {
                    type = item.getString("type");
                } catch (JSONException ex) {
                }
                parseEventCommon(item, evt, type, null);
                evt.setType(type);
                events.add(evt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Builds the list of timeline events and sorts it.
    private void buildEvents() {
        // The two markers get only a minute. playEvent and applyEvent treat events with a null
        // player id as start or end markers.
        MatchEvent startEvent = new MatchEvent();
        startEvent.setMinute(0);

        MatchEvent endEvent = new MatchEvent();
        endEvent.setMinute(-1);

        timelineEvents.add(startEvent);
        timelineEvents.add(endEvent);

        // Parsing order does not matter, because the list is sorted afterwards. While firstLoad is
        // true, parsing also records events on the list rows.
        parseGoals(goalsJson, timelineEvents);
        parseCards(cardsJson, timelineEvents);
        parseSubstitutions(substitutionsJson, timelineEvents);

        // Sorts the events by order of occurrence.
        Collections.sort(timelineEvents, new EventComparator());
    }

    // Applies all initial events.
    private void applyInitialEvents() {
        // With only the two markers, only the start marker is applied, leaving eventIndex at 1 so
        // the end marker still plays. Otherwise every event is applied and eventIndex points past
        // the end, for example 5 for three goals plus two markers. That makes the next play
        // rebuild and replay from the start.
        int n = timelineEvents.size();
        if (n == 2) {
            // We have only the start and end events.
            n = 1;
        }
        for (int i = 0; i < n; i++) {
            applyEvent(timelineEvents.get(i));
        }
        eventIndex = n;
    }

    /**
     * Pitch views by player id, rebuilt by buildPlayerViews. Substitutions add entries for
     * incoming players.
     */
    private HashMap<String, PlayerLineupView> playerViews;

    /**
     * Fills the fields every event shares, with fallbacks for two JSON shapes. On the first load
     * it also records the event on the player's list row. type selects what is recorded, and
     * playerIn names a substitution's incoming player.
     */
    private void parseEventCommon(JSONObject event, MatchEvent evt, String type, String playerIn) {
        boolean local; // The event belongs to the local team.
        String playerID = "";
        String playerName = "";
        int minute = 0;

        // The team side comes from "local", else from "team" equal to 1, else it defaults to
        // local.
        try {
            local = event.getBoolean("local");
        } catch (JSONException ex) {
            try {
                local = event.getInt("team") == 1;
            } catch (JSONException ex2) {
                local = true;
            }
        }
        evt.setLocal(local);

        // The minute comes from "minute", else from a numeric "time" string; if both fail it stays
        // 0.
        try {
            minute = event.getInt("minute");
        } catch (JSONException ex) {
            Log.e("Minute", "Error with minute = " + ex);
            Log.e("Minute", "Event = " + event);
            try {
                // A missing or non-numeric time leaves minute 0.
                minute = Integer.parseInt(event.getString("time"));
            } catch (JSONException | NumberFormatException e) {
                Log.e("Minute", "Error with time = " + e);
                Log.e("Minute", "Event = " + event);
            }
        }

        // Substitutions store the outgoing player in "playerOut", which is used when "playerID" is
        // missing. With neither, the id is empty.
        try {
            playerID = event.getString("playerID");
        } catch (JSONException ex) {
            try {
                playerID = event.getString("playerOut");
            } catch (JSONException ex2) {

            }
        }

        try {
            playerName = event.getString("playerName");
        } catch (JSONException ex) {

        }

        evt.setMinute(minute);
        evt.setPlayerId(playerID);
        evt.setPlayerName(playerName);

        if (firstLoad) {
            MatchPlayer p = playersById.get(playerID);
            if (p != null) {
                // A card type adds a timed card to the row, and a goal raises the row's goal value
                // by one. A substitution stores its minute on both the outgoing and incoming rows
                // and flags the incoming one as a substitute.
                switch (type) {
                    case "YellowRed":
                    case "Yellow":
                    case "Red":
                        p.addEvent(minute, type);
                        break;
                    case "goals":
                    case "goal_":
                        p.setGoalMinute(p.getGoalMinuteValue() + 1);
                        break;
                    case "substitutions":
                        hasSubstitutions = true;
                        p.setRedMinute(minute);
                        if (playerIn != null) {
                            MatchPlayer pi = playersById.get(playerIn);
                            if (pi != null) {
                                pi.setYellowMinute(minute);
                                pi.setSubstitute(true);
                            }
                        }
                        break;
                    default:
                        // Nothing.
                        break;
                }
            }
        }
    }

    /**
     * Assigns starters slots in positionPlayers. An explicit "position" is used as the slot, while
     * starters without one are counted by squad position and given formation slots in a second
     * pass. Substitutes get a slot only when their entry has an explicit position.
     */
    private void buildPlayers(boolean local, JSONObject lineup, LinearLayout display) {
        if (positionPlayers == null) {
            positionPlayers = new HashMap<>();
        }

        // Discarding the side's counter makes slot numbering start fresh on each rebuild.
        if (local) {
            localFormationCounter = null;
        } else {
            visitorFormationCounter = null;
        }
        
        if (lineup == null) {
            return;
        }

        JSONArray players;
        int n;
        try {
            players = lineup.getJSONArray("players");
            n = players.length();
        } catch (JSONException je) {
            return;
        }

        JSONObject player;
        String playerId;
        PlayerInfo pinfo;

        int position;
        int shirt;
        boolean substitute;
        int code;
        for (int i = 0; i < n; i++) {
            try {
                player = players.getJSONObject(i);

                playerId = player.getString("id");
                // Lineup players missing from the squad data get a minimal entry built from
                // "name".
                pinfo = playerInfo.get(playerId);
                if (pinfo == null) {
                    pinfo = new PlayerInfo();
                    pinfo.setId(playerId);
                    pinfo.setName(player.getString("name"));
                    playerInfo.put(playerId, pinfo);
                }

                // Entries without "substitute" or "shirt" throw and are skipped entirely.
                code = player.getInt("substitute");
                substitute = (code != 0);

                shirt = player.getInt("shirt");

                position = -1;
                try {
                    position = player.getInt("position");
                } catch (JSONException ex) {
                    // If the player doesn't have a starting position and is not
                    // a substitute, remember his position to compute the formation.
                    if (!substitute) {
                        countPosition(local, pinfo.getPosition());
                    }
                }

                pinfo.setNumber(shirt);
                // An explicit position is used directly; for example, 7 stores a local player
                // under "true7".
                if (position >= 0) {
                    pinfo.setSlot(position);
                    positionPlayers.put(Boolean.toString(local) + position, pinfo);
                }
            } catch (JSONException ex) {

            }
        }
        
        // Assign the formation slots computed from the counted positions.
        FormationCounter counter;
        
        if (local) {
            counter = localFormationCounter;
        } else {
            counter = visitorFormationCounter;
        }
        
        // No counter means no starter lacked a position, so every slot was explicit.
        if (counter == null) {
            return;
        }

        for (int i = 0; i < n; i++) {
            try {
                player = players.getJSONObject(i);

                playerId = player.getString("id");
                pinfo = playerInfo.get(playerId);
                substitute = (player.getInt("substitute") != 0);
                // Counting must finish before this pass, because forward and midfielder slots
                // depend on the line totals. Each call hands out the next free slot in the
                // player's line.
                if (pinfo != null && !substitute) {
                    // Set the computed slot number
                    int intSlot = counter.nextSlot(pinfo.getPosition());
                    pinfo.setSlot(intSlot);
                    positionPlayers.put(Boolean.toString(local) + intSlot, pinfo);
                }
            } catch (JSONException ex) {

            }
        }
    }
    
    // Creates a horizontal layout for a row of players.
    private LinearLayout createRowLayout() {
        LinearLayout ll = new LinearLayout(this);
        // Rows take weight 9 and separators weight 3. With four rows and three separators, each
        // row gets 9 of 45 units, a fifth of the display's height.
        TableLayout.LayoutParams p = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 9);
        ll.setLayoutParams(p);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        return ll;
    }
    
    /**
     * Loaded once and shared by every player view's click animation.
     */
    private Animation growAnimation;
    
    // Returns a view for a player in a position.
    private PlayerLineupView createPlayerView(boolean local) {
        // Every player view has equal weight, so the players in a row split its width evenly.
        PlayerLineupView view = new PlayerLineupView(getApplicationContext());
        TableLayout.LayoutParams p = new TableLayout.LayoutParams(0, 
                ViewGroup.LayoutParams.MATCH_PARENT, 1); // Widths 1 unit
        
        view.setLayoutParams(p);
        view.setImPlayer(local);
        return view;
    }
    
    // Returns a separator view to split the line layouts.
    private View createSeparatorView() {
        View view1 = new View(getApplicationContext());
        TableLayout.LayoutParams p1 = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                0, 3);
        view1.setLayoutParams(p1);
        return view1;
    }

    // Creates the views for a Lineup display.
    private void buildPlayerViews(boolean local, JSONObject lineup, LinearLayout display) {
        // Clears the side's display and builds one row per formation line, placing in each slot
        // the player positionPlayers has for it. A slot with no player still gets an empty view,
        // so each line keeps its width.
        if (display != null) {
            display.removeAllViews();
        }

        if (lineup == null) {
            return;
        }

        try {
            String formation;
            
            // A formation from the lineup wins; otherwise the counter's computed one is used. If
            // neither exists, the counter lookup throws and the outer catch stops the build.
            try {
                formation = lineup.getString("formation");
            } catch (JSONException ex) {
                formation = null;
            }
            
            if (formation == null || formation.isEmpty()) {
                if (local) {
                    formation = localFormationCounter.getFormation();
                } else {
                    formation = visitorFormationCounter.getFormation();
                }
            }

            // The goalkeeper line is always prepended, so "4-4-2" becomes "1-4-4-2".
            formation = "1-" + formation;

            String[] lines = formation.split("-");

            int n = lines.length;
            
            // Number of players in the previous lines.
            int lineDisplacement = 0;
            
            // Only a four-line result, a three-line outfield plus the goalkeeper, gets separators
            // between rows; "1-4-2-3-1" gets none.
            boolean hasGoalkeeper = (n == 4);

            // Number of player views created so far.
            int index = 0;

            for (int i = 0; i < n; i++) {
                int lineNumber = 0;
                try {
                    // A non-numeric part counts as an empty line.
                    lineNumber = Integer.parseInt(lines[i]);
                } catch (Exception ex) {
                    // Nothing, use the default.
                }
                LinearLayout line = createRowLayout();
                
                for (int j = 0; j < lineNumber; j++) {
                    PlayerLineupView av = createPlayerView(local);

                    // Local slots run backwards within a line, visitor slots run in order.
                    int slot;
                    // Local slots count down within each line, so after the goalkeeper a
                    // four-player line gets 5, 4, 3, 2 from left to right. Visitor slots simply
                    // count up, here 2 to 5.
                    if (local) {
                        slot = lineDisplacement + lineNumber - j;
                    } else {
                        slot = index + 1;
                    }
                    
                    // Find the player that fits that position.
                    PlayerInfo pinfo = positionPlayers.get(Boolean.toString(local) + slot);
                    if (pinfo != null) {
                        int shirt = pinfo.getNumber();
                        av.setNumber(shirt);

                        String playerName = pinfo.getName();
                        av.setPlayer(playerName);
                        
                        playerViews.put(pinfo.getId(), av);
                        MatchPlayer player;
                        // repeated stays true only for players already in playersById who have
                        // squad data; all others are treated as new.
                        boolean repeated = true;
                        player = playersById.get(pinfo.getId());
                        if (player == null) {
                            repeated = false;
                            // Create a new one, just in case.
                            player = new MatchPlayer(playerName, shirt, pinfo.getId());
                        }
                        player.setLinedUp(true);

                        // Starters enter the match at minute zero.
                        player.setYellowMinute(0);

                        // Country and position come from the squad entry under the row's squad
                        // key.
                        PlayerInfo dataInfo = playerInfo.get(player.getSquadKey());
                        if (dataInfo != null) {
                            player.setEventText(dataInfo.getCountry());
                            player.setPosition(this, dataInfo.getPosition());
                            player.setParticipationText(dataInfo.getPositionLabel());
                        } else {
                            repeated = false;
                        }

                        // Mark the player's team.
                        player.setLocal(local);
                        // Add the correct click listener.
                        av.setOnClickListener(createPlayerClickListener(player));

                        // Add click animation.
                        if (growAnimation == null) {
                            growAnimation = AnimationUtils.loadAnimation(this, R.anim.button_grow_repeat);
                            growAnimation.setInterpolator(new LinearInterpolator());
                            growAnimation.setStartTime(2000);
                        }
                        av.showClickAnimation(growAnimation);
                        
                        // New players are added to the maps and lists only on the first load.
                        if (!repeated && firstLoad) {
                            // Add only unique players from each team.
                            playerInfo.put(player.getSquadKey(), dataInfo);
                            playersById.put(player.getSquadKey(), player);
                            if (local) {
                                player.setTeamName(localName);
                                localPlayers.add(player);
                            } else {
                                player.setTeamName(visitorName);
                                visitorPlayers.add(player);
                            }
                        }
                    }

                    if (line != null) {
                        line.addView(av);
                    }
                    index++;
                }
                
                // Keeps the count of players in earlier lines for the local slot formula.
                lineDisplacement += lineNumber;
                
                if (line != null && display != null) {
                    display.addView(line);
                }

                // Add a separator between the lines of a four-line lineup.
                if (hasGoalkeeper && i < n - 1 && display != null) {
                    display.addView(createSeparatorView());
                }
            }
        } catch (Exception ex) {

        }

        // Add the animations.
        if (local && display != null) {
            // For the local side the rows are reversed: each child, from last to first, is removed
            // and appended at the end. Rows A, B, C become C, B, A, which puts the goalkeeper row
            // last. Each player view also gets the click animation again.
            for (int childIndex = display.getChildCount() - 1; 
                    childIndex >= 0; childIndex--){
                // Reorder the rows to show the layers properly.
                final View loopView = display.getChildAt(childIndex);
                display.removeViewAt(childIndex);
                // Add the animations to the player.
                if (loopView instanceof ViewGroup) {
                    ViewGroup row = (ViewGroup) loopView;
                    for (int peekIndex = row.getChildCount() - 1; 
                            peekIndex >= 0; peekIndex--){
                        View rloopView = row.getChildAt(peekIndex);
                        if (rloopView.getClass().getName().
                                equals(PlayerLineupView.class.getName())) {
                            PlayerLineupView loopAV = (PlayerLineupView) rloopView;
                            loopAV.showClickAnimation(growAnimation);
                        }
                    }
                }
                display.addView(loopView);
            }
        }
    }
}
