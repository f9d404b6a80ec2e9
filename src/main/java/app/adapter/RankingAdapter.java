package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.RankingActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.popup.matches.MatchesListActivity;
import com.zalbetec.utilities.customlayouts.TextViewDimbo;
import com.zalbetec.utilities.customlayouts.TextViewDimboAutoResize;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.MatchStats;
import app.util.AppConstants;
import app.util.IconResources;
import app.util.NumberFormatter;
import app.util.SoundPlayer;

/**
 * Adapter enlazado al RankingActivity (item_ranking.xml).
 * <p>
 * Muestra las filas del ranking. Si hay ganador, se hace click sobre la fila para ir al MatchesListActivity.
 */

public class RankingAdapter extends BaseAdapter
{ // ====================
  // region ATTRIBUTES
  // ====================

  // Holder
  RankingViewHolder holder;

  // Last position, to know if the list moves down or up
  private int lastPosition = -1;

    // Contenido
  protected RankingActivity activity;
  /**
   * Rows are read straight from this list on every getView call, so changes to it show only after
   * the adapter is notified.
   */
  protected ArrayList<MatchStats> entries;

  // Colores usados
  private int leaderColor;
  /**
   * The leader color is applied only to rows with a winner when the list has more than one entry;
   * every other row gets this color.
   */
  private int defaultColor;

  // Clicks
  private long lastClickTime = 0;

  // Animated image
  private ImageView animatedImage;
  /**
   * Never read or written by the shown code.
   */
  private boolean selected = false;

  // Pending callback
  private Handler handler;
  /**
   * Held so cancelPending can remove it from the handler; both stay null unless set elsewhere.
   */
  private Runnable pendingRunnable;

  // Show the ranking positions
  private boolean showPoints = true;

  // endregion

  // ====================
  // region INITIALIZATION
  // ====================

  public RankingAdapter(Activity activity, ArrayList<MatchStats> entries)
  {
    // Datos recibidos
    this.activity = (RankingActivity) activity;
    // The activity is cast to RankingActivity, so passing any other activity fails here with a
    // ClassCastException.
    this.entries = entries;

    // Colores
    leaderColor = activity.getResources().getColor(R.color.avatarBlonde);
    defaultColor= activity.getResources().getColor(R.color.white);
  }
  // endregion

  // ====================
  // region ASSETS
  // ====================

