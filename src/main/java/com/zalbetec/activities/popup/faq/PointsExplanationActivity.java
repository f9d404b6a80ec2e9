/*
 * Shows a popup that explains how the points for one prediction were worked out, reading every
 * input from the launching Intent in onCreate. If the Intent has no "scorers" extra, it fills the
 * hit layout: an icon for the best kind of hit, the participants-over-bettors ratio and, for
 * reduced points, a penalty note. Otherwise it fills the positions layout with the goalscorer
 * formula, whose wording depends on whether the date falls before a cut-off. Both paths read
 * fields that onCreate assigns first, and the buttons either close the popup or open two other
 * popups.
 */
package com.zalbetec.activities.popup.faq;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.popup.GlobalPorraPointsActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.Date;

import app.text.SpanHelper;
import app.util.DateUtils2;
import app.util.NumberFormatter;
import app.util.SoundPlayer;

/**
 * The activity is its own click listener: every clickable view registers `this`, and onClick tells
 * them apart by comparing view ids.
 */
public class PointsExplanationActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private TextView textPopupTitle;
    private RelativeLayout btnOkPopup, btnOk;
    private Button btnInfo;
    private LinearLayout layoutMoreInfoContent;
    private RelativeLayout layoutMoreInfo;
    /**
     * Match scores from the Intent default to -1 when the extra is absent, and showPenalty treats
     * any negative score as unknown and hides the penalty block.
     */
    private int visitorScore;
    private int localScore;
    private ImageView imageTitle;
    private TextView textTitle;
    /**
     * These hit flags are checked in a fixed priority order (hitScore, hitDiff, hitGoalsWinner,
     * hitGoalsTotal, hit1x2), and only the first true one picks the title icon.
     */
    private boolean hitScore;
    private boolean hit1x2, hitDiff, hitGoalsWinner, hitGoalsTotal;
    private LinearLayout layoutPointsPos;
    private LinearLayout layoutPointsHit;
    private TextView textFormulaPoints, textFormulaPointsPositive;
    private TextView textCalc1, textCalc2, textCalc3, textCalc4;
    private TextView textNum1, textNum2, textNum3, textNum4;
    /**
     * Its sign selects the win or lose wording and the badge colour, and comparisons with 0 unbox
     * this Double.
     */
    private Double points;
    private RelativeLayout layoutFormulaPoints;
    private LinearLayout layoutHitPenalty;
    private TextView textPenalty;
    private TextView textFormulaPointsPos;
    private RelativeLayout layoutFormulaPointsPos;
    private TextView textFormulaPos;
    private TextView textCalc1Pos, textCalc2Pos, textCalc2AfterPos, textCalc2Order;
    private ImageView imageSqrt, imageSqrtWin2, imageSqrtWin3, imageSqrtLose2;
    private LinearLayout layoutHit1, layoutHit2, layoutHit3, layoutHit4, layoutPos4;
    private TextView textMinus;
    /**
     * Each display path sets only its own group of these counts and leaves the rest null. The
     * positions path reads hitPlayers, hitOrder, scorers and scorersMatch, while the hit path
     * reads usersWithThis and numParticipants, which are set on both paths.
     */
    private Integer usersWithThis, winnerGuessUser, numParticipants, scorersMatch, scorers, hitOrder, hitPlayers;
    /**
     * Stays false unless the Intent carries "reducedPoints" as true, and it gates the penalty
     * explanation in showHitExplanation.
     */
    private boolean reducedPoints;
    /**
     * Date string from the Intent, possibly null; showPositionsExplanation then falls back to the
     * current date for its cut-off check.
     */
    private String date;
    /**
     * start method for onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call below, or those lookups find no
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_points_explanation);


        // ***** GUI *****
        textPopupTitle = (TextView) findViewById(R.id.tvPointsPopupTitle);
        btnOkPopup = (RelativeLayout) findViewById(R.id.btnOkPointsPopup);
        btnOk = (RelativeLayout) findViewById(R.id.btnOk);
        btnInfo = (Button) findViewById(R.id.btnInfo);
        layoutMoreInfo = (RelativeLayout) findViewById(R.id.rlPointsPopupMoreInfo);
        layoutMoreInfoContent = (LinearLayout) findViewById(R.id.rlPointsPopupMoreInfoContent);

        imageTitle = (ImageView) findViewById(R.id.imTitle);
        textTitle = (TextView) findViewById(R.id.tvTitle);
        layoutPointsPos = (LinearLayout) findViewById(R.id.lyPointsPos);
        layoutPointsHit = (LinearLayout) findViewById(R.id.lyPointsHit);

        layoutFormulaPoints = (RelativeLayout) findViewById(R.id.rlFormulaPoints);
        textFormulaPoints = (TextView) findViewById(R.id.tvFormulaPoints);
        textFormulaPointsPositive = (TextView) findViewById(R.id.tvFormulaPointsPositive);

        textFormulaPos = (TextView) findViewById(R.id.tvFormulaPos);
        textFormulaPointsPos = (TextView) findViewById(R.id.tvFormulaPointsPos);
        layoutFormulaPointsPos = (RelativeLayout) findViewById(R.id.rlFormulaPointsPos);
        imageSqrt = (ImageView) findViewById(R.id.sqrt);
        textMinus = (TextView) findViewById(R.id.tvMinus);
        textCalc1Pos = (TextView) findViewById(R.id.tv_info_duel_points_calculate_1_pos);
        textCalc2Pos = (TextView) findViewById(R.id.tv_info_duel_points_calculate_2_pos);
        textCalc2AfterPos = (TextView) findViewById(R.id.tv_info_duel_points_calculate_2_after_pos);
        textCalc2Order = (TextView) findViewById(R.id.tv_info_duel_points_calculate_2_order);
        layoutHit1 = (LinearLayout) findViewById(R.id.lyPointsHit1);
        layoutHit2 = (LinearLayout) findViewById(R.id.lyPointsHit2);
        layoutHit3 = (LinearLayout) findViewById(R.id.lyPointsHit3);
        layoutHit4 = (LinearLayout) findViewById(R.id.lyPointsHit4);
        layoutPos4 = (LinearLayout) findViewById(R.id.lyPointsPos4);

        textCalc1 = (TextView) findViewById(R.id.tv_info_duel_points_calculate_1);
        textCalc2 = (TextView) findViewById(R.id.tv_info_duel_points_calculate_2);
        textCalc3 = (TextView) findViewById(R.id.tv_info_duel_points_calculate_3);
        textCalc4 = (TextView) findViewById(R.id.tv_info_duel_points_calculate_4);
        textNum1 = (TextView) findViewById(R.id.tvNum1);
        textNum2 = (TextView) findViewById(R.id.tvNum2);
        textNum3 = (TextView) findViewById(R.id.tvNum3);
        textNum4 = (TextView) findViewById(R.id.tvNum4);

        layoutHitPenalty = (LinearLayout) findViewById(R.id.lyPointsHitPenalty);
        textPenalty = (TextView) findViewById(R.id.tv_penalty);
        imageSqrtWin2 = (ImageView) findViewById(R.id.imSqrt2_win);
        imageSqrtWin3 = (ImageView) findViewById(R.id.imSqrt3_win);
        // The third square-root image starts hidden, and only showPenalty makes it visible again.
        imageSqrtWin3.setVisibility(View.GONE);
        imageSqrtLose2 = (ImageView) findViewById(R.id.imSqrt2_lose);

        // ** LISTENERS **
        layoutMoreInfo.setOnClickListener(this);
        // The inner content gets its own listener, so a tap inside it goes to onMoreInfoClicked
        // and does not fall through to layoutMoreInfo, whose click closes the popup.
        layoutMoreInfoContent.setOnClickListener(this);
        btnOkPopup.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnInfo.setOnClickListener(this);
        imageTitle.setOnClickListener(this);

        // hide global porra button by default
        btnInfo.setVisibility(View.GONE);

        // use font types
        setTypefaces();

        // get intent info to show the correct dialog
        Intent intent = getIntent();

        // A missing score extra gives -1 here, which later suppresses the penalty sentence.
        localScore = intent.getIntExtra("localScore", -1);
        visitorScore = intent.getIntExtra("visitorScore", -1);
        date = intent.getStringExtra("date");
        // For dates before the cut-off, both second square-root images are hidden; showPenalty may
        // later hide imageSqrtLose2 anyway and show imageSqrtWin3.
        if (DateUtils2.isBeforeNov2019String(date)) {
            imageSqrtLose2.setVisibility(View.GONE);
            imageSqrtWin2.setVisibility(View.GONE);

        }
        // Requires the extra to be present and true; any other combination leaves reducedPoints
        // false.
        if (intent.hasExtra("reducedPoints") && intent.getBooleanExtra("reducedPoints", false)) {
            reducedPoints = true;
        }

        // common exp. items
        points = intent.getDoubleExtra("points", 0);
        // These counts default to 1, so without extras the ratio reads "(1/1)". Points, read just
        // above, defaults to 0, which gives the grey "0" badge.
        usersWithThis = intent.getIntExtra("usersWithThis", 1);
        numParticipants = intent.getIntExtra("numParticipants", 1);

        // When opened from either points screen, the extra OK button and the info button (hidden
        // by default above) are shown. The info button leads to GlobalPorraPointsActivity.
        if (intent.hasExtra("fromPointsScorers") || intent.hasExtra("fromPointsHit")) {
            btnOk.setVisibility(View.VISIBLE);
            btnInfo.setVisibility(View.VISIBLE);
        }

        // Only the presence of the "scorers" key picks the path; its value plays no part in the
        // choice.
        if (!intent.hasExtra("scorers")) {
            // Hit path: these flags only choose the title icon in showHitState.
            hitScore = intent.getBooleanExtra("hitScore", false);
            hitDiff = intent.getBooleanExtra("hitDiff", false);
            hitGoalsWinner = intent.getBooleanExtra("hitGoalsWinner", false);
            hitGoalsTotal = intent.getBooleanExtra("hitGoalsTotal", false);
            hit1x2 = intent.getBooleanExtra("hit1x2", false);
            winnerGuessUser = intent.getIntExtra("winnerGuessUser", 0);
            showHitState();
        } else {
            // Positions path: missing extras default to 0, so the formula then shows zeros, for
            // example "0 X min (0 ; 0) / max (0 ; 1)". The match scorer count uses the key
            // "scorers_match".
            hitPlayers = intent.getIntExtra("hitPlayers", 0);
            hitOrder = intent.getIntExtra("hitOrder", 0);
            scorers = intent.getIntExtra("scorers", 0);
            scorersMatch = intent.getIntExtra("scorers_match", 0);
            showPositionsExplanation();
        }
    }


    // ********************************************
    // ****************** OTHER *******************
    // ********************************************
    /**
     * @param view takes a view as parameter an checks if it's clicked
     */
    @Override
    public void onClick(View view) {
        // Both OK buttons play the click sound and close the popup through onBackPressed.
        if (view.getId() == btnOkPopup.getId() || view.getId() == btnOk.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            onBackPressed();
        } else if (view.getId() == btnInfo.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            openGlobalPorra();
        } else if (view.getId() == layoutMoreInfoContent.getId()) {
            onMoreInfoClicked();
        } else if (view.getId() == layoutMoreInfo.getId()) {
            // A tap on the outer area also closes the popup, but without the sound.
            onBackPressed();
        } else if (view.getId() == imageTitle.getId()) {
            // The title icon opens HitInfoPopupActivity with no extras, and this popup stays on
            // the back stack.
            openHitInfo();
        }
    }

    private void onMoreInfoClicked() {
    }

    /**
     * Shows the hit layout and hides the positions layout, then sets the icon by priority. For
     * example, hitDiff and hit1x2 both true, with hitScore false, gives the hitdiff icon.
     */
    private void showHitState(){
        layoutPointsHit.setVisibility(View.VISIBLE);
        layoutPointsPos.setVisibility(View.GONE);
        layoutHit1.setVisibility(View.VISIBLE);
        layoutHit2.setVisibility(View.VISIBLE);

        if(hitScore)
            imageTitle.setImageResource(R.drawable.ic_participant_hitscore);
        else if(hitDiff)
            imageTitle.setImageResource(R.drawable.ic_participant_hitdiff);
        else if(hitGoalsWinner)
            imageTitle.setImageResource(R.drawable.ic_participant_hitgoals_winner);
        else if(hitGoalsTotal)
            imageTitle.setImageResource(R.drawable.ic_participant_hitgoals_total);
        else if(hit1x2)
            imageTitle.setImageResource(R.drawable.ic_participant_hit1x2);
        else
            imageTitle.setImageResource(R.drawable.ic_participant_no_hit);

        // Runs before the badge is filled, because it decides which of layoutHit3 and layoutHit4
        // is visible and whether the penalty block shows.
        showHitExplanation(usersWithThis, points);

        textTitle.setText(R.string.new_points_hit_help_popup_win_title);
        // A non-zero value is shown as its absolute value passed through NumberFormatter.round(…,
        // 2), in both badge text views. For example, -3.456 is rounded from 3.456 and shown
        // without a sign, because the visible layout already carries the lose wording. Zero shows
        // "0" on a grey circle.
        if(points != 0) {
            String txPoints = Double.toString(NumberFormatter.round(Math.abs(points), 2));
            textFormulaPoints.setText(txPoints);
            textFormulaPointsPositive.setText(txPoints);
        } else {
            textFormulaPoints.setText("0");
            textFormulaPointsPositive.setText("0");
            layoutFormulaPoints.setBackgroundResource(R.drawable.button_style_circle_grey);
        }
    }

    /**
     * Builds three coloured lines: how many users made this prediction, how many take part, and
     * the ratio formula. The parameters shadow the fields of the same names, and onCreate passes
     * the field values.
     */
    @SuppressLint("SetTextI18n")
    private void showHitExplanation(int usersWithThis, double points) {
        // 1. Users who made this prediction

        SpannableStringBuilder builder1 = new SpannableStringBuilder();
        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        SpannableStringBuilder builder3 = new SpannableStringBuilder();
        SpannableStringBuilder builder4 = new SpannableStringBuilder();

        SpannableString spUsersWithThis= new SpannableString(Integer.toString(usersWithThis) + " ");
        SpannableString spThisDoes;
        // Singular wording is used only when exactly one user made the prediction. Lose wording is
        // used only for negative points, so zero points read as a win.
        if(usersWithThis ==1){
            if(points < 0)
                spThisDoes = new SpannableString(getString(R.string.new_points_hit_help_popup_lose_1_singular) + " ");
            else
                spThisDoes = new SpannableString(getString(R.string.new_points_hit_help_popup_win_1_singular) + " ");
        } else {
            if(points < 0)
                spThisDoes = new SpannableString(getString(R.string.new_points_hit_help_popup_lose_1_plural) + " ");
            else
                spThisDoes = new SpannableString(getString(R.string.new_points_hit_help_popup_win_1_plural) + " ");
        }

        // Colours are shared across the lines so the reader can match the numbers: the user count
        // is dark green here and in the formula, and the participant count is blueAcordeon in both
        // places.
        spUsersWithThis.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, spUsersWithThis.length(), 0);
        spThisDoes.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spThisDoes.length(), 0);

        builder1.append(spUsersWithThis);
        builder1.append(spThisDoes);

        // 2. INFO ABOUT PORRA

        SpannableString spPorra= new SpannableString(getString(R.string.new_points_hit_help_popup_win_2_1) + " ");
        SpannableString spUsers= new SpannableString(Integer.toString(numParticipants) + " ");
        SpannableString spHas= new SpannableString(getString(R.string.new_points_hit_help_popup_win_2_2));

        spPorra.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spPorra.length(), 0);
        spUsers.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, spUsers.length(), 0);
        spHas.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spHas.length(), 0);

        // The sentence reads prefix, participant count, suffix, with a space after the prefix and
        // after the count but none at the end.
        builder2.append(spPorra);
        builder2.append(spUsers);
        builder2.append(spHas);

        // 3. Formula of Hit Points

        SpannableString spParenteOp= new SpannableString("(");
        // The ratio text is participants over bettors. For example, 20 participants and 4 users
        // with this prediction give "(20/4) ".
        SpannableString spNums= new SpannableString(Integer.toString(numParticipants));
        SpannableString spBar= new SpannableString("/");
        SpannableString spBets = new SpannableString(Integer.toString(usersWithThis));
        SpannableString spParenteClose= new SpannableString(") ");

        spParenteOp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spParenteOp.length(), 0);
        spNums.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, spNums.length(), 0);
        spBar.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spBar.length(), 0);
        spBets.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, spBets.length(), 0);
        spParenteClose.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spParenteClose.length(), 0);

        builder3.append(spParenteOp);
        builder3.append(spNums);
        builder3.append(spBar);
        builder3.append(spBets);
        builder3.append(spParenteClose);

        // Negative points show layoutHit4 and hide layoutHit3, and positive or zero points do the
        // reverse. With reducedPoints set, showPenalty gets false for a loss and true for a win or
        // zero.
        if(points < 0){
            layoutHit3.setVisibility(View.GONE);
            layoutHit4.setVisibility(View.VISIBLE);
            if(reducedPoints)
                showPenalty(false);
        } else {
            layoutHit3.setVisibility(View.VISIBLE);
            layoutHit4.setVisibility(View.GONE);
            if(reducedPoints){
                showPenalty(true);
            }
        }

        // textCalc3 and textCalc4 both receive the same builder3 ratio text, so it appears in
        // whichever of the two layouts is visible.
        textCalc1.setText(builder1, TextView.BufferType.SPANNABLE);
        textCalc2.setText(builder2, TextView.BufferType.SPANNABLE);
        textCalc3.setText(builder3, TextView.BufferType.SPANNABLE);
        textCalc4.setText(builder3, TextView.BufferType.SPANNABLE);

    }

    /**
     * Shows dialog that explains how the points for the position where calculated
     */
    private void showPositionsExplanation(){
        // Positions path: the hit layout is hidden and the positions layout shown, the opposite of
        // showHitState.
        layoutPointsHit.setVisibility(View.GONE);
        layoutPointsPos.setVisibility(View.VISIBLE);

        SpannableStringBuilder builder1 = new SpannableStringBuilder();
        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        SpannableStringBuilder builder2After = new SpannableStringBuilder();
        SpannableStringBuilder builder2Order = new SpannableStringBuilder();

        // 1. When you have hit a goalscorer

        SpannableString spNotifyHit = new SpannableString(getString(R.string.points_new_formula_hit_position_1_1) + " ");
        // Each number is coloured the same as its slot in the formula below: hitPlayers in
        // blueAcordeon, scorers in avatarRed, scorersMatch in darkGreen and hitOrder in negro.
        SpannableString spHitPlayers = new SpannableString(Integer.toString(hitPlayers));

        spNotifyHit.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, spNotifyHit.length(), 0);
        spHitPlayers.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, spHitPlayers.length(), 0);

        builder1.append(spNotifyHit);
        builder1.append(spHitPlayers);

        // 2. Dependant on the number of goalscorers in this soccer match
        SpannableString spNotify2 = new SpannableString(getString(R.string.points_new_formula_hit_position_2_1) + " ");
        SpannableString spNums2 = new SpannableString(Integer.toString(scorers));

        spNotify2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, spNotify2.length(), 0);
        spNums2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, spNums2.length(), 0);

        builder2.append(spNotify2);
        builder2.append(spNums2);

        // 3. AFTER

        SpannableString spNotify3 = new SpannableString(getString(R.string.points_new_formula_hit_position_3_1) + " ");
        SpannableString spNums3 = new SpannableString(Integer.toString(scorersMatch));

        spNotify3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, spNotify3.length(), 0);
        spNums3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, spNums3.length(), 0);

        builder2After.append(spNotify3);
        builder2After.append(spNums3);

        // 4. Position (only shown for newer dates)
        boolean beforeNov19 = date == null ? DateUtils2.isBeforeJan2020(new Date()) : DateUtils2.isBeforeJan2020String(date);

        // The beforeNov19 flag just above comes from DateUtils2.isBeforeJan2020String on the
        // Intent date, or from isBeforeJan2020 on the current date when no date was passed. It
        // controls the formula wording, the order term and the fourth line.
        SpannableString spNotify4 = new SpannableString(getString(R.string.points_new_formula_hit_position_4_1) + " ");
        SpannableString spNum4 = new SpannableString(Integer.toString(hitOrder));

        spNotify4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.negro)), 0, spNotify4.length(), 0);
        spNum4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.negro)), 0, spNum4.length(), 0);

        builder2Order.append(spNotify4);
        builder2Order.append(spNum4);

        // 5. FORMULA OF POSITION
        SpannableStringBuilder builderForm = new SpannableStringBuilder();

        // Traced example with hitPlayers 2, scorers 3, scorersMatch 4 and hitOrder 1. Before the
        // cut-off, the text is "<formula prefix> 2 X min (3 ; 4) / max (3 ; 1) = ". After it, the
        // text is "2 X min (3 ; 4) / max (3 ; 1) + (0,10 x 1) = ".
        SpannableString spNotifyForm = new SpannableString(getString(R.string.points_new_formula_hit_position_formula_1) + " ");
        SpannableString spHitsForm = new SpannableString(Integer.toString(hitPlayers));

        SpannableString spX = new SpannableString(" X min (");

        // interior of min()
        SpannableString spMax1 = new SpannableString(Integer.toString(scorers));
        SpannableString spOpComa = new SpannableString(" ; ");
        SpannableString spMax2 = new SpannableString(Integer.toString(scorersMatch));

        // The displayed divisor is max(scorers ; 1), so the formula never shows a divide by zero
        // even when scorers is 0.
        SpannableString spCloseForm = new SpannableString(") / max (");
        SpannableString spScorers2 = new SpannableString(Integer.toString(scorers));

        SpannableString spCloseForm2;
        if(beforeNov19)
            spCloseForm2 = new SpannableString(" ; 1) = ");
        else
            spCloseForm2 = new SpannableString(" ; 1) + (0,10 x ");

        SpannableString spFinalPos = new SpannableString(Integer.toString(hitOrder));
        SpannableString spFinalEq = new SpannableString(") = ");

        spNotifyForm.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spNotifyForm.length(), 0);
        spHitsForm.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blueAcordeon)), 0, spHitsForm.length(), 0);
        spX.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spX.length(), 0);
        spMax1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, spMax1.length(), 0);
        spOpComa.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spOpComa.length(), 0);
        spMax2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkGreen)), 0, spMax2.length(), 0);
        spCloseForm.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spCloseForm.length(), 0);
        spScorers2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avatarRed)), 0, spScorers2.length(), 0);
        spCloseForm2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spCloseForm2.length(), 0);
        spFinalPos.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.negro)), 0, spFinalPos.length(), 0);
        spFinalEq.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spFinalEq.length(), 0);

        // The descriptive prefix is added only before the cut-off; later dates start straight with
        // the hit count.
        if(beforeNov19)
            builderForm.append(spNotifyForm);
        builderForm.append(spHitsForm);
        builderForm.append(spX);
        builderForm.append(spMax1);
        builderForm.append(spOpComa);
        builderForm.append(spMax2);
        builderForm.append(spCloseForm);
        builderForm.append(spScorers2);
        builderForm.append(spCloseForm2);
        // Only after the cut-off does the formula end with the order term and its closing ") = ".
        if(!beforeNov19) {
            builderForm.append(spFinalPos);
            builderForm.append(spFinalEq);
        }

        // The formula and line texts are plain CharSequence sets; the colour spans are kept
        // because the builders are Spanned.
        textFormulaPos.setText(builderForm);

        textCalc1Pos.setText(builder1);
        textCalc2Pos.setText(builder2);
        textCalc2AfterPos.setText(builder2After);

        // The fourth line (the order count) appears only after the cut-off, and its layout is
        // hidden otherwise.
        if(!beforeNov19) {
            textCalc2Order.setText(builder2Order);
            layoutPos4.setVisibility(View.VISIBLE);
        } else {
            layoutPos4.setVisibility(View.GONE);
        }

        // The text is built once with a "+" prefix and two-place rounding. For example, 1.666
        // becomes "+1.67" on a green badge. Negative points reuse the same string on a red badge,
        // and zero shows "0" on grey.
        String str = "+" + Double.toString(NumberFormatter.round(points, 2));
        if(points > 0) {
            layoutFormulaPointsPos.setBackgroundResource(R.drawable.button_style_ok_green);
            textFormulaPointsPos.setText(str);
        } else if(points < 0){
            textFormulaPointsPos.setText(str);
            layoutFormulaPointsPos.setBackgroundResource(R.drawable.button_style_circle_red);
        } else {
            textFormulaPointsPos.setText("0");
            layoutFormulaPointsPos.setBackgroundResource(R.drawable.button_style_circle_grey);
        }


    }

    /**
     * Opens global porra
     */
    private void openGlobalPorra() {
        // The extra "info" with value "porras" is passed to GlobalPorraPointsActivity. This popup
        // is not finished, so Back returns here.
        Intent newIntent = new Intent(this, GlobalPorraPointsActivity.class);
        newIntent.putExtra("info", "porras");
        startActivity(newIntent);
    }

    /**
     * Shows special calculation of points for matches where penalty reduced points
     * @param win true = win points else lose points
     */
    private void showPenalty(boolean win){
        // Runs only when both scores are known (at least 0). It swaps the lose square-root image
        // for the third win image, then builds: intro, square-root image span, win or negative
        // wording, the score, an optional reversed score, and a closing text.
        if(localScore >=0 && visitorScore >= 0) {
            imageSqrtLose2.setVisibility(View.GONE);
            imageSqrtWin3.setVisibility(View.VISIBLE);

            layoutHitPenalty.setVisibility(View.VISIBLE);

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // First part
            SpannableString part1;
            // Both branches produce the same first part; only the second part depends on win.
            if(win)
                part1 = SpanHelper.createColoredText(this, getString(R.string.points_popup_explanation_penalty_1) + " ", R.color.purple);
            else
                part1 = SpanHelper.createColoredText(this, getString(R.string.points_popup_explanation_penalty_1) + " ", R.color.purple);

            // Second part
            SpannableString part2;
            if(win)
                part2 = SpanHelper.createColoredText(this, getString(R.string.points_popup_explanation_penalty_2) + " ", R.color.purple);
            else
                part2 = SpanHelper.createColoredText(this, getString(R.string.points_popup_explanation_penalty_2_negative) + " ", R.color.purple);


            // The square-root drawable becomes an inline image span, and textPenalty is passed to
            // the helper together with it.
            SpannableString imgSqrt = SpanHelper.createLargeImageSpan(getResources().getDrawable(R.drawable.ic_sqrt), textPenalty);

            // score 1
            SpannableString score1 = SpanHelper.createColoredText(this, localScore + "-" + visitorScore + " ", R.color.purple);

            builder.append(part1);
            builder.append(imgSqrt);
            builder.append(part2);
            builder.append(score1);

            // Also show the reversed score when the scores differ
            if(localScore != visitorScore){

                SpannableString part2or = SpanHelper.createColoredText(this, getString(R.string.points_popup_explanation_penalty_2_or) + " ", R.color.purple);
                SpannableString score2 = SpanHelper.createColoredText(this, visitorScore + "-" + localScore + " ", R.color.purple);

                builder.append(part2or);
                builder.append(score2);
            }

            SpannableString part3 = SpanHelper.createColoredText(this, getString(R.string.points_popup_explanation_penalty_3) + " ", R.color.purple);
            builder.append(part3);
            // The text is set once the closing part is appended, with the spannable buffer type so
            // the image and colour spans are kept.
            textPenalty.setText(builder, TextView.BufferType.SPANNABLE);

        } else {
            // With a missing score (the -1 default), the whole penalty block is hidden and no text
            // is built.
            layoutHitPenalty.setVisibility(View.GONE);
        }
    }

    // ***********************************
    // *************** SETUP *************
    // ***********************************
    /**
     * Sets used fonts.
     */
    private void setTypefaces(){
        // use other font for some cases
        try {
            // This must run after the views are looked up in onCreate. If the asset fails to load,
            // the error is logged and every text view keeps its default typeface; the popup still
            // opens.
            Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            textCalc1.setTypeface(customFont);
            textCalc2.setTypeface(customFont);
            textCalc3.setTypeface(customFont);
            textCalc4.setTypeface(customFont);
            textPenalty.setTypeface(customFont);
            textFormulaPos.setTypeface(customFont);
            textCalc1Pos.setTypeface(customFont);
            textCalc2Pos.setTypeface(customFont);
            textCalc2AfterPos.setTypeface(customFont);
            textCalc2Order.setTypeface(customFont);

        } catch (Exception ex){
            Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Starts the hit info popup on top of this one without closing it.
     */
    private void openHitInfo(){
        Intent newIntent = new Intent(this, HitInfoPopupActivity.class);
        startActivity(newIntent);
    }
}
