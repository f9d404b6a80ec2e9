/*
 * Shows one porra for one match as a two-page screen, with page 0 holding the match and its
 * participants and page 1 the chat, both served through ScenarioNavigationAdapter, and keeps them
 * current from the server. The porra document comes from the intent, the local cache or a first
 * full request. loadInitialData folds it into the fields and the adapter. runPorraDecider,
 * re-armed every 61 s, then picks the fast, comments or full endpoint from due dates stored in
 * AppDatabase, and each response updates the same fields and pages before saveState stores
 * participants, comments, change cursors and porraJSON. Typed comments pass the send button's
 * checks, sendComment's grouping of short texts and sendCommentQueue's one-at-a-time posting,
 * under the comments100Allowed gate. A local broadcast receiver, registered on resume, handles
 * logout, comment and match-event pushes, and turns goals of other matches into system
 * notifications.
 */
package com.zalbetec.activities.escenario;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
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
import com.zalbetec.activities.matches.StatsMatchActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.popup.WinnerPorraPopupActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;
import com.zalbetec.activities.popup.prizes.PrizeAnnouncerPopupActivity;
import com.zalbetec.activities.popup.prizes.PrizePopupActivity;
import com.zalbetec.activities.youtube.TutorialVideoPopupActivity;
import com.zalbetec.utilities.customlayouts.CustomAnimationDrawable;
import com.zalbetec.utilities.customlayouts.HideNavigationEditText;
import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;
import com.zalbetec.utilities.customlayouts.LockablePageViewPager;
import com.zalbetec.utilities.customlayouts.TextViewDimbo;

