/*
 * Fills one stats card view from a duel, hit, team, group or winning record and wires its tap
 * action. bindViews must run first, since every bind and show method dereferences the view fields
 * it looks up. setScale then fixes the shared scale (baseValue, weightSum, margin, totalWeight)
 * that duel bars and hit bricks are weighted against. Each bind reveals one section of the card
 * through hideAll plus that section's show method. It then sets a click listener on the background
 * layout that forwards to StatsActivity, opens ParticipantPopupActivity, or shows a prize-status
 * toast.
 */
package ui.stats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.stats.StatsActivity;

import app.util.IconResources;
import app.util.NumberFormatter;

import parseStat.DuelStat;
import parseStat.HitStats;
import parseStat.TeamStats;
import parseStat.GroupStats;
import parseStat.StatsItem;
import parseStat.WinningStats;

import java.util.ArrayList;

public class StatsCardHolder {

    /**
     * Host screen used to start the participant popup, load strings and show toasts; openStats
     * forwards taps only when it is a StatsActivity.
     */
    private Activity activity = null;
    private RelativeLayout backgroundLayout = null;
    private RelativeLayout pointsPositiveLayout = null;
    private RelativeLayout pointsNegativeLayout = null;
    private LinearLayout duelLayout = null;
    private LinearLayout groupLayout = null;
    private LinearLayout hitLayout = null;
    private LinearLayout prizeLayout = null;
    private LinearLayout winningTeamsLayout = null;
    private LinearLayout winningRankingLayout = null;
    private LinearLayout winningTournamentLayout = null;
    private LinearLayout statsPositiveLayout = null;
    private LinearLayout statsNegativeLayout = null;
    private TextView teamText = null;
    private TextView date1Text = null;
    private TextView date2Text = null;
    private TextView winningDateText = null;
    private TextView localTeamText = null;
    private TextView visitorTeamText = null;
    private TextView prizeWinningText = null;
    private TextView laLigaPointsText = null;
    private TextView ligue1PointsText = null;
    private TextView premierPointsText = null;
    private TextView europePointsText = null;
    private TextView laLigaGroupText = null;
    private TextView ligue1GroupText = null;
    private TextView premierGroupText = null;
    private TextView europeGroupText = null;
    private TextView groupWinningText = null;
    private TextView nickText = null;
    private TextView winText = null;
    private TextView loseText = null;
    private TextView duelDateText = null;
    private TextView duelHourText = null;
    private TextView rankingText = null;
    private ImageView statusWinningImage = null;
    private ImageView leagueWinningImage = null;
    private ImageView tournamentWinningImage = null;
    private ImageView leagueImage = null;
    private ImageView clickTeamImage = null;
    private ImageView lastWinImage = null;
    private View marginPositiveView = null;
    private View marginNegativeView = null;
    private ImageView noHitImage = null;
    private ImageView hit1x2Image = null;
    private ImageView goalsTotalImage = null;
    private ImageView goalsWinnerImage = null;
    private ImageView hitDiffImage = null;
    private ImageView hitScoreImage = null;
    /**
     * Parallel lists built in bindViews, all in the order 1x2, goals total, goals winner, diff:
     * index i of hitImages takes drawable i of bridgeImageIds. The score brick is not in them.
     */
    private ArrayList<ImageView> hitImages = null;
    private ArrayList<Integer> bridgeImageIds = null;
    private ArrayList<Integer> cutImageIds = null;
    /**
     * Stored by setExpanded and returned by isExpanded; no bind method changes it.
     */
    private boolean expanded = false;
    private boolean highlighted = false;
    /**
     * Extra weight added to every duel bar, equal to weightRatio times the scaled maximum from
     * setScale.
     */
    private float margin = 0F;
    /**
     * Scaled maximum plus margin; in setBarWeights a bar and its margin view split exactly this
     * total between them.
     */
    private float totalWeight = 0F;
    /**
     * Scaled maximum from setScale, or the positive weightSum passed to a hit, team or group bind.
     * It is the weight sum of both hit rows and picks the size of a zero-count duel bar.
     */
    private float weightSum = 0F;
    /**
     * Unscaled maximum passed to setScale; when it is above 9, bindDuel pads one-digit counts with
     * a trailing space.
     */
    private float baseValue = 0F;
    private Typeface typeface = null;
    /**
     * Static, so the margin ratio is shared by every holder.
     */
    private static float weightRatio = 0.17F;

