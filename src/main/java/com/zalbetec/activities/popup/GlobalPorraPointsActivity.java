/*
 * Shows a post-match points screen in one of three modes chosen from launch extras in onCreate:
 * porra results with hit points and position points, a duel summary with ratings before and after,
 * or a help popup opened on its own. For porra results, showPorraPoints reads counts and shares
 * into fields. showHitPoints and showPositionPoints then turn those fields into displayed values
 * and into intents for PointsExplanationActivity. For duels, showDuel derives the rating changes,
 * and fillDuelCalculation and fillDuelPopup render them as coloured spans. Three Handlers drive a
 * repeating formula refresh and an info-button grow-and-blink loop, and releaseHandlers cancels
 * them. When mainFlow is set, exits replace the result with code 25.
 */
package com.zalbetec.activities.popup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.faq.PointsExplanationActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.Date;

import app.text.SpanHelper;
import app.util.BitmapCache;
import app.util.DateUtils2;
import app.util.NumberFormatter;
import app.util.SoundPlayer;

/**
 * Acts as the one click listener for every clickable view registered in onCreate; onClick
 * dispatches by comparing view ids.
 */
public class GlobalPorraPointsActivity extends ImmersiveAppActivity implements View.OnClickListener {

    // Unified screen: porra/participant results and duel summary.
    private String pendingText="";
    /**
     * Set when the launch carries an "info" extra. The OK buttons of the help and duel popups then
     * finish the whole screen instead of only hiding the popup.
     */
    private boolean openedFromInfo =false;
    /**
     * Both flags come from the mere presence of their extras, and the values are ignored. When
     * either is set, onCreate opens the matching explanation at once, and onActivityResult
     * finishes this screen when that explanation returns.
     */
    private boolean fromPointsHit =false;
    private boolean fromPointsScorers =false;
    /**
     * True only when the launch carried neither "pointsMain" nor "usersWithThis1x2". In
     * showHitPoints it makes the hit exponent 1, or 0.5 with reducedPoints, and a missed
     * prediction then shows share1x2 as it is.
     */
    private boolean usesPointsHitOnly = false;
    /**
     * Set only on the auto-opened hit-explanation path when the launch also had a "main" extra.
     * Every exit path then calls setResult(25) after any earlier setResult, so 25 is what the
     * caller receives.
     */
    private boolean mainFlow =false;
    /**
     * Picks the popup the info button opens: the duel explanation when true, the porra help popup
     * otherwise.
     */
    private boolean fromDuel= false;

    /**
     * Bound on the rating difference as shown in fillDuelPopup. Because it is a double, string
     * concatenation prints it as "100.0".
     */
    private double eloCap = 100;

    private LinearLayout lyPlayerOdds;

    private RelativeLayout rlPointsPos;
    private RelativeLayout rlPointsHit;
    private RelativeLayout rlPointsPopupHelp;
    private ImageView imSpiderHit;
    private ImageView imSpiderPos;
    private TextView tvPointsPopupNumber;
    private TextView tvPtsPopupBasic1;
    private TextView tvPointsPopupBasic2;
    private TextView tvPointsPopupBasic3;

