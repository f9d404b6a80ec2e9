/*
 * Shows the winners of one game as an animated funnel of tie-break stages. onCreate binds the
 * views, then readIntent and readExtras copy the per-stage counts, the numWinners threshold and
 * the winners' JSON from the launching Intent; addParticipant turns each winner into a PlayerStats
 * in the shared participants list, which backs the ListView adapter. setupContent then uses
 * buildCriteria to make one WinnerScannerView card per stage that changed the count, and
 * startAnimations drops the cards in one at a time while a badge shows the remaining count. When
 * the last card lands, animationsDone lets the badge reveal the winners list and lets the repeat
 * button replay the cards. Tapping a listed winner opens its details through
 * buildParticipantIntent.
 */
package com.zalbetec.activities.popup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;
import com.zalbetec.utilities.customlayouts.WinnerScannerView;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.anim.AnimationHelper;
import app.adapter.ParticipantAdapter;
import app.model.PlayerStats;
import app.util.AppConstants.ScoringRule;
import app.util.BitmapUtils;
import app.util.IconResources;
import app.util.SoundPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves every button and popup view, choosing the branch by comparing view ids.
 */
public class WinnerPorraPopupActivity extends ImmersiveAppActivity
                                    implements View.OnClickListener {

    /**
     * Used both as the length of each card's slide-in and as the spacing between card start times.
     * Because it is static, every instance of the activity shares it.
     */
    private static int animationDuration = 2000; // miliseconds
    /**
     * Delay before the first card appears, so card i starts at i * 2000 + 1300 ms.
     */
    private static int initialDelay = 1300;     // miliseconds

    private RelativeLayout topLayout;
    private LinearLayout bottomLayout;
    private RelativeLayout participantsButton;
    private LinearLayout winnersLayout;
    private RelativeLayout winnerContainer;
    private RelativeLayout pointsInfoPopup;
    private RelativeLayout pointsInfoContent;

    private ImageView btnBack;

    private ImageView clickIndicator;

    private ListView participantsList;
    private ParticipantAdapter participantsAdapter;
    private ArrayList<PlayerStats> participants;

    private String porraId;

    /**
     * How many entries of participants survive once buildCriteria stops at the first stage that is
     * within numWinners. setupContent trims the list down to this size.
     */
    private int remainingCount;
    /**
     * Size of participants just after loading, before any trimming.
     */
    private int participantCount;
    private int hitOrder;
    private String criteriaHit;
    private String criteriaHitHalf;
    private int numPlayersScorers;


    private String categoryId;
    private String localId;
    private String visitorId;
    private String localName;
    private String visitorName;
    private HashMap<String, Integer> playersScorersGame;
    private ArrayList<String> orderedScorers;

    private TextView noWinnersText;
    private TextView numParticipantsText;
    private TextView rulesPoint1;
    private TextView rulesPoint2;
    private TextView rulesPoint2Bis;
    private TextView rulesPoint2Bis2;
    private TextView rulesPoint3;
    private TextView rulesPoint4;

    private ImageView numParticipantsImage;

    private ImageView btnHelp;
    private ImageView btnRepeat;
    private RelativeLayout okInfoButton;

    /**
     * Each listener shows a toast built from a format string and numWinners.
     */
    private View.OnClickListener enoughListener;
    private View.OnClickListener notEnoughListener;
    private View.OnClickListener noWinnerListener;

    /**
     * True when winners were loaded. buildCriteria resets it to false if no stage gets within
     * numWinners.
     */
    private boolean showWinners;
    /**
     * Drawable picked by refreshView from numParticipants. showParticipants passes it to
     * AnimationHelper.computeDelay.
     */
    private int buttonDrawable = R.drawable.button_style_circle_orange;
    private int numParticipants;
    /**
     * Threshold for a stage to decide the winners. The default is 4 and the "numWinners" extra can
     * replace it.
     */
    private int numWinners = 4;

    private RelativeLayout confirmDialog;

    /**
     * Set only by the last card's delayed check in addCriteriaView. It gates showParticipants and
     * replayAnimation so neither can run while cards are still dropping.
     */
    private boolean animationsDone = false;

    /**
     * Remaining counts after each successive stage: numHit, then numHitScorers, numHitHalf,
     * numHitOrder and numHitPoints. readExtras fills a zero from the stage before it.
     */
    private int numHit;
    /**
     * Cards in stage order, built once per launch by buildCriteria and reused by each replay.
     */
    private ArrayList<WinnerScannerView> criteriaViews;

    private int numHitScorers;
    private int numHitHalf;
    private int numHitOrder;
    private int numHitPoints;

    /**
     * Index of the next card to add. It is shared by the runnables posted in startAnimations and
     * by addCriteriaView, which also uses it for the slide offset and for detecting the last card.
     */
    private int animatedCount = 0;

    /**
     * Must run first in onCreate, because every later step uses the fields bound here.
     */
    private void initViews() {
        // Winners
        winnersLayout = (LinearLayout) findViewById(R.id.lyWinners);

        // Participants button
        participantsButton = (RelativeLayout) findViewById(R.id.rlBtnParticipants);

        // Winners list
        participantsList = (ListView) findViewById(R.id.lvParticipants);
        participantsList.setDivider(null);
        participantsList.setDividerHeight(0);
        participants = new ArrayList<>();
        // The adapter is given the same participants list that addParticipant and setupContent
        // later change, so each change must be followed by notifyDataSetChanged.
        participantsAdapter = new ParticipantAdapter(this,
                                                     participants,
                                                     participantsList,
                                                     true);
        participantsList.setAdapter(participantsAdapter);

        noWinnersText = (TextView) findViewById(R.id.tvNoWinners);

        // initViews runs before readIntent, so this text is formatted with numWinners at its
        // default of 4.
        String noWinners = getString(R.string.winner_popup_criteria_no_winner);
        String noWinnersMessage = String.format(noWinners, numWinners);
        noWinnersText.setText(noWinnersMessage);

        // Button Help
        btnHelp = (ImageView) this.findViewById(R.id.btnHelp);

        // Button Back
        btnBack = (ImageView) this.findViewById(R.id.btnBack);

        // Button Repeat
        btnRepeat = (ImageView) this.findViewById(R.id.btnRepeat);

        // Click indicator for button
        clickIndicator = (ImageView) this.findViewById(R.id.imClick);
        // Stays hidden until startClickAnimation runs after the last card.
        clickIndicator.setVisibility(View.GONE);

        // Set onClickListener
        btnHelp.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnRepeat.setOnClickListener(this);


        confirmDialog = (RelativeLayout) findViewById(R.id.rlConfirmDialog);

        topLayout = (RelativeLayout) findViewById(R.id.rlTop);
        winnerContainer = (RelativeLayout) findViewById(R.id.rlWinnerContainer);
        bottomLayout = (LinearLayout) findViewById(R.id.lyBottom);

        AnimationHelper.prepareLayout(bottomLayout);

        numParticipantsText = (TextView)findViewById(R.id.tvNumParticipants);
        numParticipantsImage = (ImageView)findViewById(R.id.imNumParticipants);

        pointsInfoPopup = (RelativeLayout)findViewById(R.id.rlPointsPopupInfoHit);
        // The points popup starts hidden. onClick hides it again when the backdrop or its OK
        // button is tapped.
        pointsInfoPopup.setVisibility(View.GONE);
        okInfoButton = (RelativeLayout)findViewById(R.id.btnOkPopupInfoHit);
        pointsInfoContent = (RelativeLayout)findViewById(R.id.rlPointsPopupInfoHitContent);

        okInfoButton.setOnClickListener(this);
        pointsInfoPopup.setOnClickListener(this);
        // Giving the content its own listener makes it clickable, so taps inside it are consumed
        // there and do not reach pointsInfoPopup, whose click closes the popup.
        pointsInfoContent.setOnClickListener(this);

        rulesPoint1 = (TextView)findViewById(R.id.tv_new_rules_porra_criteria_1_point_1);
        rulesPoint2 = (TextView)findViewById(R.id.tv_new_rules_porra_criteria_1_point_2);
        rulesPoint2Bis = (TextView)findViewById(R.id.tv_new_rules_porra_criteria_1_point_2_bis);
        rulesPoint2Bis2 = (TextView)findViewById(R.id.tv_new_rules_porra_criteria_1_point_2_bis_2);
        rulesPoint3 = (TextView)findViewById(R.id.tv_new_rules_porra_criteria_1_point_3);
        rulesPoint4 = (TextView)findViewById(R.id.tv_new_rules_porra_criteria_1_point_4);

    }

    //////////////////////////////////////////////////////////////////////
    /**
     * Convert a json hit type to a ScoringRule
     * @param hitType json hit type.
     * @return the matching rule, or HitNoHit if unknown.
     */
    private ScoringRule parseHitType(String hitType) {
        // The null guard is needed because a Java switch on a null String throws
        // NullPointerException. Any unlisted key, such as "hitCards", keeps HitNoHit.
        ScoringRule rule = ScoringRule.HitNoHit;
        if (hitType != null) {
            switch (hitType) {
                case "hitScore":
                    rule = ScoringRule.HitScore;
                    break;
                case "hitGoalsTotal":
                    rule = ScoringRule.HitGoalsTotal;
                    break;
                case "hit1x2":
                    rule = ScoringRule.Hit1x2;
                    break;
                case "hitDiff":
                    rule = ScoringRule.HitDiff;
                    break;
                case "hitGoalsWinner":
                    rule = ScoringRule.HitGoalsWinner;
                    break;
            }
        }
        return rule;
    }

    /**
     * Winners arrive as two parallel lists: "winnersList" holds JSON strings and "prizesList"
     * holds the prize at the same index. If either extra is missing, or a payload is not an
     * ArrayList, the activity is finished.
     */
    @SuppressWarnings("unchecked")
    private void loadWinners(Intent intent) {
        try {
            if (intent.hasExtra("winnersList") && intent.hasExtra("prizesList")) {
                try {
                    ArrayList<String> winners = (ArrayList<String>) intent.getSerializableExtra("winnersList");
                    ArrayList<Double> prizes = (ArrayList<Double>) intent.getSerializableExtra("prizesList");

                    if (winners != null && prizes != null) {
                        for (int i = 0; i < winners.size(); i++) {
                            // A malformed JSON string throws JSONException, which ends the whole
                            // loop. Winners added before it are kept.
                            JSONObject winner = new JSONObject(winners.get(i));
                            addParticipant(winner, prizes.get(i));
                        }
                    }
                } catch (ClassCastException e) {
                    // finish() does not return, so execution still reaches notifyDataSetChanged
                    // below.
                    finish();
                }
            } else {
                finish();
            }
        } catch (JSONException e) {
        }

        // Runs on every path, including after finish(), so the list matches whatever
        // addParticipant managed to add.
        participantsAdapter.notifyDataSetChanged();
    }

    //////////////////////////////////////////////////////////////

    private void refreshView() {
        // Returns the screen to its state before any card has dropped. It is used on the first run
        // and again by replayAnimation.
        topLayout.setVisibility(View.VISIBLE);

        participantsButton.setVisibility(View.VISIBLE);

        stopClickAnimation();

        participantsButton.setScaleX(1.0f);
        participantsButton.setScaleY(1.0f);

        animationsDone = false;

        winnersLayout.setVisibility(View.GONE);

        // Removes the cards added by a previous run, because addCriteriaView adds the same
        // WinnerScannerView instances again.
        bottomLayout.removeAllViews();

        // Picks the badge colour from the total count. With numWinners 4: a count of 3 is green, 4
        // to 9 is orange, and 10 or more is red.
        if (numParticipants < numWinners) {
            buttonDrawable =  R.drawable.button_style_ok_green;
            numParticipantsImage.setImageResource(R.drawable.button_style_ok_green);
        } else if (numParticipants <= 9) {
            buttonDrawable =  R.drawable.button_style_circle_orange;
            numParticipantsImage.setImageResource(R.drawable.button_style_circle_orange);
        } else {
            buttonDrawable =  R.drawable.button_style_circle_red;
            numParticipantsImage.setImageResource(R.drawable.button_style_circle_red);
        }

        numParticipantsText.setText(Integer.toString(numParticipants));
    }

    /**
     * Read the intent extras, unless the intent carries a ranking.
     * @param intent Intent to be processed.
     */
    private void readIntent(Intent intent) {
        // With a "ranking" extra, readExtras is skipped and numParticipants stays 0, so
        // setupContent finishes the activity.
        if (! intent.hasExtra("ranking")) {
            readExtras(intent);
        }
    }

    /**
     * Fields are read in dependency order. numWinners must be set before loadWinners, and the
     * fallback chain runs from numParticipants down to numHitPoints.
     */
    @SuppressWarnings("unchecked")
    private void readExtras(Intent intent) {

        hitOrder = intent.getIntExtra("hitOrder", 0);
        numPlayersScorers = intent.getIntExtra("playersScorers", 0);

        numParticipants = intent.getIntExtra("numParticipants", 0);

        numHit = intent.getIntExtra("numHit", 0);
        // Each missing or zero count inherits the previous stage's count. For example,
        // numParticipants 12 with numHit absent and numHitScorers 5 gives numHit 12, and then
        // numHitHalf, numHitOrder and numHitPoints all become 5 unless they are sent.
        if (numHit == 0) {
            numHit = numParticipants;
        }

        numHitScorers = intent.getIntExtra("numHitScorers", 0);
        if (numHitScorers == 0) {
            numHitScorers = numHit;
        }

        numHitHalf = intent.getIntExtra("numHitHalf", 0);
        if (numHitHalf == 0) {
            numHitHalf = numHitScorers;
        }

        numHitOrder = intent.getIntExtra("numHitOrder", 0);
        if (numHitOrder == 0) {
            numHitOrder = numHitHalf;
        }

        numHitPoints = intent.getIntExtra("numHitPoints", 0);
        if (numHitPoints == 0) {
            numHitPoints = numHitOrder;
        }

        criteriaHit = intent.getStringExtra("criteriaHit");
        criteriaHitHalf = intent.getStringExtra("criteriaHitHalf");

        // Keeps the current default of 4 when the extra is absent.
        numWinners = intent.getIntExtra("numWinners", numWinners);

        // Fills participants before the id and name extras below are read. The ListView click
        // listener is attached only at the end of this method.
        loadWinners(intent);

        // Any exception here is swallowed. Fields not yet assigned when it is thrown keep their
        // previous values.
        try {
            porraId = intent.getStringExtra("porraID");
            categoryId = intent.getStringExtra("categoryID");
            localId = intent.getStringExtra("localID");
            visitorId = intent.getStringExtra("visitorID");

            if (intent.hasExtra("localName")) {
                localName = intent.getStringExtra("localName");
                visitorName = intent.getStringExtra("visitorName");
            }

            // When the extra is absent, an empty map is used, so buildParticipantIntent always has
            // a value to forward on this path.
            if (intent.hasExtra("playersScorersGame")) {
                playersScorersGame = (HashMap<String, Integer>) intent.getSerializableExtra("playersScorersGame");
            } else {
                playersScorersGame = new HashMap<>();
            }

            if (intent.hasExtra("orderedScorers")) {
                orderedScorers = (ArrayList<String>) intent.getSerializableExtra("orderedScorers");
            } else {
                orderedScorers = new ArrayList<>();
            }
        } catch (Exception e) {

        }

        // Item clicks are wired only when readExtras runs.
        setListClickListener(participantsList, participantsAdapter);

    }

    /**
     * Ignored until the first pass of cards has finished. A replay resets the views and drops the
     * same card instances again.
     */
    private void replayAnimation() {
        if (!animationsDone) {
            return;
        }

        refreshView();

        startAnimations();
    }

    /**
     * Only the badge gets an onClick listener here. Its taps reach showParticipants through
     * onClick.
     */
    private void setupListeners() {

        enoughListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String yesWinnerMessage = getString(R.string.winner_popup_criteria_enough);
                String toastMessage = String.format(yesWinnerMessage, numWinners);
                Toast.makeText(WinnerPorraPopupActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
            }
        };

        notEnoughListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String noWinnerMessage = getString(R.string.winner_popup_criteria_not_enough);
                String toastMessage = String.format(noWinnerMessage, numWinners);
                Toast.makeText(WinnerPorraPopupActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
            }
        };

        noWinnerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String noWinnerMessage = getString(R.string.winner_popup_criteria_no_winner);
                String toastMessage = String.format(noWinnerMessage, numWinners);
                Toast.makeText(WinnerPorraPopupActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
            }
        };

        numParticipantsImage.setOnClickListener(this);
    }

    /**
     * Sizes the window and paints its background.
     */
    private void setupBackground() {
        // Logic to set total width
        ViewGroup.LayoutParams params = confirmDialog.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point dimensions = new Point();
        display.getSize(dimensions);
        int width = dimensions.x ;

        // Window width becomes the full display width in pixels, and its height comes from
        // rlConfirmDialog's layout params.
        getWindow().setLayout(width, params.height);

        // Logic to set background image
        ImageView bgImage = (ImageView) findViewById(R.id.imBg);
        // LIGHTEN keeps, for each channel, the lighter of blue and the image pixel, which tints
        // the decoded init_bg bitmap.
        bgImage.setColorFilter(Color.BLUE, PorterDuff.Mode.LIGHTEN);
        Bitmap bgBitmap = BitmapUtils.decodeBitmap(getResources(), R.drawable.init_bg);

        bgImage.setImageBitmap(bgBitmap);
    }

    /**
     * Decides whether anything is shown, starts the card sequence, then trims the winners list to
     * the deciding stage's count.
     */
    private void setupContent() {

        noWinnersText.setVisibility(View.GONE);
        // Must be computed before buildCriteria, which may turn it off.
        showWinners = participants.size() > 0;

        // A total of zero means no extras were read, so there is nothing to animate.
        if (numParticipants == 0) {
            finish();
        } else {
            refreshView();

            buildCriteria();

            startAnimations();
        }

        // Removes from the end backwards, keeping the first remainingCount winners in load order.
        // For example, participantCount 7 and remainingCount 3 removes indices 6, 5, 4 and 3.
        // Removing from the end keeps lower indices stable.
        if (showWinners && remainingCount < participantCount) {
            for (int i = participantCount-1; i > remainingCount-1; --i) {
                if (participants != null && participants.size() > i) {
                    participants.remove(i);
                }
            }

            participantsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Adds one card to bottomLayout and slides it down into place. After 200 ms it updates the
     * badge, and after the last card it finishes the sequence.
     */
    private void addCriteriaView(final WinnerScannerView criteria) {
        bottomLayout.addView(criteria);

        // The Y start is measured in parent heights above the final spot and grows by 0.133 for
        // each earlier card. Card 0 starts at -1.0 and card 2 at -1.266, so later cards travel
        // further. X does not move.
        TranslateAnimation anim = new TranslateAnimation( Animation.RELATIVE_TO_SELF,
                                                          0.f,
                                                          Animation.RELATIVE_TO_SELF,
                                                          0.f,
                                                          Animation.RELATIVE_TO_PARENT,
                                                          0.f - 1.f - 0.133f * animatedCount,
                                                          Animation.RELATIVE_TO_SELF,
                                                          0.f);

        anim.setDuration(animationDuration);
        anim.setInterpolator(new OvershootInterpolator());
        criteria.startAnimation(anim);

        // Called again for every card.
        AnimationHelper.animateIn(this, topLayout, 0);

        // The delay lets the runnable in startAnimations increment animatedCount before this check
        // reads it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Thresholds differ from refreshView. A count within numWinners turns green, a
                // count under 9 turns orange, and otherwise the image is left unchanged while the
                // number still updates.
                if (criteria.getNumParticipants() <= numWinners) {
                    numParticipantsImage.setImageResource(R.drawable.button_style_ok_green);
                } else if (criteria.getNumParticipants() < 9){
                    numParticipantsImage.setImageResource(R.drawable.button_style_circle_orange);
                }
                numParticipantsText.setText(Integer.toString(criteria.getNumParticipants()));

                // animatedCount has already been incremented here. With two cards, the second is
                // added with animatedCount 1 and then bumped to 2, so 2 >= 2 marks the sequence
                // done.
                if (animatedCount >= criteriaViews.size()) {
                    animationsDone = true;
                    btnRepeat.setVisibility(View.VISIBLE);
                    startClickAnimation();
                }
            }
        }, 200);
    }

    /**
     * Reveals the winners list only after the cards have finished. The repeat button is hidden
     * until the swap completes.
     */
    private void showParticipants() {
        if (!animationsDone) {
            return;
        }

        stopClickAnimation();

        btnRepeat.setVisibility(View.GONE);

        // The value returned for the badge drawable is used as the postDelayed delay, in ms,
        // before the button is swapped for the list.
        int duration = AnimationHelper.computeDelay(this,
                                                    participantsButton,
                                                    buttonDrawable);

        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                btnRepeat.setVisibility(View.VISIBLE);
                participantsButton.setVisibility(View.GONE);
                winnersLayout.setVisibility(View.VISIBLE);
            }
        }, duration);

    }

    /**
     * Schedules one runnable per card on the main thread, at 1300, 3300, 5300 ms and so on. With
     * no cards nothing is posted and animationsDone stays false.
     */
    private void startAnimations() {
        Handler handler = new Handler();

        // Must be reset before posting, because each runnable reads it to choose its card.
        animatedCount = 0;

        for (int i = 0; i < criteriaViews.size(); ++i) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The card is chosen by animatedCount, not by the loop index. This relies on
                    // the runnables running in time order and on the increment happening after
                    // addCriteriaView.
                    final WinnerScannerView criteria = criteriaViews.get(animatedCount);
                    addCriteriaView(criteria);
                    animatedCount++;
                }
            }, i * animationDuration + initialDelay);
        }
    }

    /**
     * Walks the stages in order. Each stage adds a card only if it changed the count, and the walk
     * stops at the first stage whose count is within numWinners, recording that count in
     * remainingCount.
     */
    private void buildCriteria() {
        criteriaViews = new ArrayList<>();
        participantCount = participants.size();
        remainingCount = participantCount;

        // Stage 1 is shown if it removed anyone or if it already decides the winners. For example,
        // 12 participants with numHit 12 and numWinners 4 gets no card.
        if ((numParticipants - numHit) != 0 || numHit <= numWinners) {
            criteriaViews.add(createCriteriaView(getString(R.string.winner_porra_popup_final_score),
                                                 1,
                                                 IconResources.getParticipantIcon(parseHitType(criteriaHit)),
                                                 -1,
                                                 numHit));
        }

        // For example, numHit 3 with numWinners 4 makes stage 1 decisive, so three winners are
        // kept.
        if (numHit <= numWinners) {
            remainingCount = numHit;
            return;
        }

        // Stage 2 needs both a change in count and a positive number of scorers. With
        // numPlayersScorers 0 it adds no card but can still stop the walk below.
        if (((numHitScorers - numHit) != 0) && (numPlayersScorers > 0)) {
            criteriaViews.add(createCriteriaView(getString(R.string.winner_porra_popup_goal_scorers),
                                                 2,
                                                 R.drawable.ic_participant_hitplayers,
                                                 numPlayersScorers,
                                                 numHitScorers));
        }

        if (numHitScorers <= numWinners) {
            remainingCount = numHitScorers;
            return;
        }

        if ((numHitHalf - numHitScorers) != 0) {
            criteriaViews.add(createCriteriaView(getString(R.string.winner_porra_popup_halftime_score),
                                                 3,
                                                 IconResources.getParticipantIcon(parseHitType(criteriaHitHalf)),
                                                 -1,
                                                 numHitHalf));
        }

        if (numHitHalf <= numWinners) {
            remainingCount = numHitHalf;
            return;
        }

        // Stage 4 follows the same rule as stage 2, using hitOrder.
        if (((numHitOrder - numHitHalf) != 0) && (hitOrder > 0)) {
            criteriaViews.add(createCriteriaView(getString(R.string.winner_porra_popup_goal_scorers_order),
                                                 4,
                                                 R.drawable.ic_participant_hitorder,
                                                 hitOrder,
                                                 numHitOrder));
        }

        if (numHitOrder <= numWinners) {
            remainingCount = numHitOrder;
            return;
        }

        // Reaching stage 5 always adds its card, with no icon and no count.
        criteriaViews.add(createCriteriaView(getString(R.string.winner_porra_popup_score_points),
                                             5,
                                             -1,
                                             -1,
                                             numHitPoints));

        if (numHitPoints <= numWinners) {
            remainingCount = numHitPoints;
            return;
        }

        // No stage got down to numWinners, so the message is shown and every loaded winner is
        // dropped.
        noWinnersText.setVisibility(View.VISIBLE);
        showWinners = false;
        participants.clear();
    }

    /**
     * Cancels and clears the indicator's pulsing animation and hides it. Both setups and exits
     * call it.
     */
    private void stopClickAnimation() {
        if (clickIndicator != null) {
            Animation anim = clickIndicator.getAnimation();

            if (anim != null) {
                anim.cancel();
            }

            clickIndicator.setVisibility(View.GONE);
            clickIndicator.clearAnimation();
        }
    }

    /**
     * Shows the indicator and loops the button_grow_repeat animation with even pacing.
     */
    private void startClickAnimation() {
        clickIndicator.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(this,
                                                      R.anim.button_grow_repeat);

        LinearInterpolator interpolator = new LinearInterpolator();
        anim.setInterpolator(interpolator);
        anim.setStartTime(0);

        clickIndicator.startAnimation(anim);
    }

    /**
     * Builds one stage card. Callers pass -1 as hitImageID or hitNumber where a stage has no icon
     * or count.
     */
    private WinnerScannerView createCriteriaView(String criteria,
                                            int criteriaNumber,
                                            int hitImageID,
                                            int hitNumber,
                                            int numParticipants) {

        WinnerScannerView criteriaView = new WinnerScannerView(this);
        criteriaView.setCriteria(criteria);
        criteriaView.setCriteriaNumber(criteriaNumber);
        criteriaView.setHitImageID(hitImageID);
        criteriaView.setHitNumber(hitNumber);
        criteriaView.setNumParticipants(numParticipants);

        return criteriaView;
    }

    /**
     * Opens the details of the tapped winner. The adapter's current items decide which PlayerStats
     * a position maps to.
     */
    public void setListClickListener(ListView list, final ParticipantAdapter adapter) {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {

                // Skips the click when the adapter is null or empty.
                if ((adapter != null) && (adapter.getCount() > 0)) {
                    PlayerStats participant = (PlayerStats) adapter.getItem(position);
                    Intent intent = buildParticipantIntent(participant);
                    // Request code of the participant popup
                    startActivityForResult(intent, 31);
                }
            }
        });
    }

    /**
     * Stops the indicator before the default back handling closes the activity.
     */
    @Override
    public void onBackPressed() {
        stopClickAnimation();

        super.onBackPressed();
    }

    /**
     * Every action except closing the popup plays a button sound first.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == btnBack.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            finish();
        } else if (viewId == pointsInfoContent.getId()) {
            // Consumes taps on the popup content so the popup stays open.
            onInfoContentClick();
        } else if ((viewId == pointsInfoPopup.getId()) ||
                  (viewId == okInfoButton.getId())) {
            // A tap on the backdrop or on OK closes the points popup.
            pointsInfoPopup.setVisibility(View.GONE);
        } else if (viewId == numParticipantsImage.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            showParticipants();
        } else if (viewId == btnRepeat.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            replayAnimation();
        } else if (viewId == btnHelp.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            Intent intent = new Intent(getApplicationContext(), NewUserPorraActivity.class);
            // The "info" flag is passed to NewUserPorraActivity.
            intent.putExtra("info", true);
            startActivity(intent);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winner_porra_popup);

        // Views and listeners must exist before readIntent fills the adapter and before
        // setupContent animates.
        initViews();

        setupListeners();

        Intent intent = getIntent();

        readIntent(intent);

        setupBackground();

        // Runs last, because it needs the counts from readIntent and the window set up by
        // setupBackground.
        setupContent();
    }


    /**
     * Add a new participant
     * @param participant Json object representing the participant
     * @param prize Prize of the participant
     */
    public void addParticipant(JSONObject participant,
                               Double prize) {
        // Defaults used for any optional key that is missing or has the wrong type.
        String id = "";
        boolean inPorra = true;
        String nick = "";
        int localScore = 0;
        int visitorScore = 0;
        int localScoreHalf = -2;
        int visitorScoreHalf = -2;
        int numWins = 0;
        String language = "";
        int numLoses = 0;
        int numDraws = 0;
        int trollPoints = 0;
        boolean alreadyPlayed = true;
        boolean isTroll = false;
        int changedDuringGame = 0;
        int likes = 0;
        Double accumulate = null;
        JSONArray playersScorers = null;
        boolean hitScore = false;
        boolean hitDiff = false;
        boolean hitGoalsWinner = false;
        boolean hitGoalsTotal = false;
        boolean hit1x2 = false;
        boolean hitScoreHalf = false;
        boolean hitDiffHalf = false;
        boolean hitGoalsWinnerHalf = false;
        boolean hitGoalsTotalHalf = false;
        boolean hit1x2Half = false;
        int hitCards = 0;
        int hitOrder = 0;

        try {
            // id, nick, localScore and visitorScore are required. A JSONException on any of them
            // returns without adding the winner.
            id = participant.getString("id");
        } catch (JSONException ex) {
            return;
        }

        try {
            // inPorra stays true when absent.
            inPorra = participant.getBoolean("inPorra");
        } catch (JSONException ex) {

        }

        try {
            nick = participant.getString("nick");
        } catch (JSONException ex) {
            return;
        }

        try {
            localScore = participant.getInt("localScore");
        } catch (JSONException ex) {
            return;
        }

        try {
            visitorScore = participant.getInt("visitorScore");
        } catch (JSONException ex) {
            return;
        }

        // Both halftime scores are kept only if both are present
        try {
            localScoreHalf = participant.getInt("localScoreHalf");
            visitorScoreHalf = participant.getInt("visitorScoreHalf");
        } catch (JSONException ex) {
            // -2 marks a missing halftime score. If localScoreHalf was read but visitorScoreHalf
            // was not, this resets localScoreHalf to -2.
            localScoreHalf = -2;
        }

        try {
            numWins = participant.getInt("numWinsStrategoal");
        } catch (JSONException ex) {

        }

        try {
            language = participant.getString("language");
        } catch (JSONException ex) {

        }

        try {
            numLoses = participant.getInt("numLosesStrategoal");
        } catch (JSONException ex) {

        }

        try {
            numDraws = participant.getInt("numDrawsStrategoal");
        } catch (JSONException ex) {

        }

        try {
            trollPoints = participant.getInt("trollFlag");
        } catch (JSONException ex) {

        }

        try {
            isTroll = participant.getBoolean("isTroll");
        } catch (JSONException ex) {

        }

        try {
            changedDuringGame = participant.getInt("changedDuringGame");
        } catch (JSONException ex) {

        }

        try {
            likes = participant.getInt("likes");
        } catch (JSONException ex) {

        }

        try {
            hitScore = participant.getBoolean("hitScore");
        } catch (JSONException ex) {

        }

        try {
            hitDiff = participant.getBoolean("hitDiff");
        } catch (JSONException ex) {

        }

        try {
            hitGoalsWinner = participant.getBoolean("hitGoalsWinner");
        } catch (JSONException ex) {

        }

        try {
            hitGoalsTotal = participant.getBoolean("hitGoalsTotal");
        } catch (JSONException ex) {

        }

        try {
            hit1x2 = participant.getBoolean("hit1x2");
        } catch (JSONException ex) {

        }

        try {
            hitCards = participant.getInt("hitPlayers");
        } catch (JSONException ex) {

        }

        try {
            hitOrder = participant.getInt("hitOrder");
        } catch (JSONException ex) {

        }

        try {
            // Left null when "pointsOrder" is absent.
            accumulate = participant.getDouble("pointsOrder");
        } catch (JSONException ex) {

        }

        try {
            hitScoreHalf = participant.getBoolean("hitScoreHalf");
        } catch (JSONException ex) {

        }

        try {
            hitDiffHalf = participant.getBoolean("hitDiffHalf");
        } catch (JSONException ex) {

        }

        try {
            hitGoalsWinnerHalf = participant.getBoolean("hitGoalsWinnerHalf");
        } catch (JSONException ex) {

        }

        try {
            hitGoalsTotalHalf = participant.getBoolean("hitGoalsTotalHalf");
        } catch (JSONException ex) {

        }

        try {
            hit1x2Half = participant.getBoolean("hit1x2Half");
        } catch (JSONException ex) {

        }

        participants.size();

        try {
            participant.getInt("ranking");
        } catch (JSONException ex) {

        }

        try {
            playersScorers = participant.getJSONArray("playersScorers");
        } catch (JSONException ex) {
            // A missing array becomes an empty JSONArray, so buildParticipantIntent's toString
            // call always has an array to serialise.
            playersScorers = new JSONArray();
        }

        try {
            participant.getJSONObject("pointsStats");
        } catch (JSONException e) {
            new JSONObject();
        }

        {
            PlayerStats player = new PlayerStats(id,
                                                 inPorra,
                                                 nick,
                                                 "",
                                                 localScore,
                                                 visitorScore,
                                                 numWins,
                                                 changedDuringGame,
                                                 likes,
                                                 10);

            player.setLocalScoreHalf(localScoreHalf);
            player.setVisitorScoreHalf(visitorScoreHalf);

            player.setPlayersScorers(playersScorers);
            player.setHitScore(hitScore);
            player.setHitDiff(hitDiff);
            player.setHitGoalsWinner(hitGoalsWinner);
            player.setHitGoalsTotal(hitGoalsTotal);
            player.setHit1x2(hit1x2);
            player.setHitPlayers(hitCards);
            player.setHitScoreHalf(hitScoreHalf);
            player.setHitDiffHalf(hitDiffHalf);
            player.setHitGoalsWinnerHalf(hitGoalsWinnerHalf);
            player.setHitGoalsTotalHalf(hitGoalsTotalHalf);
            player.setHit1x2Half(hit1x2Half);
            player.setHitOrder(hitOrder);
            player.setPointsOrder(accumulate);

            // Every winner built here has hasScore false, which feeds the hidden-score branch in
            // buildParticipantIntent.
            player.setHasScore(false);

            player.setTrollPoints(trollPoints);
            player.setTroll(isTroll);

            player.setNumLoses(numLoses);
            player.setNumStarted(0);
            player.setNumDraws(numDraws);
            player.setLanguage(language);

            // The prize from the parallel list is stored through setBetAmount.
            player.setBetAmount(prize);

            // alreadyPlayed is never changed, so every winner is marked as played.
            if (alreadyPlayed) {
                player.setPlayed(true);
            }

            player.setActive(true);

            if (participants == null) {
                participants = new ArrayList<>();
            }

            // Both positions take the 0-based index the winner is about to occupy. For example,
            // the third winner gets 2.
            player.setDefaultPosition(participants.size());
            player.setPredictedPosition(participants.size());

            participants.add(player);
        }
    }


    /**
     * Packs the game ids and names plus one winner's stats into an Intent for
     * ParticipantPopupActivity. Several extra keys take values from getters with different names.
     */
    public Intent buildParticipantIntent(PlayerStats participant) {
        Intent intent;

        // A null participant yields an Intent with no target.
        if (participant == null) {
            intent = new Intent();
            return intent;
        }

        intent = new Intent(this, ParticipantPopupActivity.class);

        intent.putExtra("porraID", porraId);
        intent.putExtra("started", true);
        intent.putExtra("categoryID", categoryId);
        intent.putExtra("localID", localId);
        intent.putExtra("visitorID", visitorId);
        intent.putExtra("localName", localName);
        intent.putExtra("visitorName", visitorName);

        intent.putExtra("id", participant.getId());
        intent.putExtra("nick", participant.getNick());
        intent.putExtra("avatar", participant.getAvatar());
        intent.putExtra("group", participant.getGroup());
        intent.putExtra("hitCards", participant.getHitCards());
        intent.putExtra("groupName", "");
        intent.putExtra("redCards", participant.getRedCards());
        intent.putExtra("yellowCards", participant.getYellowCards());

        // When the adapter is not showing the ranking and the winner has no score and is not
        // followed, the visible scores are sent as -1 and the real scores go under the "Hidden"
        // keys.
        if (!participantsAdapter.showRanking &&
                !participant.hasScore() &&
                !participant.isFollowing()) {
            intent.putExtra("userLocalScore", -1);
            intent.putExtra("userVisitorScore", -1);
            intent.putExtra("userLocalScoreHalf", -1);
            intent.putExtra("userVisitorScoreHalf", -1);
            intent.putExtra("localScoreHidden", participant.getLocalScore());
            intent.putExtra("visitorScoreHidden", participant.getVisitorScore());
        } else {
            intent.putExtra("userLocalScore", participant.getLocalScore());
            intent.putExtra("userVisitorScore", participant.getVisitorScore());
            intent.putExtra("userLocalScoreHalf", participant.getLocalScoreHalf());
            intent.putExtra("userVisitorScoreHalf", participant.getVisitorScoreHalf());
        }

        intent.putExtra("likes", participant.getLikes());

        intent.putExtra("duelList", "");

        intent.putExtra("pointsPorra", participant.getLastPosition());
        intent.putExtra("numWinsStrategoal", participant.getNumWins());
        intent.putExtra("numLosesStrategoal", participant.getNumLoses());
        intent.putExtra("onGoingDuels", participant.getNumUndetermined());
        intent.putExtra("hitScore", participant.isHitScore());
        intent.putExtra("hitDiff", participant.isHitDiff());
        intent.putExtra("hitGoalsWinner", participant.isHitGoalsWinner());
        intent.putExtra("hitGoalsTotal", participant.isHitGoalsTotal());
        intent.putExtra("hit1x2", participant.isHit1x2());
        intent.putExtra("hitScoreHalf", participant.isHitScoreHalf());
        intent.putExtra("hitDiffHalf", participant.isHitDiffHalf());
        intent.putExtra("hitGoalsWinnerHalf", participant.isHitGoalsWinnerHalf());
        intent.putExtra("hitGoalsTotalHalf", participant.isHitGoalsTotalHalf());
        intent.putExtra("hit1x2Half", participant.isHit1x2Half());
        intent.putExtra("hitPlayers", participant.getHitPlayers());
        intent.putExtra("hitOrder", participant.getHitOrder());

        intent.putExtra("uniqueWinner", participant.isActive());
        // The prize is sent as formatted by getBetWithCurrency, and "uniqueWinner" carries
        // isActive.
        intent.putExtra("prize", participant.getBetWithCurrency());
        intent.putExtra("language", participant.getLanguage());
        intent.putExtra("originalBet", participant.getOriginalBet());

        intent.putExtra("ranking", participant.getPosition());
        intent.putExtra("shareHitScore", participant.getAveragePointsTotal());
        intent.putExtra("share1x2", participant.getAveragePointsLastWeek());
        intent.putExtra("shareHitDiff", participant.getAveragePointsFourWeeks());
        intent.putExtra("pointsHit", participant.getAveragePoints());
        intent.putExtra("pointsScorers", participant.getAveragePointsWeek());
        // The scorers array is sent as JSON text.
        intent.putExtra("playersScorers", participant.getPlayersScorers().toString());

        intent.putExtra("playersScorersGame", playersScorersGame);
        intent.putExtra("orderedScorers", orderedScorers);

        // Sends the current list size, which after setupContent equals the trimmed winner count,
        // not the numParticipants field.
        if (participants != null) {
            intent.putExtra("numParticipants", participants.size());
        }

        return intent;
    }

    /**
     * Handles taps on the points popup content. The body is empty, so those taps leave the popup
     * open.
     */
    private void onInfoContentClick() {

    }
}