    public StatsCardHolder(Activity activity) {
        this.activity = activity;
    }

    private void showPrize() {
        hideAll();
        backgroundLayout.setVisibility(View.VISIBLE);
        prizeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes one duel bar against the scale from setScale. bar and margin must be children of a
     * LinearLayout, since both layout params are cast to LinearLayout.LayoutParams.
     */
    private void setBarWeights(int numPoints, RelativeLayout bar, View margin) {
        float numPointsRatio = numPoints;

        // A zero count still gets a short stub whose size depends on the scale: 0.15 when
        // weightSum is exactly 1, 0.22 when exactly 2, otherwise 0.30.
        if (numPoints == 0) {
            if (this.weightSum == 1)
                numPointsRatio = 0.15F;
            else if (this.weightSum == 2)
                numPointsRatio = 0.22F;
            else
                numPointsRatio = 0.30F;
        }
        // Counts of 1 or more are compressed as 1 + ln(count), so 1 stays 1, 5 becomes about 2.61
        // and 20 about 4.00. This happens whether or not setScale used the log scale; stubs below
        // 1 skip it.
        if (numPointsRatio >= 1)
            numPointsRatio = (float) Math.log(numPointsRatio) + 1;

        // The bar takes its value plus the shared margin and the margin view gets the rest of
        // totalWeight, so each pair sums to totalWeight. Example with setScale(true, 20): scaled
        // max about 4.00, margin about 0.68, total about 4.68; 5 wins give a bar of about 3.29 and
        // a margin view of about 1.39. this.margin is needed because the View parameter shadows
        // the float field.
        LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) bar.getLayoutParams();
        lparam.weight = numPointsRatio + this.margin;
        bar.setLayoutParams(lparam);
        LinearLayout.LayoutParams lparam2 = (LinearLayout.LayoutParams) margin.getLayoutParams();
        lparam2.weight = this.totalWeight - lparam.weight;
        margin.setLayoutParams(lparam2);
    }

    /**
     * Sizes the six hit bricks by their raw counts and joins the lower bricks to the highest tier
     * reached.
     */
    private void showHitStats(final StatsItem items) {
        // Both rows share weightSum, so each brick's count is its share of the same scale.
        statsNegativeLayout.setWeightSum(this.weightSum);
        statsPositiveLayout.setWeightSum(this.weightSum);

        // A brick's weight is its count, so a zero count takes no share of the row.
        setWeight(noHitImage, items.getNoHitCount());
        setWeight(hit1x2Image, items.getHit1x2Count());
        setWeight(goalsWinnerImage, items.getGoalsWinnerCount());
        setWeight(goalsTotalImage, items.getGoalsTotalCount());
        setWeight(hitDiffImage, items.getDiffCount());
        setWeight(hitScoreImage, items.getScoreCount());

        // Picks the highest tier with a non-zero count, from score down to goals total. That
        // tier's brick gets its cut image, and every brick below it in hitImages gets its bridge
        // image. Example: score 0, diff 0 and goals winner 3 give goals winner the cut, and
        // bridges go on 1x2 and goals total.
        if (items.getScoreCount() > 0) {
            showHitImage(3);
        }
        else if (items.getDiffCount() > 0) {
            // The cut is set here because showHitImage(2) walks only indices 2 to 0 and leaves the
            // diff brick alone.
            hitDiffImage.setImageResource(R.drawable.brick_hitdiff_cut);
            showHitImage(2);
        }
        else if (items.getGoalsWinnerCount() > 0) {
            goalsWinnerImage.setImageResource(R.drawable.brick_hitgoals_winner_cut);
            showHitImage(1);
        }
        else if ((items.getGoalsTotalCount() > 0)) {
            goalsTotalImage.setImageResource(R.drawable.brick_hitgoals_total_cut);
            showHitImage(0);
        }
        else
            hit1x2Image.setImageResource(R.drawable.brick_hit1x2_cut);
    }