    // Shared points variables.
    private double hitPoints = 0;
    /**
     * Per-category shares, filled by one of three branches of showPorraPoints. In its hit branches
     * showHitPoints raises one share to a fractional exponent, so the shares need to be
     * non-negative there; Math.pow returns NaN for a negative base with a fractional exponent.
     */
    private double shareHitScore =0;
    private double share1x2=0;
    private double shareHitDiff=0;
    private double shareHitGoalsWinner=0;
    private double shareHitGoalsTotal=0;
    private boolean isWin=false;
    private boolean isHitScore=false;
    private boolean isHit1x2=false;
    private boolean isHitDiff=false;
    private boolean isHitGoalsWinner=false;
    private boolean isHitGoalsTotal=false;
    /**
     * numParticipants stays -1 unless the extra is present. A value of zero or less makes
     * showPorraPoints call finish(), and the same value is forwarded to both explanation intents.
     */
    private int ranking=-1;
    private int numParticipants=-1;
    private int tiedWithMe=0;
    private int hitPlayers =0;
    private int hitOrder=0;
    private int scorers =0;
    private int totalGoals =0;
    private int localScore =0;
    private int visitorScore =0;
    private int userLocalScore =0;
    private int userVisitorScore =0;
    /**
     * These counts start at 1 and keep that value unless an extra or a derived count replaces it.
     * showHitPoints sends the chosen one to the explanation as "usersWithThis".
     */
    private int usersWith1x2=1;
    private int usersWithScore=1;
    private int usersWithScoreDifference=1;
    private int usersWithGoalsWinner=1;
    private int usersWithGoalsTotal=1;
    private boolean reducedPoints =false;
    private String localName="";
    private String visitorName="";
    private int winValue=0;
    /**
     * -1 when the user predicted a local win, 1 for a visitor win, 0 for a draw. A draw guess
     * keeps showHitPoints out of the score-difference branch, and the value is sent on as
     * "winnerGuessUser".
     */
    private int winnerGuessSign =0;
    private boolean helpOpened=false;
    /**
     * Guards showHelpPopup so the help spans and typefaces are built only on the first opening;
     * later openings only show the layout.
     */
    private boolean sectionsLoaded=false;
    private Handler growHandler = new Handler();
    private Handler blinkHandler= new Handler();
    /**
     * Each run plays the grow animation on the info button, schedules the next run 10 seconds
     * later through startInfoButtonAnimation, and starts one blink sequence. This repeats until
     * releaseHandlers removes the pending callbacks.
     */
    private Runnable growRunnable=new Runnable() {
        @Override
        public void run() {
            Animation newAnimation = AnimationUtils.loadAnimation(GlobalPorraPointsActivity.this, R.anim.giggle_grow_animation);
            infoButton.startAnimation(newAnimation);
            startInfoButtonAnimation();
            blinkHandler.post(blinkRunnable);
        }
    };
    /**
     * Blink state shared across runs of blinkRunnable. blinkCount counts completed on-off flashes,
     * and blinkPhase records whether the button is currently selected.
     */
    private int blinkCount=0;
    private int blinkLimit=2;
    private boolean blinkPhase=false;
    /**
     * Trace from a fresh state: select and wait 200 ms, deselect (count 1) and wait 300 ms, select
     * and wait 200 ms, deselect (count 2). The count then equals blinkLimit, so nothing more is
     * posted and the count resets to 0 for the next grow cycle. The result is two flashes per
     * cycle.
     */
    private Runnable blinkRunnable=new Runnable() {
        @Override
        public void run() {
            if(!blinkPhase){
                infoButton.setSelected(true);
            }else{
                infoButton.setSelected(false);
                blinkCount++;
            }
            blinkPhase=!blinkPhase;

            if(blinkCount<blinkLimit){
                if(blinkPhase){
                    blinkHandler.postDelayed(blinkRunnable, 200);
                }else{
                    blinkHandler.postDelayed(blinkRunnable,300);
                }
            }else{
                blinkCount=0;//reseteamos para volver a repetir
            }

        }
    };
    /**
     * Makes the first startInfoButtonAnimation call post at once; every later call waits 10
     * seconds.
     */
    private boolean blinkFirstRun=true;
    /**
     * tickerStarted makes only the first startTicker call post immediately. tickCount only grows,
     * once per tick.
     */
    boolean tickerStarted=false;
    int tickCount=0;
    private Handler tickHandler = new Handler();
    /**
     * Rebuilds the two formula-step texts on every tick and then reschedules itself through
     * startTicker, so it runs every 500 ms from onCreate until releaseHandlers removes it, in
     * every mode.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The reset at Integer.MAX_VALUE keeps the increment below from wrapping to a negative
            // number.
            if(tickCount>=Integer.MAX_VALUE){
                tickCount=0;
            }
            tickCount++;
            int displaySeconds=tickCount%2;
            updateFormulaStep2();
            updateFormulaStep3();
            startTicker();
        }
    };
    private TextView hitFormulaIntro;
    private TextView hitFormulaF;
    private TextView hitFormulaStep2;
    private TextView hitFormulaStep3;
    private TextView hitIntroText;
    private TextView hitScoreFormula;
    private TextView hitDiffFormula;
    private TextView hitGoalsWinnerFormula;
    private TextView hitGoalsTotalFormula;
    private TextView hit1x2Formula;
    private TextView noHitFormula;
    private TextView hitFooter;
    private TextView hitFormulaSqrt;
    private ImageView selfLikeIcon;
    private ImageView otherLikeIcon;
    private ImageView selfAvatar;
    private ImageView otherAvatar;
    private TextView selfNick;
    private TextView otherNick;
    private TextView duelCalcSelf;
    private TextView duelCalcOther;
    /**
     * Boxed values stay null until showDuel assigns them. fillDuelCalculation and fillDuelPopup
     * unbox them, so both must run after showDuel's assignments.
     */
    private Double userElo;
    private Double otherElo;
    private Double duelEloDiff;
    private Boolean duelWin;
    private Double expectedWinDelta;
    private Double expectedLoseDelta;
    private Double newUserElo;
    private Double newOtherElo;
    /**
     * Chosen in fillDuelCalculation from the duel outcome and read later by playDuelSound, so the
     * fill step has to come first.
     */
    private int duelSoundRes;
    private TextView duelPopup1Text;
    private TextView duelPopup2Text;
    private TextView duelPopup3Text;
    private TextView tvTitleDuel;
    private TextView tvNewRulesCriteria1Point1;
    private TextView tvNewRulesCriteria1Point2;
    private TextView tvNewRulesCriteria1Point2bis;
    private TextView tvNewRulesCriteria1Point2bisTwo;
    private TextView tvNewRulesCriteria1Point3;
    private TextView tvNewRulesCriteria1Point4;
    private TextView matchRulesText;
    private TextView matchFormulaText;
    private TextView matchFormulaPartOne;
    private TextView matchExampleOne;
    private TextView matchFormulaPartThree;
    private TextView matchExampleTwo;
    private TextView matchExtraPoints;
    private Button infoButton;
    private RelativeLayout rlDuelPopup;
    private LinearLayout lyPointsDuel;
    private LinearLayout lyPointsPorra;
    private RelativeLayout rlConfirmDialog;
    private LinearLayout rlConfirmDialogContent;
    private RelativeLayout btnOk;
    private RelativeLayout btnOkDuelPopup;
    private RelativeLayout btnOkPointsPopupHelp;
    private RelativeLayout rlLogo;
    /**
     * Built by buildPointsHitIntent and buildPointsPosIntent during showPorraPoints. They stay
     * null in the duel and info modes. Each build replaces the previous object.
     */
    private Intent pointsHitIntent;
    private Intent pointsPosIntent;
    private String matchDate;
    private TextView tvPointsHit;
    private TextView tvPointsPos;
    /**
     * Creates the font from assets and discards it without applying it to any view; any exception
     * is only logged.
     */
    private void preloadTypeface(){
        try {
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");

        }catch(Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }
    /**
     * Applies the asset font to the five duel text views. It needs those views bound first, so
     * onCreate calls it after the findViewById block. A single try covers all five, so a failure
     * partway leaves the rest with their default typeface.
     */
    private void applyDuelTypefaces(){
        try {
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            duelCalcSelf.setTypeface(tf);
            duelCalcOther.setTypeface(tf);
            duelPopup1Text.setTypeface(tf);
            duelPopup2Text.setTypeface(tf);
            duelPopup3Text.setTypeface(tf);
        }catch(Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }
    /**
     * Applies the asset font to every help and match-rules text view under one try, like
     * applyDuelTypefaces. It must run after the views are bound in onCreate.
     */
    private void applyHelpTypefaces(){
        try {
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            hitFormulaIntro.setTypeface(tf);
            hitFormulaF.setTypeface(tf);
            hitFormulaStep2.setTypeface(tf);
            hitFormulaStep3.setTypeface(tf);
            hitIntroText.setTypeface(tf);
            hitScoreFormula.setTypeface(tf);
            hitDiffFormula.setTypeface(tf);
            hitGoalsWinnerFormula.setTypeface(tf);
            hitGoalsTotalFormula.setTypeface(tf);
            hit1x2Formula.setTypeface(tf);
            noHitFormula.setTypeface(tf);
            hitFooter.setTypeface(tf);
            hitFormulaSqrt.setTypeface(tf);
            matchRulesText.setTypeface(tf);
            matchFormulaText.setTypeface(tf);
            matchFormulaPartOne.setTypeface(tf);
            matchExampleOne.setTypeface(tf);
            matchFormulaPartThree.setTypeface(tf);
            matchExampleTwo.setTypeface(tf);
            matchExtraPoints.setTypeface(tf);
        }catch(Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }
    @SuppressLint("SetTextI18n")
    private void showHitPoints(){
        // Matches that DateUtils2 reports as before its cutoff use square roots (0.5); later
        // matches use fourth roots (0.25). That base factor only matters when neither
        // reducedPoints nor usesPointsHitOnly applies.
        boolean reducedMode = DateUtils2.isBeforeNov2019String(matchDate);
        float divisionFactor=0.5F;
        float baseFactor;

        if(reducedMode) baseFactor=0.5F;
        else baseFactor=0.25F;

        // Exponent table: reducedPoints with full data gives 0.125; reducedPoints with
        // usesPointsHitOnly keeps the initial 0.5; usesPointsHitOnly alone gives 1; otherwise
        // baseFactor. With factor 1 the hit points equal the share.
        if(reducedPoints){
            if(!usesPointsHitOnly) divisionFactor=0.125F;
        }
        else if(usesPointsHitOnly) divisionFactor=1;
        else divisionFactor=baseFactor;

        // User counts for the goals hits, adjusted by the users with the exact score.
        int usersGoalsWinner = usersWithGoalsWinner + usersWithScoreDifference - usersWithScore;
        // Example: usersWithGoalsWinner 5, usersWithScoreDifference 3 and usersWithScore 2 give
        // usersGoalsWinner = 5 + 3 - 2 = 6. With usersWithGoalsTotal 4, usersGoalsTotal = 4 + 6 -
        // 2 = 8. The second count builds on the first, so the two lines must stay in this order.
        int usersGoalsTotal = usersWithGoalsTotal + usersGoalsWinner - usersWithScore;

        // Order sets priority: exact score first, then goal difference, then 1x2 refined by
        // goals-winner or goals-total. Only the first matching branch adds its share, even if
        // several flags are true.
        if (isHitScore) {
            hitPoints += shareHitScore;
            // Example: shareHitScore 81 with factor 0.25 gives 81^0.25 = 3, which is sent with
            // usersWithScore and the "hitScore" flag.
            hitPoints=(double)Math.pow(hitPoints,divisionFactor);
            buildPointsHitIntent(usersWithScore, hitPoints);
            pointsHitIntent.putExtra("hitScore", true);
        } else if (isHitDiff&&winnerGuessSign!=0) {
            hitPoints += shareHitDiff;
            hitPoints=(double)Math.pow(hitPoints,divisionFactor);
            buildPointsHitIntent(usersWithScoreDifference, hitPoints);
            pointsHitIntent.putExtra("hitDiff", true);
        }  else if (isHit1x2) {

            // Inside a 1x2 hit, goals-winner outranks goals-total, and both send "hit1x2" as well
            // as their own flag. The adjusted counts from above are used here instead of the raw
            // extras.
            if (isHitGoalsWinner) {
                hitPoints += shareHitGoalsWinner;
                hitPoints = (double) Math.pow(hitPoints, divisionFactor);
                buildPointsHitIntent(usersGoalsWinner, hitPoints);
                pointsHitIntent.putExtra("hit1x2", true);
                pointsHitIntent.putExtra("hitGoalsWinner", true);
            } else if (isHitGoalsTotal) {
                hitPoints += shareHitGoalsTotal;
                hitPoints = (double) Math.pow(hitPoints, divisionFactor);
                buildPointsHitIntent(usersGoalsTotal, hitPoints);
                pointsHitIntent.putExtra("hit1x2", true);
                pointsHitIntent.putExtra("hitGoalsTotal", true);
            } else {
                hitPoints += share1x2;
                hitPoints = (double) Math.pow(hitPoints, divisionFactor);
                buildPointsHitIntent(usersWith1x2, hitPoints);
                pointsHitIntent.putExtra("hit1x2", true);
            }
        } else {
            // Missed prediction. With usesPointsHitOnly the signed share1x2 is shown unchanged.
            // Otherwise the root of share1x2 is subtracted: for example, share1x2 16 with
            // baseFactor 0.25 gives 0 - 2 = -2, and with reducedPoints the square root 4 gives -4.
            if(usesPointsHitOnly){
                hitPoints=share1x2;
            }else if(reducedPoints) {
                hitPoints -= (Math.pow(share1x2, 0.5));
            }else{
                hitPoints -= (Math.pow(share1x2, baseFactor));
            }
            buildPointsHitIntent(usersWith1x2, hitPoints);
        }
        String pts="";

        // Positive values get a green badge and a "+" prefix; negative values get a red badge, and
        // their own minus sign comes from Double.toString.
        if(hitPoints>0) {
            rlPointsHit.setBackgroundResource(R.drawable.button_style_ok_green);
            pts="+";
        }else if(hitPoints<0){
            rlPointsHit.setBackgroundResource(R.drawable.button_style_circle_red);
        }

        // The value is passed through NumberFormatter.round to two places before being shown.
        // Exactly zero instead shows "0" on a grey badge and drops in the spider image, whose
        // animation keeps its end position through setFillAfter.
        if(hitPoints!=0) {
            pts += Double.toString(NumberFormatter.round(hitPoints, 2));
            tvPointsHit.setText(pts);
        }else{
            tvPointsHit.setText("0");
            rlPointsHit.setBackgroundResource(R.drawable.button_style_circle_grey);
            imSpiderHit.setVisibility(View.VISIBLE);
            final Animation upAnimation = AnimationUtils.loadAnimation(this,R.anim.down_from_top_sec_and_half );
            upAnimation.setFillAfter(true);
            imSpiderHit.startAnimation(upAnimation);
        }
    }
    /**
     * Builds the step-two line from three string resources coloured purple, red and purple. Each
     * piece ends with a space. It runs from fillHelpTexts and again on every 500 ms tick.
     */
    private void updateFormulaStep2(){
        SpannableStringBuilder formulaStep2Builder = new SpannableStringBuilder();
        SpannableString formulaStep2Square = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_3_2_1) + " ", R.color.purple);
        SpannableString formulaStep2X = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_x) + " ", R.color.red);
        SpannableString formulaStep2Exponent = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_3_2_2) + " ", R.color.purple);
        formulaStep2Builder.append(formulaStep2Square);
        formulaStep2Builder.append(formulaStep2X);
        formulaStep2Builder.append(formulaStep2Exponent);
        hitFormulaStep2.setText(formulaStep2Builder);
    }
    /**
     * Same three-piece layout as step two, using the step-three resources, and refreshed on the
     * same tick.
     */
    private void updateFormulaStep3(){
        Resources r = getResources();
        SpannableStringBuilder formulaStep3Builder = new SpannableStringBuilder();
        SpannableString formulaStep3Square = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_3_3_1) + " ", R.color.purple);
        SpannableString formulaStep3X = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_x) + " ", R.color.red);
        SpannableString formulaStep3Exponent = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_3_3_2) + " ", R.color.purple);
        formulaStep3Builder.append(formulaStep3Square);
        formulaStep3Builder.append(formulaStep3X);
        formulaStep3Builder.append(formulaStep3Exponent);
        hitFormulaStep3.setText(formulaStep3Builder);
    }
    /**
     * Switches the layout to the duel section, fills names and avatars, and computes the rating
     * update. The rating difference is clamped to [-100, 100], and 10^(∓diff/100) + 1 gives deltas
     * between 1.1 and 11. The winner gains the delta and the loser loses it, with neither side
     * going below 1.
     */
    private void showDuel(Intent data){
        rlDuelPopup.setVisibility(View.GONE);
        lyPointsDuel.setVisibility(View.VISIBLE);
        lyPointsPorra.setVisibility(View.GONE);
        String id = data.getStringExtra("id");
        String otherId = data.getStringExtra("participantID");
        // Avatars come from MainActivity's image cache by id. When an entry is missing, that
        // ImageView keeps whatever the layout gave it.
        BitmapCache respBitmap = MainActivity.getCachedImage(id);
        if(respBitmap!=null) {
            selfAvatar.setImageBitmap(respBitmap.getAvatar());
        }
        BitmapCache respBitmapOther = MainActivity.getCachedImage(otherId);
        if(respBitmapOther!=null) {
            otherAvatar.setImageBitmap(respBitmapOther.getAvatar());
        }
        String selfNickStr=data.getStringExtra("nick");
        String otherNickStr=data.getStringExtra("participantNick");
        selfNick.setText(selfNickStr);
        otherNick.setText(otherNickStr);
        duelWin= data.getBooleanExtra("win",false);
        // Missing rating extras default to 1.0, which is also the floor applied to the results
        // below.
        userElo=data.getDoubleExtra("userEloBefore",1.0);
        otherElo=data.getDoubleExtra("otherEloBefore",1.0);
        // Example: user 150 and other 100 give a difference of 50. A difference of 300 becomes
        // 100, and -250 becomes -100.
        duelEloDiff=Math.max(-100.0,Math.min(100.0,(userElo-otherElo)));
        // With a difference of 50, the win delta is 10^-0.5 + 1 ≈ 1.32 and the lose delta is
        // 10^0.5 + 1 ≈ 4.16. The favourite gains little for winning and loses more for losing. At
        // a difference of 0 both deltas are 2.
        expectedWinDelta=Math.pow(10,(-1*duelEloDiff/100))+1;
        expectedLoseDelta=Math.pow(10,(duelEloDiff/100))+1;
        if(duelWin){
            // Win example: 150 + 1.32 = 151.32 for the user and 100 - 1.32 = 98.68 for the other
            // side. Loss example: 150 - 4.16 = 145.84 and 100 + 4.16 = 104.16. Math.max keeps both
            // at least 1.
            newUserElo=Math.max(1,(userElo+expectedWinDelta));
            newOtherElo=Math.max(1,(otherElo-expectedWinDelta));
        }else{
            newUserElo=Math.max(1,(userElo-expectedLoseDelta));
            newOtherElo=Math.max(1,(otherElo+expectedLoseDelta));
        }
        // Order matters: fillDuelCalculation sets duelSoundRes, which playDuelSound reads, and
        // fillDuelPopup may rewrite duelEloDiff after the deltas have already been computed from
        // it.
        fillDuelCalculation();
        fillDuelPopup();
        playDuelSound();

    }
    /**
     * Sets the title, the emoji icons and the sound from duelWin, then builds one calculation text
     * per player. Each text shows the delta, the old rating, and then "old ± delta = new", with
     * all numbers passed through NumberFormatter.round to two places.
     */
    private void fillDuelCalculation(){
        if(duelWin){
            duelSoundRes=R.raw.duel_winner;
            tvTitleDuel.setText(R.string.duel_new_formula_title_win);
            selfLikeIcon.setImageResource(R.drawable.ic_duel_emoji_win);
            otherLikeIcon.setImageResource(R.drawable.ic_duel_emoji_lose);
        }else{
            duelSoundRes=R.raw.duel_loser;
            tvTitleDuel.setText(R.string.duel_new_formula_title_lose);
            selfLikeIcon.setImageResource(R.drawable.ic_duel_emoji_lose);
            otherLikeIcon.setImageResource(R.drawable.ic_duel_emoji_win);
        }
        SpannableStringBuilder strSelf = new SpannableStringBuilder();
        SpannableStringBuilder strOther = new SpannableStringBuilder();
        SpannableStringBuilder strBoth = new SpannableStringBuilder();
        SpannableString elo_gain_or_lost_str = new SpannableString(
            "\n"+getString(R.string.duel_new_formula_points_calc_1)+ " ");
        SpannableString user_duel_points = new SpannableString(Double.toString(NumberFormatter.round(userElo, 2)));
        SpannableString user_duel_points_calc_1_calcself = new SpannableString(
            Double.toString(NumberFormatter.round(userElo, 2)));
        SpannableString other_duel_points = new SpannableString(Double.toString(NumberFormatter.round(otherElo, 2)));
        SpannableString other_duel_points_calc_1_calcother = new SpannableString(
            Double.toString(NumberFormatter.round(otherElo, 2)));
        SpannableString duel_points_calc_2_str = new SpannableString(
            getString(R.string.duel_new_formula_points_calc_2)+ " ");
        SpannableString elo_gain_second_value_calcself = new SpannableString(
            Double.toString(NumberFormatter.round(expectedWinDelta, 2)));
        SpannableString elo_gain_second_value_win = new SpannableString(
            Double.toString(NumberFormatter.round(expectedWinDelta, 2)));
        SpannableString elo_lost_second_value_calcother = new SpannableString(
            Double.toString(NumberFormatter.round(expectedLoseDelta, 2)));
        SpannableString elo_lose_second_value_lost = new SpannableString(
            Double.toString(NumberFormatter.round(expectedLoseDelta, 2)));
        SpannableString duel_points_calc_3 = new SpannableString(
            "\n"+getString(R.string.duel_new_formula_points_win_1)+ "\n    ");
        SpannableString plus = new SpannableString(" + ");
        SpannableString minus = new SpannableString(" - ");
        SpannableString equals = new SpannableString(" = ");
        SpannableString user_duel_points_result = new SpannableString(
            Double.toString(NumberFormatter.round(newUserElo, 2)));
        SpannableString other_duel_points_result = new SpannableString(
            Double.toString(NumberFormatter.round(newOtherElo, 2)));
        // Colour key used in both texts: purple for labels and operators, dark green for old
        // ratings, blue for the win delta, red for the lose delta, and orange for the new ratings.
        elo_gain_or_lost_str.setSpan(new ForegroundColorSpan(
            getResources().getColor(R.color.purple)), 0, elo_gain_or_lost_str.length(), 0);
        user_duel_points.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, user_duel_points.length(), 0);
        user_duel_points_calc_1_calcself.setSpan(new ForegroundColorSpan(
            getResources().getColor(R.color.darkGreen)), 0, user_duel_points_calc_1_calcself.length(), 0);
        other_duel_points.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, other_duel_points.length(), 0);
        other_duel_points_calc_1_calcother.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, other_duel_points_calc_1_calcother.length(), 0);
        duel_points_calc_2_str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, duel_points_calc_2_str.length(), 0);
        elo_gain_second_value_calcself.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, elo_gain_second_value_calcself.length(), 0);
        elo_gain_second_value_win.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, elo_gain_second_value_win.length(), 0);
        elo_lost_second_value_calcother.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, elo_lost_second_value_calcother.length(), 0);
        elo_lose_second_value_lost.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, elo_lose_second_value_lost.length(), 0);
        plus.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, plus.length(), 0);
        minus.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, minus.length(), 0);
        equals.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, equals.length(), 0);
        user_duel_points_result.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, user_duel_points_result.length(), 0);
        other_duel_points_result.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, other_duel_points_result.length(), 0);
        // SpannableStringBuilder.append copies the text and its spans, so the shared operator and
        // delta pieces can be appended to both builders.
        strSelf.append(duel_points_calc_2_str);
        strSelf.append(elo_gain_second_value_calcself);
        strSelf.append(elo_gain_or_lost_str);
        strSelf.append(user_duel_points);
        strSelf.append(duel_points_calc_3);
        strSelf.append(user_duel_points_calc_1_calcself);
        // When the user wins, their line adds the win delta. When they lose, it subtracts the lose
        // delta. This matches the arithmetic in showDuel.
        if (duelWin){
            strSelf.append(plus);
            strSelf.append(elo_gain_second_value_win);
        }else{
            strSelf.append(minus);
            strSelf.append(elo_lose_second_value_lost);
        }
        strSelf.append(equals);
        strSelf.append(user_duel_points_result);
        // The other player's header shows the lose delta, but its final sum uses the same delta
        // showDuel applied. On a user win they lose expectedWinDelta, and on a loss they gain
        // expectedLoseDelta.
        strOther.append(duel_points_calc_2_str);
        strOther.append(elo_lost_second_value_calcother);
        strOther.append(elo_gain_or_lost_str);
        strOther.append(other_duel_points);
        strOther.append(duel_points_calc_3);
        strOther.append(other_duel_points_calc_1_calcother);
        if (duelWin){
            strOther.append(minus);
            strOther.append(elo_gain_second_value_win);
        }else{
            strOther.append(plus);
            strOther.append(elo_lose_second_value_lost);
        }
        strOther.append(equals);
        strOther.append(other_duel_points_result);
        duelCalcSelf.setText(strSelf);
        duelCalcOther.setText(strOther);

    }
    /**
     * Builds the three info-popup texts: the user's and opponent's ratings, the capped rating
     * difference, and the gain and loss that difference yields. It reads the fields set by
     * showDuel and can overwrite duelEloDiff with the cap value.
     */
    private void fillDuelPopup(){

        SpannableStringBuilder strElo = new SpannableStringBuilder();
        SpannableStringBuilder strKdiff = new SpannableStringBuilder();

        SpannableStringBuilder strPtsGainedCalc = new SpannableStringBuilder();
        SpannableString popup_1_1 = new SpannableString(
            getString(R.string.duel_new_formula_popup_1_1)+ " ");
        SpannableString popup_1_2 = new SpannableString(
            Double.toString(NumberFormatter.round(userElo, 2))+" ");
        String stringFormat = getString(R.string.duel_new_formula_popup_1_2);
        // The singular string is used when the rounded user rating is exactly 1.00, which is the
        // value at the floor from showDuel.
        if(NumberFormatter.round(userElo, 2)== NumberFormatter.round(1, 2)){
            stringFormat = getString(R.string.duel_new_formula_popup_1_2_singular);
        }
        SpannableString popup_1_3 = new SpannableString(stringFormat + " ");
        SpannableString popup_1_4 = new SpannableString(Double.toString(NumberFormatter.round(otherElo, 2)));
        popup_1_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, popup_1_1.length(), 0);
        popup_1_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, popup_1_2.length(), 0);
        popup_1_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, popup_1_3.length(), 0);
        popup_1_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, popup_1_4.length(), 0);
        strElo.append(popup_1_1);
        strElo.append(popup_1_2);
        strElo.append(popup_1_3);
        strElo.append(popup_1_4);

        //k diff
        SpannableString popup_2_1 = new SpannableString(getString(R.string.duel_new_formula_popup_2_1)+ " ");
        SpannableString popup_2_2 = null;
        // showDuel already clamped the difference, so these branches only match exactly ±100. They
        // print ">100.0 " or "<100.0 ", and the negative side has no minus sign. Any other value
        // is printed rounded to two places.
        if (duelEloDiff >= eloCap) {
            duelEloDiff = eloCap;
            popup_2_2 = new SpannableString(
                ">" + eloCap + " ");
        } else if (duelEloDiff <=-1*eloCap) {
            duelEloDiff = (-1*eloCap);
            popup_2_2 = new SpannableString(
                "<" + eloCap + " ");
        } else {
            popup_2_2 = new SpannableString(Double.toString(
                NumberFormatter.round(duelEloDiff, 2)) + " ");

        }
        stringFormat = getString(R.string.duel_new_formula_popup_2_2);
        // The singular form is chosen only for a difference of exactly 1; 1.5 or -1 keep the
        // plural.
        if(duelEloDiff==1){
            stringFormat = getString(R.string.duel_new_formula_popup_2_2_singular);
        }
        SpannableString popup_2_3 = new SpannableString(stringFormat);
        popup_2_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, popup_2_1.length(), 0);
        popup_2_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, popup_2_2.length(), 0);
        popup_2_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, popup_2_3.length(), 0);
        strKdiff.append(popup_2_1);
        strKdiff.append(popup_2_2);
        strKdiff.append(popup_2_3);

        //pts gained
        SpannableString popup_3_1 = new SpannableString(
            getString(R.string.duel_new_formula_popup_3_1));
        SpannableString popup_3_2 = null;
        // At the cap the difference is shown as a whole number (100 or -100), and below it with
        // two decimals (for example 37.25). The same rule is repeated for popup_3_6.
        if (duelEloDiff >=eloCap || duelEloDiff <= -1*eloCap) {
            popup_3_2 = new SpannableString(Integer.toString((int)Math.round(duelEloDiff)));
        } else {
            popup_3_2 = new SpannableString(Double.toString(NumberFormatter.round(duelEloDiff, 2)));
        }
        SpannableString popup_3_3 = new SpannableString(
            getString(R.string.duel_new_formula_popup_3_2) + " ");
        SpannableString popup_3_4 = new SpannableString(
            Double.toString(NumberFormatter.round(expectedWinDelta, 2)) + " ");
        SpannableString popup_3_5 = new SpannableString(
            getString(R.string.duel_new_formula_popup_3_3));
        SpannableString popup_3_6 = null;
        if (duelEloDiff >= eloCap || duelEloDiff <= -1*eloCap) {
            popup_3_6 = new SpannableString(Integer.toString((int)Math.round(duelEloDiff)));
        } else {
            popup_3_6 = new SpannableString(Double.toString(
                NumberFormatter.round(duelEloDiff, 2)));
        }
        SpannableString popup_3_7 = new SpannableString(
            getString(R.string.duel_new_formula_popup_3_4) + " ");
        // The loss figure is shown through Math.abs, so it is printed without a sign.
        SpannableString popup_3_8 = new SpannableString(
            Double.toString(NumberFormatter.round(Math.abs(expectedLoseDelta), 2)));
        popup_3_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, popup_3_1.length(), 0);
        popup_3_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, popup_3_2.length(), 0);
        popup_3_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, popup_3_3.length(), 0);
        popup_3_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, popup_3_4.length(), 0);
        popup_3_5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, popup_3_5.length(), 0);
        popup_3_6.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, popup_3_6.length(), 0);
        popup_3_7.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, popup_3_7.length(), 0);
        popup_3_8.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkBronze)), 0, popup_3_8.length(), 0);
        strPtsGainedCalc.append(popup_3_1);
        strPtsGainedCalc.append(popup_3_2);
        strPtsGainedCalc.append(popup_3_3);
        strPtsGainedCalc.append(popup_3_4);
        strPtsGainedCalc.append(popup_3_5);
        strPtsGainedCalc.append(popup_3_6);
        strPtsGainedCalc.append(popup_3_7);
        strPtsGainedCalc.append(popup_3_8);

        duelPopup1Text.setText(strElo);
        duelPopup2Text.setText(strKdiff);
        duelPopup3Text.setText(strPtsGainedCalc);
    }

    /**
     * Creates a new explanation intent carrying the chosen category count, the computed points and
     * the shared context. showHitPoints adds the category flags afterwards, so it must call this
     * first in each branch.
     */
    private void buildPointsHitIntent(int total,double points){
        pointsHitIntent=new Intent(GlobalPorraPointsActivity.this,PointsExplanationActivity.class);
        pointsHitIntent.putExtra("usersWithThis", total);
        pointsHitIntent.putExtra("points", points);
        pointsHitIntent.putExtra("numParticipants", numParticipants);
        pointsHitIntent.putExtra("winnerGuessUser", winnerGuessSign);
        pointsHitIntent.putExtra("score",true);
        pointsHitIntent.putExtra("date",matchDate);
        // The "localScore" and "visitorScore" keys carry the user's predicted scores, not the
        // match result.
        pointsHitIntent.putExtra("localScore", userLocalScore);
        pointsHitIntent.putExtra("visitorScore", userVisitorScore);
        pointsHitIntent.putExtra("reducedPoints",reducedPoints);
    }

    /**
     * Builds every span of the porra help popup: the hit rule title, the general formula with two
     * square-root images, the steps, one row per hit category, a footer, and the match-points
     * rules and examples. It must run after the views are bound, because image spans are sized
     * from their target TextView.
     */
    private void fillHelpTexts(){
        Resources r = getResources();
        SpannableStringBuilder strHitRules = new SpannableStringBuilder();
        SpannableStringBuilder strHitFormula = new SpannableStringBuilder();
        SpannableStringBuilder strMatchRules =new SpannableStringBuilder();
        SpannableStringBuilder strMatchFormula =new SpannableStringBuilder();
        SpannableStringBuilder strMatchFormulaPartOne =new SpannableStringBuilder();
        SpannableStringBuilder strMatchFormulaPartThree =new SpannableStringBuilder();
        SpannableStringBuilder strMatchFormulaPartFour =new SpannableStringBuilder();

        SpannableString rules_points=new SpannableString(getString(R.string.points_popup_porra_hit_1_1));

        //hitRules
        rules_points.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, rules_points.length(), 0);
        strHitRules.append(rules_points);

        //hitRulesF
        SpannableStringBuilder strHitFormulaF =new SpannableStringBuilder();
        SpannableString strHit_2_1 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_plus_minus), R.color.purple);
        // The two square-root images are separate spans sized against hitFormulaF, so they render
        // side by side.
        SpannableString strHit_2_2 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitFormulaF);
        SpannableString strHit_2_3 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitFormulaF);
        SpannableString strHit_2_4 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_parenthesis_open), R.color.purple);
        SpannableString strHit_2_5 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_y), R.color.blueAcordeon);
        SpannableString strHit_2_6 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_division), R.color.purple);
        SpannableString strHit_2_7 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_x), R.color.red);
        SpannableString strHit_2_8 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_parenthesis_close), R.color.purple);
        strHitFormulaF.append(strHit_2_1);
        strHitFormulaF.append(strHit_2_2);
        strHitFormulaF.append(strHit_2_3);
        strHitFormulaF.append(strHit_2_4);
        strHitFormulaF.append(strHit_2_5);
        strHitFormulaF.append(strHit_2_6);
        strHitFormulaF.append(strHit_2_7);
        strHitFormulaF.append(strHit_2_8);
        hitFormulaF.setText(strHitFormulaF);

        //hitFormula
        SpannableStringBuilder strHitFormula_sqrt = new SpannableStringBuilder();
        SpannableString strHit_sqrt_1_1 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_formula_sqrt_1) + " ", R.color.purple);
        SpannableString strHit_sqrt_1_2 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_x) + " ", R.color.red);
        SpannableString strHit_sqrt_1_3 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_formula_sqrt_2) + " ", R.color.purple);
        SpannableString strHit_sqrt_1_4 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_y), R.color.blueAcordeon);
        strHitFormula_sqrt.append(strHit_sqrt_1_1);
        strHitFormula_sqrt.append(strHit_sqrt_1_2);
        strHitFormula_sqrt.append(strHit_sqrt_1_3);
        strHitFormula_sqrt.append(strHit_sqrt_1_4);
        hitFormulaSqrt.setText(strHitFormula_sqrt);
        //step 2 and 3

        updateFormulaStep2();
        updateFormulaStep3();

        //pointsIntro
        SpannableStringBuilder strIntro = new SpannableStringBuilder();
        SpannableString strIntro_1_1 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_1), R.color.purple);
        strIntro.append(strIntro_1_1);
        hitIntroText.setText(strIntro);

        //hitScore
        SpannableStringBuilder strRulesHitScore_1 = new SpannableStringBuilder();
        // Each category row follows one pattern: a large category icon, a purple label, a large
        // red arrow, a plus or minus sign, two small square-root images, and a closing text. Only
        // the resources and the target view change from row to row.
        SpannableString strRules_hit_score_1_1 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.ic_participant_hitscore), hitScoreFormula);
        SpannableString strRules_hit_score_1_2 = SpanHelper.createColoredText(this,
            "   " + getString(R.string.points_popup_porra_hit_4_2_1) + " ", R.color.purple);
        SpannableString strRules_hit_score_1_3 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.arrow_red_right), hitScoreFormula);
        SpannableString strRules_hit_score_1_4 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_plus), R.color.purple);
        SpannableString strRules_hit_score_1_5 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitScoreFormula);
        SpannableString strRules_hit_score_1_6 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitScoreFormula);
        SpannableString strRules_hit_score_1_7 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_2_2), R.color.purple);
        strRulesHitScore_1.append(strRules_hit_score_1_1);
        strRulesHitScore_1.append(strRules_hit_score_1_2);
        strRulesHitScore_1.append(strRules_hit_score_1_3);
        strRulesHitScore_1.append(strRules_hit_score_1_4);
        strRulesHitScore_1.append(strRules_hit_score_1_5);
        strRulesHitScore_1.append(strRules_hit_score_1_6);
        strRulesHitScore_1.append(strRules_hit_score_1_7);
        hitScoreFormula.setText(strRulesHitScore_1);

        //hitDiff
        SpannableStringBuilder strRulesHitDiff_1 = new SpannableStringBuilder();
        SpannableString strRules_hit_diff_1_1 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.ic_participant_hitdiff), hitDiffFormula);
        SpannableString strRules_hit_diff_1_2 = SpanHelper.createColoredText(this,
            " " + getString(R.string.points_popup_porra_hit_4_3_1) + " ", R.color.purple);
        SpannableString strRules_hit_diff_1_3 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.arrow_red_right), hitDiffFormula);
        SpannableString strRules_hit_diff_1_4 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_plus), R.color.purple);
        SpannableString strRules_hit_diff_1_5 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitDiffFormula);
        SpannableString strRules_hit_diff_1_6 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitDiffFormula);
        SpannableString strRules_hit_diff_1_7 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_3_2), R.color.purple);
        strRulesHitDiff_1.append(strRules_hit_diff_1_1);
        strRulesHitDiff_1.append(strRules_hit_diff_1_2);
        strRulesHitDiff_1.append(strRules_hit_diff_1_3);
        strRulesHitDiff_1.append(strRules_hit_diff_1_4);
        strRulesHitDiff_1.append(strRules_hit_diff_1_5);
        strRulesHitDiff_1.append(strRules_hit_diff_1_6);
        strRulesHitDiff_1.append(strRules_hit_diff_1_7);
        hitDiffFormula.setText(strRulesHitDiff_1);

        //goals winner
        SpannableStringBuilder strRulesHitGoalsWinner_1 = new SpannableStringBuilder();
        SpannableString strRules_hit_goals_winner_1_1 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.ic_participant_hitgoals_winner), hitGoalsWinnerFormula);
        SpannableString strRules_hit_goals_winner_1_2 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_4_1) + " ", R.color.purple);
        SpannableString strRules_hit_goals_winner_1_3 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.arrow_red_right), hitGoalsWinnerFormula);
        SpannableString strRules_hit_goals_winner_1_4 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_plus), R.color.purple);
        SpannableString strRules_hit_goals_winner_1_5 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitGoalsWinnerFormula);
        SpannableString strRules_hit_goals_winner_1_6 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitGoalsWinnerFormula);
        SpannableString strRules_hit_goals_winner_1_7 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_4_2), R.color.purple);
        strRulesHitGoalsWinner_1.append(strRules_hit_goals_winner_1_1);
        strRulesHitGoalsWinner_1.append(strRules_hit_goals_winner_1_2);
        strRulesHitGoalsWinner_1.append(strRules_hit_goals_winner_1_3);
        strRulesHitGoalsWinner_1.append(strRules_hit_goals_winner_1_4);
        strRulesHitGoalsWinner_1.append(strRules_hit_goals_winner_1_5);
        strRulesHitGoalsWinner_1.append(strRules_hit_goals_winner_1_6);
        strRulesHitGoalsWinner_1.append(strRules_hit_goals_winner_1_7);
        hitGoalsWinnerFormula.setText(strRulesHitGoalsWinner_1);

        //goals total
        SpannableStringBuilder strRulesHitGoalsTotal_1 = new SpannableStringBuilder();
        SpannableString strRules_hit_goals_total_1_1 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.ic_participant_hitgoals_total), hitGoalsTotalFormula);
        SpannableString strRules_hit_goals_total_1_2 = SpanHelper.createColoredText(this,
            " " + getString(R.string.points_popup_porra_hit_4_5_1) + " ", R.color.purple);
        SpannableString strRules_hit_goals_total_1_3 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.arrow_red_right), hitGoalsTotalFormula);
        SpannableString strRules_hit_goals_total_1_4 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_plus), R.color.purple);
        SpannableString strRules_hit_goals_total_1_5 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitGoalsTotalFormula);
        SpannableString strRules_hit_goals_total_1_6 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hitGoalsTotalFormula);
        SpannableString strRules_hit_goals_total_1_7 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_5_2), R.color.purple);
        strRulesHitGoalsTotal_1.append(strRules_hit_goals_total_1_1);
        strRulesHitGoalsTotal_1.append(strRules_hit_goals_total_1_2);
        strRulesHitGoalsTotal_1.append(strRules_hit_goals_total_1_3);
        strRulesHitGoalsTotal_1.append(strRules_hit_goals_total_1_4);
        // Pieces _5 and _6 are built identically, so appending _6 before _5 gives the same output.
        // The same holds in the 1x2 row.
        strRulesHitGoalsTotal_1.append(strRules_hit_goals_total_1_6);
        strRulesHitGoalsTotal_1.append(strRules_hit_goals_total_1_5);
        strRulesHitGoalsTotal_1.append(strRules_hit_goals_total_1_7);
        hitGoalsTotalFormula.setText(strRulesHitGoalsTotal_1);

        //hit 1 x 2
        SpannableStringBuilder strRulesHit1x2_1 = new SpannableStringBuilder();
        SpannableString strRules_hit_1x2_1_1 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.ic_participant_hit1x2), hit1x2Formula);
        SpannableString strRules_hit_1x2_1_2 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_6_1) + " ", R.color.purple);
        SpannableString strRules_hit_1x2_1_3 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.arrow_red_right), hit1x2Formula);
        SpannableString strRules_hit_1x2_1_4 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_plus), R.color.purple);
        SpannableString strRules_hit_1x2_1_5 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hit1x2Formula);
        SpannableString strRules_hit_1x2_1_6 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), hit1x2Formula);
        SpannableString strRules_hit_1x2_1_7 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_6_2), R.color.purple);
        strRulesHit1x2_1.append(strRules_hit_1x2_1_1);
        strRulesHit1x2_1.append(strRules_hit_1x2_1_2);
        strRulesHit1x2_1.append(strRules_hit_1x2_1_3);
        strRulesHit1x2_1.append(strRules_hit_1x2_1_4);
        strRulesHit1x2_1.append(strRules_hit_1x2_1_6);
        strRulesHit1x2_1.append(strRules_hit_1x2_1_5);
        strRulesHit1x2_1.append(strRules_hit_1x2_1_7);
        hit1x2Formula.setText(strRulesHit1x2_1);

        //no hit
        SpannableStringBuilder strRulesNoHit_1 = new SpannableStringBuilder();
        SpannableString strRules_no_hit_1_1 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.ic_participant_no_hit), noHitFormula);
        SpannableString strRules_no_hit_1_2 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_7_1) + " ", R.color.purple);
        SpannableString strRules_no_hit_1_3 = SpanHelper.createLargeImageSpan(
            r.getDrawable(R.drawable.arrow_red_right), noHitFormula);
        // The no-hit row uses the minus sign resource where every other row uses plus.
        SpannableString strRules_no_hit_1_4 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_minus), R.color.purple);
        SpannableString strRules_no_hit_1_5 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), noHitFormula);
        SpannableString strRules_no_hit_1_6 = SpanHelper.createSmallImageSpan(r.getDrawable(R.drawable.ic_sqrt), noHitFormula);
        SpannableString strRules_no_hit_1_7 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_4_7_2), R.color.purple);
        strRulesNoHit_1.append(strRules_no_hit_1_1);
        strRulesNoHit_1.append(strRules_no_hit_1_2);
        strRulesNoHit_1.append(strRules_no_hit_1_3);
        strRulesNoHit_1.append(strRules_no_hit_1_4);
        strRulesNoHit_1.append(strRules_no_hit_1_5);
        strRulesNoHit_1.append(strRules_no_hit_1_6);
        strRulesNoHit_1.append(strRules_no_hit_1_7);
        noHitFormula.setText(strRulesNoHit_1);

        //tip 5
        SpannableStringBuilder strRulesHit_5 = new SpannableStringBuilder();
        SpannableString strRules_hit_5_1 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_5_1) + " ", R.color.orange);
        SpannableString strRules_hit_5_2 = SpanHelper.createColoredText(this,
            getString(R.string.points_popup_porra_hit_5_2), R.color.purple);
        strRulesHit_5.append(strRules_hit_5_1);
        strRulesHit_5.append(strRules_hit_5_2);
        hitFooter.setText(strRulesHit_5);


        //Porra Match points
        SpannableString strMatch_1_1 = new SpannableString(getString(R.string.points_popup_porra_match_1_1)+ " ");
        SpannableString strMatch_1_2 = new SpannableString(getString(R.string.points_popup_porra_match_1_2)+ " ");
        SpannableString strMatch_1_3 = new SpannableString(getString(R.string.points_popup_porra_match_1_3));
        strMatch_1_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_1_1.length(), 0);
        strMatch_1_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_1_2.length(), 0);
        strMatch_1_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_1_3.length(), 0);
        strMatchRules.append(strMatch_1_1);
        strMatchRules.append(strMatch_1_2);
        strMatchRules.append(strMatch_1_3);

        SpannableString strMatch_2_1 = new SpannableString(getString(R.string.points_popup_porra_match_formula_1)+ " ");
        SpannableString strMatch_2_2 = new SpannableString(getString(R.string.points_popup_porra_match_formula_2)+ " ");
        SpannableString strMatch_2_3 = new SpannableString(getString(R.string.points_popup_porra_match_formula_3)+ " ");
        SpannableString strMatch_2_4 = new SpannableString(getString(R.string.points_popup_porra_match_formula_4)+ " ");
        SpannableString strMatch_2_5 = new SpannableString(getString(R.string.points_popup_porra_match_formula_5)+ " ");
        SpannableString strMatch_2_6 = new SpannableString(getString(R.string.points_popup_porra_match_formula_6));
        strMatch_2_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_2_1.length(), 0);
        strMatch_2_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, strMatch_2_2.length(), 0);
        strMatch_2_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_2_3.length(), 0);
        strMatch_2_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, strMatch_2_4.length(), 0);
        strMatch_2_5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_2_5.length(), 0);
        strMatch_2_6.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, strMatch_2_6.length(), 0);
        strMatchFormula.append(strMatch_2_1);
        strMatchFormula.append(strMatch_2_2);
        strMatchFormula.append(strMatch_2_3);
        strMatchFormula.append(strMatch_2_4);
        strMatchFormula.append(strMatch_2_5);
        strMatchFormula.append(strMatch_2_6);

        // Both worked examples use the same twelve-piece colour pattern, which repeats blue,
        // purple, red, purple and green after a purple opening and ends in purple.
        SpannableString strMatch_3_1 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_1)+ " ");
        SpannableString strMatch_3_2 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_2)+ " ");
        SpannableString strMatch_3_3 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_3)+ " ");
        SpannableString strMatch_3_4 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_4)+ " ");
        SpannableString strMatch_3_5 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_5) + " ");
        SpannableString strMatch_3_6 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_6)+ " ");
        SpannableString strMatch_3_7 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_7)+ " ");
        SpannableString strMatch_3_8 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_8)+ " ");
        SpannableString strMatch_3_9 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_9) + " ");
        SpannableString strMatch_3_10 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_10)+ " ");
        SpannableString strMatch_3_11 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_11)+ " ");
        SpannableString strMatch_3_12 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_1_12));
        strMatch_3_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_3_1.length(), 0);
        strMatch_3_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, strMatch_3_2.length(), 0);
        strMatch_3_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_3_3.length(), 0);
        strMatch_3_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, strMatch_3_4.length(), 0);
        strMatch_3_5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_3_5.length(), 0);
        strMatch_3_6.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, strMatch_3_6.length(), 0);
        strMatch_3_7.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, strMatch_3_7.length(), 0);
        strMatch_3_8.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_3_8.length(), 0);
        strMatch_3_9.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, strMatch_3_9.length(), 0);
        strMatch_3_10.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_3_10.length(), 0);
        strMatch_3_11.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, strMatch_3_11.length(), 0);
        strMatch_3_12.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_3_12.length(), 0);
        strMatchFormulaPartOne.append(strMatch_3_1);
        strMatchFormulaPartOne.append(strMatch_3_2);
        strMatchFormulaPartOne.append(strMatch_3_3);
        strMatchFormulaPartOne.append(strMatch_3_4);
        strMatchFormulaPartOne.append(strMatch_3_5);
        strMatchFormulaPartOne.append(strMatch_3_6);
        strMatchFormulaPartOne.append(strMatch_3_7);
        strMatchFormulaPartOne.append(strMatch_3_8);
        strMatchFormulaPartOne.append(strMatch_3_9);
        strMatchFormulaPartOne.append(strMatch_3_10);
        strMatchFormulaPartOne.append(strMatch_3_11);
        strMatchFormulaPartOne.append(strMatch_3_12);

        SpannableString strMatch_4_1 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_1)+ " ");
        SpannableString strMatch_4_2 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_2)+ " ");
        SpannableString strMatch_4_3 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_3)+ " ");
        SpannableString strMatch_4_4 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_4)+ " ");
        SpannableString strMatch_4_5 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_5)+ " ");
        SpannableString strMatch_4_6 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_6)+ " ");
        SpannableString strMatch_4_7 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_7)+ " ");
        SpannableString strMatch_4_8 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_8)+ " ");
        SpannableString strMatch_4_9 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_9)+ " ");
        SpannableString strMatch_4_10 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_10)+ " ");
        SpannableString strMatch_4_11 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_11)+ " ");
        SpannableString strMatch_4_12 = new SpannableString(getString(R.string.points_popup_porra_match_formula_example_2_12));
        strMatch_4_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_4_1.length(), 0);
        strMatch_4_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, strMatch_4_2.length(), 0);
        strMatch_4_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_4_3.length(), 0);
        strMatch_4_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, strMatch_4_4.length(), 0);
        strMatch_4_5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_4_5.length(), 0);
        strMatch_4_6.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, strMatch_4_6.length(), 0);
        strMatch_4_7.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, strMatch_4_7.length(), 0);
        strMatch_4_8.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_4_8.length(), 0);
        strMatch_4_9.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, strMatch_4_9.length(), 0);
        strMatch_4_10.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_4_10.length(), 0);
        strMatch_4_11.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, strMatch_4_11.length(), 0);
        strMatch_4_12.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_4_12.length(), 0);
        strMatchFormulaPartThree.append(strMatch_4_1);
        strMatchFormulaPartThree.append(strMatch_4_2);
        strMatchFormulaPartThree.append(strMatch_4_3);
        strMatchFormulaPartThree.append(strMatch_4_4);
        strMatchFormulaPartThree.append(strMatch_4_5);
        strMatchFormulaPartThree.append(strMatch_4_6);
        strMatchFormulaPartThree.append(strMatch_4_7);
        strMatchFormulaPartThree.append(strMatch_4_8);
        strMatchFormulaPartThree.append(strMatch_4_9);
        strMatchFormulaPartThree.append(strMatch_4_10);
        strMatchFormulaPartThree.append(strMatch_4_11);
        strMatchFormulaPartThree.append(strMatch_4_12);

        SpannableString strMatch_5_1 = new SpannableString(getString(R.string.points_popup_porra_match_formula_extra_points_1)+ " ");
        SpannableString strMatch_5_2 = new SpannableString(getString(R.string.points_popup_porra_match_formula_extra_points_2)+ " ");
        SpannableString strMatch_5_3= new SpannableString(getString(R.string.points_popup_porra_match_formula_extra_points_3)+ " ");
        SpannableString strMatch_5_4 = new SpannableString(getString(R.string.points_popup_porra_match_formula_extra_points_4)+ " ");
        strMatch_5_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_5_1.length(), 0);
        strMatch_5_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, strMatch_5_2.length(), 0);
        strMatch_5_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, strMatch_5_3.length(), 0);
        strMatch_5_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, strMatch_5_4.length(), 0);
        strMatchFormulaPartFour.append(strMatch_5_1);
        strMatchFormulaPartFour.append(strMatch_5_2);
        strMatchFormulaPartFour.append(strMatch_5_3);
        strMatchFormulaPartFour.append(strMatch_5_4);

        // These six texts are assigned only here, after all builders are complete; the formula and
        // row texts above were set as they were built.
        hitFormulaIntro.setText(strHitRules);
        matchRulesText.setText(strMatchRules);
        matchFormulaText.setText(strMatchFormula);
        matchExampleOne.setText(strMatchFormulaPartOne);
        matchExampleTwo.setText(strMatchFormulaPartThree);
        matchExtraPoints.setText(strMatchFormulaPartFour);
    }


    /**
     * Creates a new explanation intent with the position points and their inputs. "scorers_match"
     * gets totalGoals, so showPositionPoints must compute that value before calling this.
     */
    private void buildPointsPosIntent(double pts){
        pointsPosIntent=new Intent(GlobalPorraPointsActivity.this, PointsExplanationActivity.class);
        pointsPosIntent.putExtra("points",pts);
        pointsPosIntent.putExtra("numParticipants",numParticipants);
        pointsPosIntent.putExtra("hitPlayers",hitPlayers);
        pointsPosIntent.putExtra("hitOrder",hitOrder);
        pointsPosIntent.putExtra("date",matchDate);
        pointsPosIntent.putExtra("scorers",scorers);
        pointsPosIntent.putExtra("scorers_match",totalGoals);

    }

    /**
     * Shows the porra section and reads the launch data into fields. The hit shares and counts
     * come from one of three sources, after which the two display steps run. The whole body is
     * inside a catch-all, so an exception stops the work wherever it was raised and nothing is
     * reported.
     */
    private void showPorraPoints(Intent data){
        rlDuelPopup.setVisibility(View.GONE);
        lyPointsDuel.setVisibility(View.GONE);
        lyPointsPorra.setVisibility(View.VISIBLE);
        try {
            winValue = data.getIntExtra("win", 0);
            // Any non-zero "win" counts as a win.
            isWin = winValue != 0;
            isHitScore = data.getBooleanExtra("hitScore", false);
            isHit1x2 = data.getBooleanExtra("hit1x2", false);
            isHitDiff = data.getBooleanExtra("hitDiff", false);
            isHitGoalsWinner = data.getBooleanExtra("hitGoalsWinner", false);
            isHitGoalsTotal = data.getBooleanExtra("hitGoalsTotal", false);
            numParticipants = data.getIntExtra("numParticipants", -1);
            tiedWithMe = data.getIntExtra("tiedWithMe", 0);
            ranking = data.getIntExtra("ranking", -1);
            localName = data.getStringExtra("localName");
            visitorName = data.getStringExtra("visitorName");
            localScore = data.getIntExtra("localScore", 0);
            visitorScore = data.getIntExtra("visitorScore", 0);
            userLocalScore = data.getIntExtra("userLocalScore", 0);
            userVisitorScore = data.getIntExtra("userVisitorScore", 0);
            hitPlayers = data.getIntExtra("hitPlayers", 0);
            hitOrder = data.getIntExtra("hitOrder", 0);
            scorers = data.getIntExtra("scorers", 0);

            reducedPoints = data.getBooleanExtra("reducedPoints", false);
            winnerGuessSign = 0;
            // Predicted home win gives -1, away win 1, and a draw leaves 0.
            if (userLocalScore > userVisitorScore) {
                winnerGuessSign = -1;
            } else if (userLocalScore < userVisitorScore) {
                winnerGuessSign = 1;
            }

            // There are three data sources, in order of preference. "pointsMain" gives one signed
            // total from which every share and count is derived. The "usersWithThis…" extras give
            // explicit per-category counts and shares. Otherwise only "pointsHit" is available.
            if (data.hasExtra("pointsMain")) {


                Double pointsMainFinal = data.getDoubleExtra("pointsMain", 0);
                // The exponent here is the inverse of the one showHitPoints applies, so the
                // magnitude can be recovered there. The default is 4; matches before the
                // DateUtils2 cutoff use 2; reduced points use 8 for a positive total and 2
                // otherwise. multSign records only the sign of the total.
                float divisionFactor = 4;
                int multSign = 0;
                if (pointsMainFinal < 0) {
                    multSign = -1;
                } else if (pointsMainFinal == 0) {
                    multSign = 0;
                } else {
                    multSign = 1;
                }
                if (DateUtils2.isBeforeNov2019String(matchDate)) {
                    divisionFactor = 2;
                } else {
                    if (reducedPoints) {
                        if (pointsMainFinal > 0) {
                            divisionFactor = 8;
                        } else {
                            divisionFactor = 2;
                        }
                    }
                }
                // Example: pointsMain -2 with exponent 4 gives 16, and showHitPoints later takes
                // 16^0.25 = 2 and shows -2 in its no-hit branch. The negative check makes the
                // stored share non-negative.
                pointsMainFinal = (double) Math.pow(pointsMainFinal, divisionFactor);
                if (pointsMainFinal < 0) {
                    pointsMainFinal *= -1;
                }


                // Example: 32 participants with a share of 16 gives 2 users. The cast truncates,
                // so 33 / 16 also gives 2. A share of 0 divides to Infinity, which the int cast
                // turns into Integer.MAX_VALUE.
                usersWithScoreDifference = (int) (numParticipants / pointsMainFinal);

                usersWithScore = usersWithScoreDifference;
                usersWithGoalsWinner = usersWithScoreDifference;
                usersWithGoalsTotal = usersWithScoreDifference;

                usersWith1x2 = usersWithScoreDifference;

                shareHitScore = pointsMainFinal;
                shareHitGoalsWinner = pointsMainFinal;
                shareHitGoalsTotal = pointsMainFinal;

                shareHitDiff = pointsMainFinal;

                share1x2 = pointsMainFinal;


            } else {


                // Explicit data: each count and share is read on its own, and missing keys default
                // to 1 user and a share of 0.
                if (data.hasExtra("usersWithThis1x2")) {
                    usersWith1x2 = data.getIntExtra("usersWithThis1x2", 1);
                    usersWithScoreDifference = data.getIntExtra("usersWithThisScoreDifference", 1);
                    usersWithGoalsWinner = data.getIntExtra("usersWithThisGoalsWinner", 1);
                    usersWithGoalsTotal = data.getIntExtra("usersWithThisGoalsTotal", 1);
                    usersWithScore = data.getIntExtra("usersWithThisScore", 1);

                    share1x2 = data.getDoubleExtra("share1x2", 0);
                    shareHitScore = data.getDoubleExtra("shareHitScore", 0);
                    shareHitDiff = data.getDoubleExtra("shareHitDiff", 0);
                    shareHitGoalsWinner = data.getDoubleExtra("shareHitGoalsWinner", 0);
                    shareHitGoalsTotal = data.getDoubleExtra("shareHitGoalsTotal", 0);

                } else {

                    // Example: pointsHit 2 with 32 participants gives 32 / 2^4 = 2 users. Unlike
                    // the pointsMain branch, this count is rounded rather than truncated. All five
                    // shares take the same raw value.
                    usesPointsHitOnly = true;
                    double pointsHit = data.getDoubleExtra("pointsHit", 0);
                    share1x2 = shareHitDiff = shareHitGoalsWinner = shareHitGoalsTotal = shareHitScore = pointsHit;

                    double pointsHitPowered = Math.pow(pointsHit, 4);
                    usersWithScoreDifference = (int) Math.round(numParticipants / pointsHitPowered);

                    usersWithScore = usersWithScoreDifference;
                    usersWithGoalsWinner = usersWithScoreDifference;
                    usersWithGoalsTotal = usersWithScoreDifference;
                    usersWith1x2 = usersWithScoreDifference;

                }
            }
            // finish() only schedules the close; the method carries on and still runs both display
            // steps.
            if (numParticipants <= 0) {
                finish();
            }

            showHitPoints();
            showPositionPoints();

        }catch(Exception e){

        }
    }
    /**
     * Computes the points for guessing scorers. The points are hitPlayers scaled by the share of
     * scorer guesses the real goal count can cover. Matches after the DateUtils2 cutoff add 0.1
     * per hitOrder. The value is shown on the position badge and stored in pointsPosIntent.
     */
    private void showPositionPoints(){
        if(numParticipants==0) return;
        double pts=0;
        totalGoals =localScore+visitorScore;
        if(scorers >0) {
            String matchDateNew = matchDate;
            // With no match date, the current date decides which formula applies.
            if(matchDateNew == null ? DateUtils2.isBeforeJan2020Date(new Date())
                    : DateUtils2.isBeforeJan2020String(matchDateNew)){
                // Example: hitPlayers 3, goals 2 and scorers 4 give 3 × 2/4 = 1.5. With the later
                // rule and hitOrder 2, the result is 1.5 + 0.2 = 1.7. With scorers at 0, this
                // block is skipped and pts stays 0.
                pts = hitPlayers * (Math.min(totalGoals, scorers) / (double) scorers);
            }else{
                pts = hitPlayers * (Math.min(totalGoals, scorers) / (double) scorers)+0.1*hitOrder;
            }
        }
        buildPointsPosIntent(pts);
        // The text always starts with "+". The zero branch below replaces it with "0".
        String pointsString="+"+Double.toString(NumberFormatter.round(pts, 2));
        tvPointsPos.setText(""+pointsString);
        if(pts>0) {
            rlPointsPos.setBackgroundResource(R.drawable.button_style_ok_green);
        }else if(pts<0){
            rlPointsPos.setBackgroundResource(R.drawable.button_style_circle_red);

        }else{
            tvPointsPos.setText("0");
            rlPointsPos.setBackgroundResource(R.drawable.button_style_circle_grey);
            imSpiderPos.setVisibility(View.VISIBLE);
            final Animation downAnimation = AnimationUtils.loadAnimation(this,R.anim.down_from_top_sec_and_half);
            downAnimation.setFillAfter(true);
            imSpiderPos.startAnimation(downAnimation);
        }
    }
    /**
     * Makes the window as wide as the display and as tall as the value declared in the dialog
     * root's layout params.
     */
    private void resizeWindow(){
        ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) rlConfirmDialog.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Window window = GlobalPorraPointsActivity.this.getWindow();
        window.setLayout(width, params.height);
    }
    /**
     * Does nothing until infoButton is bound. After that, the first call posts the grow cycle
     * immediately and each later call, made from inside growRunnable, posts it 10 seconds ahead.
     */
    private void startInfoButtonAnimation(){
        if(infoButton==null) return;
        if(blinkFirstRun){
            blinkFirstRun=false;
            growHandler.post(growRunnable);
        }else{
            growHandler.postDelayed(growRunnable, 10000);
        }

    }
    //TICKER
    private void startTicker() {
        // The first call posts at once, and every later call, made from tickRunnable, posts 500 ms
        // ahead, which gives the continuous refresh.
        if(!tickerStarted) {
            tickerStarted=true;
            tickHandler.post(tickRunnable);
        }else{
            tickHandler.postDelayed(tickRunnable,500);
        }
    }
    /**
     * Picks the result the OK button sends: RESULT_OK while false, RESULT_CANCELED when true.
     */
    boolean changed=false;

    @Override
    public void onClick(View v) {
        // Branches by view id. The Java chain follows the order of the checks below, so a view
        // matching an earlier id never reaches a later branch.
        if(v.getId()==btnOk.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            if(!changed){
                setResult(RESULT_OK);
            }else{
                setResult(RESULT_CANCELED);
            }
            // This setResult comes after the OK or CANCELED choice, so in the main flow the caller
            // always gets 25.
            if(mainFlow){
                setResult(25);
            }
            finish();
        }else if(v.getId()==rlPointsHit.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            openPointsHitExplanation();
        }else if(v.getId()==rlPointsPos.getId()){
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            openPointsPosExplanation();
            // Both points badges launch with request code 47, which onActivityResult checks.
            noOp();
        }else if(v.getId()==infoButton.getId()){
            // In duel mode the popup's texts were already filled by showDuel. In porra mode the
            // help texts are built lazily on first use.
            if(fromDuel) {
                rlDuelPopup.setVisibility(View.VISIBLE);
            }else{

                showHelpPopup();
            }
        }else if(v.getId()==btnOkPointsPopupHelp.getId()){
            // When the screen was opened only to show this help, dismissing it closes the whole
            // activity.
            if(openedFromInfo){
                if(mainFlow) setResult(25);
                finish();
            }else {
                rlPointsPopupHelp.setVisibility(View.GONE);
            }
        }else if(v.getId()==btnOkDuelPopup.getId()){
            if(openedFromInfo){
                if(mainFlow) setResult(25);
                finish();
            }else {
                rlDuelPopup.setVisibility(View.GONE);
            }
        }else if(v.getId()==rlConfirmDialog.getId()){
            setResult(RESULT_CANCELED);
            if(mainFlow) setResult(25);
            finish();
        }else if(v.getId()==rlConfirmDialogContent.getId()){
            //click en el dialog para que no se salga si se clicka en algún lado no perteneciente a un botón
            onConfirmContentClick();
        }
    }
    /**
     * Both launches share request code 47, so onActivityResult cannot tell which explanation
     * returned.
     */
    private void openPointsHitExplanation(){
        startActivityForResult(pointsHitIntent,47);
    }
    private void openPointsPosExplanation(){
        startActivityForResult(pointsPosIntent,47);
    }
    /**
     * On the first opening this styles and fills the help texts; later openings only make the
     * already-filled popup visible.
     */
    private void showHelpPopup(){
        if(!sectionsLoaded){
            applyHelpTypefaces();
            fillHelpTexts();

        }
        sectionsLoaded=true;
        rlPointsPopupHelp.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only screens opened to show an explanation directly finish here, after stopping their
        // handlers; in normal use, returning from an explanation leaves this screen open.
        if(requestCode==47){//points explanation request code
            if(fromPointsHit||fromPointsScorers ) {
                releaseHandlers();
                if(mainFlow) setResult(25);
                finish();
            }
        }
    }
    private void playDuelSound() {
        // Posting to a Handler created on the main thread delays the sound until the current
        // main-thread work, such as onCreate, has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                SoundPlayer.playSound(getApplicationContext(), duelSoundRes);
            }
        });
    }

    /**
     * Removes pending callbacks before dropping the references, so nothing queued runs afterwards.
     * The null checks let it run a second time, as happens when onActivityResult has released the
     * handlers and onDestroy follows.
     */
    private void releaseHandlers(){
        if(growHandler!=null) {
            growHandler.removeCallbacks(growRunnable);
        }
        if(blinkHandler!=null) {
            blinkHandler.removeCallbacks(blinkRunnable);
        }
        if(tickHandler!=null) {
            tickHandler.removeCallbacks(tickRunnable);
        }
        growHandler = null;
        growRunnable= null;
        blinkHandler= null;
        blinkRunnable= null;
        tickHandler= null;
        tickRunnable= null;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        releaseHandlers();
    }

    private void onConfirmContentClick() {
        // Consume touches inside the dialog content.
    }

    private void noOp() {
        // Empty click placeholder.
    }

    @Override
    public void onBackPressed() {
        // Sets result 25 before the default back handling finishes the activity.
        if(mainFlow) setResult(25);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_porra_points);
        tvTitleDuel=findViewById(R.id.tvTitleDuel);
        selfNick=findViewById(R.id.tvNickSelf);
        otherNick=findViewById(R.id.tvNickOther);
        duelCalcSelf=findViewById(R.id.tv_duel_new_formula_points_calc_self);
        duelCalcOther=findViewById(R.id.tv_duel_new_formula_points_calc_other);
        selfAvatar=findViewById(R.id.imAvatarSelf);
        otherAvatar=findViewById(R.id.imAvatarOther);
        duelPopup1Text=findViewById(R.id.tv_duel_new_formula_popup_1);
        duelPopup2Text=findViewById(R.id.tv_duel_new_formula_popup_2);
        duelPopup3Text=findViewById(R.id.tv_duel_new_formula_popup_3);
        tvNewRulesCriteria1Point1=findViewById(R.id.tv_new_rules_porra_criteria_1_point_1);
        tvNewRulesCriteria1Point2=findViewById(R.id.tv_new_rules_porra_criteria_1_point_2);
        tvNewRulesCriteria1Point2bis=findViewById(R.id.tv_new_rules_porra_criteria_1_point_2_bis);
        tvNewRulesCriteria1Point2bisTwo=findViewById(R.id.tv_new_rules_porra_criteria_1_point_2_bis_2);
        tvNewRulesCriteria1Point3=findViewById(R.id.tv_new_rules_porra_criteria_1_point_3);
        tvNewRulesCriteria1Point4=findViewById(R.id.tv_new_rules_porra_criteria_1_point_4);
        infoButton=findViewById(R.id.btnInfoDuel);
        rlDuelPopup=findViewById(R.id.rlDuelPopup);
        lyPointsDuel=findViewById(R.id.lyPointsDuel);
        lyPointsPorra=findViewById(R.id.lyPointsPorra);
        rlDuelPopup.setVisibility(View.GONE);
        selfLikeIcon =findViewById(R.id.imLikeSelf);
        otherLikeIcon =findViewById(R.id.imLikeOther);
        hitFormulaIntro=findViewById(R.id.tv_points_popup_porra_hit_1);
        hitFormulaF =findViewById(R.id.tv_points_popup_porra_hit_2_formula_f);
        hitFormulaStep2 =findViewById(R.id.tv_points_popup_porra_hit_3_2);
        hitFormulaStep3 =findViewById(R.id.tv_points_popup_porra_hit_3_3);
        hitIntroText =findViewById(R.id.tv_points_popup_porra_hit_4_1);
        hitScoreFormula =findViewById(R.id.tv_points_popup_porra_hit_4_2);
        hitDiffFormula =findViewById(R.id.tv_points_popup_porra_hit_4_3);
        hitGoalsWinnerFormula =findViewById(R.id.tv_points_popup_porra_hit_4_4);
        hitGoalsTotalFormula =findViewById(R.id.tv_points_popup_porra_hit_4_5);
        hit1x2Formula =findViewById(R.id.tv_points_popup_porra_hit_4_6);
        noHitFormula =findViewById(R.id.tv_points_popup_porra_hit_4_7);
        hitFooter=findViewById(R.id.tv_points_popup_porra_hit_4_8);
        hitFormulaSqrt =findViewById(R.id.tv_points_popup_porra_hit_formula_sqrt);

        // The ticker starts in every mode, including duel mode, where the formula views it
        // refreshes are not shown.
        startTicker();
        //porraPoints
        matchRulesText=findViewById(R.id.tv_points_popup_porra_match_1);
        matchFormulaText=findViewById(R.id.tv_points_popup_porra_match_2);
        matchFormulaPartOne=findViewById(R.id.tv_points_popup_porra_match_2_1);
        matchExampleOne=findViewById(R.id.tv_points_popup_porra_match_2_2);
        matchFormulaPartThree=findViewById(R.id.tv_points_popup_porra_match_2_3);
        matchExampleTwo =findViewById(R.id.tv_points_popup_porra_match_2_4);
        matchExtraPoints=findViewById(R.id.tv_points_popup_porra_match_2_extra);

        rlPointsHit=findViewById(R.id.rlPointsHit);
        rlPointsPos=findViewById(R.id.rlPointsPos);
        rlPointsHit.setOnClickListener(this);
        rlPointsPos.setOnClickListener(this);
        tvPointsHit=findViewById(R.id.tvPointsHit);
        tvPointsPos=findViewById(R.id.tvPointsPos);
        imSpiderHit=findViewById(R.id.imSpiderHit);
        imSpiderPos=findViewById(R.id.imSpiderPos);
        imSpiderHit.setVisibility(View.GONE);
        imSpiderPos.setVisibility(View.GONE);

        lyPlayerOdds=findViewById(R.id.lyPlayerOdds);

        rlPointsPopupHelp=findViewById(R.id.rlPointsPopupHelp);

        rlConfirmDialog=findViewById(R.id.rlConfirmDialog);
        rlConfirmDialogContent=findViewById(R.id.rlConfirmDialogContent);
        btnOk=findViewById(R.id.btnOk);
        btnOkDuelPopup=findViewById(R.id.btnOkDuelPopup);
        btnOkPointsPopupHelp=findViewById(R.id.btnOkPointsPopupHelp);
        tvPointsPopupNumber=findViewById(R.id.tvPointsPopupNumber);
        tvPtsPopupBasic1=findViewById(R.id.tv_points_popup_1);
        tvPointsPopupBasic2=findViewById(R.id.tv_points_popup_2);
        tvPointsPopupBasic3=findViewById(R.id.tv_points_popup_3);
        rlLogo=findViewById(R.id.rlLogo);
        Intent data = getIntent();

        rlConfirmDialog.setOnClickListener(this);
        rlConfirmDialogContent.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnOkDuelPopup.setOnClickListener(this);
        btnOkPointsPopupHelp.setOnClickListener(this);

        // This runs after rlConfirmDialog is bound, because resizeWindow reads its layout params.
        resizeWindow();
        rlPointsPopupHelp.setVisibility(View.GONE);
        fromPointsHit=data.hasExtra("fromPointsHit");
        fromPointsScorers=data.hasExtra("fromPointsScorers");
        matchDate=data.getStringExtra("date");
        fromDuel=false;
        // In info mode only the requested popup is shown and rlConfirmDialog is hidden, so no
        // points are computed and neither explanation intent is built.
        if(data.hasExtra("info")){
            openedFromInfo =true;
            String info=data.getStringExtra("info");
            if(info.equals("porras")){
                applyHelpTypefaces();
                fillHelpTexts();
                rlConfirmDialog.setVisibility(View.GONE);
                rlPointsPopupHelp.setVisibility(View.VISIBLE);
            }else{
                rlConfirmDialog.setVisibility(View.GONE);
                rlDuelPopup.setVisibility(View.VISIBLE);
                // For duel info the odds row is hidden, and the duel texts stay as the layout
                // defines them because showDuel is not called.
                lyPlayerOdds.setVisibility(View.GONE);
            }
        }else if(data.hasExtra("duel")){
            fromDuel=true;
            applyDuelTypefaces();
            showDuel(data);

        }else{
            preloadTypeface();
            showPorraPoints(data);
            startInfoButtonAnimation();
        }
        // Auto-open path: the dialog content and the logo are hidden so that only the explanation
        // shows. This screen stays behind it and finishes in onActivityResult.
        if(fromPointsScorers||fromPointsHit){
            rlConfirmDialogContent.setVisibility(View.GONE);
            rlLogo.setVisibility(View.GONE);
            if(fromPointsScorers){
                // With no participants showPositionPoints builds no intent, and the screen is
                // finishing already.
                if(pointsPosIntent!=null){
                    pointsPosIntent.putExtra("fromPointsScorers",true);
                    openPointsPosExplanation();
                }
            }else{
                // pointsHitIntent was built by showHitPoints in the porra branch above, and it
                // gets the extra flag before launching.
                pointsHitIntent.putExtra("fromPointsHit",true);
                openPointsHitExplanation();
                // Setting mainFlow after the launch still works, because the flag is read only
                // later, in onActivityResult and the exit handlers.
                if(data.hasExtra("main")) mainFlow=true;
            }
        }

    }
}
