/*
 * Binds a list of PorraMatch entries to ListView rows and turns taps on those rows into
 * navigation. getView inflates or recycles a row, caches its views in a PorraViewHolder and fills
 * it from the mode flags (showInitial, cancelBet, pause, otherShowed) and the host activity's
 * detail level. A tap runs a highlight fade, then openPorraState either opens a state popup or
 * calls loadPorraOffline. That method uses the JSON cached in AppDatabase under porra_ plus the
 * id, or else falls back to requestPorraData over Volley. A successful load schedules a
 * PorraRefreshTask that opens the scenario screen on the UI thread, and the loadingPorra flag
 * blocks further taps until a load ends.
 */
package app.adapter;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.matches.MatchLineupsActivity;
import com.zalbetec.activities.popup.ParticipantPopupChangeActivity;
import com.zalbetec.activities.popup.PorraStateActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import app.anim.AnimationHelper;
import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.MatchPlayer;
import app.model.PorraMatch;
import app.util.AppConstants;
import app.util.AppServices;
import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.NumberFormatter;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the main list of porras.
 */
public class PorraListAdapter extends BaseAdapter {
  /**
   * Key prefix for porra responses cached in AppDatabase. The porra id is appended, so id 17 is
   * stored and looked up as porra_17 by both loadPorraOffline and requestPorraData.
   */
  private final static String PORRA_CACHE_PREFIX = "porra_";

  // Delay before the porra screen is opened
  private int refreshDelay = 100;
  private int revealDelay = 300;
  private int requestTimeout = 2000;

  /**
   * Set in getParams just before Volley sends the body, and cleared by the success listener. A
   * response that arrives while it is false only shows the mobile-data error toast.
   */
  private boolean waitingForReset = false;
  /**
   * Guards onPorraTap so only one porra loads at a time. It is set on a tap and cleared when the
   * scenario opens, when the state popup opens or on a load error, so a new path that ends a load
   * has to reset it or further taps are ignored.
   */
  private boolean loadingPorra = false;
  private boolean locked = false;

  private boolean animated = true;
  private boolean fancySelection = false;

  private HashMap<Integer,Boolean> cachedProfiles = new HashMap<Integer,Boolean>();

  /**
   * Mode flags set only by initAsBlue, markClosed and markEnded and never cleared here.
   * showInitial shows dashes instead of match scores and reports the match as not started;
   * cancelBet hides the scorer and hit-detail rows; pause makes getView draw hits and popups
   * report the porra as ended.
   */
  private boolean showInitial = false;
  private boolean cancelBet = false;
  private boolean pause = false;
  /**
   * Selects the item_main_porras_list_other row layout, which binds only the views shared by both
   * layouts, so many holder fields stay null in that mode.
   */
  private boolean otherShowed = false;

  private RequestQueue queue;
  protected Activity activity;