    /**
     * Maps a last-duel result to a drawable: -1 gives the lost icon, 1 the won icon, and anything
     * else the sentinel -1. For -1 it also makes lastWinImage visible on this card as a side
     * effect, including when called from openParticipant.
     */
    private int duelResultImage(int diff)
    {
        switch (diff) {
            case -1:
                lastWinImage.setVisibility(View.VISIBLE);
                return R.drawable.ic_escenario_ficha_duel_lost;
            case 1:
                return R.drawable.ic_escenario_ficha_duel_won;
            default:
                return -1;
        }
    }

    private void bindCommon(final StatsItem items, boolean expand, boolean highlight, float weightSum) {
        // A positive weightSum replaces the one from setScale for this and later hit rows; zero or
        // less keeps the current value. margin and totalWeight are left unchanged.
        if (weightSum > 0)
            this.weightSum = weightSum;
        // Clears the blue prize background that bindWinning may have left on this holder.
        backgroundLayout.setBackgroundResource(0);
        // Team views start hidden; bindTeam shows them again after this call.
        hideTeam();
        backgroundLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0){
                openStats(items);
            }
        });

        // showHit hides every other section first, so a card last bound as a duel or prize
        // switches to the hit layout.
        showHit();
        showHitStats(items);
    }

    private void hideAll() {
        backgroundLayout.setVisibility(View.GONE);
        duelLayout.setVisibility(View.GONE);
        groupLayout.setVisibility(View.GONE);
        hitLayout.setVisibility(View.GONE);
        prizeLayout.setVisibility(View.GONE);
    }

    private void hideTeam() {
        teamText.setVisibility(View.GONE);
        leagueImage.setVisibility(View.GONE);
    }

    /**
     * Draws bridge images from imageId down to 0. An index past the end is clamped to the last
     * one, so 5 becomes 3 with four bricks; a negative imageId draws nothing.
     */
    private void showHitImage(int imageId) {
        if (imageId >= hitImages.size())
            imageId = hitImages.size() - 1;
        for (int i = imageId; i >= 0; i--)
            hitImages.get(i).setImageResource(bridgeImageIds.get(i));
    }

    /**
     * The parameter named weightSum is the weight of this one view, not the parent's sum; the
     * parent must be a LinearLayout for the cast.
     */
    private void setWeight(View view, float weightSum) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weightSum;
        view.setLayoutParams(params);
    }


    private void showDuel() {
        hideAll();
        backgroundLayout.setVisibility(View.VISIBLE);
        duelLayout.setVisibility(View.VISIBLE);
    }

    private void showHit() {
        hideAll();
        backgroundLayout.setVisibility(View.VISIBLE);
        hitLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Compares exact class names, so only a StatsActivity itself, not a subclass, receives the
     * selection; in any other host the tap does nothing.
     */
    private void openStats(final StatsItem items) {
        if (activity.getClass().getName().equals(StatsActivity.class.getName())) {
            ((StatsActivity) activity).onMatchSelected(items);
        }
    }

    /**
     * duel_result_image_id is -1 when the last result is neither 1 nor -1.
     */
    private void openParticipant(final DuelStat items){
        Intent intent = new Intent(activity.getApplicationContext(), ParticipantPopupActivity.class);
        intent.putExtra("id", items.getId());
        intent.putExtra("stats", true);
        intent.putExtra("nick", items.getNick());
        intent.putExtra("numWinsStrategoal", items.getNumWins());
        intent.putExtra("numLosesStrategoal", items.getNumLoses());
        intent.putExtra("date", items.getDate());
        intent.putExtra("hours", items.getHours());
        int duelWinId = duelResultImage(items.getLastDuelResult());
        intent.putExtra("duel_result_image_id", duelWinId);
        activity.startActivity(intent);
    }

    /**
     * Must run before any bind, show or scale-dependent call, because those methods dereference
     * the fields set here; the view must contain every listed id.
     */
    public void bindViews(View view) {
        backgroundLayout = view.findViewById(R.id.rlBg);
        clickTeamImage = view.findViewById(R.id.imClickTeam);
        // INVISIBLE, unlike GONE, keeps the image's space in the layout.
        clickTeamImage.setVisibility(View.INVISIBLE);
        duelLayout = view.findViewById(R.id.lyDuel);
        groupLayout = view.findViewById(R.id.lyGroup);
        hitLayout = view.findViewById(R.id.lyHit);
        prizeLayout = view.findViewById(R.id.lyPrize);
        statsPositiveLayout = view.findViewById(R.id.lyStatsPositive);
        statsNegativeLayout = view.findViewById(R.id.lyStatsNegative);
        noHitImage = view.findViewById(R.id.imHitNoHit);
        hit1x2Image = view.findViewById(R.id.imHit1x2);
        goalsTotalImage = view.findViewById(R.id.imHitGoalsTotal);
        goalsWinnerImage = view.findViewById(R.id.imHitGoalsWinner);
        hitDiffImage = view.findViewById(R.id.imHitDiff);
        hitScoreImage = view.findViewById(R.id.imHitScore);
        // The three lists are filled in the same order so showHitImage can pair a brick with its
        // drawable by index.
        hitImages = new ArrayList<ImageView>();
        bridgeImageIds = new ArrayList<Integer>();
        cutImageIds = new ArrayList<Integer>();
        hitImages.add(hit1x2Image);
        hitImages.add(goalsTotalImage);
        hitImages.add(goalsWinnerImage);
        hitImages.add(hitDiffImage);
        bridgeImageIds.add(R.drawable.brick_hit1x2_bridge);
        bridgeImageIds.add(R.drawable.brick_hitgoals_total_bridge);
        bridgeImageIds.add(R.drawable.brick_hitgoals_winner_bridge);
        bridgeImageIds.add(R.drawable.brick_hitdiff_bridge);
        cutImageIds.add(R.drawable.brick_hit1x2_cut);
        cutImageIds.add(R.drawable.brick_hitgoals_total_cut);
        cutImageIds.add(R.drawable.brick_hitgoals_winner_cut);
        cutImageIds.add(R.drawable.brick_hitdiff_cut);
        nickText = view.findViewById(R.id.tvNick);
        winText = view.findViewById(R.id.tvWin);
        loseText = view.findViewById(R.id.tvLose);
        duelDateText = view.findViewById(R.id.tvDateDuel);
        duelHourText = view.findViewById(R.id.tvHourDuel);
        lastWinImage = view.findViewById(R.id.imLastWin);
        marginPositiveView = view.findViewById(R.id.viewMarginPointsPositive);
        marginNegativeView = view.findViewById(R.id.viewMarginPointsNegative);
        pointsNegativeLayout = view.findViewById(R.id.rlPointsNegative);
        pointsPositiveLayout = view.findViewById(R.id.rlPointsPositive);
        date1Text = view.findViewById(R.id.tvDate1);
        date2Text = view.findViewById(R.id.tvDate2);
        europeGroupText = view.findViewById(R.id.tvGroupEurope);
        laLigaGroupText = view.findViewById(R.id.tvGroupLaLiga);
        ligue1GroupText = view.findViewById(R.id.tvGroupLigue1);
        premierGroupText = view.findViewById(R.id.tvGroupPremier);
        europePointsText = view.findViewById(R.id.tvPointsEurope);
        laLigaPointsText = view.findViewById(R.id.tvPointsLaLiga);
        ligue1PointsText = view.findViewById(R.id.tvPointsLigue1);
        premierPointsText = view.findViewById(R.id.tvPointsPremier);
        winningDateText = view.findViewById(R.id.tvDateWinning);
        statusWinningImage = view.findViewById(R.id.imStatusWinning);
        winningTeamsLayout = view.findViewById(R.id.lyWinningTeams);
        winningRankingLayout = view.findViewById(R.id.lyWinningRanking);
        rankingText = view.findViewById(R.id.tvRanking);
        localTeamText = view.findViewById(R.id.tvWinningLocalTeam);
        visitorTeamText = view.findViewById(R.id.tvWinningVisitorTeam);
        prizeWinningText = view.findViewById(R.id.tvPrizeWinning);
        leagueWinningImage = view.findViewById(R.id.imLeagueWinning);
        winningTournamentLayout = view.findViewById(R.id.lyWinningTournament);
        tournamentWinningImage = view.findViewById(R.id.imTournamentWinning);
        groupWinningText = view.findViewById(R.id.tvGroupWinning);

        teamText = view.findViewById(R.id.tvTeam);
        leagueImage = view.findViewById(R.id.imLeague);
    }

    public View getClickTeamImage() {
        return clickTeamImage;
    }

    /**
     * Shows a participant's duel record; percent chooses rounded percentages over counts with
     * bars.
     */
    @SuppressLint("SetTextI18n")
    public void bindDuel(final DuelStat items, boolean percent) {
        showDuel();
        backgroundLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0){
                openParticipant(items);
            }
        });
        backgroundLayout.setBackgroundResource(0);
        nickText.setText(items.getNick());
        if (!percent) {
            int wins = items.getNumWins();
            int loses = items.getNumLoses();
            // When baseValue is above 9, counts from 1 to 9 get a trailing space. With baseValue
            // 12, 7 shows as "7 ", 0 as "0" and 15 as "15".
            if (wins > 0 && wins < 10 && baseValue > 9)
                winText.setText(Integer.toString(wins) + " ");
            else
                winText.setText(Integer.toString(wins));
            if (loses > 0 && loses < 10 && baseValue > 9)
                loseText.setText(Integer.toString(loses) + " ");
            else
                loseText.setText(Integer.toString(loses));
            // Bars are sized only in count mode; in percent mode they keep the weights from the
            // previous bind.
            setBarWeights(wins, pointsPositiveLayout, marginPositiveView);
            setBarWeights(loses, pointsNegativeLayout, marginNegativeView);
        }
        else {
            // Math.round of a double returns a long, so 66.6 shows as "67%".
            winText.setText(Long.toString(Math.round(items.getWinPercentage())) + "%");
            loseText.setText(Long.toString(Math.round(items.getLosePercentage())) + "%");
        }
        String date = items.getDate();
        duelDateText.setText(date);
        // An empty date hides the date text instead of leaving an empty slot.
        if (date.equals(""))
            duelDateText.setVisibility(View.GONE);
        else
            duelDateText.setVisibility(View.VISIBLE);
        duelHourText.setText(items.getHours());
        // Android resource ids are positive, so only the -1 sentinel fails this test and hides the
        // image.
        int duelWin = duelResultImage(items.getLastDuelResult());
        if (duelWin > 0) {
            lastWinImage.setVisibility(View.VISIBLE);
            lastWinImage.setImageResource(duelWin);
        }
        else
            lastWinImage.setVisibility(View.GONE);
    }

    public void bindHit(HitStats items, boolean expand, boolean highlight, float weightSum) {
        bindCommon(items, expand, highlight, weightSum);
    }

    /**
     * The common path hides the team views, so they are shown again here with this team's name and
     * league icon.
     */
    public void bindTeam(TeamStats items, boolean expand, boolean highlight, float weightSum) {
        bindCommon(items, expand, highlight, weightSum);
        teamText.setVisibility(View.VISIBLE);
        leagueImage.setVisibility(View.VISIBLE);
        teamText.setText(items.getTeamName());
        leagueImage.setImageResource(IconResources.getLeagueIcon(items.getLeague(), items.getLeague()));
    }

    public void bindGroup(GroupStats items, boolean expand, boolean highlight, float weightSum) {
        bindCommon(items, expand, highlight, weightSum);
    }

    /**
     * Shows a prize card with one of three detail layouts, plus a status icon and a tap toast
     * chosen from the deferred flag, the status and the email.
     */
    @SuppressLint("SetTextI18n")
    public void bindWinning(WinningStats items) {
        Integer position;
        String localTeam;
        String status;

        // Set before showPrize, which changes only visibility and keeps this background;
        // bindCommon and bindDuel clear it again.
        backgroundLayout.setBackgroundResource(R.drawable.ic_ranking_ficha_bg_only_blue);
        showPrize();

        localTeam = items.getLocalTeam();
        position = items.getPosition();
        // All three detail layouts are hidden first so that only the branch chosen below is shown
        // on a reused card.
        winningRankingLayout.setVisibility(View.GONE);
        winningTeamsLayout.setVisibility(View.GONE);
        winningTournamentLayout.setVisibility(View.GONE);
        // Checked in order: ranking prize, followers prize, tournament prize when there is no
        // local team, and otherwise a match prize with both team names.
        if (items.isRankingPrize()) {
            winningRankingLayout.setVisibility(View.VISIBLE);
            if (rankingText != null) {
                rankingText.setText(R.string.stats_winnings_ranking);
            }
        }
        else if (items.isFollowersPrize()) {
            winningRankingLayout.setVisibility(View.VISIBLE);
            if (rankingText != null) {
                rankingText.setText(R.string.stats_winnings_followers);
            }
        }
        else if (localTeam == null) {
            winningTournamentLayout.setVisibility(View.VISIBLE);
            leagueWinningImage.setImageResource(IconResources.getLeagueIcon(items.getLeague(), items.getLeague()));
            // position is an Integer unboxed here, so it must not be null; it is zero-based, and 0
            // is shown as "1".
            groupWinningText.setBackgroundResource(IconResources.getTournamentRankingIcon(position));
            groupWinningText.setText(Integer.toString(position + 1));
            if (items.isHitPlayers())
                tournamentWinningImage.setImageResource(R.drawable.tipster_hitplayers);
            else
                tournamentWinningImage.setImageResource(R.drawable.hit_arrow_practice);
        }
        else {
            winningTeamsLayout.setVisibility(View.VISIBLE);
            localTeamText.setText(items.getLocalTeam());
            visitorTeamText.setText(items.getVisitorTeam());
        }
        // Captured as final so the toast listeners below can use it.
        final String email = items.getEmail();
        // For a deferred prize, a Refunded status shows the error icon and the refund message; any
        // other status shows a clock and the deferred-check message.
        if (items.isDeferred()) {
            status = items.getStatus();
            if ("Refunded".equals(status)) {
                statusWinningImage.setImageResource(R.drawable.ic_stats_error);
                backgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String message = activity.getString(R.string.prizes_deferred_refund);
                        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
            else {
                statusWinningImage.setImageResource(R.drawable.ic_clock);
                backgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String message = activity.getString(R.string.prizes_deferred_check);
                        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }
        else {
            status = items.getStatus();
            // Pending and Requested share one case: without an email they show the warning icon
            // and the stats_no_mail message, and with one the toast names the address. Any other
            // status shows the won icon and a sent-to message. A null status makes the switch
            // throw.
            switch (status) {
                case "Pending":
                case "Requested":
                    if (email == null) {
                        statusWinningImage.setImageResource(R.drawable.ic_stats_warning);
                        backgroundLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                String message = activity.getString(R.string.stats_no_mail);
                                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                    else {
                        statusWinningImage.setImageResource(R.drawable.ic_escenario_ficha_orden_bronce);
                        backgroundLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                String message = activity.getString(R.string.stats_sending_email_to_1) + " " + email + " " + activity.getString(R.string.stats_sending_email_to_2);
                                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                    break;
                default:
                    statusWinningImage.setImageResource(R.drawable.ic_escenario_ficha_duel_won);
                    backgroundLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            String message = activity.getString(R.string.stats_sent_email_to) + " " + email;
                            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                    break;
            }
        }
        winningDateText.setText(items.getDate());
        // The prize is rounded to two decimals and shown with a euro sign; Double.toString keeps
        // at least one decimal, so 5 shows as "5.0€".
        prizeWinningText.setText(Double.toString(NumberFormatter.round(items.getPrize(), 2)) + "\u20ac");
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the shared scale; baseValue keeps maxWeight raw. Example: useLog false with 8 gives
     * weightSum 8, margin 1.36 and totalWeight 9.36; useLog true with 20 gives about 4.00, 0.68
     * and 4.68. Call it before bindDuel or a hit bind, otherwise every weight starts at 0.
     */
    public void setScale(boolean useLog, float maxWeight) {
        float _maxWeight;

        baseValue = maxWeight;
        if (useLog)
            _maxWeight = 1 + (float) Math.log(maxWeight);
        else
            _maxWeight = maxWeight;
        margin = weightRatio * _maxWeight;
        weightSum = _maxWeight;
        totalWeight = _maxWeight + margin;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