import app.adapter.ScenarioNavigationAdapter;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.limits.FeatureGate;
import app.model.FeedComment;
import app.model.PlayerStats;
import app.porra.ChatFragment;
import app.porra.MatchFragment;
import stats.MatchStat;
import app.util.AppConstants;
import app.util.BitmapUtils;
import util.CategoryCodes;
import app.util.DateUtils2;
import app.util.JsonUtils;
import app.util.NotificationPoster;
import app.util.SoundPlayer;
import app.util.CodeLabel;
import app.util.TeamNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EscenarioPrincipalGlobalActivity extends ImmersiveAppFragmentActivity implements View.OnClickListener {

    /**
     * Static, so it is readable without an instance. onResume sets it FALSE, and onPause sets it
     * TRUE only while the match page has not reported itself loaded.
     */
    public static Boolean paused = Boolean.TRUE;
    /**
     * Whether the porra screen is the resumed one; the notification services skip the system
     * notification while it is, since the screen shows the change itself.
     */
    public static boolean isInForeground = false;
    /**
     * The inverse of isInForeground, switched at the same points in onPause and onResume.
     */
    public static boolean inBackground = true;
    /**
     * Blink timing for the send button. blinkSendButton keeps the button selected this long, and
     * startSendBlink repeats the blink at twice this, so with 500 ms the button is lit for 500 ms
     * of every 1000 ms.
     */
    private static int refreshCodeDelay = 500; // ms
    private static int bigDelay = 20000; // ms
    private static int bigDelayComments = 8000; // ms
    private static int bigDelaySuperSlow = 12000; // ms
    /**
     * Used by scheduleDecider, which removes any pending run before posting, so at most one
     * decider run waits at a time.
     */
    private static int deciderDelay = 61000; // ms between two runs of the porra decider

    /**
     * Page 0 is the match fragment and page 1 the chat fragment, as the casts on getItem
     * throughout show. The offscreen limit set in onCreate keeps both pages built.
     */
    private LockablePageViewPager viewPager;
    private RelativeLayout commentResponseLayout;
    private RelativeLayout rootLayout;
    private LinearLayout commentResponseContent;
    private RelativeLayout quizzCommentLayout;
    private HideNavigationEditText editTextCommentResponse;
    private Button buttonSendComment;
    private Button buttonCancelCommentResponse;
    private HideNavigationEditText editTextComment;
    /**
     * Swallows exactly one back press: onBackPressed does nothing while this is set, then clears
     * it at the end of every press.
     */
    private boolean ignoreBackPress;
    private Button buttonSendCommentResponse;
    private TextView pendingCommentsText;
    private RequestQueue mRequestQueue;
    private File imageFile;
    /**
     * The last full porra document, taken from the intent, the cache or a full response. Partial
     * responses patch scores, state, start time, goals and cards into it, so saveState stores a
     * current copy under "porra_<porraId>".
     */
    private JSONObject porraJSON;
    private JSONArray goalsData;
    private JSONArray cardsData;
    private JSONArray substitutionsData;
    public String porraId;
    private String matchID;
    private String porraState;
    /**
     * Boxed flags filled by parseFlags; the public getters turn a value that is still null into
     * FALSE.
     */
    private Boolean matchCanceled;
    private Boolean matchPostponed;
    private Boolean hasToUpdateDate;
    public View view;
    /**
     * From the intent extra "started". It is OR-ed with started whenever scores go to the adapter,
     * so a push that reported the kick-off counts before the server confirms it.
     */
    private boolean startedFromNotification;
    private String porraDate;
    private RelativeLayout goalAnimationLayout;
    /**
     * From the intent extra "ended". applyState uses it as the ended flag for the "EnCurso" and
     * "Proxima" states, where the server's state alone would say not ended.
     */
    private boolean endedFromNotification;
    private String date;
    private ImageView goalAnimationMask;
    /**
     * Lower bounds from the intent extras "localScore" and "visitorScore", with a default of -1
     * that bounds nothing. Cached data showing fewer goals is raised to them: cached 1-0 with an
     * intent score of 2-0 shows 2-0 and marks dataChanged.
     */
    private int localScoreMin;
    private String dateFull;
    private TextView goalAnimationText;
    private int visitorScoreMin;
    private String startTime;
    private HorizontalScrollView goalAnimationScroll;
    /**
     * Ids the user follows. They come from the intent extra "following" and from followUser, and
     * are handed out through getFollowedUsers.
     */
    private HashMap<String, Boolean> followedUsers;
    private int matchState;
    private CustomAnimationDrawable goalAnimation;
    private String localName;
    private String visitorName;
    /**
     * Resting X of the goal text. It is saved when the scroll starts and restored by
     * hideGoalAnimation, so the next goal scrolls from the same place.
     */
    private float goalTextStartX;
    private String league;
    private TextView guideText;
    private String category;
    private String categoryId;
    private String groupName;
    private String localDisplayName;
    private String visitorDisplayName;
    private JSONArray uniqueWinnerList;
    private Handler blinkHandler;
    private Runnable blinkRunnable;
    private Handler deciderHandler;
    private String infoText;
    private Runnable deciderRunnable;
    /**
     * "porra_<porraId>", the AppDatabase key of the cached document. It is set in onCreate when
     * the cache is read and in every saveState, and updateScoreChangesRemaining reads it.
     */
    private String porraCacheKey;
    private String currentUserId;
    /**
     * Counters per key, used by increaseCount and takeCount.
     */
    private HashMap<String, Integer> numParts;
    private String localTeamId;
    /**
     * Used as a set of comment ids opened in the chat; only whether a key is present matters.
     */
    private HashMap<String, Boolean> openComments;
    private String visitorTeamId;
    private JSONObject statsJSON;
    private MatchStat yellowCardsStat;
    private boolean reducedPoints;
    private MatchStat redCardsStat;
    private ScenarioNavigationAdapter porraAdapter;
    /**
     * Short comments held back for grouping by sendComment. It starts null, becomes "" on first
     * use, and goes back to null after each accepted send. A back press sends it when it is not
     * null.
     */
    private String textComment;
    private boolean womenLeague = false;
    /**
     * Score statistics from setScoreStats, with -1 meaning unset. finishWithResult reports
     * percentages only when usersWithScore is above 0.
     */
    private int usersWithScore = -1;
    private int usersWithScoreDiff = -1;
    private int usersWithGoalsWinner = -1;
    private int usersWithGoalsTotal = -1;
    private int usersWith1x2 = -1;
    private int localActualScore = 0;
    private int visitorActualScore = 0;
    private int localScoreHalf = -1;
    private int visitorScoreHalf = -1;
    private int userLocalScore = -1;
    private int userVisitorScore = -1;
    /**
     * Cursors into the server's users, news and comments change logs, sent with the requests. A
     * negative users cursor makes runPorraDecider take the reset path.
     */
    private int dataIndexUsers = -1;
    private int dataIndexNews = -1;
    private int dataIndexComments = -1;
    /**
     * The duel waiting for a rival, read again from each full response. Its user id goes back as
     * "userWaitingDuel" in the next full request, and the nick is cleared when the waiting user is
     * the current one.
     */
    private JSONObject userWaitingDuelJSON = null;
    private String userIDWaitingDuel = null;
    private String userNickWaitingDuel = null;
    private String userImageWaitingDuel = null;
    /**
     * Hard limit for a comment. Both text watchers cut longer input to it, the send button refuses
     * longer text, and sendComment merges texts only while the result stays under it.
     */
    private int maxCommentLength = 50;
    /**
     * A typed comment at least this long is queued at once, either alone or merged with the held
     * group; a shorter one is only added to the group.
     */
    private int minimumInitialLength = 19;
    /**
     * A group of short comments is queued once its length, joining spaces included, reaches this.
     */
    private int minimumLength = 29;
    /**
     * Count of unread chat comments shown in pendingCommentsText on page 0; setPendingComments
     * clamps it at 0.
     */
    private int commentPendingNumber = 0;
    private boolean firstArrowSeen = false;
    private boolean prizeInfoShown = false;
    /**
     * Guards the receiver, so that registering in onResume and unregistering in onBackPressed or
     * onDestroy each happen only once.
     */
    private boolean receiverRegistered = false;
    /**
     * The first setPendingComments call, made in onCreate, resets the badge to 0 whatever value it
     * is given.
     */
    private boolean firstPendingUpdate = true;
    private boolean started = false;
    private boolean ended = false;
    /**
     * showQuizzComment animates the comment bar back only while this is set, and clears it when
     * that animation ends.
     */
    private boolean quizzHidden = false;
    /**
     * Single-flight gate for sending. The send button, and a back press that sends the held
     * comment, clear it; every end path of sendComment / sendCommentQueue sets it back, so only one
     * send chain runs at a time.
     */
    private boolean comments100Allowed = true;
    /**
     * Mirrors the chat's auto-scroll, but setMatchAutoScroll only updates it when the chat
     * fragment exists.
     */
    private boolean matchAutoScroll = false;
    private boolean firstResume = true;
    private boolean keyboardOpen = false;
    private boolean betEnabled = true;
    private boolean scoresEnabled = true;
    private boolean firstTimeOpen = false;
    private boolean lineupAvailable = false;
    private boolean isAnimated = false;
    private int commentsRefreshDelay = EscenarioPrincipalGlobalActivity.bigDelayComments;
    /**
     * Set by startSendBlink and cleared by stopSendBlink(true). onStop stops the blink without
     * clearing it, so onResume restarts the blink while text is still waiting.
     */
    public boolean sendBlinkActive = false;
    private boolean highlightComment = false;
    /**
     * blinkSendButton turns the comment text green on at most hintsToShow blinks. Every blink is
     * counted, whether it was highlighted or not.
     */
    private int hintsShown = 0;
    private int hintsToShow = 3;
    private boolean popupPending = false;
    private Boolean sharePending = Boolean.FALSE;
    private int goalToAnimate = 0;
    private boolean showRateAppPopup = false;
    private boolean showShareAppPopup = false;
    private boolean uniqueWinner = false;
    private Double uniqueWinnerPrize = 0.0;
    private boolean unclaimedPrizeAvailable = false;
    /**
     * When set, the send button opens the blocked-user dialog instead of sending, and
     * isLikeAllowed returns false.
     */
    private boolean shouldBlockTrollComment = false;
    /**
     * Starts true. loadInitialData reads it only for a "Finalizada" porra, and applyPorraData
     * reads it from each full response, using false when it is absent.
     */
    private boolean uniqueWinnerCalculated = true;
    private String emailFaltaResultado = null;
    private int categoryIndex = -1;
    /**
     * Period start times. parseDate keeps the previous value when a response lacks the field, so
     * partial responses do not erase them.
     */
    private Date dateStartFirst = null;
    private Date dateStartSecond = null;
    private Date dateStartOvertimeFirst = null;
    private Date dateStartOvertimeSecond = null;

    /**
     * Handles the "NEW_NOTIFICATION_GOL" local broadcast. The extras are turned into JSON once; a
     * missing key makes getString throw, which ends the handling through the JSONException catch.
     */
    private final BroadcastReceiver mNewNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"NEW_NOTIFICATION_GOL".equals(intent.getAction())) return;
            try {
                JSONObject bundle = JsonUtils.bundleToJson(intent.getExtras());

                // CODE 25 is what this receiver itself sends below on the same action. It is
                // skipped here so the receiver does not react to its own broadcast.
                if (intent.getIntExtra("CODE", 0) != 25) {

                    // Code 7 leaves for InitActivity with LOGOUT. The task is cleared so no screen
                    // of the session stays behind.
                    if (intent.getIntExtra("CODE", 0) == 7) { //logout user

                        Intent intent2 = new Intent(getApplicationContext(), InitActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent2.putExtra("LOGOUT", true);
                        startActivity(intent2);

                        finish();

                    } else if (intent.getIntExtra("CODE", 0) == 5) { // Actualizar comentarios
                        // Code 5 is a new comment. Only comments of this porra count, and only
                        // once the adapter exists.
                        if (bundle.getString("porraID").equals(porraId) && porraAdapter != null) {

                            String bundleJSONStr = intent.getStringExtra("default");
                            JSONObject commentJSON = new JSONObject(bundleJSONStr);

                            // A comment from someone not yet among the loaded participants
                            // triggers a full fetch, so the participant arrives along with it. A
                            // known author's comment is added to the chat straight away and the
                            // chat page is hidden.
                            if (findParticipant(commentJSON.getString("participantID")) == null) {
                                fetchPorra(true, false);
                            } else {
                                loadSecondPage(commentJSON, true, true, false, false, false);
                                porraAdapter.hideSecondPage();
                            }
                        }

                    } else if (intent.getIntExtra("CODE", 0) == 100
                            || intent.getIntExtra("CODE", 0) == 110
                            || intent.getIntExtra("CODE", 0) == 140
                            || intent.getIntExtra("CODE", 0) == 120) {

                        // Events of this match update the pages; an event of any other match is
                        // shown as a goal notification.
                        if (bundle.getString("matchID").equals(matchID)) {

                            if (porraAdapter != null && (MatchFragment) porraAdapter.getItem(0) != null) {

                                // Codes other than 140 are passed on as CODE 25 for any other
                                // receiver of the action, with STARTED added for code 100. This
                                // receiver itself ignores 25.
                                if (intent.getIntExtra("CODE", 0) != 140) {
                                    Intent intentUpdate = new Intent("NEW_NOTIFICATION_GOL");
                                    intentUpdate.putExtra("default", "");
                                    intentUpdate.putExtra("CODE", 25);

                                    if (intent.getIntExtra("CODE", 0) == 100) {
                                        intentUpdate.putExtra("STARTED", true);
                                    }
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentUpdate);
                                }

                                // The decider requests whatever data is due and re-arms its 61 s
                                // timer.
                                runPorraDecider();
                            }
                        } else { //Si no es del partido actual, es un gol de otro partido
                            // The push bundle goes straight to the notification builder, which
                            // needs matchID, localTeam and localActualScore in it.
                            showGoalNotification(bundle);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Handler tutorialHandler = new Handler();
    /**
     * Runs 5 s after the first resume when the arrow tip was never seen. It marks the tip seen
     * with 2, so it is not scheduled again, and opens the tutorial popup chain.
     */
    private Runnable tutorialRunnable = new Runnable() {
        @Override
        public void run() {
            new AppDatabase(EscenarioPrincipalGlobalActivity.this).saveTrickCount(2, "TrickArrowEsc");
            EscenarioPrincipalGlobalActivity.this.openInfoPopup(true, false);
        }
    };

    private Handler tutorialVideoHandler = new Handler();
    /**
     * Posted 2 s after the first resume when the arrow tip was already seen; showTutorialIfNeeded
     * plays the prematch video at most once.
     */
    private Runnable tutorialVideoRunnable = new Runnable() {
        @Override
        public void run() {
            showTutorialIfNeeded();
        }
    };

    /**
     * Set on the resume that schedules the arrow tip, and reset on every resume. While it is set,
     * showPrizeIfDue does nothing, so the prize popup waits.
     */
    private boolean trickArrowScheduled = false;
    private boolean participantsLoaded = false;
    private boolean fromDb = false;
    private boolean fromServer = false;
    private boolean overtimePossible = false;
    /**
     * True while the criteria popup has never been acknowledged. updateTitles shows the popup once
     * the match has started, and closing it (request 61) stores the trick so later openings skip
     * it.
     */
    private boolean criteriaHitPending = false;
    /**
     * Id of the comment being answered. It is sent as "ref" with the first queued text; an
     * accepted send or closing the reply box clears it.
     */
    private String pendingReplyRef = null;
    /**
     * Send-button debounce: taps within 1000 ms of the last accepted tap are dropped.
     * elapsedRealtime is used so changes to the wall clock do not matter.
     */
    private long lastClickTime = 0L;
    private boolean commentsLoaded = false;
    /**
     * While set, a full response skips the prize popup and sets prizeDataUpdated instead, which
     * isCheckPopupPrize reports.
     */
    private boolean localPause = false;
    private boolean prizeDataUpdated = false;
    /**
     * Makes applyState clear the porra cache only once when the end is learned from the intent.
     * The decider's full fetch sets it as well.
     */
    private boolean fetchRequested = false;
    /**
     * Sticky: once a score or goal count changes it stays true, and it is passed on to
     * configureFirstPage.
     */
    boolean dataChanged = false;
    /**
     * Lower-cased text of the last comment the server accepted, used by sendComment's repeat
     * check.
     */
    private String lastSentComment = null;
    /**
     * Set by the decider's reset path. The next full fetch then uses the compiled URL and pauses
     * the first page before applying the response; a successful response clears it.
     */
    private boolean resetRequired = false;
    /**
     * Set when the prematch popup opens. From then on the tutorial opens the help popup instead,
     * and the prize popup is opened for result 72.
     */
    private boolean prematchPopupShown = false;
    private boolean winnersPopupShown = false;
    /**
     * The prize exactly as the server sends it. It is kept from earlier responses when a later one
     * lacks it, and reads as "-" through getPrize while unknown.
     */
    private String prizeValue = null;
    private boolean prizePopupDisabled = false;
    private int numPorras = 0;
    /**
     * Counter filled by parseStats through checkStat.
     */
    private int statsCount = 0;

    /**
     * Builds a notification for a goal in another match from the push payload. It returns null
     * when matchID, localTeam or localActualScore is missing, when a present teamID cannot be
     * read, or when both scores add up to 0. Numbers are read as int, then double, then float, so
     * "2.0" fails Integer.parseInt and is read as 2.
     */
    private NotificationPoster buildGoalNotification(JSONObject data) {
        NotificationPoster notification = null;

        String matchID;
        try {
            matchID = data.getString("matchID");
        } catch (JSONException e) {
            return null;
        }

        String title = getString(R.string.goalTextNotification);
        String description = "";

        String player = "";
        boolean playerExist;
        try {
            player = data.getString("player");
            playerExist = (player != null && !player.equals(""));
        } catch (JSONException e) {
            playerExist = false;
        }

        String lastScoreTeam = "";
        try {
            lastScoreTeam = data.getString("lastScoreTeam");
        } catch (JSONException ignored) {
        }

        // teamID names the scoring side in the title. An absent key, or a value no number form can
        // read, leaves it null.
        Integer teamID = null;
        if (data.has("teamID")) {
            String teamIDString;
            try {
                teamIDString = data.getString("teamID");
            } catch (JSONException e) {
                return null;
            }
            if (teamIDString != null) {
                try {
                    teamID = Integer.parseInt(teamIDString);
                } catch (Exception e) {
                    try {
                        teamID = (int) Double.parseDouble(teamIDString);
                    } catch (Exception ex) {
                        try {
                            teamID = (int) Float.parseFloat(teamIDString);
                        } catch (Exception ignored) {
                            teamID = null;
                        }
                    }
                }
            }
        }

        // The title is the goal text, the first comma-separated part of the player field, and the
        // scoring team in brackets. With no player it ends in " ()".
        if (playerExist) {
            title = title + " " + player.split(",")[0];
            title = title + " (" + TeamNames.getScoringTeamName(getApplicationContext(), lastScoreTeam, teamID) + ")";
        } else {
            title = title + " ()";
        }

        String localTeam;
        try {
            localTeam = data.getString("localTeam");
        } catch (JSONException e) {
            return null;
        }

        // The team ids only feed TeamNames.getDisplayName. When no number form reads both ids,
        // visitorTeamID ends up null; missing keys leave both null.
        Integer localTeamID = null;
        Integer visitorTeamID = null;
        try {
            String localTeamID_ = data.getString("localID");
            String visitorTeamID_ = data.getString("visitorID");
            try {
                localTeamID = Integer.parseInt(localTeamID_);
                visitorTeamID = Integer.parseInt(visitorTeamID_);
            } catch (Exception e) {
                try {
                    localTeamID = (int) Double.parseDouble(localTeamID_);
                    visitorTeamID = (int) Double.parseDouble(visitorTeamID_);
                } catch (Exception ew) {
                    try {
                        localTeamID = (int) Float.parseFloat(localTeamID_);
                        visitorTeamID = (int) Float.parseFloat(visitorTeamID_);
                    } catch (Exception ignored) {
                        visitorTeamID = null;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        String localActualScore;
        try {
            localActualScore = data.getString("localActualScore");
        } catch (JSONException e) {
            return null;
        }

        int localActualScoreInteger = 0;
        int visitorActualScoreInteger = 0;
        String visitorActualScore;
        boolean visitorScoreExist;
        try {
            visitorActualScore = data.getString("visitorActualScore");
            visitorScoreExist = true;
        } catch (JSONException e) {
            visitorActualScore = "";
            visitorScoreExist = false;
        }

        // Without a visitor score the description stays empty. With one it reads "<local> <n> -
        // <visitor> <m>", or stops after the local score when visitorTeam is missing.
        if (visitorScoreExist) {
            try {
                localActualScoreInteger = Integer.parseInt(localActualScore);
                visitorActualScoreInteger = Integer.parseInt(visitorActualScore);
            } catch (Exception e) {
                try {
                    localActualScoreInteger = (int) Double.parseDouble(localActualScore);
                    visitorActualScoreInteger = (int) Double.parseDouble(visitorActualScore);
                } catch (Exception ew) {
                    try {
                        localActualScoreInteger = (int) Float.parseFloat(localActualScore);
                        visitorActualScoreInteger = (int) Float.parseFloat(visitorActualScore);
                    } catch (Exception ignored) {
                        visitorActualScoreInteger = 0;
                    }
                }
            }

            localTeam = TeamNames.getDisplayName(getApplicationContext(), localTeam, localTeamID);
            String text = "" + localTeam;
            text = text + " " + localActualScoreInteger;
            try {
                String visitorTeam = data.getString("visitorTeam");
                text = text + " - " + TeamNames.getDisplayName(getApplicationContext(), visitorTeam, visitorTeamID);
                description = text + " " + visitorActualScoreInteger;
            } catch (JSONException e) {
                description = text;
            }
        }

        // The scores are read again as plain ints for the test below; a value that does not parse
        // that way keeps the number found above.
        try {
            localActualScoreInteger = Integer.parseInt(localActualScore);
            visitorActualScoreInteger = Integer.parseInt(visitorActualScore);
        } catch (Exception ignored) {
        }

        // A 0-0 payload builds nothing and returns null; 1-0 or more gets a notification.
        if (localActualScoreInteger + visitorActualScoreInteger > 0) {
            Bitmap largeIcon = decodeBitmap(getResources(), R.drawable.ic_launcher, 100, 100);
            Intent activity = new Intent(this, MainActivity.class);
            activity.putExtra("LEFT_GAME", true);
            activity.putExtra("NOTIFICATION", localTeam);
            activity.putExtra("MATCH_ID", matchID);

            // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
            // there. FLAG_ONE_SHOT lets the intent be used once.
            PendingIntent notificationIntent = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{activity},
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{activity},
                    PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(largeIcon)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setContentTitle(title)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/2131623994"))
                    .setContentIntent(notificationIntent)
                    .setAutoCancel(true)
                    .setContentText(description);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from matchID plus both score strings. A repeated push of the same score
            // therefore replaces its notification, while a new score posts another: "m1", "2" and
            // "1" hash the string "m121".
            int number;
            try {
                number = (matchID + localActualScore + visitorActualScore).hashCode();
            } catch (Exception e) {
                try {
                    number = matchID.hashCode();
                } catch (Exception e2) {
                    try {
                        number = localTeam.hashCode();
                    } catch (Exception e3) {
                        number = 5;
                    }
                }
            }
            notification = new NotificationPoster(mNotifyMgr, builder, number);
        }

        return notification;
    }

    /**
     * Due when no date is stored or the stored date has passed. The comments, full and compiled
     * checks follow the same rule with their own keys.
     */
    private boolean isFastRefreshDue(AppDatabase db) {
        Date fastDatetime = db.getUrlDate("porra_fast_" + porraId);
        Date currentDatetime = new Date();
        Log.e("Porra", "Next getPorra FAST: " + fastDatetime);
        return fastDatetime == null || currentDatetime.after(fastDatetime);
    }

    /**
     * Reuses the main send path: the reply text is copied into the main box and the send button is
     * clicked, so all the main box's checks apply to replies too. A blank reply sends nothing, so
     * the box closes as a cancel does and the next comment carries no ref.
     */
    private void sendCommentResponse() {
        editTextComment.setText(editTextCommentResponse.getText());
        buttonSendComment.callOnClick();
        // callOnClick has cleared the main box but not the reply box. A non-blank reply only hides
        // the box and keeps pendingReplyRef, so the queued send carries it as "ref".
        if (editTextCommentResponse.getText().toString().trim().isEmpty()) {
            hideCommentResponse();
        } else {
            commentResponseLayout.setVisibility(View.GONE);
        }
    }

    private void hideStats() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                matchFragment.hideStats();
            }
        }
    }

    /**
     * A null date makes isFullRefreshDue true, so the next decider run asks for the full porra.
     */
    private void clearPorraCache() {
        new AppDatabase(this).saveUrlDate("porra_" + porraId, null);
    }

    private void applyTrollFlag(JSONObject data) {
        porraAdapter.applyTrollFlag(data);
    }

    /**
     * The checks run in order. The click sound plays before the debounce. A blocked user gets the
     * dialog whatever was typed, an empty box only drops the keyboard, text over maxCommentLength
     * gets a toast, and blank text is cleared with a toast. Only then is the single-flight gate
     * tested; while a send runs, a tap does nothing and the text stays in the box.
     */
    private void setupSendButton() {
        buttonSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                String comment = editTextComment.getText().toString();

                if (shouldBlockTrollComment) {
                    showBlockedUserMessage();
                    return;
                }
                if (comment.length() > 0) {

                    if (comment.length() <= maxCommentLength) {

                        if (!comment.isEmpty() && !comment.trim().isEmpty()) {

                            if (comments100Allowed) {
                                comments100Allowed = false;

                                // The text is read from the box here because the box is cleared
                                // just below, after sendComment has taken it.
                                sendComment(editTextComment.getText().toString());

                                hideSystemUi();
                                hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
                                editTextComment.clearFocus();
                                editTextComment.setText("");
                            }

                        } else {

                            Toast.makeText(getApplicationContext(), getString(R.string.error_empty), Toast.LENGTH_SHORT).show();

                            editTextComment.setText("");
                            editTextComment.clearFocus();
                            hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));

                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.lessThan44Chars), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
                    editTextComment.clearFocus();
                }
            }
        });
    }

    private boolean isMatchLoaded() {
        boolean isLoaded = false;
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                isLoaded = matchFragment.isLoaded();
            }
        }
        return isLoaded;
    }

    /**
     * Every page change closes the keyboard and restores immersive mode. Page 1 shows the comment
     * bar, turns chat auto-scroll on and restarts the chat page. Page 0 stops the chat page if it
     * was auto-scrolling, brings the comment bar back and shows the unread badge when comments are
     * waiting.
     */
    private void setupPageListener() {

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                notifyPageSelected(position);
                hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
                editTextComment.clearFocus();
                hideSystemUi();
                if (position != 0) {
                    if (position == 1) {
                        quizzCommentLayout.setVisibility(View.VISIBLE);
                        setMatchAutoScroll(true);
                        if (porraAdapter != null) {
                            porraAdapter.restartSecondPage();
                        }
                        // In a women's league the allowed swipe direction is switched with the
                        // page.
                        if (womenLeague) {
                            viewPager.setAllowedSwipeDirection(AppConstants.SideFilter.left);
                        }
                    }
                } else {
                    if (isAutoScrollEnabled()) {
                        stopSecondPage();
                    }
                    setMatchAutoScroll(false);
                    showQuizzComment();
                    if (womenLeague) {
                        viewPager.setAllowedSwipeDirection(AppConstants.SideFilter.right);
                    }
                    if (commentPendingNumber > 0) {
                        pendingCommentsText.setVisibility(View.VISIBLE);
                    } else {
                        pendingCommentsText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * The prize may be null when loadInitialData finds none; the adapter receives it as it is.
     */
    private void applyPrize(Integer prize) {
        porraAdapter.setPrize(prize);
    }

    /**
     * The adapter gets the raw names. The display names kept here go to the stats screen and to
     * the chat's goal list. Callers pass ids of -1 when the ids did not parse.
     */
    private void setTeamNames(String localTeamName, String visitorTeamName, Integer localTeamID, Integer visitorTeamID) {
        porraAdapter.setFirstPageRange(localTeamName, visitorTeamName, localTeamID, visitorTeamID);
        localDisplayName = TeamNames.getDisplayName(this, localTeamName, localTeamID);
        visitorDisplayName = TeamNames.getDisplayName(this, visitorTeamName, visitorTeamID);
    }

    /**
     * Writes {"local": n, "visitor": m} under the key, replacing any entry already there. A null
     * stat leaves the JSON unchanged.
     */
    private void putStatIfNotNull(JSONObject json, String key, MatchStat stat) {
        if (stat != null) {
            try {
                JSONObject statObj = new JSONObject();
                statObj.put("local", stat.getLocal());
                statObj.put("visitor", stat.getVisitor());
                json.put(key, statObj);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Pushes the next full fetch and the next compiled fetch forward by adding the configured
     * delays to now, as seconds. A "repCallPorraSuperSlow" value of 300 keeps isFullRefreshDue
     * false for the next 300 s.
     */
    private void scheduleSuperSlowRefresh(AppDatabase db) {
        Date currentDatetime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDatetime);
        cal.add(Calendar.SECOND, db.getCallDelayMinutes("repCallPorraSuperSlow"));
        Date superSlowDatetime = cal.getTime();
        db.saveUrlDate("porra_" + porraId, superSlowDatetime);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(currentDatetime);
        cal2.add(Calendar.SECOND, db.getCallDelayMinutes("repCallPorraCompiled"));
        Date compiledDatetime = cal2.getTime();
        db.saveUrlDate("porra_compiled_" + porraId, compiledDatetime);
    }

    private void loadSecondPage(JSONObject data, boolean textBadge, boolean animBadge, boolean shouldNotify, boolean animateTeams, boolean loadSelfie) {
        porraAdapter.loadSecondPageData(data, textBadge, animBadge, shouldNotify, animateTeams, loadSelfie);
    }

    private void finishSecondPage() {
        porraAdapter.finishSecondPage();
    }

    /**
     * Pushes the next comments fetch forward, and the compiled fetch with it, so a comments poll
     * also postpones the decider's reset path.
     */
    private void scheduleCommentsRefresh(AppDatabase db) {
        Date currentDatetime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDatetime);
        cal.add(Calendar.SECOND, db.getCallDelayMinutes("repCallPorraComments"));
        Date commentsDatetime = cal.getTime();
        db.saveUrlDate("porra_comments_" + porraId, commentsDatetime);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(currentDatetime);
        cal2.add(Calendar.SECOND, db.getCallDelayMinutes("repCallPorraCompiled"));
        Date compiledDatetime = cal2.getTime();
        db.saveUrlDate("porra_compiled_" + porraId, compiledDatetime);
    }

    private void applyDuelDrawn(JSONObject data) {
        porraAdapter.showFirstPageData(data);
    }

    private void configureFirstPage(boolean apiStarted, boolean dataChanged, boolean isServerSync, boolean allowPrefetch) {
        porraAdapter.configureFirstPage(apiStarted, dataChanged, isServerSync, allowPrefetch);
    }

    /**
     * Pushes the next fast fetch forward by "repCallPorraFast" seconds.
     */
    private void scheduleFastRefresh(AppDatabase db) {
        Date currentDatetime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDatetime);
        cal.add(Calendar.SECOND, db.getCallDelayMinutes("repCallPorraFast"));
        Date fastDatetime = cal.getTime();
        db.saveUrlDate("porra_fast_" + porraId, fastDatetime);
    }

    private void applyDuelStarted(JSONObject data) {
        porraAdapter.setFirstPageData(data);
    }

    /**
     * Applies a full response. State comes before scores, because applyScores and updateTitles
     * read started and ended. Participants and change logs come before the comments and the page
     * binding. The prize and winners popups come last, once the data they show is in place.
     */
    private void applyPorraData(JSONObject data, AppDatabase db, boolean isFirstLoad) {
        try {
            showRateAppPopup = data.getBoolean("rateAppPopup");
        } catch (JSONException e) {
            showRateAppPopup = false;
        }
        // On a first load the team ids come from porraJSON, which fetchPorra has just set to this
        // same response.
        if (isFirstLoad) {
            try {
                localTeamId = porraJSON.getString("localID");
                visitorTeamId = porraJSON.getString("visitorID");
            } catch (JSONException ignored) {
            }
            try {
                localName = data.getString("localName");
                visitorName = data.getString("visitorName");

                try {
                    setTeamNames(localName, visitorName, Integer.parseInt(localTeamId), Integer.parseInt(visitorTeamId));
                } catch (Exception e) {
                    setTeamNames(localName, visitorName, -1, -1);
                }
            } catch (JSONException ignored) {
            }
        }
        parseFlags(data);
        try {
            uniqueWinnerCalculated = data.getBoolean("uniqueWinnerCalculated");
        } catch (JSONException e) {
            uniqueWinnerCalculated = false;
        }
        // A missing porraState, date or matchState skips applyState, so started and ended keep
        // their earlier values.
        try {
            porraState = data.getString("porraState");
            porraDate = data.getString("date");
            try {
                startTime = data.getString("startTime");
            } catch (JSONException e) {
                startTime = "";
            }
            matchState = data.getInt("matchState");
            Log.e("Porra", "MatchState: " + matchState);
            applyState();
        } catch (JSONException ignored) {
        }

        // cond true takes the server's scores without the intent minima and writes them into
        // porraJSON.
        applyScores(data, started || startedFromNotification, true);
        parsePrize(data);
        parseScoreChanges(data);
        parseLineups(data);
        parseStats(data);
        parseSubstitutions(data);

        try {
            unclaimedPrizeAvailable = data.getBoolean("unclaimedPrizeAvailable");
        } catch (JSONException e) {
            unclaimedPrizeAvailable = false;
        }

        try {
            emailFaltaResultado = data.getString("email");
        } catch (JSONException e) {
            emailFaltaResultado = null;
        }

        parsePrize(data);

        try {
            showShareAppPopup = data.getBoolean("shareAppPopup");
        } catch (JSONException e) {
            showShareAppPopup = false;
        }

        try {
            uniqueWinner = data.getBoolean("uniqueWinner");
        } catch (JSONException e) {
            uniqueWinner = false;
        }

        parseUniqueWinners(data);

        // The waiting duel is reset and read again from each response; no "userWaitingDuel" object
        // means no duel is waiting.
        userWaitingDuelJSON = null;
        userIDWaitingDuel = null;
        try {
            userWaitingDuelJSON = data.getJSONObject("userWaitingDuel");

            userIDWaitingDuel = userWaitingDuelJSON.getString("userID");

            try {
                userNickWaitingDuel = userWaitingDuelJSON.getString("nick");
                userImageWaitingDuel = userWaitingDuelJSON.getString("avatar");
            } catch (JSONException ignored) {
            }

            // When the waiting duel is the current user's own, the id is kept but the nick is
            // dropped.
            if (currentUserId.equals(userIDWaitingDuel)) {
                userNickWaitingDuel = null;
            }

        } catch (JSONException e) {
            // With no object, all duel fields are cleared. An object without userID fails the same
            // read again here and is cleared too.
            if (userWaitingDuelJSON == null) {
                userWaitingDuelJSON = null;
                userIDWaitingDuel = null;
                userNickWaitingDuel = null;
            } else {
                try {
                    userIDWaitingDuel = userWaitingDuelJSON.getString("userID");

                    if (currentUserId.equals(userIDWaitingDuel)) {
                        userNickWaitingDuel = null;
                    }
                } catch (JSONException e_) {
                    userWaitingDuelJSON = null;
                    userIDWaitingDuel = null;
                    userNickWaitingDuel = null;
                }
            }
        }

        // Dates before goals and cards. Goals and cards are compared with the stored lists and
        // pushed to the pages only when their counts changed.
        parseDates(data);
        parseGoalsAndCards(data, isFirstLoad, false);
        applyCompilationAndChanges(data, db);
        applyComments(data, db);
        cancelSecondPage();
        bindScenarioData(data, db);

        // computePageState both validates the first page and returns a code. Above 60, the full
        // and compiled fetches are both pushed out by "repCallPorraLast" seconds.
        if (computePageState() > 60) {
            scheduleCompiledRefresh(db);
        }

        // While the screen is on local pause the prize popup is not shown; prizeDataUpdated
        // records that the check is still owed.
        if (!localPause) {
            Log.e("Prize", "Check Popup Prize First");
            showPrizeIfDue();
        } else {
            Log.e("Prize", "Is on local pause");
            prizeDataUpdated = true;
        }
        // The winners popup opens once per screen, after the porra has ended and its winners are
        // calculated.
        showWinnersIfDue();
    }

    /**
     * Writes the fast key with the "repCallPorraLast" delay, so after the end the fast poll uses
     * that spacing.
     */
    private void scheduleLastRefresh(AppDatabase db) {
        Date currentDatetime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDatetime);
        cal.add(Calendar.SECOND, db.getCallDelayMinutes("repCallPorraLast"));
        Date fastDatetime = cal.getTime();
        db.saveUrlDate("porra_fast_" + porraId, fastDatetime);
    }

    private void applyDuelWon(JSONObject data) {
        porraAdapter.setSecondPageData(data);
    }

    private void applyPorraComments(JSONObject data, AppDatabase db) {
        applyComments(data, db);
    }

    /**
     * Sets the full and compiled due dates to the same time, "repCallPorraLast" seconds ahead.
     */
    private void scheduleCompiledRefresh(AppDatabase db) {
        Date currentDatetime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDatetime);
        cal.add(Calendar.SECOND, db.getCallDelayMinutes("repCallPorraLast"));
        Date compiledDatetime = cal.getTime();
        db.saveUrlDate("porra_" + porraId, compiledDatetime);
        db.saveUrlDate("porra_compiled_" + porraId, compiledDatetime);
    }

    /**
     * Applies a fast response: state, flags, start time, scores, prize, dates, goals, cards,
     * lineups, stats and substitutions. State and start time are written into porraJSON. A missing
     * porraState or matchState skips all of it, but the first page is still configured.
     */
    private void applyPorraFast(JSONObject data, AppDatabase db) {
        try {
            porraState = data.getString("porraState");
            matchState = data.getInt("matchState");
            if (porraJSON != null) {
                porraJSON.put("porraState", porraState);
                porraJSON.put("matchState", matchState);
            }
            parseFlags(data);
            try {
                startTime = data.getString("startTime");
                if (porraJSON != null) {
                    porraJSON.put("startTime", startTime);
                }
            } catch (JSONException ignored) {
            }
            // Catches the transition. When this response is the first to report the end, the fast
            // poll moves to the "last" delay and the cache is cleared, so the next decider run
            // fetches the full porra.
            boolean wasEnded = ended;
            applyState();
            if (!wasEnded && ended) {
                // Match just ended: schedule the last refresh and force a full fetch
                scheduleLastRefresh(db);
                clearPorraCache();
            }
            computePageState();
            applyScores(data, started || startedFromNotification, true);
            parsePrize(data);
            parseDates(data);
            // firstResume serves as the first-load flag; it is true only until the first onResume
            // has run.
            parseGoalsAndCards(data, firstResume, false);
            parseLineups(data);
            parseStats(data);
            parseSubstitutions(data);
            cancelSecondPage();
        } catch (JSONException ignored) {
        }
        // Runs even when the response was incomplete, so the first page reflects whatever was
        // applied.
        configureFirstPage(started, dataChanged, true, false);
    }

    /**
     * Loads each comment of the change log into the chat. Without "dataIndexComments" or
     * "changesComments" the cursor falls back to the stored one. finishSecondPage runs in both
     * cases.
     */
    private void applyComments(JSONObject data, AppDatabase db) {
        try {
            dataIndexComments = data.getInt("dataIndexComments");
            JSONArray commentsChanges = data.getJSONArray("changesComments");

            int numComments = commentsChanges.length();
            for (int i = 0; i < numComments; i++) {
                loadSecondPage(commentsChanges.getJSONObject(i), true, false, false, false, false);
            }
            Log.e("Comments", "Comments from SV: " + commentsChanges.toString());

        } catch (JSONException ignored) {
            dataIndexComments = db.getGlobalPorraIndex(porraId, "dataIndexComments");
        }
        finishSecondPage();
    }

    private void applyUserLike(JSONObject data) {
        porraAdapter.showScenarioDetails(data);
    }

    /**
     * Marks each followed id true. A missing or malformed extra is caught and leaves the map as it
     * was, created empty when needed.
     */
    private void readFollowers(Intent intent) {
        if (followedUsers == null) {
            followedUsers = new HashMap<String, Boolean>();
        }
        try {
            new JSONArray(intent.getStringExtra("followers"));
        } catch (Exception e) {
            // ignore
        }

        try {
            JSONArray followingJSON = new JSONArray(intent.getStringExtra("following"));
            int followingSize = followingJSON.length();

            for (int i = 0; i < followingSize; i++) {
                String followingId = followingJSON.getString(i);
                followedUsers.put(followingId, Boolean.TRUE);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Adds a participant with the current scores. addParticipantFast below replaces an existing
     * entry instead, which is how compilation data is applied.
     */
    private void addParticipant(JSONObject participant) {
        if (porraAdapter != null) {
            porraAdapter.addItemAt(participant, localActualScore, visitorActualScore, started, localScoreHalf, visitorScoreHalf);
        }
    }

    private void addParticipantFast(JSONObject participant) {
        if (porraAdapter != null) {
            porraAdapter.replaceItemAt(participant, localActualScore, visitorActualScore, started, localScoreHalf, visitorScoreHalf);
        }
    }

    /**
     * Lineups go to the adapter together with the intent's availability flag.
     */
    private void parseLineups(JSONObject data) {
        Log.e("Lineups", "ParseLineups)");
        try {
            JSONObject lineupsJSON = data.getJSONObject("lineups");
            if (porraAdapter != null) {
                porraAdapter.setLineups(lineupsJSON, lineupAvailable);
            }
        } catch (Exception e) {
            Log.e("Lineups", "Exception");
            // The caller said a lineup exists but the response has none, so the full and compiled
            // due dates are expired and the next decider run asks for them.
            if (lineupAvailable) {
                Log.e("Lineups", "LineupAvailableMainMenu not in porra (parseLineups)");
                expirePorraCache(null);
            }
        }
    }

    /**
     * cond false is for cached or intent data: scores below the intent minima are raised to them,
     * and porraJSON is left alone. cond true is for server data: scores are taken as sent and
     * written into porraJSON. A missing localActualScore also skips the visitor score, since both
     * sit in one try.
     */
    private void applyScores(JSONObject data, boolean started, boolean cond) {

        int localActualScoreOld = localActualScore;
        int visitorActualScoreOld = visitorActualScore;
        int localScoreHalfOld = localScoreHalf;
        int visitorScoreHalfOld = visitorScoreHalf;

        try {
            localActualScore = data.getInt("localActualScore");
            if (localActualScore < localScoreMin && !cond) {
                localActualScore = localScoreMin;
            }

            visitorActualScore = data.getInt("visitorActualScore");
            if (visitorActualScore < visitorScoreMin && !cond) {
                visitorActualScore = visitorScoreMin;
            }

            if (cond && porraJSON != null) {
                porraJSON.put("localActualScore", localActualScore);
                porraJSON.put("visitorActualScore", visitorActualScore);
            }

        } catch (JSONException ignored) {
        }

        try {
            localScoreHalf = data.getInt("localScoreHalf");
            visitorScoreHalf = data.getInt("visitorScoreHalf");

            if (cond && porraJSON != null) {
                porraJSON.put("localScoreHalf", localScoreHalf);
                porraJSON.put("visitorScoreHalf", visitorScoreHalf);
            }

        } catch (Exception ignored) {
        }

        // Sticky OR: a change in any of the four values sets dataChanged, and nothing here clears
        // it.
        dataChanged = dataChanged || (localActualScoreOld != localActualScore || visitorActualScoreOld != visitorActualScore || localScoreHalfOld != localScoreHalf || visitorScoreHalf != visitorScoreHalfOld);
        porraAdapter.setScores(localActualScore, visitorActualScore, started, localScoreHalf, visitorScoreHalf);
    }

    /**
     * Opened for result code 71, which needs no handling in onActivityResult.
     */
    private void showPorraHelpPopup() {
        Intent intentPopup = new Intent(getApplicationContext(), ConfirmLightBluePopupActivity.class);
        intentPopup.putExtra("ONLY_ACCEPT", true);
        String textCopy = getString(R.string.new_popup_help_porra_2);
        intentPopup.putExtra("text", textCopy);
        intentPopup.putExtra("porra", true);
        intentPopup.putExtra("arrows", true);
        dismissPopups();
        startActivityForResult(intentPopup, 71);
    }

    /**
     * Each absent flag reads as FALSE, so a response without the flags clears earlier values.
     */
    private void parseFlags(JSONObject data) {
        try {
            matchCanceled = data.getBoolean("matchCanceled");
        } catch (JSONException e) {
            matchCanceled = Boolean.FALSE;
        }
        try {
            matchPostponed = data.getBoolean("matchPostponed");
        } catch (JSONException e) {
            matchPostponed = Boolean.FALSE;
        }

        try {
            hasToUpdateDate = data.getBoolean("hasToUpdateDate");
        } catch (JSONException e) {
            hasToUpdateDate = Boolean.FALSE;
        }
    }

    /**
     * Its result (47) opens the prize popup. The flag set first switches later tutorial calls to
     * the help popup.
     */
    private void showPrematchAnimationPopup() {
        prematchPopupShown = true;
        Intent intentPopup = new Intent(getApplicationContext(), ConfirmLightBluePopupActivity.class);
        intentPopup.putExtra("ONLY_ACCEPT", true);
        String textCopy = getString(R.string.popup_anim_prematch_1);
        intentPopup.putExtra("title", textCopy);
        textCopy = getString(R.string.popup_anim_prematch_2);
        intentPopup.putExtra("text", textCopy);
        textCopy = getString(R.string.popup_anim_prematch_3);
        intentPopup.putExtra("textExtra", textCopy);
        textCopy = getString(R.string.popup_anim_prematch_4);
        intentPopup.putExtra("text2", textCopy);
        intentPopup.putExtra("animation", true);
        intentPopup.putExtra("animationExit", true);
        dismissPopups();
        startActivityForResult(intentPopup, 47);
    }

    /**
     * Absent fields keep the previous dates.
     */
    private void parseDates(JSONObject data) {
        dateStartFirst = parseDate(data, "dateStartFirst", dateStartFirst);
        dateStartSecond = parseDate(data, "dateStartSecond", dateStartSecond);

        dateStartOvertimeFirst = parseDate(data, "dateStartOvertimeFirst", dateStartOvertimeFirst);
        dateStartOvertimeSecond = parseDate(data, "dateStartOvertimeSecond", dateStartOvertimeSecond);
    }

    /**
     * "compilationData" is a JSON object sent as a string, so it is parsed a second time here.
     * Each participant in it replaces the adapter's entry, and a parse error stops the loop at
     * that point.
     */
    private void applyCompilationData(JSONObject data, final AppDatabase db) {

        try {
            String compilationString = data.getString("compilationData");
            JSONObject compilationJSON = new JSONObject(compilationString);
            JSONArray participants = compilationJSON.getJSONArray("participants");
            int participantsNumber = participants.length();

            for (int i = 0; i < participantsNumber; i++) {
                JSONObject userJSON = participants.getJSONObject(i);
                addParticipantFast(userJSON);
            }

        } catch (JSONException ignored) {
        }
    }

    /**
     * Parses and applies the prize value from server response.
     */
    private void parsePrize(JSONObject data) {
        try {
            prizeValue = data.getString("prize");
        } catch (JSONException e) {
            // ignore
        }
        // prizeValue keeps its earlier value when this response lacks "prize", so the adapter gets
        // the last known prize again.
        if (prizeValue != null) {
            applyPrize(Integer.parseInt(prizeValue));
        }
    }

    /**
     * Sends one request per run, and the responses chain further. Example: with a users cursor of
     * 12, the match not ended and the compiled date not yet reached, it fetches fast if due, else
     * comments if due, else full if due, else nothing. A cursor of -1, or a passed compiled date
     * before the end, takes the reset path.
     */
    private void runPorraDecider() {
        Log.e("Lineups", "GetPorraDecider Called");
        AppDatabase db = new AppDatabase(getApplicationContext());

        // After the end, the compiled date no longer forces a reset.
        if (dataIndexUsers >= 0 && (ended || !isCompiledRefreshDue(db))) {
            if (isFastRefreshDue(db)) {
                Log.e("Porra", "getPorraFast");
                fetchPorraFast(db);

            } else if (isCommentsRefreshDue(db)) {
                Log.e("Porra", "getPorraComments");
                fetchPorraComments(db);

            } else if (isFullRefreshDue(db)) {
                Log.e("Porra", "getPorra");
                fetchRequested = true;
                fetchPorra(true, false);
            }

        } else {
            // Reset: the users cursor restarts at 0 and the full fetch uses the compiled URL,
            // pausing the first page before applying the answer.
            Log.e("Porra", "getPorraReset");
            dataIndexUsers = 0;
            fetchRequested = true;
            resetRequired = true;
            fetchPorra(true, false);
        }

        // Re-armed on every run, whatever was requested, so polling continues at deciderDelay.
        scheduleDecider();
    }

    private void parseScoreChanges(JSONObject data) {
        try {
            int scoreChangesRemaining = data.getInt("scoreChangesRemaining");
            if (porraAdapter != null) {
                porraAdapter.setScoreChangesRemaining(scoreChangesRemaining);
            }
        } catch (JSONException ignored) {
        }
    }

    private void applyTrollBlockUser(JSONObject data) {
        porraAdapter.applyTrollBlockUser(data);
    }

    /**
     * Keeps defaultValue when the field is missing; a present field is passed to
     * DateUtils2.parseDate as it is.
     */
    private Date parseDate(JSONObject data, String fieldName, Date defaultValue) {
        Date d = defaultValue;
        try {
            d = DateUtils2.parseDate(data.getString(fieldName));
        } catch (JSONException e) {
            // ignore
        }
        return d;
    }

    private void openScenario() {
        porraAdapter.openScenario(this);
    }

    /**
     * Clearing the ref makes the next main-box comment a plain one.
     */
    private void hideCommentResponse() {
        commentResponseLayout.setVisibility(View.GONE);
        pendingReplyRef = null;
        editTextCommentResponse.setText("");
    }

    /**
     * Maps the server state to started and ended. For "EnCurso" and "Proxima" the end comes only
     * from the intent's flag; when it is set, the cache is cleared once so the next decider run
     * fetches the final porra. Unknown states count as neither started nor ended.
     */
    private void applyState() {
        switch (porraState) {
            case "EnCurso":
                started = true;
                ended = endedFromNotification;
                if (ended && !fetchRequested) {
                    fetchRequested = true;
                    clearPorraCache();
                }
                break;
            case "Finalizada":
                started = true;
                ended = true;
                break;
            case "Proxima":
                started = false;
                ended = endedFromNotification;
                if (ended && !fetchRequested) {
                    fetchRequested = true;
                    clearPorraCache();
                }
                break;
            default: // Don't know yet
                started = false;
                ended = false;
                break;
        }
        updateTitles();
        Log.e("Porra", "ParseState: (started = " + started + ") / (ended = " + ended + ")");
    }

    private void showCommentResponse() {
        commentResponseLayout.setVisibility(View.VISIBLE);
    }

    private void applyBetChange(JSONObject data) {
        porraAdapter.refreshScenario(data);
    }

    /**
     * A missing array keeps the previous substitutions.
     */
    private void parseSubstitutions(JSONObject data) {
        try {
            substitutionsData = data.getJSONArray("substitutions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void cancelSecondPage() {
        porraAdapter.cancelSecondPage();
    }

    private void applyDuelPointsChange(JSONObject data) {
        porraAdapter.removeScenario(data);
    }

    /**
     * Delegates to the adapter with the current state and returns its code, which applyPorraData
     * compares with 60.
     */
    private int computePageState() {
        AppDatabase db = new AppDatabase(this);
        return porraAdapter.validateFirstPage(db, matchState, porraState, porraDate, startTime, porraId, matchID, groupName);
    }

    private void applyScoreChange(JSONObject data) {
        porraAdapter.updateItemAt(data, localActualScore, visitorActualScore, started, localScoreHalf, visitorScoreHalf);
    }

    /**
     * Finds the current user in the winners list and takes that entry's prize, stopping at the
     * first match. It can only set uniqueWinner to true; the false case comes from the
     * "uniqueWinner" read made before it.
     */
    private void parseUniqueWinners(JSONObject data) {
        try {
            uniqueWinnerList = data.getJSONArray("uniqueWinnerList");
            int arraySize = uniqueWinnerList.length();
            boolean found = false;
            for (int i = 0; i < arraySize && !found; i++) {
                JSONObject entry = uniqueWinnerList.getJSONObject(i);
                if (entry.getString("userID").equals(currentUserId)) {
                    uniqueWinnerPrize = entry.getDouble("prize");
                    uniqueWinner = true;
                    found = true;
                }
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    private void applyTrollSpamComment(JSONObject data) {
        porraAdapter.applyTrollSpamComment(data);
    }

    private void applyStatsChange(JSONObject data) {
        porraAdapter.clearScenario(data);
    }

    /**
     * Compilation first, then the change log on top of it; then the first page is configured with
     * prefetch allowed.
     */
    private void applyCompilationAndChanges(JSONObject data, AppDatabase db) {
        if (data.has("compilationData")) {
            applyCompilationData(data, db);
        }
        applyUserChanges(data, db);
        configureFirstPage(started, dataChanged, true, true);
    }

    private void bindScenarioData(JSONObject porraDataJSON, AppDatabase db) {
        if (porraAdapter != null) {
            porraAdapter.bindFirstPageData(porraDataJSON, db);
        }
    }

    /**
     * porraID, matchID, porraState, date, matchState, localName and visitorName are required. A
     * missing one ends the parsing early, but the state is still saved, the first page configured
     * and the decider started.
     */
    private void loadInitialData(final JSONObject data) {
        // Posted, so the parsing runs in a later main-thread pass rather than inside the caller.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                AppDatabase db = new AppDatabase(EscenarioPrincipalGlobalActivity.this);
                try {
                    Log.e("Porra", "------------------------------");
                    Log.e("Porra", "Recover data initial: " + String.valueOf(data));
                    porraId = data.getString("porraID");
                    try {
                        localTeamId = porraJSON.getString("localID");
                        visitorTeamId = porraJSON.getString("visitorID");
                    } catch (JSONException ignored) {
                    }
                    // The stored cursors decide below whether server data is applied as a full
                    // response or the cached lists are replayed.
                    dataIndexUsers = db.getGlobalPorraIndex(porraId, "dataIndexUsers");
                    dataIndexComments = db.getGlobalPorraIndex(porraId, "dataIndexComments");
                    dataIndexNews = db.getGlobalPorraIndex(porraId, "dataIndexNews");
                    matchID = data.getString("matchID");
                    porraState = data.getString("porraState");
                    porraDate = data.getString("date");
                    try {
                        startTime = data.getString("startTime");
                    } catch (JSONException e) {
                        startTime = "";
                    }
                    if (porraState.equals("Finalizada")) {
                        uniqueWinnerCalculated = false;
                        try {
                            uniqueWinnerCalculated = data.getBoolean("uniqueWinnerCalculated");
                        } catch (JSONException e) {
                            uniqueWinnerCalculated = false;
                        }
                    }
                    matchState = data.getInt("matchState");
                    applyState();
                    computePageState();
                    parseDates(data);
                    try {
                        localActualScore = data.getInt("localActualScore");
                    } catch (JSONException ignored) {
                    }
                    // Raised to the intent minimum and marked as changed, so the first page is
                    // refreshed with it.
                    if (localActualScore < localScoreMin) {
                        dataChanged = true;
                        localActualScore = localScoreMin;
                    }
                    try {
                        visitorActualScore = data.getInt("visitorActualScore");
                    } catch (JSONException ignored) {
                    }
                    if (visitorActualScore < visitorScoreMin) {
                        dataChanged = true;
                        visitorActualScore = visitorScoreMin;
                    }
                    try {
                        localScoreHalf = data.getInt("localScoreHalf");
                        visitorScoreHalf = data.getInt("visitorScoreHalf");
                    } catch (Exception ignored) {
                    }

                    // cond false repeats the floor and keeps porraJSON as it is.
                    applyScores(data, started || startedFromNotification, false);
                    parsePrize(data);
                    parseScoreChanges(data);
                    parseLineups(data);
                    parseStats(data);
                    parseSubstitutions(data);
                    localName = data.getString("localName");
                    visitorName = data.getString("visitorName");
                    try {
                        category = data.getString("category");
                    } catch (JSONException e) {
                        category = "";
                    }
                    try {
                        categoryId = data.getString("categoryID");
                    } catch (JSONException e) {
                        categoryId = "";
                    }
                    try {
                        league = data.getString("league");
                    } catch (JSONException e) {
                        league = "";
                    }
                    // A league whose name contains "women", in any case, fixes the swipe direction
                    // and starts on page 0.
                    if (league.toLowerCase().contains("women")) {
                        womenLeague = true;
                        viewPager.setAllowedSwipeDirection(AppConstants.SideFilter.right);
                        viewPager.setCurrentItem(0);
                    }

                    try {
                        setTeamNames(localName, visitorName, Integer.parseInt(localTeamId), Integer.parseInt(visitorTeamId));
                    } catch (Exception e) {
                        setTeamNames(localName, visitorName, -1, -1);
                    }

                    Integer prize = null;
                    try {
                        prize = data.getInt("prize");
                    } catch (JSONException ignored) {
                    }
                    applyPrize(prize);
                    try {
                        String group = data.getString("groupName");
                        if (group != null && !group.equals("")) {
                            groupName = group;
                        }
                    } catch (JSONException ignored) {
                    }
                    updateTitles();
                    // The first pass only hands goals and cards to the adapter. The pass after the
                    // participants compares the counts and refreshes the lists.
                    parseGoalsAndCards(data, true, true);
                    // Server data with no stored users cursor is applied as a full response and
                    // the poll dates are pushed forward. Otherwise participants and comments are
                    // replayed from AppDatabase, and the decider run below brings them up to date.
                    if (fromServer && dataIndexUsers < 0) {
                        applyPorraData(data, db, true);
                        scheduleSuperSlowRefresh(db);
                        scheduleFastRefresh(db);
                        scheduleCommentsRefresh(db);
                    } else {
                        Log.e("Porra", "CheckPorra timing Retrieving parts = " + new Date());
                        loadParticipantsFromDb(db);
                        loadCommentsFromDb(db);
                    }
                    parseGoalsAndCards(data, true, false);
                    cancelSecondPage();
                } catch (JSONException ignored) {
                }
                Log.e("Porra", "CheckPorra timing Saving Data = " + new Date());
                // Saved even when the parsing stopped early, so the cache matches the cursors read
                // above.
                saveState();
                Log.e("Porra", "CheckPorra timing Ordering Parts = " + new Date());
                configureFirstPage(started, dataChanged, false, false);
                // After the end, a stored pending result for this porra opens the scenario view.
                if (hasPendingResult(porraId)) {
                    openScenario();
                }
                Log.e("Porra", "CheckPorra timing Done = " + new Date());
                // Data from the cache or intent is followed by a decider pass after 500 ms to
                // bring it up to date. Server data already went through applyPorraData, so the
                // decider is only armed, as a resume does once the match is loaded.
                if (!fromServer) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Porra", "CheckPorra timing getPorraDecider = " + new Date());
                            runPorraDecider();
                        }
                    }, 500L);
                } else {
                    scheduleDecider();
                }
            }
        });
    }

    // Scrolls the goal text from right to left through the animation panel
    private void startGoalTextScroll(String text) {
        // Example: with the text at x 100, a mask 300 wide and text 500 wide, the scroll runs
        // linearly from 400 to -400 over 9 s, and then hideGoalAnimation closes the panel.
        goalAnimationText.setVisibility(View.INVISIBLE);
        goalAnimationScroll.setVisibility(View.VISIBLE);
        goalTextStartX = goalAnimationText.getX();
        float endX = goalAnimationText.getX() - goalAnimationText.getWidth();
        goalAnimationMask.setVisibility(View.VISIBLE);
        goalAnimationText.setX(goalTextStartX + goalAnimationMask.getWidth());
        ValueAnimator animator = ValueAnimator.ofFloat(goalAnimationText.getX(), endX);
        animator.setInterpolator(new LinearInterpolator());
        goalAnimationText.setVisibility(View.VISIBLE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float floatValue = (Float) animation.getAnimatedValue();
                goalAnimationText.setX(floatValue);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideGoalAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });
        animator.setDuration(9000);
        animator.start();
    }

    private void showStats() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                matchFragment.showStats();
            }
        }
    }

    private void applyUserLeave(JSONObject data) {
        porraAdapter.applyFirstPageChanges(data);
    }

    /**
     * Records the follow locally and in the match page.
     */
    private void followUser(String userId) {
        followedUsers.put(userId, Boolean.TRUE);
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                matchFragment.followUser(userId);
            }
        }
    }

    /**
     * A count of 1 or less means the video has not played; storing 2 keeps it from playing again.
     */
    private void showTutorialIfNeeded() {
        AppDatabase db = new AppDatabase(this);
        if (db.getTrick("prematchTutorial") <= 1) {
            db.saveTrickCount(2, "prematchTutorial");
            Intent intent = new Intent(this, TutorialVideoPopupActivity.class);
            intent.putExtra("searchedVideo", "#2");
            intent.putExtra("text", getString(R.string.tutorial_popup_match_pre));
            startActivity(intent);
        }
    }

    /**
     * Called before a reset response is applied.
     */
    private void resetPorraData() {
        if (porraAdapter != null) {
            porraAdapter.pauseFirstPage();
        }
    }

    private void loadCommentsFromDb(AppDatabase db) {
        JSONArray comments = db.getGlobalPorraArray(porraId, "comments");
        int length = comments.length();
        for (int i = 0; i < length; i++) {
            try {
                loadSecondPage((JSONObject) comments.get(i), false, false, false, false, false);
            } catch (JSONException ignored) {
            }
        }
        finishSecondPage();
    }

    /**
     * The ended title overrides the ongoing one. Before kick-off no title is set and the adapter
     * is left alone. The criteria popup is shown at the first title update after the start, and
     * only while it is still pending.
     */
    private void updateTitles() {
        String title;
        if (started) {
            title = getString(R.string.escenario_ongoing);
            if (criteriaHitPending) {
                showCriteriaPopup();
                criteriaHitPending = false;
            }
        } else {
            title = null;
        }
        if (ended) {
            title = getString(R.string.match_ended);
        }
        if (title != null && !title.equals("")) {
            if (porraAdapter != null) {
                porraAdapter.setSecondTitle(title);
                porraAdapter.updateTitleArrows(viewPager.getCurrentItem(), womenLeague);
            }
        }
    }

    // Adds every comment (once per comment id) to the given array: saveGlobalPorra replaces the stored ones
    private void collectCommentsToSave(JSONArray array) {
        if (porraAdapter != null) {
            ArrayList<FeedComment> comments = porraAdapter.getSelectedScenarios();
            if (comments != null) {
                int size = comments.size();
                HashMap<Object, Boolean> added = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    FeedComment comment = comments.get(i);
                    // Keeps the first comment with each id, and marks every saved comment as
                    // saved.
                    if (added.get(comment.getCommentId()) == null) {
                        comment.setSaved(true);
                        array.put(comment.toJson());
                        added.put(comment.getCommentId(), Boolean.TRUE);
                    }
                }
            }
        }
    }

    private void loadParticipantsFromDb(AppDatabase db) {
        JSONArray participants = db.getGlobalPorraArray(porraId, "participants");
        int length = participants.length();
        for (int i = 0; i < length; i++) {
            try {
                addParticipant((JSONObject) participants.get(i));
            } catch (JSONException ignored) {
            }
        }
    }

    private void refreshFollowing() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                matchFragment.refreshFollowing();
            }
        }
    }

    private void collectParticipantsToSave(JSONArray array) {
        if (porraAdapter == null) {
            return;
        }
        ArrayList<PlayerStats> participants = porraAdapter.getAllItems();
        ArrayList<PlayerStats> pendingParticipants = porraAdapter.getVisibleItems();
        if (participants != null) {
            for (int i = 0; i < participants.size(); i++) {
                array.put(participants.get(i).toJson());
            }
        }
        if (pendingParticipants != null) {
            int size = pendingParticipants.size();
            for (int i = 0; i < size; i++) {
                PlayerStats participant = pendingParticipants.get(i);
                array.put(participant.toJson());
                Log.e("SaveData", participant.toString());
            }
        }
    }

    private boolean isFullRefreshDue(AppDatabase db) {
        Date fullDatetime = db.getUrlDate("porra_" + porraId);
        Date currentDatetime = new Date();
        Log.e("Porra", "Next getPorra SLOW: " + fullDatetime);
        return fullDatetime == null || currentDatetime.after(fullDatetime);
    }

    /**
     * Writes participants, comments and the three cursors for this porra, with null for the news
     * list, then stores the document under "porra_<porraId>" when one exists.
     */
    private void saveState() {
        AppDatabase db = new AppDatabase(this);
        JSONArray participants = new JSONArray();
        collectParticipantsToSave(participants);
        JSONArray comments = new JSONArray();
        collectCommentsToSave(comments);
        db.saveGlobalPorra(porraId, dataIndexUsers, participants, dataIndexNews, null, dataIndexComments, comments);
        // Also fixes porraCacheKey, which updateScoreChangesRemaining reads.
        String key = porraCacheKey = "porra_" + porraId;
        if (porraJSON != null) {
            db.saveCall(key, 0, porraJSON.toString());
        }
    }

    /**
     * Each change is a JSON string with "type" and "data"; a malformed entry or an unknown type is
     * skipped. Without "dataIndexUsers" or "changesUsers" the cursor falls back to the stored
     * value.
     */
    private void applyUserChanges(JSONObject data, AppDatabase db) {
        try {
            Log.e("SetPos", "///////////////////////////Parse users Changes from server");
            dataIndexUsers = data.getInt("dataIndexUsers");
            JSONArray changes = data.getJSONArray("changesUsers");

            int numChanges = changes.length();
            for (int i = 0; i < numChanges; i++) {
                String changeString = changes.getString(i);
                try {
                    JSONObject changeJSON = new JSONObject(changeString);
                    String type = (String) changeJSON.get("type");
                    JSONObject changeData = (JSONObject) changeJSON.get("data");

                    switch (type) {
                        case "userJoin":
                            addParticipant(changeData);
                            break;
                        case "userLeave":
                            applyUserLeave(changeData);
                            break;
                        case "userLike":
                            applyUserLike(changeData);
                            break;
                        case "userWonDuel":
                            applyDuelWon(changeData);
                            break;
                        case "userDrawDuel":
                            applyDuelDrawn(changeData);
                            break;
                        case "userStartDuel":
                            applyDuelStarted(changeData);
                            break;
                        case "userChangeScore":
                            applyScoreChange(changeData);
                            break;
                        case "userChangeDuelPoints":
                            applyDuelPointsChange(changeData);
                            break;
                        case "userChangeStats":
                            applyStatsChange(changeData);
                            break;
                        case "userChangeBet":
                            applyBetChange(changeData);
                            break;
                        case "troll_flag_comment":
                            applyTrollFlag(changeData);
                            break;
                        case "troll_spam_comment":
                            applyTrollSpamComment(changeData);
                            break;
                        case "troll_block_user":
                            applyTrollBlockUser(changeData);
                            break;
                        default:
                            break;
                    }

                } catch (JSONException ignored) {
                }
                // The chat page is hidden after each entry, skipped or not.
                porraAdapter.hideSecondPage();
            }

        } catch (JSONException e) {
            dataIndexUsers = db.getGlobalPorraIndex(porraId, "dataIndexUsers");
        }
    }

    private boolean isCommentsRefreshDue(AppDatabase db) {
        Date commentsDatetime = db.getUrlDate("porra_comments_" + porraId);
        Date currentDatetime = new Date();
        Log.e("Porra", "Next getPorra Comments: " + commentsDatetime);
        return commentsDatetime == null || currentDatetime.after(commentsDatetime);
    }

    /**
     * Example with the limits 19, 29 and 50: "ok go" (5) on an empty group gives " ok go" (6),
     * which is below 29, so nothing is sent. Next, "what a game this is tonight" (27, at least 19)
     * gives 27 + 6 + 1 = 34 < 50, so the 34-character group is queued. A 45-character text would
     * instead give 52, so the group and the text are queued separately.
     */
    private void sendComment(String comment) {
        ViewPager pager = viewPager;
        if (pager != null) {
            // Sending switches to the chat page, where the text appears at once.
            pager.setCurrentItem(1);
        }
        if (comment != null && !comment.equals("")) {
            if (textComment == null) {
                textComment = "";
            }
            String compose = comment.toLowerCase();
            // A text that contains, or is contained in, the last accepted one (compared
            // lower-cased) can be refused here with a toast, which reopens the send gate.
            if (lastSentComment != null
                    && (compose.contains(lastSentComment) || lastSentComment.contains(compose))
                    && Math.abs(lastSentComment.length() - textComment.length()) < 4) {
                comments100Allowed = true;
                Toast.makeText(this, R.string.error_send_comment_same, Toast.LENGTH_SHORT).show();
                return;
            }

            String[] storedProfile = new AppDatabase(this).getUserIdAndToken();
            ArrayList<String> commentsQueue = new ArrayList<>();
            boolean composingGroup;

            // Short comments are grouped until they reach a minimum length
            int compositionLength = comment.length();
            if (compositionLength >= minimumInitialLength) {
                if (compositionLength + textComment.length() + 1 < maxCommentLength) {
                    textComment = textComment + " " + comment;
                    Log.e("Comments", "Sending grouped comment: " + textComment);
                    commentsQueue.add(textComment);
                    composingGroup = true;
                } else {
                    Log.e("Comments", "Sending both comment (" + comment + ") and grouped comment (" + textComment + ")");
                    commentsQueue.add(textComment);
                    commentsQueue.add(comment);
                    composingGroup = false;
                }
            } else {
                // A short text always joins the group, and the group is queued only once it
                // reaches minimumLength.
                textComment = textComment + " " + comment;
                if (textComment.length() < minimumLength) {
                    Log.e("Comments", "Grouped comment, not sending it: " + textComment);
                } else {
                    Log.e("Comments", "Sending grouped comment: " + textComment);
                    commentsQueue.add(textComment);
                }
                composingGroup = true;
            }

            // The text is echoed in the chat before the server answers; loadSelfie follows
            // composingGroup.
            try {
                JSONObject dataJSON = new JSONObject();
                dataJSON.put("text", comment);
                String replyRef = pendingReplyRef;
                if (replyRef != null) {
                    dataJSON.put("ref", replyRef);
                }
                dataJSON.put("user", storedProfile[0]);
                loadSecondPage(dataJSON, false, true, true, true, composingGroup);
            } catch (JSONException ignored) {
            }

            // The queue can start with an empty text when the group was empty; sendCommentQueue
            // skips blank texts without a request.
            sendCommentQueue(commentsQueue, storedProfile, AppUrls.getSendCommentUrl() + storedProfile[0] + "/" + storedProfile[1], false);
            return;
        }
        // Only a null or empty comment gets here; the gate opens again because nothing was sent.
        comments100Allowed = true;
    }

    /**
     * Shown when the stored "fromPartidos" count is 1, or when it cannot be read; any other value
     * suppresses it.
     */
    private void showGoalNotification(final JSONObject data) {
        boolean fromPartidos = true;
        try {
            // A missing count makes intValue throw, which is caught, so the notification is still
            // shown.
            if (((Integer) new AppDatabase(getApplicationContext()).getNotificationCounts().get("fromPartidos")).intValue() != 1) {
                fromPartidos = false;
            }
        } catch (Exception e) {
            // ignore
        }
        if (fromPartidos) {
            NotificationPoster goalNotification = buildGoalNotification(data);
            if (goalNotification != null) {
                goalNotification.show();
            }
        }
    }

    private boolean isCompiledRefreshDue(AppDatabase db) {
        Date partsDatetime = db.getUrlDate("porra_compiled_" + porraId);
        Date currentDatetime = new Date();
        Log.e("Porra", "Next getPorra COMPILED: " + partsDatetime);
        return partsDatetime == null || currentDatetime.after(partsDatetime);
    }

    public void stopSecondPage() {
        if (porraAdapter != null) {
            porraAdapter.stopSecondPage();
        }
    }

    public void reloadAdapter() {
        if (porraAdapter != null) {
            porraAdapter.closeFirstPage();
        }
    }

    /**
     * Sticky immersive full screen. It is re-applied after the keyboard closes, after page changes
     * and after sends.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }

    public void setMatchAutoScroll(boolean enabled) {
        if (porraAdapter != null) {
            ChatFragment chatFragment = (ChatFragment) porraAdapter.getItem(1);
            if (chatFragment != null) {
                chatFragment.setAutoScroll(enabled);
                matchAutoScroll = enabled;
            }
        }
    }

    public boolean isAutoScrollEnabled() {
        return matchAutoScroll;
    }

    public Bitmap decodeBitmap(Resources resources, int resId, int width, int height) {
        return BitmapUtils.decodeSampledBitmap(resources, resId, width, height);
    }

    public boolean isCheckPopupPrize() {
        Log.e("Prize", "IsCheckPopupPrize = " + prizeDataUpdated);
        return prizeDataUpdated;
    }

    /**
     * Lets one coming back press be ignored; onBackPressed clears it again.
     */
    public void setIgnoreBackPress(boolean ignore) {
        ignoreBackPress = ignore;
    }

    public JSONArray getCardsData() {
        return cardsData;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setShouldBlockTrollComment(boolean shouldBlockTrollComment) {
        this.shouldBlockTrollComment = shouldBlockTrollComment;
    }

    public String getCategory() {
        return category;
    }

    public boolean isEndedFromNotification() {
        return endedFromNotification;
    }

    public void dismissPopups() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                matchFragment.dismissPopups();
            }
        }
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setOvertimePossible(boolean overtimePossible) {
        this.overtimePossible = overtimePossible;
    }

    public FeedComment findFeedComment(String commentId) {
        if (porraAdapter != null) {
            ChatFragment chatFragment = (ChatFragment) porraAdapter.getItem(1);
            if (chatFragment != null) {
                return chatFragment.findComment(commentId);
            }
        }
        return null;
    }

    public boolean isOvertimePossible() {
        return overtimePossible;
    }

    public int getLocalActualScore() {
        return localActualScore;
    }

    public boolean isUnclaimedPrizeAvailable() {
        return unclaimedPrizeAvailable;
    }

    /**
     * Values under 0 show as 0, 0 hides the badge, and above 100 the badge text shrinks to 8 sp.
     */
    public void setPendingComments(int pending) {
        if (firstPendingUpdate) {
            firstPendingUpdate = false;
            commentPendingNumber = 0;
            pendingCommentsText.setText("0");
            pendingCommentsText.setVisibility(View.GONE);
        } else {
            if (pending < 0) {
                pending = 0;
            }
            commentPendingNumber = pending;
            String pendingText = Integer.toString(pending);
            pendingCommentsText.setText(pendingText);
            if (pending == 0) {
                pendingCommentsText.setVisibility(View.GONE);
            } else {
                if (pending > 100) {
                    pendingCommentsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0F);
                }
                pendingCommentsText.setVisibility(View.VISIBLE);
            }
        }
    }

    public int getVisitorActualScore() {
        return visitorActualScore;
    }

    public boolean isReducedPoints() {
        return reducedPoints;
    }

    public void setPrizePopupDisabled(boolean prizePopupDisabled) {
        this.prizePopupDisabled = prizePopupDisabled;
    }

    public String getDateFull() {
        return dateFull;
    }

    public boolean isScoresEnabled() {
        return scoresEnabled;
    }

    public void setLocalPause(boolean localPause) {
        this.localPause = localPause;
    }

    public Date getDateStartFirst() {
        return dateStartFirst;
    }

    /**
     * A null map is created empty and answers false.
     */
    public boolean isCommentOpen(String commentId) {
        HashMap<String, Boolean> comments = this.openComments;
        if (comments == null) {
            this.openComments = new HashMap<>();
            return false;
        }
        return comments.get(commentId) != null;
    }

    public Date getDateStartOvertimeFirst() {
        return dateStartOvertimeFirst;
    }

    public boolean isStarted() {
        return started;
    }

    public void setHeaderText(String text) {
        if (porraAdapter != null) {
            porraAdapter.setHeaderText(text);
        }
    }

    public Date getDateStartOvertimeSecond() {
        return dateStartOvertimeSecond;
    }

    public boolean isStartedFromNotification() {
        return startedFromNotification;
    }

    /**
     * The reply box opens and the main box gives up focus and the keyboard. The ref is kept until
     * a send is accepted or the box closes.
     */
    public void replyToComment(String ref) {
        pendingReplyRef = ref;
        showCommentResponse();
        editTextComment.clearFocus();
        hideKeyboard(editTextComment);
    }

    public Date getDateStartSecond() {
        return dateStartSecond;
    }

    public boolean isUniqueWinner() {
        return uniqueWinner;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public String getDate() {
        return date;
    }

    public boolean isUniqueWinnerCalculated() {
        return uniqueWinnerCalculated;
    }

    public void setScoresEnabled(boolean scoresEnabled) {
        this.scoresEnabled = scoresEnabled;
    }

    public HashMap<String, Boolean> getFollowedUsers() {
        return followedUsers;
    }

    /**
     * Only after the end. A positive stored count under the porra id, or under the given id, means
     * a result is waiting.
     */
    public boolean hasPendingResult(String id) {
        if (!ended) {
            return false;
        }
        String key = id == null ? porraId : id;
        return new AppDatabase(this).getTrick(key) > 0;
    }

    public JSONArray getGoalsData() {
        return goalsData;
    }

    /**
     * Not editable after the end, or while the adapter or match page is missing.
     */
    public boolean isScoreEditable() {
        if (ended) {
            return false;
        }
        if (porraAdapter == null) {
            return false;
        }
        MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
        return matchFragment != null && matchFragment.canEditScore();
    }

    public Boolean getHasToUpdateDate() {
        Boolean value = hasToUpdateDate;
        return value == null ? Boolean.FALSE : value;
    }

    public int getCategoryIndex() {
        return categoryIndex;
    }

    public String getLocalTeamId() {
        return localTeamId;
    }

    public String getLocalName() {
        return localName;
    }

    public void addFeedComment(FeedComment comment, boolean first, boolean second, boolean third) {
        if (porraAdapter != null) {
            porraAdapter.applyScenario(comment, first, second, third);
        }
    }

    public int getLocalScoreHalf() {
        return localScoreHalf;
    }

    /**
     * Reuses one runnable and one handler and drops any pending run before posting, so repeated
     * calls only move the next run deciderDelay ahead.
     */
    public void scheduleDecider() {
        if (deciderRunnable == null) {
            deciderRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.e("TimerPorra", "Get porra decider");
                    runPorraDecider();
                }
            };
        }
        Handler handler = this.deciderHandler;
        if (handler != null) {
            handler.removeCallbacks(deciderRunnable);
        } else {
            this.deciderHandler = new Handler();
        }
        this.deciderHandler.postDelayed(deciderRunnable, deciderDelay);
    }

    /**
     * Marks the pending duel flags, reconfigures the first page and refreshes the duels.
     */
    public void applyDuelRequest(String userId, String otherUserId, boolean requested) {
        AppDatabase db = new AppDatabase(this);
        if (requested) {
            PlayerStats currentUser = findParticipant(currentUserId);
            if (currentUser != null) {
                currentUser.setPendingFlag(true);
            }
        }
        PlayerStats user = findParticipant(userId);
        if (user != null) {
            user.setPendingFlag(requested);
        }
        configureFirstPage(started, dataChanged, false, false);
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                matchFragment.refreshDuels();
            }
        }
        // Force a full refresh on the next decider run
        Date currentDatetime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDatetime);
        // A due date one day back makes the next decider run fetch the full porra.
        cal.add(Calendar.DATE, -1);
        db.saveUrlDate("porra_" + porraId, cal.getTime());
    }

    public Boolean getMatchCanceled() {
        Boolean value = matchCanceled;
        return value == null ? Boolean.FALSE : value;
    }

    /**
     * Repeats blinkSendButton every 2 × refreshCodeDelay, that is 1000 ms. A repeated call
     * replaces the pending post instead of starting a second loop. An exception inside a blink
     * skips the repost and ends the loop.
     */
    public void startSendBlink() {
        sendBlinkActive = true;
        final int delay = refreshCodeDelay * 2;
        if (blinkRunnable == null) {
            blinkRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        blinkSendButton();
                        blinkHandler.postDelayed(blinkRunnable, delay);
                    } catch (Exception ignored) {
                    }
                }
            };
        }
        Handler handler = this.blinkHandler;
        if (handler != null) {
            handler.removeCallbacks(blinkRunnable);
        } else {
            this.blinkHandler = new Handler();
        }
        this.blinkHandler.postDelayed(blinkRunnable, delay);
    }

    public Boolean getMatchPostponed() {
        Boolean value = matchPostponed;
        return value == null ? Boolean.FALSE : value;
    }

    public void setScoreStats(int usersWithScore, int usersWithScoreDiff, int usersWithGoalsWinner, int usersWithGoalsTotal, int usersWith1x2, int userLocalScore, int userVisitorScore) {
        this.usersWithScore = usersWithScore;
        this.usersWithScoreDiff = usersWithScoreDiff;
        this.usersWithGoalsWinner = usersWithGoalsWinner;
        this.usersWithGoalsTotal = usersWithGoalsTotal;
        this.usersWith1x2 = usersWith1x2;
        this.userLocalScore = userLocalScore;
        this.userVisitorScore = userVisitorScore;
    }

    public HashMap<String, Double> getScoreProbabilities() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                return matchFragment.getScoreProbabilities();
            }
        }
        return null;
    }

    /**
     * onlyAdapter hands the arrays over and returns without comparing. Otherwise only the counts
     * are compared with the stored lists: 2 stored goals and 3 received marks a change, sets
     * dataChanged and updates porraJSON, the first page lists and the chat's goal view.
     */
    public void parseGoalsAndCards(JSONObject data, boolean firstLoad, boolean onlyAdapter) {
        if (onlyAdapter) {
            try {
                JSONArray goals = data.getJSONArray("goals");
                porraAdapter.setGoals(goals);
                JSONArray cards = data.getJSONArray("cards");
                porraAdapter.setFirstPageArray(cards);
            } catch (JSONException ignored) {
            }
            return;
        }
        Log.e("Goals", "Parsing Goals and Cards");
        boolean goalsChanged = false;
        JSONArray cards;
        boolean cardsChanged;
        // Missing cards become an empty list without counting as a change, and a changed card
        // count does not set dataChanged.
        try {
            cards = data.getJSONArray("cards");
            if (cardsData != null) {
                if (cards == null) {
                    cardsChanged = false;
                } else {
                    cardsChanged = cards.length() != cardsData.length();
                }
            } else {
                cardsChanged = true;
            }
        } catch (JSONException e) {
            cards = new JSONArray();
            cardsChanged = false;
        }
        JSONArray goals;
        try {
            goals = data.getJSONArray("goals");
            if (goalsData != null) {
                if (goals != null && goals.length() != goalsData.length()) {
                    goalsChanged = true;
                }
            } else {
                goalsChanged = true;
            }
        } catch (JSONException e) {
            goals = new JSONArray();
        }
        cardsData = cards;
        goalsData = goals;
        if (goalsChanged) {
            dataChanged = true;
        }
        // Both lists are stored first, so a later call compares against these counts.
        if (goalsChanged || cardsChanged) {
            try {
                porraJSON.put("goals", goals);
                porraJSON.put("cards", cardsData);
            } catch (JSONException ignored) {
            }
            porraAdapter.setFirstPageLists(goalsData, cardsData, started);
            porraAdapter.configureSecondPage(firstLoad, goalsData, cardsData, localDisplayName, visitorDisplayName, startTime, matchState);
        }
    }

    public void clearPendingResult(String id) {
        String key = id == null ? porraId : id;
        new AppDatabase(this).saveTrickCount(0, key);
    }

    public HashMap<String, Double> getResultProbabilities() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                return matchFragment.getResultProbabilities();
            }
        }
        return null;
    }

    /**
     * Tutorial chain: before the prematch popup has been shown, this opens it (47). Its result
     * opens the prize popup, which then returns 72 and calls this again, now reaching the help
     * popup (71). With tutorial false the info screen opens instead.
     */
    public void openInfoPopup(boolean tutorial, boolean hideStarted) {
        if (tutorial) {
            if (prematchPopupShown) {
                showPorraHelpPopup();
            } else {
                showPrematchAnimationPopup();
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), NewUserPorraActivity.class);
            intent.putExtra("info", true);
            // hideStarted hides "started" from the info screen while "started2" still carries the
            // real value.
            intent.putExtra("started", started && !hideStarted);
            intent.putExtra("started2", started);
            dismissPopups();
            startActivity(intent);
        }
    }

    public void addPendingComments(int count) {
        setPendingComments(commentPendingNumber + count);
    }

    public int getSelectedPosition() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                return matchFragment.getSelectedPosition();
            }
        }
        return -1;
    }

    /**
     * Clears the pending duel flags and, as applyDuelRequest does, moves the full due date a day
     * back so the next decider run fetches the full porra.
     */
    public void cancelDuel(String userId, String otherUserId) {
        AppDatabase db = new AppDatabase(this);
        if (userId.equals(otherUserId)) {
            PlayerStats other = findParticipant(otherUserId);
            if (other != null) {
                other.setPendingFlag(false);
            }
        }
        PlayerStats user = findParticipant(userId);
        if (user != null) {
            user.setPendingFlag(false);
        }
        configureFirstPage(started, dataChanged, false, false);
        // Force a full refresh on the next decider run
        Date currentDatetime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDatetime);
        cal.add(Calendar.DATE, -1);
        db.saveUrlDate("porra_" + porraId, cal.getTime());
    }

    /**
     * Without the adapter an empty PlayerStats comes back instead of null; with it, whatever the
     * adapter returns.
     */
    public PlayerStats findParticipant(String userId) {
        if (porraAdapter == null) {
            return new PlayerStats();
        }
        return porraAdapter.findParticipant(userId);
    }

    /**
     * A missing key starts at 0 and then gets 1 added; takeCount reads the count and removes it.
     */
    public void increaseCount(String key) {
        if (this.numParts == null) {
            this.numParts = new HashMap<>();
        }
        if (this.numParts.get(key) == null) {
            this.numParts.put(key, 0);
        }
        HashMap<String, Integer> counts = this.numParts;
        counts.put(key, counts.get(key).intValue() + 1);
    }

    /**
     * The full and compiled due dates are pushed forward before the request, so decider runs while
     * it is in flight do not ask for the full porra again. A failed request does nothing more, and
     * the next attempt waits for the due date. The URL is the compiled one while resetRequired is
     * set.
     */
    public void fetchPorra(final boolean applyResponse, final boolean isFirstLoad) {
        Log.e("Lineups", "Full GetPorra Called");
        Log.e("Porra", "Get Porra");
        final AppDatabase db = new AppDatabase(this);
        String[] credentials = db.getUserIdAndToken();
        final String language = db.getLanguage();
        scheduleSuperSlowRefresh(db);
        String url = !resetRequired
                ? AppUrls.getGlobalPorraUrl() + credentials[0] + "/" + credentials[1]
                : AppUrls.getGlobalPorraCompiledUrl() + credentials[0] + "/" + credentials[1];
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // applyResponse false discards the answer; the request has still moved the due
                // dates.
                if (!applyResponse) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // Stored before the error check, so porraJSON holds whatever the server sent.
                    porraJSON = json;
                    Log.e("Porra", "getPorra Response: " + json);
                    String error = json.getString("error");
                    // "0" applies the response and saves, "1" to "3" end the session through
                    // InitActivity, and any other code only saves the current state.
                    if (error.equals("0")) {
                        if (resetRequired) {
                            Log.e("Lineups", "Reset");
                            resetPorraData();
                        }
                        resetRequired = false;
                        Log.e("Lineups", "Parsing Changes");
                        applyPorraData(json, db, isFirstLoad);
                        Log.e("Lineups", "Parsed");
                        saveState();
                    } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                        Intent intent = new Intent(getApplicationContext(), InitActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("LOGOUT", true);
                        startActivity(intent);
                        finish();
                    } else {
                        saveState();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        };
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("porraID", porraId);
                params.put("language", language);
                // The cursors go with the request so that the server can answer with the later
                // changes only.
                params.put("dataIndexUsers", Integer.toString(dataIndexUsers));
                params.put("dataIndexNews", Integer.toString(dataIndexNews));
                params.put("dataIndexComments", Integer.toString(dataIndexComments));
                if (userWaitingDuelJSON != null) {
                    params.put("userWaitingDuel", userIDWaitingDuel);
                }
                return params;
            }
        };
        // 120 s timeout, no retries, no response cache; the queue's cache is also cleared before
        // the request is added.
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        request.setTag(this);
        request.setShouldCache(false);
        mRequestQueue.getCache().clear();
        mRequestQueue.add(request);
    }

    public void showQuizzComment() {
        if (quizzHidden) {
            quizzCommentLayout.setVisibility(View.VISIBLE);
            quizzCommentLayout.animate().translationY(0.0F).alpha(1.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    quizzHidden = false;
                }
            });
        }
    }

    /**
     * Pushes the comments due date first. An accepted answer is applied and followed by a full
     * fetch when one is due; otherwise the state is saved.
     */
    public void fetchPorraComments(final AppDatabase db) {
        String[] credentials = db.getUserIdAndToken();
        scheduleCommentsRefresh(db);
        Log.e("Porra", "Calling to server - PORRA COMMENTS");
        String url = AppUrls.getGlobalPorraCommentsUrl() + credentials[0] + "/" + credentials[1];
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    Log.e("Porra", "getPorraComments Response: " + json);
                    String error = json.getString("error");
                    if (error.equals("0")) {
                        applyPorraComments(json, db);
                        if (isFullRefreshDue(db)) {
                            fetchPorra(true, false);
                        } else {
                            saveState();
                        }
                    } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                        Intent intent = new Intent(getApplicationContext(), InitActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("LOGOUT", true);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        };
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("porraID", porraId);
                params.put("dataIndexNews", Integer.toString(dataIndexNews));
                params.put("dataIndexComments", Integer.toString(dataIndexComments));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        request.setTag(this);
        request.setShouldCache(false);
        mRequestQueue.getCache().clear();
        mRequestQueue.add(request);
    }

    /**
     * statsJSON is null when the last response had no stats, and then an empty object is used
     * here. The card stats are merged in before the launch.
     */
    public void openStats() {
        Intent intent = new Intent(this, StatsMatchActivity.class);
        dismissPopups();
        if (statsJSON == null) {
            statsJSON = new JSONObject();
        }
        putStatIfNotNull(statsJSON, "yellowCards", yellowCardsStat);
        putStatIfNotNull(statsJSON, "redCards", redCardsStat);
        // The current minute is passed only while the match is live.
        if (started && !ended) {
            if (porraAdapter != null) {
                MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
                if (matchFragment != null) {
                    intent.putExtra("minute", matchFragment.getMinute() + "'");
                }
            }
        }
        intent.putExtra("localName", localDisplayName);
        intent.putExtra("visitorName", visitorDisplayName);
        intent.putExtra("stats", statsJSON.toString());
        startActivity(intent);
    }

    /**
     * Percentages are of the loaded participants: 5 of 20 gives 25.0. The "duel" extra is true
     * when the waiting duel is the current user's own.
     */
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("porraID", porraId);
        intent.putExtra("localScore", localActualScore);
        intent.putExtra("visitorScore", visitorActualScore);
        intent.putExtra("localScoreHalf", localScoreHalf);
        intent.putExtra("visitorScoreHalf", visitorScoreHalf);
        String duelUserId = this.userIDWaitingDuel;
        intent.putExtra("duel", duelUserId != null && duelUserId.equals(currentUserId));
        // No percentages are added when usersWithScore is 0 or unset.
        if (usersWithScore > 0) {
            if (porraAdapter != null) {
                ArrayList<PlayerStats> participants = porraAdapter.getAllItems();
                if (participants != null) {
                    intent.putExtra("usersWithThisScore", (double) usersWithScore / (double) participants.size() * 100.0);
                    intent.putExtra("usersWithThisScoreDifference", (double) usersWithScoreDiff / (double) participants.size() * 100.0);
                    intent.putExtra("usersWithThisGoalsWinner", (double) usersWithGoalsWinner / (double) participants.size() * 100.0);
                    intent.putExtra("usersWithThisGoalsTotal", (double) usersWithGoalsTotal / (double) participants.size() * 100.0);
                    intent.putExtra("usersWithThis1x2", (double) usersWith1x2 / (double) participants.size() * 100.0);
                    intent.putExtra("userLocalScore", userLocalScore);
                    intent.putExtra("userVisitorScore", userVisitorScore);
                }
            }
        }
        setResult(RESULT_OK, intent);
        supportFinishAfterTransition();
    }

    public void refreshAdapter() {
        if (porraAdapter != null) {
            porraAdapter.resumeFirstPage();
        }
    }

    /**
     * Pushes the fast due date first. An accepted answer is followed by at most one more request,
     * comments before full, or else by a save.
     */
    public void fetchPorraFast(final AppDatabase db) {
        String[] credentials = db.getUserIdAndToken();
        scheduleFastRefresh(db);
        Log.e("Porra", "Calling to server - PORRA FAST");
        String url = AppUrls.getGlobalPorraFastUrl() + credentials[0] + "/" + credentials[1];
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    Log.e("Porra", "getPorraFast Response: " + json);
                    String error = json.getString("error");
                    if (error.equals("0")) {
                        applyPorraFast(json, db);
                        if (isCommentsRefreshDue(db)) {
                            fetchPorraComments(db);
                        } else if (isFullRefreshDue(db)) {
                            fetchPorra(true, false);
                        } else {
                            saveState();
                        }
                    } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                        Intent intent = new Intent(getApplicationContext(), InitActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("LOGOUT", true);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        };
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("porraID", porraId);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        request.setTag(this);
        request.setShouldCache(false);
        mRequestQueue.getCache().clear();
        mRequestQueue.add(request);
    }

    public void showMessage(String message) {
        porraAdapter.showMessage(message);
    }

    public void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String getPorraId() {
        return porraId;
    }

    // Counts a stat as available when it has both a local and a visitor value
    public boolean checkStat(JSONObject stats, String key, int titleRes) {
        // Both values must read as ints; each available stat adds 1 to statsCount.
        boolean available = true;
        try {
            JSONObject stat = stats.getJSONObject(key);
            stat.getInt("local");
            stat.getInt("visitor");
            statsCount++;
        } catch (JSONException e) {
            available = false;
        }
        return available;
    }

    public void showBlockedUserMessage() {
        String text = getString(R.string.troll_comment_blocked_user);
        Intent intent = new Intent(this, ConfirmDialogActivity.class);
        intent.putExtra("TEXT", text);
        intent.putExtra("ONLY_ACCEPT", true);
        startActivity(intent);
    }

    public int getDuelResult(String userId, String otherUserId) {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                return matchFragment.getDuelResult(userId, otherUserId);
            }
        }
        return -1;
    }

    /**
     * "-" stands in the UI while no prize is known.
     */
    public String getPrize() {
        String prize = this.prizeValue;
        return prize == null ? "-" : prize;
    }

    /**
     * Any key other than "yellowCards" is stored as the red-card stat.
     */
    public void setCardsStat(String key, int local, int visitor) {
        MatchStat stat = new MatchStat(local, visitor, "");
        if (key.equals("yellowCards")) {
            stat.setName(getString(R.string.stats_match_10));
            yellowCardsStat = stat;
        } else {
            stat.setName(getString(R.string.stats_match_11));
            redCardsStat = stat;
        }
    }

    /**
     * Result 61 stores the criteria trick, so the popup is no longer pending.
     */
    public void showCriteriaPopup() {
        Intent intent = new Intent(getApplicationContext(), ConfirmLightBluePopupActivity.class);
        intent.putExtra("ONLY_ACCEPT", true);
        intent.putExtra("text", getString(R.string.escenario_click_criteria));
        intent.putExtra("porra", true);
        intent.putExtra("criteriaHit", true);
        dismissPopups();
        startActivityForResult(intent, 61);
    }

    /**
     * Does nothing after the end. A known prize is shown without a request; otherwise the prize is
     * fetched, stored, and shown when showPopup is set. Failed or refused requests show nothing.
     */
    public void fetchPrize(final boolean showPopup) {
        if (ended) {
            return;
        }
        String prize = this.prizeValue;
        if (prize != null) {
            if (showPopup) {
                showPrizePopup(prize);
            }
            return;
        }
        String[] credentials = new AppDatabase(this).getUserIdAndToken();
        String url = AppUrls.getPorraPrizeValueUrl() + credentials[0] + "/" + credentials[1];
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    Log.e("JSON", "---------------");
                    Log.e("JSON", "Respuesta prize = " + json);
                    String error = json.getString("error");
                    if (!error.equals("0")) {
                        if (error.equals("1") || error.equals("2") || error.equals("3")) {
                            Intent intent = new Intent(getApplicationContext(), InitActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("LOGOUT", true);
                            startActivity(intent);
                            finish();
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    prizeValue = json.getString("prize");
                    if (showPopup) {
                        showPrizePopup(prizeValue);
                    }
                } catch (JSONException ignored) {
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {}
        };
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("porraID", porraId);
                return params;
            }
        };
        request.setTag(this);
        request.setShouldCache(false);
        mRequestQueue.getCache().clear();
        mRequestQueue.add(request);
    }

    /**
     * reset false stops the blink but keeps sendBlinkActive, so onResume restarts it.
     */
    public void stopSendBlink(boolean reset) {
        if (reset) {
            sendBlinkActive = false;
        }
        Handler handler = this.blinkHandler;
        if (handler != null) {
            handler.removeCallbacks(blinkRunnable);
        }
    }

    public String getEmail() {
        return emailFaltaResultado;
    }

    /**
     * statsCount starts at 2 and each of the nine stats present adds 1, so the stats show once at
     * least one is present: ball possession and fouls alone give 4. The card stats are written
     * into the JSON without being counted.
     */
    public void parseStats(JSONObject data) {
        statsCount = 2;
        this.statsJSON = null;
        try {
            this.statsJSON = data.getJSONObject("stats");
        } catch (JSONException ignored) {
        }
        JSONObject stats = this.statsJSON;
        if (stats == null) {
            return;
        }
        checkStat(stats, "ballPossession", R.string.stats_match_1);
        checkStat(this.statsJSON, "shotsOnGoal", R.string.stats_match_2);
        checkStat(this.statsJSON, "shotsOffGoal", R.string.stats_match_3);
        checkStat(this.statsJSON, "freeKicks", R.string.stats_match_4);
        checkStat(this.statsJSON, "cornerKicks", R.string.stats_match_5);
        checkStat(this.statsJSON, "offsides", R.string.stats_match_6);
        checkStat(this.statsJSON, "throwIns", R.string.stats_match_7);
        checkStat(this.statsJSON, "goalkeeperSaves", R.string.stats_match_8);
        checkStat(this.statsJSON, "fouls", R.string.stats_match_9);
        putStatIfNotNull(this.statsJSON, "yellowCards", yellowCardsStat);
        putStatIfNotNull(this.statsJSON, "redCards", redCardsStat);
        if (statsCount <= 2) {
            hideStats();
        } else {
            showStats();
        }
    }

    /**
     * After the prematch popup it opens for result 72, which continues the tutorial chain;
     * otherwise it opens without a result.
     */
    public void showPrizePopup(String prize) {
        if (!prizePopupDisabled) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_generico);
            Intent intent = new Intent(getApplicationContext(), PrizeAnnouncerPopupActivity.class);
            intent.putExtra("prize", prize);
            dismissPopups();
            if (prematchPopupShown) {
                startActivityForResult(intent, 72);
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Once the winners of the ended porra are calculated, replays how they were found (request 73);
     * a winner with the prize still unclaimed is then asked for it.
     */
    private void showWinnersIfDue() {
        // An entry that is not a JSON object would make optJSONObject return null, so the list
        // holds one object per winner.
        if (!ended || !uniqueWinnerCalculated || uniqueWinnerList == null || winnersPopupShown) {
            return;
        }
        winnersPopupShown = true;
        ArrayList<String> winners = new ArrayList<>();
        ArrayList<Double> prizes = new ArrayList<>();
        // Each winner goes as its entry's JSON text, with its prize, or 0 when the prize is
        // absent.
        for (int i = 0; i < uniqueWinnerList.length(); i++) {
            JSONObject entry = uniqueWinnerList.optJSONObject(i);
            winners.add(entry.toString());
            prizes.add(entry.optDouble("prize", 0));
        }
        Intent intent = new Intent(getApplicationContext(), WinnerPorraPopupActivity.class);
        intent.putExtra("porraID", porraId);
        intent.putExtra("winnersList", winners);
        intent.putExtra("prizesList", prizes);
        // numHit is the number of winners.
        intent.putExtra("numParticipants", porraAdapter.getAllItems().size());
        intent.putExtra("numHit", winners.size());
        intent.putExtra("criteriaHit", "hitScore");
        intent.putExtra("categoryID", categoryId);
        intent.putExtra("localID", localTeamId);
        intent.putExtra("visitorID", visitorTeamId);
        intent.putExtra("localName", localName);
        intent.putExtra("visitorName", visitorName);
        dismissPopups();
        startActivityForResult(intent, 73);
    }

    /**
     * The prize goes as the text of the stored double, such as "25.0".
     */
    private void showUnclaimedPrize() {
        Intent intent = new Intent(getApplicationContext(), PrizePopupActivity.class);
        intent.putExtra("porraID", porraId);
        intent.putExtra("prize", String.valueOf(uniqueWinnerPrize));
        intent.putExtra("email", getEmail());
        startActivity(intent);
    }

    /**
     * Posts a request of the screen's pages (comment likes and reports, invitations); onDone, if
     * any, runs on success, and a refused session logs out as everywhere else.
     */
    public void postPorraRequest(String baseUrl, final Map<String, String> params, final Runnable onDone) {
        // The session's user id and token complete the URL, as for every request here.
        String[] credentials = new AppDatabase(this).getUserIdAndToken();
        StringRequest request = new StringRequest(Request.Method.POST, baseUrl + credentials[0] + "/" + credentials[1],
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String error = new JSONObject(response).getString("error");
                            if (error.equals("0")) {
                                if (onDone != null) {
                                    onDone.run();
                                }
                            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                                Intent intent = new Intent(getApplicationContext(), InitActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("LOGOUT", true);
                                startActivity(intent);
                                finish();
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // No retry policy is set, so Volley's default applies. The shared queue is created on
        // demand.
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    /**
     * Created lazily, so it also works after onDestroy has set the queue to null.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public RelativeLayout getShareLayout() {
        Log.e("Share", "Share en porra de: " + localName + " - " + visitorName);
        return rootLayout;
    }

    /**
     * The map is created on first use; isCommentOpen reads it.
     */
    public void markCommentOpen(String commentId) {
        if (openComments == null) {
            openComments = new HashMap<>();
        }
        openComments.put(commentId, Boolean.TRUE);
    }

    /**
     * An empty array stands in until a response carries substitutions.
     */
    public JSONArray getSubstitutions() {
        JSONArray substitutions = substitutionsData;
        return substitutions == null ? new JSONArray() : substitutions;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e("Result", "Activity ");
        // Result codes: 33 deletes the shared image file, falling back to deleteOnExit; 52
        // refreshes follows and adds one returned with result 1; 61 stores the criteria trick; 47,
        // 72 and 73 continue the popup chains; 71 needs nothing.
        if (requestCode == 33) {
            Log.e("Result", "ShareResulted");
            File file = imageFile;
            if (file != null) {
                if (!file.delete()) {
                    imageFile.deleteOnExit();
                } else {
                    Log.e("Result", "Deleted ");
                }
            }
        } else if (requestCode == 52) {
            refreshFollowing();
            if (resultCode == 1 && intent != null) {
                String userId = intent.getStringExtra("userID");
                if (userId != null) {
                    followUser(userId);
                }
            }
        } else if (requestCode == 61) {
            new AppDatabase(this).saveTrickCount(1, "criteriaHit");
        } else if (requestCode == 47) {
            showPrizePopup(prizeValue);
        } else if (requestCode == 73) {
            // An unclaimed prize is asked for only after the winners popup closes.
            if (uniqueWinner && unclaimedPrizeAvailable) {
                showUnclaimedPrize();
            }
        } else if (requestCode == 72) {
            openInfoPopup(true, false);
        } else if (requestCode != 71 && requestCode == 0) {
            // Code 0 ends the screen with its result.
            finishWithResult();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: an open reply box closes first, then page 1 goes back to page
        // 0, and only from page 0 does the screen close.
        if (!ignoreBackPress) {
            if (commentResponseLayout.getVisibility() == View.VISIBLE) {
                hideCommentResponse();
                return;
            }
            ViewPager pager = viewPager;
            if (pager != null && pager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            } else {
                if (porraAdapter != null) {
                    MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
                    if (matchFragment != null) {
                        matchFragment.handleBack();
                        matchFragment.saveState(new AppDatabase(this));
                    }
                    ChatFragment chatFragment = (ChatFragment) porraAdapter.getItem(1);
                    if (chatFragment != null) {
                        chatFragment.handleBack();
                    }
                }
                // A held group is sent with saveOnFinish, so the save runs once its send ends;
                // otherwise the state is saved now.
                if (textComment != null && comments100Allowed) {
                    // Send the grouped comment that is still pending
                    ArrayList<String> comments = new ArrayList<>();
                    comments.add(textComment);
                    comments100Allowed = false;
                    sendCommentQueue(comments, null, null, true);
                } else {
                    saveState();
                }
                // The receiver is unregistered here so that pushes stop before the delayed finish.
                if (receiverRegistered) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mNewNotificationReceiver);
                    receiverRegistered = false;
                }
                // The tutorial posts are removed so that no popup opens over a closing screen.
                Handler handler = tutorialHandler;
                if (handler != null) {
                    Runnable runnable = tutorialRunnable;
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }
                }
                Handler videoHandler = tutorialVideoHandler;
                if (videoHandler != null) {
                    Runnable runnable = tutorialVideoRunnable;
                    if (runnable != null) {
                        videoHandler.removeCallbacks(runnable);
                    }
                }
                // The finish is delayed 300 ms, and further while a comment send is running (unless
                // the screen is destroyed, which cancels it), so the sends and saves above can
                // complete first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checks again every 300 ms while a send holds the gate, then finishes
                        // with the result.
                        if (!comments100Allowed && !isDestroyed()) {
                            new Handler().postDelayed(this, 300L);
                            return;
                        }
                        finishWithResult();
                    }
                }, 300L);
            }
        }
        // Cleared after every press, so ignoring lasts for a single press.
        ignoreBackPress = false;
    }

    @Override
    public void onClick(View view) {
        // Clicks on the reply layout itself and on its cancel button close the box. Clicks on the
        // content view, which also uses this listener, match no branch and do nothing.
        int id = view.getId();
        if (id == buttonSendCommentResponse.getId()) {
            sendCommentResponse();
        } else if (id == commentResponseLayout.getId()) {
            hideCommentResponse();
        } else if (id == buttonCancelCommentResponse.getId()) {
            hideCommentResponse();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Log.e("Porra", "CheckPorra timing Create = " + new Date());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // From API 21 on, the screen enters with a fade, and the enter transition is postponed
        // here.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Fade());
            postponeEnterTransition();
        }
        setContentView(R.layout.activity_escenario_principal_global);
        ((ImageView) findViewById(R.id.imEscenarioBg))
                .setBackground(new BitmapDrawable(getResources(),
                        BitmapUtils.decodeBitmap(getResources(), R.drawable.main_bg_green_circle_to_black_from_top)));
        // The porra document comes in "PORRA"; without it, the cache or a first fetch supplies it
        // below.
        Intent intent = getIntent();
        String porraData = intent.getStringExtra("PORRA");
        lineupAvailable = intent.getBooleanExtra("lineupAvailable", false);
        fromServer = intent.getBooleanExtra("FROM_SERVER", false);
        fromDb = intent.getBooleanExtra("FROM_DB", false);
        date = intent.getStringExtra("date");
        dateFull = intent.getStringExtra("dateFull");
        // The intent scores become the floors for cached data; -1 means no floor.
        localScoreMin = intent.getIntExtra("localScore", -1);
        visitorScoreMin = intent.getIntExtra("visitorScore", -1);
        overtimePossible = intent.getBooleanExtra("overtimePossible", false);
        startedFromNotification = intent.getBooleanExtra("started", false);
        endedFromNotification = intent.getBooleanExtra("ended", false);
        porraId = intent.getStringExtra("porraID");
        matchID = intent.getStringExtra("matchID");
        league = intent.getStringExtra("league");
        category = intent.getStringExtra("category");
        categoryIndex = CategoryCodes.getIndex(categoryId = intent.getStringExtra("categoryID"));
        groupName = intent.getStringExtra("groupName");
        reducedPoints = intent.getBooleanExtra("reducedPoints", false);
        boolean firstUse = intent.getBooleanExtra("FIRST_USE", false);
        // These extras count by presence only: any NO_BET or NO_SCORE value disables the feature.
        betEnabled = !intent.hasExtra("NO_BET");
        scoresEnabled = !intent.hasExtra("NO_SCORE");
        if (intent.hasExtra("NUM_PORRAS")) {
            numPorras = intent.getIntExtra("NUM_PORRAS", 0);
        }
        if (intent.hasExtra("localName")) {
            localName = intent.getStringExtra("localName");
            visitorName = intent.getStringExtra("visitorName");
        }
        // When the feature gate is off, or at 5 porras or more, a first use or disabled scores
        // marks the first open. With the gate on and 2 porras it never does.
        if (!(FeatureGate.isEnabled(this, numPorras) && numPorras < 5) && (!scoresEnabled || firstUse)) {
            firstTimeOpen = true;
        }
        rootLayout = (RelativeLayout) findViewById(R.id.rlEscenarioPrincipalGlobal);
        commentResponseLayout = (RelativeLayout) findViewById(R.id.rlCommentResponse);
        commentResponseContent = (LinearLayout) findViewById(R.id.rlCommentResponseContent);
        editTextCommentResponse = (HideNavigationEditText) findViewById(R.id.etCommentResponse);
        buttonSendCommentResponse = (Button) findViewById(R.id.btnSendCommentResponse);
        buttonCancelCommentResponse = (Button) findViewById(R.id.btnBackCommentResponse);
        // The reply box starts hidden; replyToComment opens it.
        commentResponseLayout.setVisibility(View.GONE);
        buttonCancelCommentResponse.setOnClickListener(this);
        buttonSendCommentResponse.setOnClickListener(this);
        commentResponseLayout.setOnClickListener(this);
        commentResponseContent.setOnClickListener(this);
        guideText = (TextView) findViewById(R.id.tvGuide);
        quizzCommentLayout = (RelativeLayout) findViewById(R.id.rlQuizzComment);
        viewPager = (LockablePageViewPager) findViewById(R.id.escenarioGlobalViewPager);
        editTextComment = (HideNavigationEditText) findViewById(R.id.etCommentEscenario);
        buttonSendComment = (Button) findViewById(R.id.btnSendCommentEscenario);
        pendingCommentsText = (TextView) findViewById(R.id.tvPendingComments);
        view = getWindow().getDecorView().findViewById(android.R.id.content);
        goalAnimationLayout = (RelativeLayout) findViewById(R.id.rlGoalAnimation);
        goalAnimationMask = (ImageView) findViewById(R.id.imGoalAnimationMask);
        goalAnimationText = (TextView) findViewById(R.id.tvGoalAnimation);
        goalAnimationScroll = (HorizontalScrollView) findViewById(R.id.hsvGoalAnimation);
        goalAnimationLayout.setVisibility(View.GONE);
        // One queue serves all requests of the screen; onDestroy stops it.
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        ignoreBackPress = false;
        porraAdapter = new ScenarioNavigationAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(porraAdapter);
        setupPageListener();
        setupSendButton();
        editTextCommentResponse.setTypeface(TextViewDimbo.getTypeface(getApplicationContext()));
        editTextCommentResponse.setHint(getString(R.string.lessThan44Chars));
        editTextComment.setTypeface(TextViewDimbo.getTypeface(getApplicationContext()));
        editTextComment.setHint(getString(R.string.lessThan44Chars));
        editTextComment.clearFocus();
        // The keyboard action sends exactly as the button does, debounce and checks included.
        editTextComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
                hideSystemUi();
                buttonSendComment.requestFocus();
                buttonSendComment.performClick();
                return true;
            }
        });
        editTextComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The comment box grows up to 6 lines
                int lineCount = editTextComment.getLineCount();
                if (lineCount <= 1) {
                    editTextComment.setLines(1);
                } else if (lineCount <= 6) {
                    editTextComment.setLines(lineCount);
                } else if (editTextComment.getLineCount() > 6) {
                    editTextComment.setLines(6);
                }
                // Any text starts the blink. Text past maxCommentLength is cut back with the caret
                // at the end; setting the cut text runs this watcher again, which then finds it
                // within the limit. An empty box stops the blink and clears the flag.
                if (editTextComment.length() > 0) {
                    if (!sendBlinkActive) {
                        startSendBlink();
                    }
                    if (editTextComment.length() > maxCommentLength) {
                        Toast.makeText(getApplicationContext(), getString(R.string.lessThan44Chars), Toast.LENGTH_SHORT).show();
                        CharSequence sequence = editTextComment.getText().subSequence(0, maxCommentLength);
                        editTextComment.setText(sequence);
                        editTextComment.setSelection(editTextComment.getText().length());
                    }
                } else {
                    stopSendBlink(true);
                }
                if (keyboardOpen) {
                    highlightComment = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        editTextCommentResponse.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                editTextCommentResponse.length();
                // The same cut for the reply box, without blinking.
                if (editTextCommentResponse.length() > 0 && editTextCommentResponse.length() > maxCommentLength) {
                    Toast.makeText(getApplicationContext(), getString(R.string.lessThan44Chars), Toast.LENGTH_SHORT).show();
                    CharSequence sequence = editTextCommentResponse.getText().subSequence(0, maxCommentLength);
                    editTextCommentResponse.setText(sequence);
                    editTextCommentResponse.setSelection(editTextCommentResponse.getText().length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        // Tracks focus as keyboardOpen, which stops the green highlight once typing resumes.
        editTextComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keyboardOpen = true;
                } else {
                    keyboardOpen = false;
                }
            }
        });
        readFollowers(intent);
        viewPager.setCurrentItem(0);
        // Keeps both pages alive when switching between them.
        viewPager.setOffscreenPageLimit(2);
        AppDatabase db = new AppDatabase(this);
        // The user id comes from MainActivity's static field when it is set, else from
        // AppDatabase.
        String mainUserId = MainActivity.currentUserId;
        if (mainUserId != null) {
            currentUserId = mainUserId;
        } else {
            currentUserId = db.getUserIdAndToken()[0];
        }
        criteriaHitPending = db.getTrick("criteriaHit") < 1;
        // Uses up the first-call reset, so later counts are shown as given.
        setPendingComments(0);
        // Without an intent document the cached one is used and marked fromDb. With neither, a
        // first full fetch runs, and its response, applied as a first load, builds the screen
        // instead of loadInitialData.
        if (porraData == null) {
            CodeLabel entry = db.getCall(porraCacheKey = "porra_" + porraId);
            if (entry == null) {
                fetchPorra(true, true);
                return;
            }
            porraData = entry.getLabel();
            fromDb = true;
        }
        try {
            // loadInitialData runs in a later post with the parsed document; a malformed document
            // skips it.
            porraJSON = new JSONObject(porraData);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    System.gc();
                    loadInitialData(porraJSON);
                }
            });
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver may already be gone after a back press.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mNewNotificationReceiver);
            receiverRegistered = false;
        }
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                matchFragment.release();
            }
        }
        // Cancels pending requests by context, by tag and then all of them, and stops the queue.
        // The fetch methods create a new queue when this one is null.
        RequestQueue queue = mRequestQueue;
        if (queue != null) {
            queue.cancelAll(getApplicationContext());
            mRequestQueue.cancelAll(this);
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            mRequestQueue.stop();
            mRequestQueue = null;
            Log.e("Memory", "Queue stopped");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isInForeground = false;
        inBackground = true;
        // paused is set only while the match page has not loaded.
        if (!isMatchLoaded()) {
            paused = Boolean.TRUE;
        }
        // Polling stops while paused; onResume re-arms it.
        stopDecider();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Every notification of the app is cleared on return.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception ignored) {
        }
        System.gc();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        paused = Boolean.FALSE;
        isInForeground = true;
        inBackground = false;
        if (!receiverRegistered) {
            registerNotificationReceiver();
            receiverRegistered = true;
        }
        Log.e("Porra", "OnResume");
        // Later resumes before the match has loaded run the decider at once; once it has loaded
        // they only re-arm it. The first resume before loading leaves this to loadInitialData.
        if (!firstResume && !isMatchLoaded()) {
            runPorraDecider();
        } else if (isMatchLoaded()) {
            scheduleDecider();
        }
        if (firstResume) {
            setMatchAutoScroll(false);
            hideKeyboard(getWindow().getDecorView().findViewById(android.R.id.content));
        }
        firstResume = false;
        // A blink stopped by onStop comes back here while text is still waiting.
        if (sendBlinkActive) {
            startSendBlink();
        }
        hideSystemUi();
        trickArrowScheduled = false;
        AppDatabase db = new AppDatabase(this);
        // Once per screen: an unseen arrow tip runs the tutorial after 5 s, otherwise the video
        // check runs after 2 s.
        if (!firstArrowSeen) {
            boolean arrowSeen = db.getTrick("TrickArrowEsc") > 0;
            firstArrowSeen = arrowSeen;
            if (!arrowSeen) {
                firstArrowSeen = true;
                trickArrowScheduled = true;
                tutorialHandler.postDelayed(tutorialRunnable, 5000L);
            } else {
                tutorialVideoHandler.postDelayed(tutorialVideoRunnable, 2000L);
            }
        }
    }

    @Override
    public void onStop() {
        // Stops polling and the blink, but keeps sendBlinkActive for the next resume.
        stopDecider();
        stopSendBlink(false);
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Returns the key's count and removes the key; an absent key gives 0.
     */
    public int takeCount(String key) {
        HashMap<String, Integer> counts = this.numParts;
        int count = 0;
        if (counts == null) {
            this.numParts = new HashMap<>();
            return 0;
        }
        Integer value = counts.get(key);
        if (value != null) {
            count = value;
            this.numParts.remove(key);
        }
        return count;
    }

    public void showGoalAnimation(final String text) {
        // One goal animation at a time. The in-animation plays, its last frame stays as the
        // background, and the text scrolls with a goal sound. The scroll's end runs
        // hideGoalAnimation, which clears isAnimated. Goals arriving meanwhile are not animated.
        if (!isAnimated) {
            SoundPlayer.playSound(this, R.raw.panel_gol_in);
            isAnimated = true;
            goalAnimationLayout.setVisibility(View.VISIBLE);
            goalAnimationMask.setVisibility(View.INVISIBLE);
            goalAnimationText.setVisibility(View.INVISIBLE);
            goalAnimationScroll.setVisibility(View.INVISIBLE);
            goalAnimationText.setText(text);
            final EscenarioPrincipalGlobalActivity activity = this;
            (goalAnimation = new CustomAnimationDrawable((AnimationDrawable) getResources()
                    .getDrawable(R.drawable.anim_goal_escenario)) {
                @Override
                public void onAnimationFinish() {
                    goalAnimationLayout.setBackgroundResource(R.drawable.marcador0049);
                    if (goalAnimation != null) {
                        goalAnimation.stop();
                    }
                    goalAnimationMask.setVisibility(View.INVISIBLE);
                    startGoalTextScroll(text);
                    SoundPlayer.playSound((Activity) activity, R.raw.gol);
                }
            }).setOneShot(true);
            goalAnimationLayout.setBackground(goalAnimation);
            goalAnimation.start();
        }
    }

    public void notifyPageSelected(int position) {
        porraAdapter.updateTitleArrows(position, womenLeague);
    }

    public String getVisitorTeamId() {
        return visitorTeamId;
    }

    public void hideGoalAnimation() {
        goalAnimationMask.setVisibility(View.INVISIBLE);
        goalAnimationScroll.setVisibility(View.INVISIBLE);
        // The out-animation ends by resetting the text position and hiding the panel, ready for
        // the next goal.
        goalAnimation = new CustomAnimationDrawable((AnimationDrawable) getResources()
                .getDrawable(R.drawable.anim_goal_escenario_hide)) {
            @Override
            public void onAnimationFinish() {
                if (goalAnimation != null) {
                    goalAnimation.stop();
                }
                goalAnimationText.setVisibility(View.INVISIBLE);
                goalAnimationText.setX(goalTextStartX);
                goalAnimationLayout.setVisibility(View.GONE);
                isAnimated = false;
            }
        };
        SoundPlayer.playSound(this, R.raw.panel_gol_out);
        goalAnimation.setOneShot(true);
        goalAnimationLayout.setBackground(goalAnimation);
        goalAnimation.start();
    }

    public void removeFeedComment(FeedComment comment) {
        if (porraAdapter != null) {
            ChatFragment chatFragment = (ChatFragment) porraAdapter.getItem(1);
            if (chatFragment != null) {
                chatFragment.removeComment(comment);
            }
        }
    }

    public String getVisitorName() {
        return visitorName;
    }

    // Shows the prize info once per porra and at most three times overall
    public void showPrizeIfDue() {
        // Example: a porra never shown with a global count of 2 stores 2 under the porra key,
        // raises the count to 3, and fetches and shows the prize. Later porras stop at 3.
        if (!ended && !prizeInfoShown && !trickArrowScheduled) {
            AppDatabase db = new AppDatabase(this);
            String key = porraId + "_TrickPrizeEsc";
            Log.e("ShowInfoPrize", "ID : " + key);
            // The per-porra key is checked first, so a porra already shown is skipped even below
            // the global limit.
            prizeInfoShown = db.getTrick(key) > 0;
            int timesShown = db.getTrick("TrickPrizeEsc");
            if (!prizeInfoShown && MainActivity.isPrizeInfoEnabled() && timesShown < 3) {
                db.saveTrickCount(2, key);
                db.saveTrickCount(timesShown + 1, "TrickPrizeEsc");
                fetchPrize(true);
                prizeInfoShown = true;
            }
        }
    }

    public int getVisitorScoreHalf() {
        return visitorScoreHalf;
    }

    /**
     * Listens only for the "NEW_NOTIFICATION_GOL" action.
     */
    public boolean registerNotificationReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mNewNotificationReceiver, new IntentFilter("NEW_NOTIFICATION_GOL"));
        return true;
    }

    /**
     * Removes a pending decider run without creating anything.
     */
    public void stopDecider() {
        Log.e("TimerPorra", "Stop porra decider");
        Handler handler = this.deciderHandler;
        if (handler != null) {
            handler.removeCallbacks(deciderRunnable);
        }
    }

    /**
     * Lights the button for refreshCodeDelay, then restores it and the black text. hintsShown
     * counts up on every blink, so with hintsToShow 3 only the first three blinks can turn the
     * text green.
     */
    public void blinkSendButton() {
        final int delay = refreshCodeDelay;
        final Handler handler = buttonSendComment.getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (hintsShown++ < hintsToShow && highlightComment) {
                        editTextComment.setTextColor(getResources().getColor(R.color.chatGreen));
                    }
                    buttonSendComment.setSelected(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            buttonSendComment.setSelected(false);
                            editTextComment.setTextColor(getResources().getColor(R.color.negro));
                        }
                    }, delay);
                }
            });
        }
    }

    public void showChatPage() {
        ViewPager pager = viewPager;
        if (pager == null) {
            return;
        }
        pager.setCurrentItem(1);
    }

    /**
     * Only lowers the cached count: cached 3 with 2 remaining stores 2, while 4 remaining leaves
     * 3. Without a cache entry nothing changes.
     */
    public void updateScoreChangesRemaining(int remaining) {
        AppDatabase db = new AppDatabase(this);
        CodeLabel entry = db.getCall(porraCacheKey);
        if (entry != null) {
            try {
                String data = entry.getLabel();
                if (data != null) {
                    JSONObject json = new JSONObject(data);
                    Integer current = null;
                    try {
                        current = json.getInt("scoreChangesRemaining");
                    } catch (JSONException ignored) {
                    }
                    if (current == null || current.intValue() > remaining) {
                        json.put("scoreChangesRemaining", remaining);
                        db.saveCall(porraCacheKey, 0, json.toString());
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Dates one second in the past make both the full and the compiled fetch due. Before the end,
     * the next decider run therefore takes the reset path.
     */
    public void expirePorraCache(AppDatabase db) {
        if (db == null) {
            db = new AppDatabase(this);
        }
        Date currentDatetime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDatetime);
        cal.add(Calendar.SECOND, -1);
        Date expiredDatetime = cal.getTime();
        db.saveUrlDate("porra_" + porraId, expiredDatetime);
        db.saveUrlDate("porra_compiled_" + porraId, expiredDatetime);
    }

    public void showMatchPage() {
        ViewPager pager = viewPager;
        if (pager == null) {
            return;
        }
        pager.setCurrentItem(0);
    }

    public boolean isUserInPorra(String userId) {
        return porraAdapter.isUserInPorra(userId);
    }

    // Sends the queued comments one by one; each success sends the next one
    public void sendCommentQueue(final ArrayList<String> comments, String[] credentials, String url, final boolean saveOnFinish) {
        // Reuses the given credentials and URL. The call from a back press passes nulls, so they
        // are read here.
        final String[] currentCredentials;
        final String currentUrl;
        if (credentials != null && url != null) {
            currentCredentials = credentials;
            currentUrl = url;
        } else {
            currentCredentials = new AppDatabase(this).getUserIdAndToken();
            currentUrl = AppUrls.getSendCommentUrl() + currentCredentials[0] + "/" + currentCredentials[1];
        }
        if (comments != null && comments.size() > 0) {
            final String text = comments.remove(0);
            // Blank texts are skipped without a request.
            if (text != null && !text.trim().isEmpty()) {
                StringRequest request = new StringRequest(Request.Method.POST, currentUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String error = json.getString("error");
                            // Accepted: the server's JSON, with user and text added, goes to the
                            // chat. The group is dropped, the comment cursor moves on and the ref
                            // is cleared, and then the next text is sent.
                            if (error.equals("0")) {
                                json.put("user", currentCredentials[0]);
                                json.put("text", text);
                                lastSentComment = text.toLowerCase();
                                textComment = null;
                                loadSecondPage(json, true, true, true, false, false);
                                dataIndexComments++;
                                hideSystemUi();
                                pendingReplyRef = null;
                                sendCommentQueue(comments, currentCredentials, currentUrl, saveOnFinish);
                            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                                Intent intent = new Intent(getApplicationContext(), InitActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("LOGOUT", true);
                                // Session refused: the gate opens and any save that is owed runs
                                // before leaving.
                                comments100Allowed = true;
                                if (saveOnFinish) {
                                    saveState();
                                }
                                startActivity(intent);
                                finish();
                            } else if (error.equals("4")) {
                                Toast.makeText(getApplicationContext(), R.string.error_send_comment, Toast.LENGTH_SHORT).show();
                                comments100Allowed = true;
                                if (saveOnFinish) {
                                    saveState();
                                }
                                hideSystemUi();
                            } else if (error.equals("5")) {
                                String message = getResources().getString(R.string.error_send_chat_max_1) + " "
                                        + getResources().getString(R.string.error_send_chat_max_2);
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                comments100Allowed = true;
                                if (saveOnFinish) {
                                    saveState();
                                }
                                hideSystemUi();
                            } else if (error.equals("6")) {
                                String message = getResources().getString(R.string.error_send_chat_max_1) + " "
                                        + getResources().getString(R.string.error_send_chat_max_2);
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                comments100Allowed = true;
                                if (saveOnFinish) {
                                    saveState();
                                }
                                hideSystemUi();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.error_send_comment, Toast.LENGTH_SHORT).show();
                                comments100Allowed = true;
                                if (saveOnFinish) {
                                    saveState();
                                }
                                hideSystemUi();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            comments100Allowed = true;
                            hideSystemUi();
                            if (saveOnFinish) {
                                saveState();
                            }
                            Toast.makeText(getApplicationContext(), R.string.error_send_comment, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure ends the chain as a refusal does: the gate opens, any
                        // owed save runs and a toast is shown.
                        comments100Allowed = true;
                        hideSystemUi();
                        if (saveOnFinish) {
                            saveState();
                        }
                        Toast.makeText(getApplicationContext(), R.string.error_send_comment, Toast.LENGTH_SHORT).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("porraID", porraId);
                        params.put("text", text);
                        // Read when Volley builds the request body. The first accepted send clears
                        // the ref, so only the first queued text carries it.
                        if (pendingReplyRef != null) {
                            params.put("ref", pendingReplyRef);
                        }
                        return params;
                    }
                };
                request.setShouldCache(false);
                request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
                request.setTag(this);
                request.setShouldCache(false);
                mRequestQueue.getCache().clear();
                mRequestQueue.add(request);
                return;
            }
            sendCommentQueue(comments, currentCredentials, currentUrl, saveOnFinish);
            return;
        }
        // Empty queue: the chain is done.
        if (saveOnFinish) {
            saveState();
        }
        comments100Allowed = true;
    }

    /**
     * Opens the chat page on the comment a reply refers to.
     */
    public void sendToFragment(FeedComment comment) {
        showChatPage();
        if (porraAdapter != null && comment != null) {
            ChatFragment chatFragment = (ChatFragment) porraAdapter.getItem(1);
            if (chatFragment != null) {
                chatFragment.showComment(comment);
            }
        }
    }

    /**
     * A chat avatar opens that participant's popup; a follow made there comes back as code 52.
     */
    public void onAvatarClick(String userId) {
        // The nick and language are added only when the participant is found.
        PlayerStats participant = findParticipant(userId);
        Intent intent = new Intent(getApplicationContext(), ParticipantPopupActivity.class);
        intent.putExtra("id", userId);
        intent.putExtra("porraID", porraId);
        if (participant != null) {
            intent.putExtra("nick", participant.getNick());
            intent.putExtra("language", participant.getLanguage());
        }
        dismissPopups();
        startActivityForResult(intent, 52);
    }

    /**
     * Only participants of the porra who are not blocked may like comments.
     */
    public boolean isLikeAllowed() {
        return !shouldBlockTrollComment && porraAdapter != null && porraAdapter.isUserInPorra(currentUserId);
    }

    public HashMap<String, Double> getMaxScores() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                return matchFragment.getHighestScores();
            }
        }
        return null;
    }

    public HashMap<String, Double> getMinScores() {
        if (porraAdapter != null) {
            MatchFragment matchFragment = (MatchFragment) porraAdapter.getItem(0);
            if (matchFragment != null) {
                return matchFragment.getLowestScores();
            }
        }
        return null;
    }

    /**
     * Once the match has ended no duel is going on any more.
     */
    public boolean hidesOnGoingDuels() {
        return ended;
    }
}