  private Animation createGrowAnimation(final ImageView image)
  { Animation result;

    // Load animation
    result = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_delay_center_infinite);
    // Repeats without end, so the animation keeps running until clearAnimation is called on the
    // icon, as getView does on each bind.
    result.setInterpolator(new LinearInterpolator());
    result.setRepeatCount(Animation.INFINITE);
    result.setFillAfter(false);
    result.setFillBefore(false);
    result.setFillEnabled(false);
    result.setStartOffset(0);
    result.setAnimationListener(
      new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation anim) {
          // The icon is made visible when the animation starts, so it can stay hidden until the
          // pulse actually runs.
          image.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation anim) {
        }

      });

    // Finished
    return result;
  }

  //endregion

  // ====================
  // region BINDING
  // ====================

  private View.OnClickListener createClickListener(MatchStats value)
  { // Clicks
    // The listener captures this row's stats, so it must be set again whenever a recycled row is
    // bound to another entry.
    View.OnClickListener result = new View.OnClickListener()
    { @Override
      public void onClick(View v)
      { // Click sound
        SoundPlayer.playSound(activity, R.raw.boton_tipo_1);

        // Create intent
        Intent intent = new Intent(activity, MatchesListActivity.class);

        // Intent parameters
        intent.putExtra("userID", value.getText());
        // MatchesListActivity reads these extras under these exact keys; renaming a key here
        // breaks that screen.
        intent.putExtra("leagueID", activity.getLeagueName());
        intent.putExtra("last", activity.isLastWeek());
        intent.putExtra("scorers", activity.isScorersMode());
        intent.putExtra("date",activity.getLastUpdate().getTime());

        // Create the matches list activity
        activity.startActivity(intent);
      }
    };

    return  result;
  }

  private void bindChangeGroup(MatchStats value, RankingViewHolder holder)
  { // By default all hided
    // Hidden first so a recycled row never keeps the group change arrows of the entry it showed
    // before.
    holder.changeGroup.setVisibility(View.INVISIBLE);

    // Retrieve last and actual ranking team
    int start = value.getStartMinute();
    int end = value.getEndMinute();

    // Diff must be equal to only 1
    if (end >= 0 && start >= 0 && Math.abs(end - start) == 1)
    {
      // Change group visible
      holder.changeGroup.setVisibility(View.VISIBLE);

      // Transform from movement
      holder.changeFromIcon.setImageResource(IconResources.getTournamentRankingIcon(start));
      holder.changeToIcon.setImageResource(IconResources.getTournamentRankingIcon(end));


      // Values are zero based and shown one based, so start 0 and end 1 are displayed as "1" and
      // "2".
      holder.changeFromText.setText(Integer.toString(start+1));
      holder.changeToText.setText(Integer.toString(end+1));
    }
  }

  private void bindPositionArrow(MatchStats value, ImageView arrow)
  {
    // Get the count
    int diff = value.getCount();

    // The sign alone picks the arrow: any negative count shows "down", any positive shows "up",
    // zero hides it.
    if (diff < 0)
    { // Went down position
      arrow.setVisibility(View.VISIBLE);
      arrow.setImageResource(R.drawable.ic_posicion_baja);
    }
    else if (diff > 0)
    { // Went up position
      arrow.setVisibility(View.VISIBLE);
      arrow.setImageResource(R.drawable.ic_posicion_sube);

    }
    else
    { // Don't show nothing
      // INVISIBLE, not GONE, so the arrow keeps its space and the row layout does not shift.
      arrow.setVisibility(View.INVISIBLE);
    }

  }


  private void setTextColors(RankingViewHolder holder, int colorID)
  { // Ranking
    // All five text fields share one color, so a row is fully leader colored or fully default.
    holder.hashText.setTextColor(colorID);
    holder.nickText.setTextColor(colorID);
    holder.pointsText.setTextColor(colorID);
    holder.rankingText.setTextColor(colorID);
    holder.rankingAuxText.setTextColor(colorID);
  }

  private void bindLanguage(RankingViewHolder holder, MatchStats value )
  { // get the language
    String language = value.getLabel();

    // A null label or any code other than en, es or fr hides the icon entirely with GONE.
    if (language == null) holder.languageIcon.setVisibility(View.GONE);
    else
    { // Show the icon
      holder.languageIcon.setVisibility(View.VISIBLE);

      switch(language)
      {
        case "en": // English
          holder.languageIcon.setImageResource(R.drawable.btn_idioma_tight_en_square);
          break;
        case "es": // Spanish
          holder.languageIcon.setImageResource(R.drawable.btn_idioma_tight_sp_square);
          break;
        case "fr": // French
          holder.languageIcon.setImageResource(R.drawable.btn_idioma_tight_fr_square);
          break;
        default: // Hide the icon
          holder.languageIcon.setVisibility(View.GONE);
          break;

      }
    }
  }

  private void bindPrize(RankingViewHolder holder, MatchStats value)
  {
    // Zero or negative values count as no prize.
    if (value.getValue() > 0) // has prices
    {
      // Show the prize icon
      holder.paypalIcon.setVisibility(View.VISIBLE);

      // Write the prize
      holder.prizeText.setVisibility(View.VISIBLE);
      // Printed as the raw number followed by the euro sign; no decimal formatting is applied.
      holder.prizeText.setText(value.getValue() + "\u20AC");
    }
    else
    { // Not show
      holder.paypalIcon.setVisibility(View.GONE);

      // Make it invisible to maintain the text right
      holder.prizeText.setVisibility(View.INVISIBLE);
    }
  }

  /*
   * Open the popup of participant
   */

  private void openParticipantPopup(MatchStats value)
  {
    // Create popup
    Intent intent = new Intent(activity.getApplicationContext(), ParticipantPopupActivity.class);

    // Settings
    intent.putExtra("id", value.getText());
    // The popup gets the position minus one, so position 1 is sent as 0.
    intent.putExtra("ranking", value.getBaseline() - 1);
    intent.putExtra("nick", value.getDescription());
    intent.putExtra("language", value.getLabel());
    intent.putExtra("points", value.getScore());
    if (value.getKind() != null) intent.putExtra("type", value.getKind().code);
    intent.putExtra("diff", value.getDuration());
    intent.putExtra("percentage", value.getWeight());

    // Open the popup
    activity.startActivityForResult(intent, 21);
  }

  /*
   * On refresh the list
   */
  public void onDataRefresh()
  {

  }

  // endregion

  // ====================
  // region IMPLEMENTATION
  // ====================

  /*
   * Cancel the pending callback
   */
  public void cancelPending()
  {
    // Cancel pending runnable
    if (handler != null) handler.removeCallbacks(pendingRunnable);
    // Cleared after removal so a second call does nothing and the runnable is not kept alive.
    handler = null;
    pendingRunnable = null;

  }

  /**
   * The number of items in the list is the number of entries.
   *
   * @see android.widget.ListAdapter#getCount()
   */
  @Override
  public int getCount()
  {
    // Throws if the list is null, although getView checks for a null list.
    return entries.size();
  }

  /**
   * Returns the entry at the given position.
   *
   * @see android.widget.ListAdapter#getItem(int)
   */
  @Override
  public Object getItem(int position) {
    return entries.get(position);
  }

  /**
   * All the items use the same id.
   *
   * @see android.widget.ListAdapter#getItemId(int)
   */
  @SuppressWarnings("deprecation")
  @Override
  public long getItemId(int position) {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }

  /**
   * Make a view to hold each row.
   *
   * @see android.widget.ListAdapter#getView(int, android.view.View,
   *      android.view.ViewGroup)
   */

  @SuppressLint("SetTextI18n")
  @SuppressWarnings("deprecation")
  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {

    // Something's very wrong if there no entries
    if(entries == null) return convertView;

    // Actual row
    final MatchStats stats = entries.get(position);

    // Cells binding
    final Integer ranking;
    long duration;
    boolean unbounded;
    boolean clickable = true;

    // Views are inflated only when no recycled row is passed in; otherwise the holder stored in
    // the tag is reused.
    if (convertView == null) {
      this.holder = new RankingViewHolder();
      LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = vi.inflate(R.layout.item_ranking, null);

      this.holder.changeGroup     = convertView.findViewById(R.id.lyChangeGroup);
      this.holder.changeFromText  = convertView.findViewById(R.id.tvChangeGroupFrom);
      this.holder.changeToText    = convertView.findViewById(R.id.tvChangeGroupTo);
      this.holder.changeFromIcon  = convertView.findViewById(R.id.imChangeGroupFrom);
      this.holder.changeToIcon    = convertView.findViewById(R.id.imChangeGroupTo);
      this.holder.clickIcon      = convertView.findViewById(R.id.imClick);
      this.holder.arrowPoints     = convertView.findViewById(R.id.imArrowPoints);

      this.holder.nickText        = convertView.findViewById(R.id.tvNick);
      this.holder.hashText        = (TextViewDimbo) convertView.findViewById(R.id.tvHash);
      this.holder.rankingAuxText  = (TextViewDimbo) convertView.findViewById(R.id.tvRankingAux);
      this.holder.rankingText     = convertView.findViewById(R.id.tvRanking);
        // Caching is turned off because recycled rows receive different texts on every bind.
        this.holder.rankingText.setCacheEnabled(false);
      this.holder.pointsText      = convertView.findViewById(R.id.tvPoints);
          this.holder.pointsText.setCacheEnabled(false);
          // Looks up the same view a second time and stores it again.
          this.holder.pointsText      = convertView.findViewById(R.id.tvPoints);
          this.holder.pointsText.setCacheEnabled(false);

      this.holder.prizeText       = convertView.findViewById(R.id.tvPrize);
      this.holder.languageIcon    = convertView.findViewById(R.id.imLanguage);
      this.holder.paypalIcon      = convertView.findViewById(R.id.imPaypal);
      this.holder.rowLayout       = convertView.findViewById(R.id.lyItemRanking);
      this.holder.pointsLayout    = convertView.findViewById(R.id.rlPoints);
      this.holder.thirdLayout    = convertView.findViewById(R.id.rlThird);

      // The holder is stored in the tag so recycled rows can skip findViewById.
      convertView.setTag(this.holder);
    }
    else
    {
      this.holder = (RankingViewHolder) convertView.getTag();
    }

    // Stops any pulse left over from the entry this recycled row showed before; it restarts below
    // only for clickable winner rows.
    holder.clickIcon.clearAnimation();
    holder.clickIcon.setVisibility(View.GONE);

    // Only one participant in the list
    boolean isOnlyParticipant = entries.size() == 1;

    // Show the nick when enabled
    if(stats.isEnabled())
    {
      // When the entry is not enabled, the nick text is cleared, so a recycled row does not keep
      // its old nick.
      holder.nickText.setText(stats.getDescription());
    }
    else holder.nickText.setText("");

    // Retrieve duration and unbounded
    duration = stats.getDuration();
    unbounded = stats.isUnbounded();

    // Cases for the first cell
    ranking = stats.getBaseline();

    // Ranking position available
    if (ranking != null)
    {
      String aux;

      // Positions below 1 are shown as a dash
      if (ranking >= 1)
      {
        // Positions of 1 or more are printed as numbers; 0 or below becomes a dash.
        aux = Integer.toString(ranking);
        holder.hashText.setVisibility(View.VISIBLE);
      }
      else
      {
        holder.hashText.setVisibility(View.INVISIBLE);
        aux = "-";
      }

      // Show the ranking position
      if (showPoints)
      {
        // This resets the hash visibility, overriding the INVISIBLE set above for positions below
        // 1.
        holder.hashText.setVisibility(View.VISIBLE);
        holder.rankingAuxText.setText(aux);
        holder.rankingText.setText(aux);
      }
      else
      {
        holder.hashText.setVisibility(View.INVISIBLE);
        holder.rankingAuxText.setText("- ");
        holder.rankingText.setText("- ");
      }

      // Clickable row
      if (stats.isVisible())
      {
        holder.rowLayout.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
              Log.e("Adapter", "Clicked..............");

              // Ignore repeated clicks within one second
              if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                return;

              lastClickTime = SystemClock.elapsedRealtime();
              openParticipantPopup(stats);
            }
          });
      } else holder.rowLayout.setOnClickListener(null);
    }
    else
    { // No ranking position
      holder.hashText.setVisibility(View.INVISIBLE);
      holder.rowLayout.setOnClickListener(null);
    }

    // Show the prize if exists
    bindPrize(holder, stats);

    // Show the language
    bindLanguage(holder, stats);

    // Competition type
    AppConstants.League competition = stats.getKind();

    // Bind the text and color for points
    Double points = stats.getScore();

    // Can show score in points
    boolean hasPoints = stats.isValid();
    // A dash is shown only when the score is exactly 0 and the entry is not valid; such rows also
    // lose the winner click. Unboxing throws if the score is null.
    if(points == 0.0 && !hasPoints)
    { // No points
      holder.pointsText.setText("-");
      clickable = false;
    }
    else
    { String aux;

      // Show the points
      aux = Double.toString(NumberFormatter.round(stats.getScore(),2)) ;
      holder.pointsText.setText(aux);
    }

    // Percentage, capped at 100
    double value =stats.getWeight();
    // The percentage is capped at 100, but the capped value is not used after this point.
    if (value > 100f)
    {
      value = 100f;
    }

    if (competition != null)
      {

      // Format percentage
      DecimalFormat format = new DecimalFormat("#0.00");
      // With CEILING rounding, 12.341 would format as 12.35.
      format.setRoundingMode(RoundingMode.CEILING);

        // Arrow
      bindPositionArrow(stats, holder.arrowPoints);
    }

    // The background is cleared on every bind so recycled rows never keep an old background.
    holder.pointsLayout.setBackgroundResource(0);

    // Competition with a winner
    boolean hasWinner = stats.isMuted();
    if (hasWinner)
    {
      if (!stats.isExpired())
      {
        points.doubleValue();
      }
      else
      {
        points.doubleValue();
      }

      // Only winner rows that have points get the pulsing icon and the tap to open the match list.
      if ( clickable)
      {
        holder.clickIcon.setVisibility(View.VISIBLE);
        holder.clickIcon.startAnimation(createGrowAnimation(holder.clickIcon));
        // Keeps only the last icon that was started, since every winner row overwrites it.
        animatedImage = holder.clickIcon;

        // Click to show the winners
        holder.thirdLayout.setOnClickListener(createClickListener(stats));
      }
      else holder.thirdLayout.setOnClickListener(null);

    }
    else
    { // No winner
      holder.pointsLayout.setBackgroundResource(0);

      // Not click layout
      holder.thirdLayout.setOnClickListener(null);

      // Hide the click icon
      holder.clickIcon.setVisibility(View.GONE);
    }

    // Bind the posible movement of group changes
    bindChangeGroup(stats, holder);

    // Leader color when there is a winner and more than 1 participant
    if (hasWinner && !isOnlyParticipant)
    {
      // A single participant never gets the leader color, even when there is a winner.
      setTextColors(holder, leaderColor);
    }
    else
    { // Default color
      setTextColors(holder, defaultColor);
    }

    // Animation
    Animation animation = AnimationUtils.loadAnimation(activity, (position > lastPosition)?R.anim.up_from_bottom_ranking : R.anim.down_from_top_ranking);
    convertView.startAnimation(animation);
    lastPosition = position;

    return convertView;
  }

  /**
   *  To reset from positions from top down to bottom top
   */
  public void resetLastPosition()
  {
    // With -1, the next row drawn, including position 0, counts as moving down.
    lastPosition = -1;
  }

  /**
   * Indicate whether the ranking positions are shown
   */
  public void setShowPoints(boolean showPoints)
  {
    // Takes effect on the next getView; a call to notifyDataSetChanged is needed to redraw the
    // rows on screen.
    this.showPoints = showPoints;
  }
  // endregion

  // ====================
  // region VIEW HOLDER
  // ====================

  /*
   * To storage the access to cells
   */

  static class RankingViewHolder
  { LinearLayout  rowLayout;
    RelativeLayout  pointsLayout;
    LinearLayout  thirdLayout;


    LinearLayout  changeGroup;

    TextView      nickText;
    TextView      hashText;
      TextView rankingAuxText;
      TextViewDimboAutoResize  rankingText;
      TextViewDimboAutoResize  pointsText;

    TextView      prizeText;
      ImageView clickIcon;

    TextView      changeFromText;
    TextView      changeToText;

    ImageView arrowPoints;
    ImageView     languageIcon;
    ImageView     changeFromIcon;
    ImageView     changeToIcon;
    ImageView     paypalIcon ;



  }
  // endregion

}