  /**
   * The caller's list, held by reference; getView reads it on each bind, so edits to it show after
   * notifyDataSetChanged.
   */
  protected ArrayList<PorraMatch> porras;
  private ListView list;
  private String userID;
  /**
   * Loading dialog that is dismissed when a load ends in the scenario, the state popup or an
   * error; loadPorraOffline recreates it if it is null.
   */
  LoadingDialog dialog;
  /**
   * Cache key of the porra last requested. The response listener reads this field rather than a
   * local copy, so it uses whatever requestPorraData set most recently.
   */
  String porraRef;
  /**
   * Holder of the row most recently bound by getView, shared by the whole adapter. bindViews fills
   * this field, and the blink listener in startBlink reads it when an animation starts.
   */
  PorraViewHolder holder;
  /**
   * One listener shared by the three hit images of every row. It opens the info screen with the
   * info and started extras both set to true.
   */
  private View.OnClickListener listener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      Intent intent = new Intent(activity, NewUserPorraActivity.class);
      intent.putExtra("info", true);
      intent.putExtra("started", true);
      activity.startActivity(intent);
    }
  };

  /**
   * A new Timer is created for each scheduled PorraRefreshTask, and its task runs on the timer's
   * own thread.
   */
  private Timer timer;

  private StringRequest request;
  /**
   * Porra JSON from the last successful load. This is the network body, or the cached copy from
   * AppDatabase when the server reports the same hash or when loadPorraOffline finds a cache
   * entry.
   */
  String cachedJsonResponse;
  /**
   * Porra whose state screen applyPendingPorra opens, consumed once.
   */
  private PorraMatch toUpdate = null;
  /**
   * Row view last faded by onPorraTap. It is stored once the porra opens, so clearHighlight can
   * restore its backgrounds later.
   */
  private View objectToAnimate = null;
  private PorraRefreshTask resetTask;
  /**
   * Porra last opened through the owner or accepted branch of openPorraState, returned by
   * getSelectedPorra.
   */
  private PorraMatch modifiedPorra = null;
  private boolean problemWithFile = false;

  /**
   * Shared-element views for the scene transition in openScenario. While localNameView is null,
   * the scenario opens without transition names.
   */
  private View localNameView;
  private View visitorNameView;
  private View localScoreView;
  private View visitorScoreView;

  /**
   * Reads the current user id from AppDatabase once, so openParticipantPopup sends the id from
   * construction time. It also creates the loading dialog and preloads cachedProfiles keys 0 to 2
   * as true.
   */
  public PorraListAdapter(Activity m_activity, ArrayList<PorraMatch> m_porras, ListView list){
    activity = m_activity;
    porras = m_porras;
    this.list = list;

    AppDatabase db = new AppDatabase(m_activity);
    String userData[] = db.getUserIdAndToken();
    userID = userData[0];
    dialog = new LoadingDialog(m_activity);
    fancySelection = false;
    cachedProfiles.put(0, true);
    cachedProfiles.put(1, true);
    cachedProfiles.put(2, true);
  }

  @Override
  public int getCount() {
    return porras.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns null instead of throwing when the list is null or the position is past the end, for
    // example position 5 in a list of 5 porras.
    if( porras != null && position < getCount() )
      return porras.get(position);
    else
      return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  /**
   * A league icon of -1 is treated as no icon. The image is made INVISIBLE rather than GONE, so
   * the row keeps its space.
   */
  private void setFlagImage(String categoryID, String leagueID, ImageView image){
    int leagueIcon = IconResources.getLeagueIcon(categoryID, leagueID);
    if (leagueIcon == -1){
      image.setVisibility(View.INVISIBLE);
    }
    else {
      image.setVisibility(View.VISIBLE);
      image.setImageResource(leagueIcon);
    }
  }

  /**
   * Counts players that are starters or substituted and shows the two counts in separate badges. A
   * player with both flags counts once in the total but in both badges: one starter, one
   * substituted and one with both give a total of 3, starters 2 and changes 2. A total of 0 hides
   * the whole scorers row.
   */
  private void setHitCount(final PorraViewHolder holder, final PorraMatch porra){
    ArrayList<MatchPlayer> players = porra.getPlayers();

    int numPlayers = players.size();

    // Both badges are hidden first, so a recycled row does not keep counts from a previous porra.
    holder.hitOrderLayout.setVisibility(View.GONE);
    holder.hitPlayerLayout.setVisibility(View.GONE);

    int numHitPlayers = 0;
    int numHitPlayersStarters = 0;
    int numHitPlayersCambio = 0;

    for (int i = 0; i < numPlayers; i++) {
      MatchPlayer player = players.get(i);
      if (player.isStarter() || player.isSubstituted()) {
        numHitPlayers++;
        if (player.isStarter()) {
          numHitPlayersStarters++;
        }
        if (player.isSubstituted()) {
          numHitPlayersCambio++;
        }

      }
    }

    if (numHitPlayers == 0) {
      holder.betScorersLayout.setVisibility(View.GONE);
    } else {
      holder.betScorersLayout.setVisibility(View.VISIBLE);
      if (numHitPlayersStarters > 0) {
        holder.hitPlayerLayout.setVisibility(View.VISIBLE);
        holder.hitPlayerText.setText(Integer.toString(numHitPlayersStarters));
      }
      else
        holder.hitPlayerLayout.setVisibility(View.GONE);
      if (numHitPlayersCambio > 0){
        holder.hitOrderText.setText(Integer.toString(numHitPlayersCambio));
        holder.hitOrderLayout.setVisibility(View.VISIBLE);
      }
      else
        holder.hitOrderLayout.setVisibility(View.GONE);
    }

  }

  /**
   * Builds the ParticipantPopupChangeActivity intent from the porra, the user's nick and avatar in
   * AppDatabase and the adapter's mode flags, then starts it for a result with request code 4. It
   * is reached through ButtonPulseClickListener once the flash animation's delay has passed.
   */
  final void openParticipantPopup(PorraMatch porra){

    // started is the inverse of showInitial and finished mirrors pause, so the popup sees the same
    // mode as the list.
    final Boolean started = !showInitial;
    final Boolean finished = pause;

    final AppDatabase db = new AppDatabase(activity);

    final Intent popupIntent = new Intent(activity, ParticipantPopupChangeActivity.class);
    popupIntent.putExtra("localID", Integer.toString(porra.getLocalId()));
    popupIntent.putExtra("visitorID", Integer.toString(porra.getVisitorId()));
    popupIntent.putExtra("localName", porra.getLocalTeamName());
    popupIntent.putExtra("visitorName", porra.getVisitorTeamName());
    popupIntent.putExtra("matchID", porra.getMatchId());
    popupIntent.putExtra("porraID", porra.getPorraId());

    popupIntent.putExtra("date", porra.getDateLabel());

    popupIntent.putExtra("id", userID);
    String nick = db.getNick();
    popupIntent.putExtra("nick", nick);
    String avatar = db.getAvatar();
    popupIntent.putExtra("avatar", avatar);

    popupIntent.putExtra("hitScore", porra.getHitScore());
    popupIntent.putExtra("hitDiff", porra.getHitDiff());
    popupIntent.putExtra("hit1x2", porra.getHit1x2());
    popupIntent.putExtra("hitGoalsTotal", porra.getHitGoalsTotal());
    popupIntent.putExtra("hitGoalsWinner", porra.getHitGoalsWinner());

    popupIntent.putExtra("hitPlayers", porra.getHitCount());
    popupIntent.putExtra("hitOrder", porra.getExactHitCount());

    popupIntent.putExtra("userLocalScore", porra.getUserLocalScore());
    popupIntent.putExtra("userVisitorScore", porra.getUserVisitorScore());

    popupIntent.putExtra("userLocalScoreHalf", porra.getUserLocalScoreHalf());
    popupIntent.putExtra("userVisitorScoreHalf", porra.getUserVisitorScoreHalf());

    popupIntent.putExtra("started", started);
    popupIntent.putExtra("ended", finished);

    popupIntent.putExtra("reducedPoints", porra.getFlagged());

    int participants = porra.getNumParticipants();

    // Match results and scorers are sent only when pause is set.
    if (finished) {
      popupIntent.putExtra("pointsHit", porra.getScoreRatio());
      popupIntent.putExtra("pointsScorers", porra.getPointsScorers());

      popupIntent.putExtra("localScore", porra.getLocalScore());
      popupIntent.putExtra("localScoreHalf", porra.getLocalScoreHalf());
      popupIntent.putExtra("visitorScore", porra.getVisitorScore());
      popupIntent.putExtra("visitorScoreHalf", porra.getVisitorScoreHalf());

      ArrayList<String> orderedGoalIDs = porra.getPlayerIds();

      // Counts goals per scorer id from the ordered list, where a player appears once per goal:
      // ids 7, 9, 7 give 7 with 2 goals and 9 with 1.
      HashMap<String,Integer> goalsPerPlayer = new HashMap<String, Integer>();

      // If the id list is null, the NullPointerException is swallowed here and the map goes out
      // empty.
      try {
        int numGoals = orderedGoalIDs.size();
        for (int i = 0; i < numGoals; i++) {
          String playerID = orderedGoalIDs.get(i);
          Integer playerGoals = goalsPerPlayer.get(playerID);
          if (playerGoals == null)
            playerGoals = new Integer(0);
          playerGoals++;
          goalsPerPlayer.put(playerID, playerGoals);
        }
      }
      catch(Exception e) {

      }

      popupIntent.putExtra("playersScorersGame", goalsPerPlayer);
      popupIntent.putExtra("orderedScorers", orderedGoalIDs);
    }
    popupIntent.putExtra("numParticipants", participants);

    // The selected players, as a JSON array in string format
    popupIntent.putExtra("playersScorers", porra.getPlayersScorers().toString());
    // The scorer count is the JSON array's length, so an empty selection sends 0.
    popupIntent.putExtra("scorers", porra.getPlayersScorers().length());

    popupIntent.putExtra("PARENT", 3);

    // Indicate that the score has been changed
    popupIntent.putExtra("userChangeScore", true);

    activity.startActivityForResult(popupIntent, 4);

  }

  /**
   * Shows the detail sections that match the host's detail level. Level 1 shows level two only;
   * level 2 shows levels two and three and hides bet2. Any other value, including the 0 returned
   * for a host that is not MainActivity, shows level one and bet2. It returns early in the
   * alternate layout or when the holder has no level views.
   */
  private void changeVisibility(PorraViewHolder holder) {
    if (otherShowed)
      return;
    if (holder == null)
      return;
    if (holder.levelOneLayout == null)
      return;
    int state = getMainState();
    switch (state) {
      case 1: {
        holder.levelOneLayout.setVisibility(View.GONE);
        holder.levelTwoLayout.setVisibility(View.VISIBLE);
        holder.levelThreeLayout.setVisibility(View.GONE);
        break;
      }
      case 2: {
        holder.levelOneLayout.setVisibility(View.GONE);
        holder.levelTwoLayout.setVisibility(View.VISIBLE);
        holder.levelThreeLayout.setVisibility(View.VISIBLE);
        holder.bet2Layout.setVisibility(View.GONE);

        // Show the details of the hits
        if (showInitial || cancelBet){
          holder.hitDetailsLayout.setVisibility(View.GONE);
          holder.hitHalfDetailsLayout.setVisibility(View.GONE);
        }
        else {
          holder.hitDetailsLayout.setVisibility(View.VISIBLE);
          holder.hitHalfDetailsLayout.setVisibility(View.VISIBLE);
        }

        break;
      }
      default:
        holder.levelOneLayout.setVisibility(View.VISIBLE);
        holder.levelTwoLayout.setVisibility(View.GONE);
        holder.levelThreeLayout.setVisibility(View.GONE);
        holder.bet2Layout.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Position is zero-based, so 0 is shown as #1 and 4 as #5; a negative position hides the badge.
   */
  private void bindPositionBadge(PorraMatch porra, LinearLayout container, TextView positionLabel) {
    if (porra.getPosition() >= 0) {
      positionLabel.setText("#" + (porra.getPosition() + 1));
      container.setVisibility(View.VISIBLE);
    }
    else
      container.setVisibility(View.GONE);
  }

  /**
   * Draws the hit icons and the prize area for an ended porra. Without a score ratio, all three
   * icons get the -1 icon. Otherwise the full-time and half-time icons each pick the first hit in
   * this order: exact score 0, difference 1, winner's goals 2, total goals 3, 1X2 4, and -1 for
   * none.
   */
  private void setHits(PorraViewHolder holder, PorraMatch porra) {
    // Show which are the hits
    porra.getPointsScorers();

    Double score = porra.getScoreRatio();
    if (score == null) {
      holder.hitImage.setImageResource(IconResources.getParticipantHitIcon(-1));
      holder.hitDetailsImage.setImageResource(IconResources.getParticipantHitIcon(-1));
      holder.hitHalfDetailsImage.setImageResource(IconResources.getParticipantHitIcon(-1));
    }
    else {
      // Only the highest-priority hit decides the icon, so a porra that hit both the difference
      // and the 1X2 result gets 1.
      int hits = -1;
      if (porra.getHitScore()) {
        hits = 0;
      }
      else if (porra.getHitDiff()) {
        hits = 1;
      }
      else if (porra.getHitGoalsWinner()) {
        hits = 2;
      }
      else if (porra.getHitGoalsTotal()) {
        hits = 3;
      }
      else if (porra.getHit1x2()) {
        hits = 4;
      }
      holder.hitImage.setImageResource(IconResources.getParticipantHitIcon(hits));
      holder.hitDetailsImage.setImageResource(IconResources.getParticipantHitIcon(hits));

      holder.hitImage.setVisibility(View.VISIBLE);
      holder.hitDetailsImage.setVisibility(View.VISIBLE);

      hits = -1;
      if (porra.getHitScoreHalf()) {
        hits = 0;
      }
      else if (porra.getHitDiffHalf()) {
        hits = 1;
      }
      else if (porra.getHitGoalsWinnerHalf()) {
        hits = 2;
      }
      else if (porra.getHitGoalsTotalHalf()) {
        hits = 3;
      }
      else if (porra.getHit1x2Half()) {
        hits = 4;
      }
      holder.hitHalfDetailsImage.setImageResource(IconResources.getParticipantHitIcon(hits));
      holder.hitHalfDetailsImage.setVisibility(View.VISIBLE);

      // The margin view starts hidden and is shown only when a unique winner also has the tokens
      // row showing.
      holder.prizeTokensMarginView.setVisibility(View.GONE);

      // Tokens are shown only for an exact-score hit on a match date that DateUtils2.showTokens
      // accepts.
      boolean showTokensWon = DateUtils2.showTokens(porra.getMatchDate());

      if (porra.getHitScore() && showTokensWon) {
        holder.uniqueWinnerLayout.setVisibility(View.VISIBLE);
        holder.tokensLayout.setVisibility(View.VISIBLE);
      }
      else {
        holder.tokensLayout.setVisibility(View.GONE);
      }

      // getView hides uniqueWinnerLayout before this method runs, so it reappears only here: for
      // an exact-score hit with tokens, or for a unique winner.
      boolean uniqueWinner = porra.getUniqueWinner();

      if (uniqueWinner) {
        holder.uniqueWinnerLayout.setVisibility(View.VISIBLE);
        double totalPoints = porra.getTotalPoints();
        // The won amount is rounded to two places by NumberFormatter and followed by the euro
        // sign. A total of zero or less leaves the text empty.
        if (totalPoints > 0.0)
          holder.prizeWonText.setText(NumberFormatter.roundedStringTrimmed(totalPoints, 2) + "€");
        else
          holder.prizeWonText.setText("");
        if (porra.getHitScore() && showTokensWon) {
          holder.prizeTokensMarginView.setVisibility(View.VISIBLE);
        }
      }
      else {
        holder.prizeWonText.setText("");
      }
      bindPositionBadge(porra, holder.positionLayout, holder.positionText);
    }
  }

  /**
   * Resets the fixed labels from string resources on each bind. Every view it touches exists only
   * in the normal layout, so getView calls it only when otherShowed is false.
   */
  private void setStaticStrings(PorraViewHolder holder){
    holder.youWonText.setText(R.string.you_won);
    holder.betTitleSelfText.setText(R.string.participant_popup_remake_0_bet_title_self);
    holder.betTitleSelf2Text.setText(R.string.participant_popup_remake_0_bet_title_self);
    holder.myBetText.setText(R.string.participant_popup_remake_0_bet_title_self);
    holder.myPositionText.setText(R.string.myPosition);
    holder.participantsText.setText(R.string.participants);
    holder.prizeLabelText.setText(R.string.prize);
    holder.betScoreText.setText(R.string.selectScore);
    holder.betScoreHalfText.setText(R.string.selectScoreHalf);
    holder.betScorersText.setText(R.string.selectScorers_global);
  }

  /**
   * Loads the repeating grow animation with fill disabled, so the view returns to its normal size
   * when the animation is cleared. Each call builds a new Animation, so the two icons in
   * startBlinking animate independently.
   */
  private Animation startBlink() {

    Animation blink = AnimationUtils.loadAnimation( activity, R.anim.button_grow_repeat_delay_center_infinite);
    blink.setInterpolator(new LinearInterpolator());
    blink.setFillAfter(false);
    blink.setFillBefore(false);
    blink.setFillEnabled(false);
    blink.setStartOffset(0);
    blink.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        // Uses the adapter's holder field as it is when the animation starts; the null checks
        // cover the time before any row has been bound.
        if (holder != null) {
          ImageView clickLeftImage = holder.clickLeftImage;
          if (clickLeftImage != null) {
            clickLeftImage.setVisibility(View.VISIBLE);
          }
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }
    });

    return blink;

  }

  /**
   * Looks up the row's views and stores them in the adapter's holder field, so holder must already
   * point to the new PorraViewHolder. Views common to both layouts are bound in either mode. The
   * rest exist only in the normal layout and stay null when otherShowed is set, which is why
   * getView null-checks several of them.
   */
  private void bindViews(View convertView){

    holder.localScoreLayout = (RelativeLayout) convertView.findViewById(R.id.rlLocalScore);
    holder.visitorScoreLayout = (RelativeLayout) convertView.findViewById(R.id.rlVisitorScore);
    holder.localNameText = (TextView) convertView.findViewById(R.id.tvLocalName);
    holder.localScoreText = (TextView) convertView.findViewById(R.id.tvLocalScore);
    holder.visitorNameText = (TextView) convertView.findViewById(R.id.tvVisitorName);
    holder.visitorScoreText = (TextView) convertView.findViewById(R.id.tvVisitorScore);
    holder.otherBetLayout = (LinearLayout) convertView.findViewById(R.id.lyBetOther);
    holder.otherScoreText = (TextView) convertView.findViewById(R.id.tvScoreUserOther);
    holder.otherPositionText = (TextView) convertView.findViewById(R.id.tvPositionOther);
    holder.otherPositionLayout = (LinearLayout) convertView.findViewById(R.id.lyPositionOther);
    holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rlItemMainPorra);
    holder.matchLayout = (RelativeLayout) convertView.findViewById(R.id.rlMatch);
    holder.matchContentLayout = (LinearLayout) convertView.findViewById(R.id.lyMatchContent);

    holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
    holder.hourText = (TextView) convertView.findViewById(R.id.tvHour);

    if (!otherShowed) {
      holder.levelOneLayout = (LinearLayout) convertView.findViewById(R.id.lyLevel1);
      holder.levelTwoLayout = (LinearLayout) convertView.findViewById(R.id.lyLevel2);
      holder.levelThreeLayout = (LinearLayout) convertView.findViewById(R.id.lyLevel3);
      holder.youWonText = (TextView) convertView.findViewById(R.id.tv_you_won);
      holder.betTitleSelfText = (TextView) convertView.findViewById(R.id.tv_participant_popup_remake_0_bet_title_self);
      holder.betTitleSelf2Text = (TextView) convertView.findViewById(R.id.tv_participant_popup_remake_0_bet_title_self_2);

      holder.myPositionText  = (TextView) convertView.findViewById(R.id.tv_myPosition);
      holder.participantsText = (TextView) convertView.findViewById(R.id.tv_participants);
      holder.prizeLabelText = (TextView) convertView.findViewById(R.id.tv_prize);

      holder.myBetText = (TextView) convertView.findViewById(R.id.tvMyBetText);
      holder.betScoreText = (TextView) convertView.findViewById(R.id.tv_participant_popup_remake_0_bet_score);
      holder.betScoreHalfText = (TextView) convertView.findViewById(R.id.tv_participant_popup_remake_0_bet_score_half);
      holder.betScorersText = (TextView) convertView.findViewById(R.id.tv_participant_popup_remake_0_bet_scorers);
      holder.betScorersLayout = (LinearLayout) convertView.findViewById(R.id.lyBetScorers);
      // Optional sections start hidden; getView and its helpers show them only when the porra
      // needs them.
      holder.betScorersLayout.setVisibility(View.GONE);

      holder.groupLevel2Layout = (LinearLayout) convertView.findViewById(R.id.lyGroupNameLevel2);
      holder.groupLevel3Layout = (LinearLayout) convertView.findViewById(R.id.lyGroupNameLevel3);
      holder.groupNextLayout = (LinearLayout) convertView.findViewById(R.id.lyGroupNameNext);
      holder.groupNextLayout.setVisibility(View.GONE);
      holder.groupLevel3Layout.setVisibility(View.GONE);
      holder.groupLevel2Layout.setVisibility(View.GONE);

      holder.numParticipantsText = (TextView) convertView.findViewById(R.id.tvNumParticipants);
      holder.numMessagesText = (TextView) convertView.findViewById(R.id.tvNumMessages);
      holder.numMessagesLayout = (RelativeLayout) convertView.findViewById(R.id.rlNumMessages);
      holder.groupLetterText = (TextView) convertView.findViewById(R.id.tvGroupLetter);
      holder.groupLetterLayout = (RelativeLayout) convertView.findViewById(R.id.rlGroupLetter);
      holder.groupLetterLayout.setVisibility(View.GONE);

      holder.prizeText = (TextView) convertView.findViewById(R.id.tvPrize);
      holder.betClickLayout = (LinearLayout) convertView.findViewById(R.id.lyBetClick);
      holder.betClickExtraLayout = (LinearLayout) convertView.findViewById(R.id.lyBetClickExtra);
      holder.clickBetImage = (ImageView) convertView.findViewById(R.id.imClickBet);
      holder.clickLeftImage = (ImageView) convertView.findViewById(R.id.imClickLeft);
      holder.clickLeftImage.setVisibility(View.INVISIBLE);

      holder.flagImage = (ImageView) convertView.findViewById(R.id.imFlag);

      holder.prizeTokensMarginView = convertView.findViewById(R.id.viewMarginPrizeTokens);
      holder.tokensLayout = (LinearLayout) convertView.findViewById(R.id.lyTokens);
      holder.uniqueWinnerLayout = (LinearLayout) convertView.findViewById(R.id.imUniqueWinner);
      holder.prizeWonText = (TextView) convertView.findViewById(R.id.tvPrizeWon);
      holder.positionText = (TextView) convertView.findViewById(R.id.tvPosition);
      holder.positionLayout = (LinearLayout) convertView.findViewById(R.id.lyPosition);

      holder.bet2Layout = (LinearLayout) convertView.findViewById(R.id.lyBet2);

      holder.hitDetailsLayout = (RelativeLayout) convertView.findViewById(R.id.rlHitDetails);
      holder.hitHalfDetailsLayout = (RelativeLayout) convertView.findViewById(R.id.rlHitHalfDetails);

      holder.prizeLayout = (LinearLayout) convertView.findViewById(R.id.lyPrize);
      holder.participantsLayout = (LinearLayout) convertView.findViewById(R.id.lyParticipants);

      holder.positionLayout.setVisibility(View.GONE);

      holder.hitOrderLayout = (RelativeLayout) convertView.findViewById(R.id.rlHitOrder);
      holder.hitPlayerLayout = (RelativeLayout) convertView.findViewById(R.id.rlHitPlayer);

      holder.hitOrderText = (TextView) convertView.findViewById(R.id.tvHitOrder);
      holder.hitPlayerText = (TextView) convertView.findViewById(R.id.tvHitPlayer);

      holder.hitOrderLayout.setVisibility(View.GONE);
      holder.hitPlayerLayout.setVisibility(View.GONE);

      holder.scoreUserText = (TextView) convertView.findViewById(R.id.tvScoreUser);
      holder.scoreUser2Text = (TextView) convertView.findViewById(R.id.tvScoreUser2);
      holder.scoreUserDetailsText = (TextView) convertView.findViewById(R.id.tvScoreUserDetails);
      holder.scoreUserHalfDetailsText = (TextView) convertView.findViewById(R.id.tvScoreUserHalfDetails);

      holder.hitImage = (ImageView) convertView.findViewById(R.id.imHit);
      holder.hitDetailsImage = (ImageView) convertView.findViewById(R.id.imHitDetails);
      holder.hitHalfDetailsImage = (ImageView) convertView.findViewById(R.id.imHitHalfDetails);

      // All three hit icons share the adapter's single info listener.
      holder.hitImage.setOnClickListener(listener);
      holder.hitDetailsImage.setOnClickListener(listener);
      holder.hitHalfDetailsImage.setOnClickListener(listener);

      holder.scoreBetLayout = (LinearLayout) convertView.findViewById(R.id.lyScoreBet);

    }

    holder.otherPositionLayout.setVisibility(View.GONE);


  }

  /**
   * Returns the host's detail level only when the host's class name equals MainActivity's exactly.
   * Any other host, including a subclass, gets 0.
   */
  private int getMainState() {
    if (activity != null && activity.getClass().getName().equals(MainActivity.class.getName())) {
      return ((MainActivity) activity).getDetailLevel();
    }
    return 0;
  }

  /**
   * Starts both click-hint animations 500 ms after binding. The Handler is tied to the calling
   * thread's looper, which is the UI thread when getView calls it.
   */
  private void startBlinking(final PorraViewHolder holder) {
    // Make the click animation
    final Animation blinkLeft = startBlink();
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {

      public void run() {
        holder.clickLeftImage.startAnimation(blinkLeft);
      }
    }, 500);
    final Animation blinkBet = startBlink();
    handler.postDelayed(new Runnable() {

      public void run() {
        holder.clickBetImage.startAnimation(blinkBet);
      }
    }, 500);
  }

  /**
   * Binds one row. A new row inflates the layout chosen by otherShowed, binds its views and keeps
   * the holder in the view's tag, while a recycled row takes its holder back from the tag. Each
   * bind then sets texts, visibilities and listeners from the porra at this position, so any view
   * state a porra can change has to be set on every pass. A position past the end gets a fresh,
   * unbound row.
   */
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    if( position < porras.size() ){

      // Get the porra at this position
      final PorraMatch porra = porras.get(position);

      // Check if we have a reusable view and its associated holder pattern
      if( convertView == null ) {

        Log.e("Adapter", "Main menu: creating item adapter");

        holder = new PorraViewHolder();
        // The alternate layout is used for every row inflated while otherShowed is set.
        if (!otherShowed)
          convertView = inflater.inflate(R.layout.item_main_porras_list, parent, false);
        else {
          convertView = inflater.inflate(R.layout.item_main_porras_list_other, parent, false);
        }

        //** Bind all the needed views **//

        bindViews(convertView);

        if (!otherShowed) {
          holder.prizeLayout.setVisibility(View.VISIBLE);
          holder.participantsLayout.setVisibility(View.VISIBLE);

          // The level-three label and icon are set only when a row is inflated, using showInitial
          // as it is at that time.
          TextView level3Text = (TextView) convertView.findViewById(R.id.tvGroupNameLevel3);
          ImageView level3Image = (ImageView) convertView.findViewById(R.id.imGroupNameLevel3);
          if (showInitial) {
            level3Text.setText(R.string.lineup_available);
            level3Image.setImageResource(R.drawable.button_style_lineups);
          }
          else {
            level3Text.setText(R.string.lineup_started);
            level3Image.setImageResource(R.drawable.button_style_timeline_play);
          }

        }
        else{
          holder.otherBetLayout.setVisibility(View.VISIBLE);
        }

        convertView.setTag(holder);

      }
      else{
        holder = (PorraViewHolder) convertView.getTag();

      }
      if (!otherShowed) {
        changeVisibility(holder);
      }

      if (holder == null) {
        return convertView;
      }

      final View itemLayout = holder.itemLayout;

      // Listeners are replaced on each bind because a recycled row must act on its current porra,
      // which the closures capture.
      if (!otherShowed) {
        holder.otherBetLayout.setVisibility(View.GONE);
        // Set the listeners for the porra click
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onPorraTap(porra, itemLayout);
          }
        });

        holder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            onPorraLongPress(porra);
            return true;
          }
        });
        // The score area flashes first and then opens the participant popup through PulseRunnable.
        holder.scoreBetLayout.setOnClickListener(new ButtonPulseClickListener(this, porra));

        setStaticStrings(holder);

        //** State specific text **//

        int mainState = getMainState();

        // With showInitial, level 0 or below shows the next-lineup button, and level 1 swaps it
        // for the level-two button. Without showInitial, only level 2 shows the level-three
        // button. Other combinations leave those visibilities as they were.
        if (porra.getLineupAvailable()) {
          if (showInitial) {
            if (mainState <= 0) {
              holder.groupNextLayout.setVisibility(View.VISIBLE);
            }
            else if (mainState == 1) {
              holder.groupNextLayout.setVisibility(View.GONE);
              holder.groupLevel2Layout.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (mainState == 2) {
              holder.groupNextLayout.setVisibility(View.GONE);
              holder.groupLevel3Layout.setVisibility(View.VISIBLE);
            }

          }
          // Open the lineups of this match

          View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              Intent intent = new Intent(activity, MatchLineupsActivity.class);
              intent.putExtra("matchID", porra.getMatchId());
              intent.putExtra("started", !showInitial);

              activity.startActivity(intent);

            }
          };
          
          // This is the local listener, which shadows the adapter's listener field; it opens the
          // lineups with started as the inverse of showInitial.
          holder.groupNextLayout.setOnClickListener(listener);
          holder.groupLevel2Layout.setOnClickListener(listener);
          holder.groupLevel3Layout.setOnClickListener(listener);
        }
        else {
          holder.groupNextLayout.setVisibility(View.GONE);
          holder.groupLevel2Layout.setVisibility(View.GONE);
          holder.groupLevel3Layout.setVisibility(View.GONE);
        }


        int numMessages = porra.getNewMessages();
        // INVISIBLE keeps the badge's space, so the row layout does not shift with the count.
        if (numMessages > 0) {
          holder.numMessagesLayout.setVisibility(View.VISIBLE);
          holder.numMessagesText.setText(Integer.toString(numMessages));
        }
        else {
          holder.numMessagesLayout.setVisibility(View.INVISIBLE);

        }
      }

      // The user's bet as local - visitor, for example 2 - 1.
      String userScore = porra.getUserLocalScore() + " - " + porra.getUserVisitorScore();
      if (holder.scoreUserText != null) {
        holder.scoreUserText.setText(userScore);
        holder.scoreUser2Text.setText(userScore);
        holder.scoreUserDetailsText.setText(userScore);

        int userScoreLocalHalf = porra.getUserLocalScoreHalf();
        int userScoreVisitorHalf = porra.getUserVisitorScoreHalf();

        // A half-time bet is shown only when both halves are set: 1 and 0 gives 1 - 0, while 1 and
        // -1 gives - - -.
        if (userScoreLocalHalf >= 0 && userScoreVisitorHalf >= 0) {
          String halfScore = Integer.toString(userScoreLocalHalf) + " - " + Integer.toString(userScoreVisitorHalf);
          holder.scoreUserHalfDetailsText.setText(halfScore);
        }
        else {
          holder.scoreUserHalfDetailsText.setText("- - -");
        }
      }

      // otherScoreText is bound in both layouts, so it is set without a null check.
      holder.otherScoreText.setText(userScore);

      String localName = porra.getLocalTeamName();

      holder.localNameText.setText(localName);

      String visitorName = porra.getVisitorTeamName();

      holder.visitorNameText.setText(visitorName);

      // Before the match both scores show a dash. Afterwards, a negative score on either side
      // shows 0 for both, so -1 and 2 show 0 and 0.
      if (showInitial) {
        holder.localScoreText.setText("-");
        holder.visitorScoreText.setText("-");
      }
      else {
        if (porra.getLocalScore() < 0 || porra.getVisitorScore() < 0) {
          holder.localScoreText.setText(Integer.toString(0));
          holder.visitorScoreText.setText(Integer.toString(0));
        }
        else {
          holder.localScoreText.setText(Integer.toString(porra.getLocalScore()));
          holder.visitorScoreText.setText(Integer.toString(porra.getVisitorScore()));
        }
      }

      // Set date
      holder.dateText.setText(porra.getDateLabel());
      holder.hourText.setText(porra.getRelativeDate());

      // numParticipantsText and prizeText exist only in the normal layout, hence the null checks.
      if (holder.numParticipantsText != null) {
        int participants = porra.getNumParticipants();

        holder.numParticipantsText.setText(Integer.toString(participants));
      }

      if (holder.prizeText != null) {

        int points = porra.getPrize();
        // A negative prize hides the text, and 25 shows as 25€.
        if (points < 0) {
          holder.prizeText.setVisibility(View.GONE);
        }
        else {
          holder.prizeText.setVisibility(View.VISIBLE);
          holder.prizeText.setText(Integer.toString(points) + "€");
        }

        // Hidden on each bind, so only setHits, which runs after this, can show it again.
        holder.uniqueWinnerLayout.setVisibility(View.GONE);
      }

      //** Hits **//
      if (!otherShowed) {
        // Hits and scorer counts are drawn only when pause is set, while the flag image is set in
        // every normal row.
        if (pause) {
          setHits(holder, porra);
          setHitCount(holder, porra);
        }

        setFlagImage(porra.getCategoryId(), porra.getLeagueId(), holder.flagImage);

        String group = porra.getGroupLetter();
        // A non-empty group letter replaces the click hints with the letter badge. Otherwise the
        // hints blink when animation is enabled.
        if (group != null && !group.equals("")) {

          holder.clickLeftImage.setVisibility(View.GONE);
          holder.clickBetImage.setVisibility(View.GONE);

          holder.groupLetterLayout.setVisibility(View.VISIBLE);

          holder.groupLetterText.setText(group);
        }
        else {

          holder.groupLetterLayout.setVisibility(View.GONE);

          // Set initial animation active

          if (animated) {
            startBlinking(holder);
          }
          else {
            holder.clickLeftImage.setVisibility(View.GONE);
          }
        }
      }
      else {
        bindPositionBadge(porra, holder.otherPositionLayout, holder.otherPositionText);
      }

      // Runs after setHitCount, so in these modes the scorers row stays hidden even when counts
      // exist.
      if (showInitial || cancelBet) {
        holder.betScorersLayout.setVisibility(View.GONE);

      }

    }
    else{
      // Past the end of the list, a bare row is inflated without binding, and holder still refers
      // to the previous bind's holder.
      convertView = inflater.inflate(R.layout.item_main_porras_list, parent, false);
    }

    if (activity != null) {
      // A new holder starts at -1 and a recycled one keeps its last position. The appear animation
      // therefore runs for fresh rows and for rows moved to another position, but not when the
      // same row is rebound at the same position.
      if (position != holder.getPosition()) {
        // Animate the view when it shows a different position
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.appear_grow);
        if (convertView != null && animation != null) {
          convertView.startAnimation(animation);
        }
      }
    }
    holder.setPosition(position);
    return convertView;
  }

  /**
   * Opens the state of the stored pending porra, then clears it, so further calls do nothing until
   * another porra is stored.
   */
  public void applyPendingPorra() {
    if (toUpdate != null) {
      openPorraState(toUpdate);
      toUpdate = null;
    }
  }

  @Override
  public void notifyDataSetChanged() {
    super.notifyDataSetChanged();
  }

  public PorraMatch getSelectedPorra() {
    return modifiedPorra;
  }

  /**
   * Posts a request for the porra's data; on success it caches the data and schedules the
   * scenario. A normal porra sends whether comments must be reset and the hash of its cached copy,
   * so the server can answer sameHash instead of the full data. A global porra sends its three
   * stored data indexes instead. The user id and token from AppDatabase are appended to the URL as
   * two path segments.
   */
  public void requestPorraData(final PorraMatch porra, final String porraID, final boolean globalPorra, final boolean hasBeenChecked, final boolean ended,
                               final boolean started, final int localScore, final int visitorScore, final String localName, final String visitorName, final String date, final String categoryID) {

    String url;

    final AppDatabase db = new AppDatabase(activity);
    String userData[] = db.getUserIdAndToken();
    final String language = db.getLanguage();

    final Integer dataIndexUsers;
    final Integer dataIndexNews;
    final Integer dataIndexComments;

    final Integer hashCode;
    final String resetComments;
    if (!globalPorra) {
      dataIndexUsers = null;
      dataIndexComments = null;
      dataIndexNews = null;

      // resetComments is the string true when the database has no comment for this porra, and
      // false otherwise.
      resetComments = Boolean.valueOf(!db.hasComment(porraID)).toString();

      porraRef = PORRA_CACHE_PREFIX + porraID;
      CodeLabel code = db.getCall(porraRef);
      if (code != null) {
        hashCode = code.getCode();
      }
      else {
        hashCode = null;
      }

      url = AppUrls.getPorraUrl() + userData[0] + "/" + userData[1];
    }
    else {

      porraRef = PORRA_CACHE_PREFIX + porraID;
      // Request the global porra
      resetComments = null;
      hashCode = null;

      dataIndexUsers = db.getGlobalPorraIndex(porraID, "dataIndexUsers");
      dataIndexNews = db.getGlobalPorraIndex(porraID, "dataIndexNews");
      dataIndexComments = db.getGlobalPorraIndex(porraID, "dataIndexComments");

      url = AppUrls.getGlobalPorraCompiledUrl() + userData[0] + "/" + userData[1];

    }

    queue = AppServices.getInstance(activity).getService();

    Response.Listener<String> responseListener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        notifyDataSetChanged();
        if (waitingForReset) {
          waitingForReset = false;

          String errorCode;
          try {
            JSONObject object = new JSONObject(response);

            cachedJsonResponse = response;

            // If there is no error, save to cache and open the porra
            errorCode = object.getString("error");
            // Error 0 takes the success path; 1, 2 and 3 log the user out, and any other code
            // shows an error toast.
            if (errorCode.equals("0")) {
              Log.e("Porra", "getPorraResetMainMenu");

              if (!globalPorra) {
                try {
                  // When the server reports the same hash, the cached body from AppDatabase
                  // replaces the response; otherwise the new hash and body are stored. If either
                  // key is missing, the JSONException is swallowed, nothing is cached and the raw
                  // response stays in cachedJsonResponse.
                  Boolean sameHash = Boolean.valueOf(object.getBoolean("sameHash"));
                  if (sameHash) {
                    cachedJsonResponse = db.getCall(porraRef).getLabel();

                  } else {
                    Integer newHashCode = object.getInt("hashCode");
                    db.saveCall(porraRef, newHashCode, object.toString());
                  }
                }
                catch (JSONException e) {

                }
              } else {
                // Global porras are cached with code 0, because their requests send data indexes
                // instead of a hash.
                db.saveCall(porraRef, 0, object.toString());
              }

              // The scenario opens refreshDelay (100 ms) later on a Timer, with isReset true so
              // the FROM_SERVER extra marks the data as coming from the server.
              timer = new Timer();
              resetTask = new PorraRefreshTask(porra, globalPorra, hasBeenChecked, ended, started, porraID,
                      localScore, visitorScore, localName, visitorName, date, true, categoryID);
              timer.schedule(resetTask, refreshDelay);

            }
            else if (errorCode.equals("1") | errorCode.equals("2") | errorCode.equals("3")) {
              // Log out of the application

              // Dismiss loading dialog before changing view
              dialog.dismiss();
              Intent intent = new Intent(activity.getApplicationContext(), InitActivity.class);

              // NEW_TASK together with CLEAR_TASK drops the current back stack, so the init screen
              // starts alone; finish then closes this activity.
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              //Set the flag to indicate that we want to logout from the system
              intent.putExtra("LOGOUT", true);
              activity.startActivity(intent);

              activity.finish();

            }
            else {

              // An internal error has occurred within the service
              dialog.dismiss();
              Toast.makeText(activity, R.string.error_get_porra, Toast.LENGTH_SHORT).show();
              loadingPorra = false;
            }
          }
          catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, R.string.error_get_porra, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            loadingPorra = false;
          }
        }
        else {
          // Reached when a response arrives but waitingForReset is false.
          Toast.makeText(activity, R.string.error_get_porra_mobile_data, Toast.LENGTH_LONG).show();
          dialog.dismiss();
          loadingPorra = false;
        }
      }
    };

    // A network error only closes the dialog and releases the tap guard, without showing a
    // message.
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        dialog.dismiss();
        loadingPorra = false;
        notifyDataSetChanged();
      }
    };

    request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
      // Volley calls this while building the POST body, so waitingForReset is set right before the
      // request goes out rather than when it is queued.
      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("porraID", porraID);
        params.put("language", language);
        if (!globalPorra) {
          params.put("resetComments", resetComments);
          // Without a cache entry, the hash is sent as the literal string null.
          params.put("hashCode", hashCode != null ? Integer.toString(hashCode) : "null");
        }
        else {
          params.put("dataIndexUsers", dataIndexUsers.toString());
          params.put("dataIndexNews", dataIndexNews.toString());
          params.put("dataIndexComments", dataIndexComments.toString());
        }
        waitingForReset = true;
        return params;
      }
    };

    // Ensure that volley is not handling the cached content but this activity does...
    request.setShouldCache(false);
    // Volley's response caching is turned off and its cache cleared, leaving porra caching to
    // AppDatabase and the hash check.
    queue.getCache().clear();

    queue.add(request);

  }

  /**
   * Owner and accepted states load the porra screen through loadPorraOffline, with ended true for
   * porra state Finalizada and started true for any state other than Proxima. Any other state
   * instead opens PorraStateActivity for a result and releases the loading guard.
   */
  public void openPorraState(PorraMatch porra){

    if (porra.getState().equals("Propietario") || porra.getState().equals("Aceptado")) {
      porra.setPending(false);
      int simuLocalScore = porra.getLocalScore();
      int simuVisitorScore = porra.getVisitorScore();
      modifiedPorra = porra;
      loadPorraOffline(porra, porra.getPorraId(), porra.getGlobalPorra(), true, porra.getPorraState().equals("Finalizada"), !porra.getPorraState().equals("Proxima"), simuLocalScore, simuVisitorScore, porra.getLocalName(), porra.getVisitorName(), porra.getDateLabel(), porra.getCategoryId());
      // When the message count differs from the stored comment count, the comment count is set to
      // it and a MainActivity host is told through sendDeltaState.
      if (porra.getNumMessages() != porra.getNumComments()) {
        porra.setNumComments(porra.getNumMessages());
        if (activity != null && activity.getClass().getName().equals(MainActivity.class.getName())) {
          ((MainActivity) activity).sendDeltaState();
        }
      }
    }
    else {
      porra.setPending(false);
      notifyDataSetChanged();
      Intent popupIntent = new Intent(activity.getApplicationContext(), PorraStateActivity.class);
      popupIntent.putExtra("localScore", porra.getLocalScore());
      popupIntent.putExtra("visitorScore", porra.getVisitorScore());
      popupIntent.putExtra("numParticipants", porra.getNumParticipants());
      popupIntent.putExtra("PARENT", 4);
      popupIntent.putExtra("PORRA_ID", porra.getPorraId());
      popupIntent.putExtra("LOCAL_TEAM", porra.getLocalTeamName());
      popupIntent.putExtra("VISITOR_TEAM", porra.getVisitorTeamName());
      popupIntent.putExtra("localID", Integer.toString(porra.getLocalId()));
      popupIntent.putExtra("visitorID", Integer.toString(porra.getVisitorId()));
      popupIntent.putExtra("GROUP_NAME", porra.getGroupName());
      popupIntent.putExtra(AppConstants.userNickKey, porra.getParticipantNick());
      popupIntent.putExtra("participantID", porra.getParticipantId());
      popupIntent.putExtra("DATE", porra.getDateLabel());
      popupIntent.putExtra("CODE", porra.getRequestType());
      popupIntent.putExtra("STATE", porra.getState());
      popupIntent.putExtra("COINS", porra.getCoinsNeeded());
      popupIntent.putExtra("AVATAR", porra.getAvatar().toString());

      activity.startActivityForResult(popupIntent, 11);

      dialog.dismiss();
      loadingPorra = false;

    }
  }

  /**
   * Uses the response cached under porra_ plus the id when there is one, and schedules the
   * scenario after refreshDelay with isReset false. With no cache entry it falls back to
   * requestPorraData with the same arguments. A null id returns at once without touching the
   * dialog or loadingPorra.
   */
  public void loadPorraOffline(final PorraMatch porra, final String porraID, final boolean globalPorra, final boolean hasBeenChecked, final boolean ended,
                               final boolean started, final int localScore, final int visitorScore, final String localName, final String visitorName, final String date, final String categoryID) {

    if (porraID == null)
      return;

    Log.e("Porra", "Get porra offline");

    final AppDatabase db = new AppDatabase(activity);

    notifyDataSetChanged();
    CodeLabel result = db.getCall(PORRA_CACHE_PREFIX + porraID);
    if (result != null) {
      if (dialog == null)
        dialog = new LoadingDialog(activity);

      cachedJsonResponse = result.getLabel();
      timer = new Timer();
      resetTask = new PorraRefreshTask(porra, globalPorra, hasBeenChecked, ended, started, porraID, localScore, visitorScore, localName, visitorName, date, false, categoryID);
      timer.schedule(resetTask, refreshDelay);
    }
    else {
      requestPorraData(porra, porraID, globalPorra, hasBeenChecked, ended, started, localScore, visitorScore, localName, visitorName, date, categoryID);
    }
  }

  /**
   * Starts the scenario activity with request code 41, after informing a MainActivity host. Most
   * extras come from the porra itself, while started, ended and date come from the arguments. It
   * dismisses the loading dialog and clears loadingPorra, which ends the load that onPorraTap
   * started.
   */
  public void openScenario(PorraMatch porra, final boolean globalPorra, final boolean hasBeenChecked, final boolean ended,
                           final boolean started, final boolean finished, final String porraID, final int localScore, final int visitorScore, final String localName, final String visitorName, final String date, boolean isReset, final String categoryID) {
    if (activity == null)
      return;

    Intent intent;
    if (!globalPorra)
      intent = new Intent(activity.getApplicationContext(), EscenarioPrincipalGlobalActivity.class);
    else
      intent = new Intent(activity.getApplicationContext(), EscenarioPrincipalGlobalActivity.class);

    if (activity != null && activity.getClass().getName().equals(MainActivity.class.getName())) {
      ((MainActivity) activity).setLeftGame(true);
      ((MainActivity) activity).setNotificationState(ended, porraID);
      intent.putExtra("NUM_PORRAS", ((MainActivity) (activity)).getNumPorras());
    }

    intent.putExtra("reducedPoints", porra.getFlagged());
    intent.putExtra("porraID", porra.getPorraId());
    intent.putExtra("categoryID", porra.getCategoryId());
    intent.putExtra("localScore", porra.getLocalScore());
    intent.putExtra("visitorScore", porra.getVisitorScore());
    intent.putExtra("localName", porra.getLocalName());
    intent.putExtra("visitorName", porra.getVisitorName());
    intent.putExtra("localID", porra.getLocalId());
    intent.putExtra("visitorID", porra.getVisitorId());

    // A failure while reading the follower lists is swallowed, and those extras are left out.
    try {
      JSONArray followers = porra.getFollowers();
      if (followers != null)
        intent.putExtra("followers", followers.toString());

      JSONArray following = porra.getFollowing();
      if (following != null)
        intent.putExtra("following", following.toString());
    }
    catch(Exception e) {

    }

    intent.putExtra("started", started);
    intent.putExtra("ended", finished);
    intent.putExtra("date", date);
    intent.putExtra("dateFull", porra.getDate());

    intent.putExtra("lineupAvailable", porra.getLineupAvailable());
    intent.putExtra("FROM_SERVER", isReset);
    intent.putExtra("firstAccess", "false");
    intent.putExtra("muted", Boolean.toString(false));

    // NO_BET is added only when the porra has not been checked; openPorraState passes true.
    if (!hasBeenChecked)
      intent.putExtra("NO_BET", true);

    dialog.dismiss();

    // Transition names need API 21. Each one gets the porra id as a suffix, for example
    // localName17, so names are unique per porra.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (localNameView != null) {
        String localNameTransition = "localName" + porra.getPorraId();
        String visitorNameTransition = "visitorName" + porra.getPorraId();
        String localScoreTransition = "localScore" + porra.getPorraId();
        String visitorScoreTransition = "visitorScore" + porra.getPorraId();

        localNameView.setTransitionName(localNameTransition);
        visitorNameView.setTransitionName(visitorNameTransition);
        localScoreView.setTransitionName(localScoreTransition);
        visitorScoreView.setTransitionName(visitorScoreTransition);

        Pair[] pairs = new Pair[4];
        pairs[0] = Pair.create(localNameView, localNameTransition);
        pairs[1] = Pair.create(visitorNameView, visitorNameTransition);
        pairs[2] = Pair.create(localScoreView, localScoreTransition);
        pairs[3] = Pair.create(visitorScoreView, visitorScoreTransition);

        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity);
        activity.startActivityForResult(intent, 41, options.toBundle());
      }
      else {
        activity.startActivityForResult(intent, 41);
      }
    }
    else {
      activity.startActivityForResult(intent, 41);
    }
    loadingPorra = false;
  }

  /**
   * Handles a row tap. It ignores the tap while a load is running and marks the porra pending. It
   * then either hands the porra to a ConfirmLightBluePopupActivity host, or fades the row and
   * opens the porra's state after a delay.
   */
  public void onPorraTap(final PorraMatch porra, final View view) {
    // Execute the animation and then trigger the loading of the porra
    if (activity == null) {
      return;
    }
    if (loadingPorra)
      return;
    loadingPorra = true;

    SoundPlayer.playSound(activity, R.raw.btn_go_main);

    porra.setPending(true);

    // Class names are compared, so only that exact activity class takes this branch.
    if (activity.getClass().getName().equals(ConfirmLightBluePopupActivity.class.getName())) {
      ((ConfirmLightBluePopupActivity)activity).onDuelItemSelected(porra);
    }
    else {
      // First a mini animation to highlight the selected element
      int totalAnimationTime = 0;
      if (view != null) {
        View matchContentLayout = view.findViewById(R.id.lyMatchContent);
        if (matchContentLayout != null) {
          totalAnimationTime = AnimationHelper.startBackgroundFade(activity, matchContentLayout, R.drawable.button_style_main_porra_bg);
        }
        View levelsInfoLayout = view.findViewById(R.id.lyLevelsInfo);
        if (levelsInfoLayout != null) {
          AnimationHelper.setBackgroundFade(activity, levelsInfoLayout, totalAnimationTime);
        }
        View flagLayout = view.findViewById(R.id.imFlag);
        if (flagLayout != null) {
          AnimationHelper.setBackgroundFade(activity, flagLayout, totalAnimationTime);
        }
      }

      // Load the porra on a delayed handler so the background animation can run first

      Handler h = new Handler();
      Runnable r = new Runnable() {
        @Override
        public void run() {
          openPorraState(porra);
          objectToAnimate = view;
        }
      };

      // The porra opens when 80 percent of the fade has run: a 500 ms fade gives 500 - 100 = 400
      // ms. With no view or content layout the delay is 0, so it opens on the next pass of the
      // message loop.
      h.postDelayed(r, totalAnimationTime - (int) (((double) totalAnimationTime) * 0.2));
    }
  }

  /**
   * Opens the PorraStateActivity popup when cancelBet is set, when showInitial is not set, or when
   * DateUtils2.shouldShowAbandonPrompt is true, after telling a MainActivity host of the
   * selection. Otherwise it only shows the error_leave_max_porras toast.
   */
  public void onPorraLongPress(final PorraMatch porra){

    if (cancelBet || !showInitial || DateUtils2.shouldShowAbandonPrompt(activity)){
      if (activity != null && activity.getClass().getName().equals(MainActivity.class.getName())) {
        ((MainActivity) activity).selectPorraList(porra.getRanking(), cancelBet, showInitial, pause );
      }
      Intent popupIntent = new Intent(activity.getApplicationContext(), PorraStateActivity.class);
      popupIntent.putExtra("localScore", porra.getLocalScore());
      popupIntent.putExtra("visitorScore", porra.getVisitorScore());
      popupIntent.putExtra("numParticipants", porra.getNumParticipants());
      popupIntent.putExtra("PARENT", 3);
      popupIntent.putExtra("PORRA_ID", porra.getPorraId());
      popupIntent.putExtra("LOCAL_TEAM", porra.getLocalTeamName());
      popupIntent.putExtra("VISITOR_TEAM", porra.getVisitorTeamName());
      popupIntent.putExtra("GROUP_NAME", porra.getGroupName());

      popupIntent.putExtra(AppConstants.userNickKey, porra.getParticipantNick());
      popupIntent.putExtra("CODE", porra.getRequestType());
      popupIntent.putExtra("DATE", porra.getDateLabel());
      popupIntent.putExtra("HOUR", porra.getRelativeDate());
      popupIntent.putExtra("categoryID", porra.getCategoryId());
      popupIntent.putExtra("leagueID", porra.getLeagueId());
      popupIntent.putExtra("STATE", porra.getState());
      popupIntent.putExtra("COINS", porra.getCoinsNeeded());
      popupIntent.putExtra("AVATAR", "");

      activity.startActivityForResult(popupIntent, 11);
    }
    else {
      Toast.makeText(activity, R.string.error_leave_max_porras, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Restores the backgrounds that onPorraTap faded on the stored row and forgets the row; with no
   * stored row it only clears the reference.
   */
  public void clearHighlight() {
    if (objectToAnimate != null) {
      View matchContentLayout = objectToAnimate.findViewById(R.id.lyMatchContent);
      if (matchContentLayout != null) {
        AnimationHelper.startBackgroundHighlight(activity, matchContentLayout, R.drawable.button_style_main_porra_bg);
      }
      View levelsInfoLayout = objectToAnimate.findViewById(R.id.lyLevelsInfo);
      if (levelsInfoLayout != null) {
        AnimationHelper.clearBackgroundFade(activity, levelsInfoLayout);
      }
      View flagLayout = objectToAnimate.findViewById(R.id.imFlag);
      if (flagLayout != null) {
        AnimationHelper.clearBackgroundFade(activity, flagLayout);
      }
    }
    objectToAnimate = null;
  }

  /**
   * Changing the animation setting also drops any current highlight, and the new setting applies
   * to rows bound afterwards.
   */
  public void setAnimationEnabled(boolean animation) {
    animated = animation;
    clearHighlight();
  }

  /**
   * Carries the arguments of one scenario launch from a Timer thread back to the UI thread.
   * finished is copied from ended, so both flags are always equal.
   */
  class PorraRefreshTask extends TimerTask {
    private PorraMatch porra;
    private boolean globalPorra;
    private boolean hasBeenChecked;
    private boolean ended;
    private boolean started;
    private boolean finished;
    private String porraID;
    private int localScore;
    private int visitorScore;
    private String localName;
    private String visitorName;
    private String date;
    private boolean isReset;
    private String categoryID;

    PorraRefreshTask(PorraMatch porra, boolean globalPorra, boolean hasBeenChecked, boolean ended, boolean started, String porraID,
                     int localScore, int visitorScore, String localName, String visitorName, String date, boolean isReset, String categoryID) {
      this.porra = porra;
      this.globalPorra = globalPorra;
      this.hasBeenChecked = hasBeenChecked;
      this.ended = ended;
      this.started = started;
      this.finished = ended;
      this.porraID = porraID;
      this.localScore = localScore;
      this.visitorScore = visitorScore;
      this.localName = localName;
      this.visitorName = visitorName;
      this.date = date;
      this.isReset = isReset;
      this.categoryID = categoryID;
    }

    @Override
    public void run() {
      // Timer tasks run off the UI thread, so openScenario, which starts activities and touches
      // views, is posted with runOnUiThread.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          openScenario(porra, globalPorra, hasBeenChecked, ended, started, finished, porraID, localScore, visitorScore,
                  localName, visitorName, date, isReset, categoryID);
        }
      });
    }
  }

  /**
   * Cache of one row's views, kept in the row's tag so recycled rows skip findViewById. Fields for
   * views that exist only in the normal layout stay null for alternate-layout rows.
   */
  static class PorraViewHolder {

    public RelativeLayout localScoreLayout;
    public RelativeLayout visitorScoreLayout;

    public TextView localNameText;
    public TextView visitorNameText;
    public TextView localScoreText;
    public TextView visitorScoreText;
    public RelativeLayout numMessagesLayout;
    public TextView numMessagesText;

    public LinearLayout bet2Layout;
    public LinearLayout scoreBetLayout;
    public TextView betTitleSelfText;
    public TextView betTitleSelf2Text;
    public TextView myBetText;
    public TextView betScoreText;
    public TextView betScoreHalfText;
    public LinearLayout betScorersLayout;
    public TextView betScorersText;

    public TextView scoreUserText;
    public TextView scoreUser2Text;
    public TextView scoreUserDetailsText;
    public TextView scoreUserHalfDetailsText;

    public RelativeLayout hitDetailsLayout;
    public RelativeLayout hitHalfDetailsLayout;

    public LinearLayout prizeLayout;
    public LinearLayout participantsLayout;

    public RelativeLayout matchLayout;
    public LinearLayout matchContentLayout;

    // Groups Layout
    public LinearLayout groupNextLayout;
    public LinearLayout groupLevel3Layout;
    public LinearLayout groupLevel2Layout;

    public TextView youWonText;
    public TextView myPositionText;
    public TextView participantsText;
    public TextView prizeLabelText;

    public TextView numParticipantsText;

    public RelativeLayout groupLetterLayout;
    public TextView groupLetterText;
    public TextView prizeText;

    public LinearLayout betClickExtraLayout;
    public ImageView clickLeftImage;
    public LinearLayout betClickLayout;
    public ImageView clickBetImage;

    public RelativeLayout hitOrderLayout;
    public RelativeLayout hitPlayerLayout;

    public TextView hitOrderText;
    public TextView hitPlayerText;

    // Points win
    public LinearLayout uniqueWinnerLayout;
    public LinearLayout tokensLayout;
    public View prizeTokensMarginView;
    public TextView prizeWonText;

    public ImageView flagImage;
    public ImageView hitImage;
    public ImageView hitDetailsImage;
    public ImageView hitHalfDetailsImage;

    public TextView dateText;
    public TextView hourText;

    public RelativeLayout itemLayout;

    public LinearLayout levelOneLayout;
    public LinearLayout levelTwoLayout;
    public LinearLayout levelThreeLayout;

    // Other user's bet
    public LinearLayout otherBetLayout;
    public TextView otherScoreText;

    // Position layout
    public LinearLayout positionLayout;
    public TextView positionText;

    public LinearLayout otherPositionLayout;
    public TextView otherPositionText;

    // Last position bound to this holder
    private int position = -1;

    /**
     * Returns -1 until getView first binds this holder; getView compares it with the new position
     * to decide whether to play the appear animation.
     */
    public int getPosition() {
      return position;
    }

    public void setPosition(int position) {
      this.position = position;
    }

  }

  public void showLoading(String loadingText) {
    dialog.setLoadingText(loadingText);
  }

  /**
   * Sets showInitial; rows inflated earlier keep the level-three text chosen when they were
   * inflated.
   */
  public void initAsBlue() {
    showInitial = true;

  }

  public void lock() {
    locked = true;
  }

  public void setFancySelection(boolean selectionContainsTypeFilter) {
    fancySelection = selectionContainsTypeFilter;
  }

  /**
   * Sets cancelBet, which hides scorers and hit details and lets a long press open the state
   * popup.
   */
  public void markClosed() {
    cancelBet = true;
  }

  /**
   * Sets pause, which makes rows draw hits and makes popups report the porra as ended.
   */
  public void markEnded() {
    pause = true;
  }


}
