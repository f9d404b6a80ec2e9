/*
 * Shows the outcome of one duel between an attacking and a defending piece as a popup, driven by
 * extras read from the launching Intent, and then closes itself. onCreate resolves the two
 * illustrations, the special-pair rule, the result text and the result sound, then either shows
 * the result at once when visibleByOther is set or first fades in the opponent's piece. Both
 * routes reach proceedAfterAnimation after resultDisplayDelayMs, which picks the follow-up:
 * rank-change text for special pairs and upgradable wins, an earned-piece animation on a draw, or
 * an immediate finish. Each follow-up ends in playDuelAnimation, whose chained slide animations
 * call finishDuel, and each exit in this class sets RESULT_CANCELED. The flags set in onCreate and
 * resolveSpecialDuel are read later by handler-delayed callbacks, so they must all be set before
 * the first delayed step runs.
 */
package com.zalbetec.activities.strategoal;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.db.AppDatabase;
import app.util.AppConstants;
import app.util.AvatarPicker;
import app.util.BitmapUtils;
import app.util.Illustration;
import app.util.SoundPlayer;

import game.duel.DuelRules;
import game.duel.PieceIcons;

public class StrategoalDuelPopupActivity extends ImmersiveAppActivity implements View.OnClickListener{

    /**
     * Piece codes read from the Intent; each defaults to 0x00 when its extra is absent.
     */
    private int attackPiece;
    private int defendPiece;
    private int earnedPiece;
    /**
     * True when the local player is the attacker; it decides which side is "mine" in getMyPiece,
     * getOpponentPiece and the win/defeat branches.
     */
    private boolean isMyTurn;
    private boolean isDraw;
    /**
     * Set in every branch of onCreate and read by updateResultText to choose between the self and
     * opponent wording and animations.
     */
    private boolean isWinner;

    private ImageView attackerImage;
    private ImageView defenderImage;
    private ImageView duelAnimation1;
    private ImageView duelAnimation2;
    private TextView   duelText;

    private RelativeLayout dialogLayout;
    private RelativeLayout duelDialogContentLayout;
    private RelativeLayout attackerLayout;
    private RelativeLayout defenderLayout;
    private RelativeLayout duelResultLayout;

    private TextView info1Text;
    private TextView info2Text;
    private TextView attackerNickText;
    private TextView defenderNickText;

    /**
     * Every result branch in onCreate sets this to true; fadeInPiece and the visibleByOther path
     * show info2Text only when it is set.
     */
    private boolean hasResult = false;
    /**
     * Shared delays in milliseconds: the wait before the opponent's piece fades in, and how long
     * the result stays on screen before proceedAfterAnimation runs.
     */
    private static int fadeInDelayMs = 500;
    private static int resultDisplayDelayMs = 4000;
    /**
     * 1 for a local win, 0 for a draw, -1 for a loss; applyDuelTextFilter switches on it to tint
     * the duel label background.
     */
    private int resultSign;
    private String resultText;
    private boolean iAmUserOne;
    /**
     * True when the attacking piece belongs to user one; it selects which side's illustration
     * AvatarPicker loads for each piece.
     */
    private boolean isAttackerUserSide;

    /**
     * Filled by resolveSpecialDuel; proceedAfterAnimation reads the two trigger flags first and
     * upgradeAvailable only when neither is set.
     */
    private boolean upgradeAvailable;
    private boolean hooliganTriggered;
    private boolean paparazziTriggered;

    private String attackerName;
    private String defenderName;
    private String earnedName;
    private String language;
    private AppConstants.FanRole attackerRole;
    private AppConstants.FanRole defenderRole;
    /**
     * Raw sound played with the result; resolveSpecialDuel sets it for special pairs and onCreate
     * sets it for every other duel.
     */
    private int soundResId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the hardware volume keys change the music stream while this popup is in front,
        // matching the stream the duel sounds are played on.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_strategoal_duel_popup);
        final AppDatabase dbHelper = new AppDatabase(this);
        this.language = dbHelper.getLanguage();
            // Retrieve
            dialogLayout = (RelativeLayout) this.findViewById(R.id.rlConfirmDialogContent);
            dialogLayout = (RelativeLayout) this.findViewById(R.id.rlDuelDialog);
            duelDialogContentLayout = (RelativeLayout) this.findViewById(R.id.rlDuelDialogContent);
            // Registering a listener on the inner content makes it clickable, so taps inside the
            // dialog are absorbed there and only taps on the outer layout reach the finish branch
            // in onClick.
            dialogLayout.setOnClickListener(this);
            duelDialogContentLayout.setOnClickListener(this);
            attackerImage = (ImageView) this.findViewById(R.id.imAttacker);
            defenderImage = (ImageView) this.findViewById(R.id.imDefender);
            duelAnimation1 = (ImageView) this.findViewById(R.id.imDuelAnimation1);
            // Both animation views stay hidden until playDuelAnimation replaces the two piece
            // layouts with them.
            duelAnimation1.setVisibility(View.GONE);
            duelAnimation2 = (ImageView) this.findViewById(R.id.imDuelAnimation2);
            duelAnimation2.setVisibility(View.GONE);

            attackerLayout = (RelativeLayout) this.findViewById(R.id.rlAttacker);
            defenderLayout = (RelativeLayout) this.findViewById(R.id.rlDefender);

            duelResultLayout = (RelativeLayout) this.findViewById(R.id.rlDuelResult);
            duelText = (TextView) this.findViewById(R.id.tvDuel);
            // Starts from an unfiltered label background; applyDuelTextFilter tints it once the
            // result is shown.
            duelText.getBackground().clearColorFilter();
            info1Text   = (TextView) this.findViewById(R.id.tvInfo1);
            info2Text   = (TextView) this.findViewById(R.id.tvInfo2);

// Get
                Intent intent = getIntent();
// Put background
        final ImageView gradaView = (ImageView) findViewById(R.id.imGrada);
        // post defers the decode until the view has been laid out, so the measured width and
        // height handed to decodeScaled are the real view size rather than zero.
        gradaView.post(new Runnable() {
            @Override public void run() {
                Bitmap bmp = BitmapUtils.decodeScaled(
                        StrategoalDuelPopupActivity.this.getResources(),
                        R.drawable.ini_grada_wide,
                        gradaView.getMeasuredWidth(),
                        gradaView.getMeasuredHeight());
                gradaView.setImageBitmap(bmp);
                gradaView.setVisibility(View.VISIBLE);
            }
        });


                isMyTurn = intent.getBooleanExtra("myTurn", true);
                attackPiece = intent.getIntExtra("pieceAttack",0x00);
                defendPiece = intent.getIntExtra("pieceDefend",0x00);
                earnedPiece = intent.getIntExtra("pieceEarned",0x00);
                Boolean visibleByOther = intent.getBooleanExtra("visibleByOther",false);
                iAmUserOne = intent.getBooleanExtra("iAmUserOne",false);

                // True when iAmUserOne equals isMyTurn. Example: user two (iAmUserOne false)
                // defending (isMyTurn false) gives true, because the attacker is then user one's
                // piece.
                isAttackerUserSide = (iAmUserOne && isMyTurn) || (!iAmUserOne && !isMyTurn);

                // Get illustration
                Resources res = this.getResources();
                final Illustration atkImg;
                Log.e("Anim","MY Attack: "+this.isMyTurn);
                Log.e("Anim","Attacker: "+this.attackPiece);
                atkImg = AvatarPicker.loadIllustration(res, this.getPackageName(), this.attackPiece, isAttackerUserSide);
                Log.e("Anim","Defender: "+this.defendPiece);
                Illustration defImg;
                defImg = AvatarPicker.loadIllustration(res, this.getPackageName(),this.defendPiece, !isAttackerUserSide);
                this.attackerImage.setImageResource(atkImg.getDrawableId());
                // A negative X scale mirrors the attacker's illustration horizontally while
                // keeping the illustration's own scale factor.
                this.attackerImage.setScaleX(-1.0f * atkImg.getScale());
                this.attackerImage.setScaleY(atkImg.getScale());
                this.defenderImage.setImageResource(defImg.getDrawableId());
                this.defenderImage.setScaleX(defImg.getScale());
                this.defenderImage.setScaleY(defImg.getScale());

                // Must run before the result branches below: it sets soundResId for special pairs,
                // and those branches only set a sound when specialDuel is false, so a special pair
                // keeps its own sound.
                boolean specialDuel = resolveSpecialDuel(this.attackPiece,this.defendPiece);

                this.attackerName = DuelRules.getPieceName(this.attackPiece,getApplicationContext());
                this.defenderName = DuelRules.getPieceName(this.defendPiece,getApplicationContext());
                this.earnedName = DuelRules.getPieceName(this.earnedPiece,getApplicationContext());
                this.attackerRole = AppConstants.FanRole.fromCode(this.attackPiece);
                this.defenderRole = AppConstants.FanRole.fromCode(this.defendPiece);

                // In French, a Referee on either side switches the matching phrase part to the
                // "_special" string, which is used without the trailing space added to the normal
                // variant.
                boolean attackerIsReferee = language.equals("fr") && attackerRole == AppConstants.FanRole.Referee ;
                boolean defenderIsReferee = language.equals("fr") && defenderRole == AppConstants.FanRole.Referee;

                // assume it is draw if neither team won
                int winCondition = intent.getIntExtra("winCondition",0);
                // A missing winCondition extra defaults to 0 and is therefore treated as a draw.
                isDraw = (winCondition==0);

                setupTypeface();

                // A positive winCondition means the attacker won. Example: winCondition 1 with
                // isMyTurn false makes the local player the losing defender, so the branch below
                // sets resultSign -1.
                boolean imWinner = winCondition>0;
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                SpannableString s1;
                SpannableString s2;

                if (isDraw) {
                    resultSign = 0;
                    info1Text.setText(R.string.storyboard_result_draw);
                    resultText = getString(R.string.storyboard_result_draw);

                    info2Text.setText(getString(R.string.storyboard_result_draw_text).toUpperCase());

                    hasResult = true;
                    isWinner = false; // nobody is winner

                    if (!specialDuel) {
                        soundResId = R.raw.duelo_empata;
                    }
                } else if (imWinner) {
                    hasResult = true;

                    if (isMyTurn) {
                        isWinner = true;
                        resultSign = 1;
                        info1Text.setText(R.string.storyboard_result_win);
                        resultText = getString(R.string.storyboard_result_win);
                        if (!specialDuel) {
                            soundResId = R.raw.duelo_gana;
                        }
                    } else {
                        isWinner = false;
                        resultSign = -1;
                        info1Text.setText(R.string.storyboard_result_defeat);
                        resultText = getString(R.string.storyboard_result_defeat);
                        if (!specialDuel) {
                            soundResId = R.raw.duelo_pierde;
                        }
                    }


                    String t = "";
                    if (attackerIsReferee) {
                        s1 = new SpannableString(getString(R.string.storyboard_result_beats_1_special).toUpperCase());
                        t += getString(R.string.storyboard_result_beats_1_special);
                    } else {
                        // The built line reads beats_1, attacker name, beats_2, defender name,
                        // with the fixed phrase parts in white and the two names in orange, all
                        // upper-cased.
                        s1 = new SpannableString(getString(R.string.storyboard_result_beats_1).toUpperCase() + " ");
                        t += getString(R.string.storyboard_result_beats_1);
                        t += " ";
                    }
                    t += attackerName + " ";

                    if (defenderIsReferee) {
                        s2 = new SpannableString(getString(R.string.storyboard_result_beats_2_special).toUpperCase());
                        t += getString(R.string.storyboard_result_beats_2_special);
                    } else {
                        s2 = new SpannableString(getString(R.string.storyboard_result_beats_2).toUpperCase() + " ");
                        t += getString(R.string.storyboard_result_beats_2);
                        t += " ";
                    }

                    s1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s1.length(), 0);
                    SpannableString s3 = new SpannableString(attackerName.toUpperCase() + " ");
                    s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s3.length(), 0);
                    s2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), 0);
                    SpannableString s4 = new SpannableString(defenderName.toUpperCase());
                    s4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s4.length(), 0);
                    ssb.append(s1);
                    ssb.append(s3);
                    ssb.append(s2);
                    ssb.append(s4);

                    info2Text.setText(ssb, android.widget.TextView.BufferType.SPANNABLE);
                } else {
                    ssb = new SpannableStringBuilder();
                    hasResult = true;
                    if (isMyTurn) {
                        resultSign = -1;
                        isWinner = false;
                        info1Text.setText(R.string.storyboard_result_defeat);
                        resultText = getString(R.string.storyboard_result_defeat);
                        if (!specialDuel) {
                            soundResId = R.raw.duelo_pierde;
                        }
                    } else {
                        resultSign = 1;
                        isWinner = true;
                        info1Text.setText(R.string.storyboard_result_win);
                        resultText = getString(R.string.storyboard_result_win);
                        if (!specialDuel) {
                            soundResId = R.raw.duelo_gana;
                        }
                    }

                    String t = "";
                    if (defenderIsReferee) {
                        s1 = new SpannableString(getString(R.string.storyboard_result_beats_1_special).toUpperCase());
                        t += getString(R.string.storyboard_result_beats_1_special);
                    } else {
                        s1 = new SpannableString(getString(R.string.storyboard_result_beats_1).toUpperCase() + " ");
                        t += getString(R.string.storyboard_result_beats_1);
                        t += " ";
                    }

                    t.length();
                    t += defenderName + " ";

                    t.length();
                    if (attackerIsReferee) {
                        s2 = new SpannableString(getString(R.string.storyboard_result_beats_2_special).toUpperCase());
                        t += getString(R.string.storyboard_result_beats_2_special);
                    } else {
                        s2 = new SpannableString(getString(R.string.storyboard_result_beats_2).toUpperCase() + " ");
                        t += getString(R.string.storyboard_result_beats_2);
                        t += " ";
                    }
                    t.length();
                    t += attackerName;

                    s1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s1.length(), 0);
                    // Same layout as the attacker-won sentence, with the two names swapped so that
                    // the defender is named as the one that beats the attacker.
                    SpannableString s3 = new SpannableString(defenderName.toUpperCase() + " ");
                    s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s3.length(), 0);
                    s2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s2.length(), 0);
                    SpannableString s4 = new SpannableString(attackerName.toUpperCase());
                    s4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s4.length(), 0);
                    ssb.append(s1);
                    ssb.append(s3);
                    ssb.append(s2);
                    ssb.append(s4);

                    info2Text.setText(ssb, android.widget.TextView.BufferType.SPANNABLE);

                }
// Hide duel result layout
duelResultLayout.setVisibility(View.INVISIBLE);

// Hide info layout
                info1Text.setVisibility(View.INVISIBLE);
                // Both info lines start hidden; the result step that follows decides which of them
                // becomes visible.
                info2Text.setVisibility(View.GONE);

// Nick

        attackerNickText = (TextView) this.findViewById(R.id.tvNickAttacker);
        defenderNickText = (TextView) this.findViewById(R.id.tvNickDefender);
        // The local nickname goes on the label of whichever side the local player holds; the other
        // label keeps whatever the layout defines.
        if (isMyTurn) {
            attackerNickText.setText(dbHelper.getNick());
            attackerNickText.setVisibility(View.VISIBLE);
        } else {
            defenderNickText.setText(dbHelper.getNick());
            defenderNickText.setVisibility(View.VISIBLE);
        }


            // Both halves require visibleByOther, so this branch is taken whenever visibleByOther
            // is true, whatever the turn, and the result is shown at once with no fade-in.
            if ((isMyTurn && visibleByOther) || (!isMyTurn && visibleByOther)) {
                // don' play animate
                Log.e("Anim", "Visible by other");
                info1Text.setVisibility(View.GONE);
                if (hasResult) {
                    info2Text.setVisibility(View.VISIBLE);
                }
                duelResultLayout.setVisibility(View.VISIBLE);
                applyDuelTextFilter();
                SoundPlayer.playSound(this.getApplicationContext(), soundResId);
                // Gives the result resultDisplayDelayMs (4000 ms) on screen before the follow-up
                // step runs.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        proceedAfterAnimation();
                    }
                }, resultDisplayDelayMs);
            } else {
                // The opponent's piece is hidden and then faded in after fadeInDelayMs, while the
                // local piece is shown straight away.
                final ImageView fadeTarget;
                if (isMyTurn) {
                    fadeTarget = defenderImage;
                    attackerImage.setVisibility(View.VISIBLE);
                } else {
                    fadeTarget = attackerImage;
                    defenderImage.setVisibility(View.VISIBLE);
                }
                fadeTarget.setVisibility(View.INVISIBLE);

                android.os.Handler handler = new android.os.Handler();
                final ImageView finalFadeTarget = fadeTarget;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fadeInPiece(finalFadeTarget);
                    }
                }, fadeInDelayMs);
            }
            // Runs after all content is set so the window takes the full display width and the
            // dialog layout's declared height.
            this.sizeDialogToScreen();


    }

    /**
     * Returns true only for the two unordered code pairs below, 0x00 with 0x08 and 0x01 with 0x07,
     * matched in either attack order; each pair sets its own sound and one trigger flag. The
     * trigger flags are reset on every call so a previous result never carries over. For any other
     * pair, upgradeAvailable becomes DuelRules.isImmediateWin(attacker, defender); for example,
     * attacker 0x02 against defender 0x05 is not special, so the return value is false and
     * upgradeAvailable takes whatever isImmediateWin returns for that pair.
     */
    private boolean resolveSpecialDuel(int attacker, int defender) {

        Log.e("Special", "Attacker: "+attacker +"/ Defender: "+defender);

        boolean paparazzi = false;
        boolean hooligan = false;
        paparazziTriggered = false;
        hooliganTriggered = false;
        upgradeAvailable = true;
        boolean special = false;
        switch (attacker) {
            case 0x00:
                if (defender==0x08) {
                    soundResId = R.raw.duelo_09;
                    upgradeAvailable = true;
                    paparazzi = true;
                    paparazziTriggered = true;
                    special = true;

                }
                break;
            case 0x01:
                if (defender==0x07) {
                    soundResId = R.raw.duelo_10;
                    upgradeAvailable = true;
                    hooligan = true;
                    hooliganTriggered = true;
                    special = true;
                }
                break;
            case 0x08:
                if (defender==0x00) {
                    soundResId = R.raw.duelo_09;
                    upgradeAvailable = true;
                    paparazzi = true;
                    paparazziTriggered = true;
                    special = true;
                }
                break;
            case 0x07:
                if (defender==0x01){
                    soundResId = R.raw.duelo_10;
                    upgradeAvailable = true;
                    hooligan = true;
                    hooliganTriggered = true;
                    special = true;
                }
                break;
        }

        if (!special) {
            upgradeAvailable = DuelRules.isImmediateWin(attacker,defender);
            Log.e("Special", "Upgrade: "+upgradeAvailable);
        }

        return paparazzi || hooligan;
    }


    // Da click
    @Override 

public void onClick(View view) {
        // Only a tap on the outer dialog layout closes the popup, with RESULT_CANCELED; the
        // inner-content branch does nothing.
        if (view.getId() == 
dialogLayout.getId()) {
              setResult(RESULT_CANCELED);
              finish();  
        } else {
             if (view.getId() == 
duelDialogContentLayout.getId()) {

            }
        }
    }


    /**
     * Single exit for the automatic flow; every path through proceedAfterAnimation and
     * playDuelAnimation ends here.
     */
    private void finishDuel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Chooses the follow-up in a fixed order: a special pair wins over a draw, a draw wins over an
     * upgrade, and with none of these the popup closes at once.
     */
    private void proceedAfterAnimation() {
        // Hide nicknames
        if (attackerNickText!=null) {
            attackerNickText.setVisibility(View.GONE);
        }
        if (defenderNickText!= null) {
            defenderNickText.setVisibility(View.GONE);
        }

        // A special pair goes to the special text even when the duel was a draw; isWinner is false
        // on a draw, so it then takes the opponent wording in updateResultText.
        if (hooliganTriggered || paparazziTriggered) {
            this.updateResultText(true);
        } else if (isDraw) {
            showPieceEarned();
        } else if (upgradeAvailable) {
            updateResultText(false);
        } else {
            this.finishDuel();
        }
    }

    /**
     * The attacking piece on the local player's turn, otherwise the defending piece;
     * getOpponentPiece returns the other one.
     */
    private int getMyPiece() {
        return this.isMyTurn ? attackPiece : defendPiece;
    }

    private int getOpponentPiece() {
        return !this.isMyTurn ? attackPiece : defendPiece;
    }

    /**
     * On a draw, animates the local piece turning into the earned piece code, with the victory
     * flag set to true.
     */
    private void showPieceEarned() {
        int myPiece = this.getMyPiece();
        playDuelAnimation(myPiece, this.earnedPiece, true, iAmUserOne);
    }
    /**
     * Replaces the info lines with rank-change text. For special pairs it starts playDuelAnimation
     * right away; for ordinary upgradable wins it shows the first text now and, after 3000 ms, a
     * second line naming the old and new piece and starts the animation. The branch depends on
     * isWinner, so the winner's own piece or the opponent's piece is the one animated.
     */
    private void updateResultText(boolean specialDuel) {

        info1Text.setVisibility(View.VISIBLE);
        info2Text.setVisibility(View.VISIBLE);
        Log.e("Update","ProcessUpdate specialWin:"+specialDuel+" hooligan:"+hooliganTriggered+" paparazzi:"+paparazziTriggered);

        SpannableString s1;
        SpannableString s3;
        SpannableStringBuilder ssb = new SpannableStringBuilder();


        int myRank;
        int opponentRank;
        // The two codes returned here are later passed as piece codes to getPieceName and
        // playDuelAnimation, so each one is the piece that the matching side's piece changes into.
        myRank = DuelRules.getOpponentRank(getMyPiece(), specialDuel);
        opponentRank = DuelRules.getOpponentRank(getOpponentPiece(), specialDuel);


        // The winner sees the self wording, and the loser sees the opponent wording for the same
        // event.
        if (this.isWinner) {
            // update with opponents demotion
            if (hooliganTriggered) {
                String hooliganRole, refereeRole;
                hooliganRole = DuelRules.getPieceName(AppConstants.FanRole.Hooligan.code, this.getApplicationContext());
                refereeRole = DuelRules.getPieceName(AppConstants.FanRole.Referee.code, this.getApplicationContext());
                s1 = new SpannableString(getString(R.string.storyboard_result_hooligan_self_1).toUpperCase()+" ");
                s1.setSpan(new ForegroundColorSpan(Color.WHITE),0,s1.length(),0);
                s3 = new SpannableString(hooliganRole.toUpperCase()+" ");
                s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s3.length(), 0);

                SpannableString s2 = new SpannableString(getString(R.string.storyboard_result_hooligan_self_2).toUpperCase()+" ");
                s2.setSpan(new ForegroundColorSpan(Color.WHITE),0,s2.length(),0);
                SpannableString s4 = new SpannableString(refereeRole.toUpperCase());
                s4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s4.length(), 0);

                ssb.append(s1);
                ssb.append(s3);
                ssb.append(s2);
                ssb.append(s4);
                info1Text.setText(ssb, android.widget.TextView.BufferType.SPANNABLE);
                info2Text.setText(getString(R.string.storyboard_result_hooligan_rules).toUpperCase());

                // Animates the local piece changing into myRank; the side flag passed last is
                // iAmUserOne because the local player's own piece is the one shown.
                playDuelAnimation(getMyPiece(), myRank, true, iAmUserOne);

            }
            else if (paparazziTriggered) {
                String paparazziRole, starRole;
                paparazziRole = DuelRules.getPieceName(AppConstants.FanRole.Paparazzi.code, this.getApplicationContext());
                starRole = DuelRules.getPieceName(AppConstants.FanRole.Star.code, this.getApplicationContext());
                s1 = new SpannableString(getString(R.string.storyboard_result_paparazzi_self_1).toUpperCase()+" ");
                s1.setSpan(new ForegroundColorSpan(Color.WHITE),0,s1.length(),0);
                s3 = new SpannableString(paparazziRole.toUpperCase()+" ");
                s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s3.length(), 0);

                SpannableString s2 = new SpannableString(getString(R.string.storyboard_result_paparazzi_self_2).toUpperCase()+" ");
                s2.setSpan(new ForegroundColorSpan(Color.WHITE),0,s2.length(),0);
                SpannableString s4 = new SpannableString(starRole.toUpperCase());
                s4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s4.length(), 0);

                ssb.append(s1);
                ssb.append(s3);
                ssb.append(s2);
                ssb.append(s4);
                info1Text.setText(ssb, android.widget.TextView.BufferType.SPANNABLE);
                info2Text.setText(getString(R.string.storyboard_result_paparazzi_rules).toUpperCase());

                // Animate
                playDuelAnimation(getMyPiece(),myRank, true,iAmUserOne);

            }
            else {
                // normal victory, I get upgrade
                info1Text.setText(getString(R.string.storyboard_result_upgrade_self).toUpperCase());
                info2Text.setText(getString(R.string.storyboard_result_upgrade_rules).toUpperCase());
            }
        } else {
            // Not winner, update for opponents victory
            if (hooliganTriggered) {
                String hooliganRole, refereeRole;
                hooliganRole = DuelRules.getPieceName(AppConstants.FanRole.Hooligan.code, this.getApplicationContext());
                refereeRole = DuelRules.getPieceName(AppConstants.FanRole.Referee.code, this.getApplicationContext());
                s1 = new SpannableString(getString(R.string.storyboard_result_hooligan_opponent_1).toUpperCase()+" ");
                s1.setSpan(new ForegroundColorSpan(Color.WHITE),0,s1.length(),0);
                s3 = new SpannableString(hooliganRole.toUpperCase()+" ");
                s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s3.length(), 0);

                SpannableString s2 = new SpannableString(getString(R.string.storyboard_result_hooligan_opponent_2).toUpperCase()+" ");
                s2.setSpan(new ForegroundColorSpan(Color.WHITE),0,s2.length(),0);
                SpannableString s4 = new SpannableString(refereeRole.toUpperCase());
                s4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s4.length(), 0);

                ssb.append(s1);
                ssb.append(s3);
                ssb.append(s2);
                ssb.append(s4);
                info1Text.setText(ssb, android.widget.TextView.BufferType.SPANNABLE);
                info2Text.setText(getString(R.string.storyboard_result_hooligan_rules).toUpperCase());

                 // I am victim
                playDuelAnimation(getOpponentPiece(), opponentRank, false, !iAmUserOne);

            } else if (paparazziTriggered) {
                String paparazziRole, starRole;
                paparazziRole = DuelRules.getPieceName(AppConstants.FanRole.Paparazzi.code, this.getApplicationContext());
                starRole = DuelRules.getPieceName(AppConstants.FanRole.Star.code, this.getApplicationContext());
                s1 = new SpannableString(getString(R.string.storyboard_result_paparazzi_opponent_1).toUpperCase()+" ");
                s1.setSpan(new ForegroundColorSpan(Color.WHITE),0,s1.length(),0);
                s3 = new SpannableString(paparazziRole.toUpperCase()+" ");
                s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s3.length(), 0);

                SpannableString s2 = new SpannableString(getString(R.string.storyboard_result_paparazzi_opponent_2).toUpperCase()+" ");
                s2.setSpan(new ForegroundColorSpan(Color.WHITE),0,s2.length(),0);
                SpannableString s4 = new SpannableString(starRole.toUpperCase());
                s4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s4.length(), 0);

                ssb.append(s1);
                ssb.append(s3);
                ssb.append(s2);
                ssb.append(s4);
                info1Text.setText(ssb, android.widget.TextView.BufferType.SPANNABLE);
                info2Text.setText(getString(R.string.storyboard_result_paparazzi_rules).toUpperCase());
                // I am victim
                playDuelAnimation(getOpponentPiece(), opponentRank, false, !iAmUserOne);

            } else {
                info1Text.setText(getString(R.string.storyboard_result_upgrade_opponent).toUpperCase());
                info2Text.setText(getString(R.string.storyboard_result_upgrade_rules).toUpperCase());

            }
        }

        // Only ordinary upgrades get the second text stage; special pairs have already started
        // their animation above, so this check keeps a second animation from being started.
        if(!hooliganTriggered && !paparazziTriggered) {
            Log.e("Update", "No hooligan or papa");
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // set stage 2
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    SpannableString s1;
                    String s;


                    String resultPiece1;
                    String resultPiece2;
                    int newRank;
                    // isWinner is read when the runnable fires, 3000 ms later; myRank and
                    // opponentRank were captured when updateResultText ran.
                    if (StrategoalDuelPopupActivity.this.isWinner) {
                        resultPiece1 = DuelRules.getPieceName(getMyPiece(), getApplicationContext());
                        resultPiece2 = DuelRules.getPieceName(myRank, getApplicationContext());
                        s = getString(R.string.storyboard_result_upgrade_result_1_self).toUpperCase();
                        newRank = myRank;
                        // Animate
                        StrategoalDuelPopupActivity.this.playDuelAnimation(getMyPiece(), newRank, true, iAmUserOne);
                        Log.e("Update","Anim Victoria: "+getMyPiece() +" -> "+newRank +" Self/UserOne:"+StrategoalDuelPopupActivity.this.iAmUserOne);
                    } else {
                        resultPiece1 = DuelRules.getPieceName(getOpponentPiece(), getApplicationContext());
                        resultPiece2 = DuelRules.getPieceName(opponentRank, getApplicationContext());
                        s = getString(R.string.storyboard_result_upgrade_result_1_opponent).toUpperCase();
                        newRank = opponentRank;
                        // Animate
                        StrategoalDuelPopupActivity.this.playDuelAnimation(getOpponentPiece(), newRank, false, !iAmUserOne);
                        Log.e("Update","Anim Defeat: "+getOpponentPiece() +" -> "+newRank+" Opponent/UserOne:"+!iAmUserOne);
                    }

                    String s2 = getString(R.string.storyboard_result_upgrade_result_2).toUpperCase();
                    SpannableString s3;
                    // The final line reads: result_1 phrase, old piece name, result_2 phrase, new
                    // piece name, with the phrases in white and the names in orange.
                    s1 = new SpannableString(s+" ");
                    s1.setSpan(new ForegroundColorSpan(Color.WHITE),0,s1.length(),0);
                    s3 = new SpannableString(resultPiece1.toUpperCase()+" ");
                    s3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s3.length(), 0);


                    SpannableString s4 = new SpannableString(s2+" ");
                    s4.setSpan(new ForegroundColorSpan(Color.WHITE),0,s4.length(),0);
                    SpannableString s5 = new SpannableString(resultPiece2.toUpperCase());
                    s5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s5.length(), 0);
                    ssb.append(s1);
                    ssb.append(s3);
                    ssb.append(s4);
                    ssb.append(s5);
                    info1Text.setText(ssb, android.widget.TextView.BufferType.SPANNABLE);
                    info1Text.setVisibility(View.VISIBLE);
                    // The rules line is hidden so that only the old-to-new sentence stays visible.
                    info2Text.setVisibility(View.GONE);

                }
            }, 3000);

        }
    }


    /**
     * Any failure loading the font asset is caught and logged, and both info lines then keep their
     * existing typeface.
     */
    private void setupTypeface() {

        try {
// Setup font
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");

            info1Text.setTypeface(typeface);
            info2Text.setTypeface(typeface);

        } catch (Exception e) {
            Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Puts the stored result word on the duel label and tints its background by resultSign: a
     * green multiply filter for 1, and a colour-matrix filter each for 0 and -1. Any other value
     * leaves the background unfiltered, as it was cleared in onCreate.
     */
    private void applyDuelTextFilter() {

        duelText.setText(resultText);
        switch (resultSign) {
            case 1:
                PorterDuffColorFilter colorfilter = new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                duelText.getBackground().setColorFilter(colorfilter);
                break;
            case 0:

                ColorMatrix matrix = new ColorMatrix(new float[] {
                        2, 0, 1, 0, 1,
                        0, 1, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 1, 1});
                ColorMatrixColorFilter grayscaleFilter = new ColorMatrixColorFilter(matrix);
                duelText.getBackground().setColorFilter(grayscaleFilter);
                break;
            case -1:
                ColorMatrix matrixRed = new ColorMatrix(new float[] {
                        1, 0, 1, 0, 1,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0,
                        0, 0, 0, 1, 1});
                ColorMatrixColorFilter redFilter = new ColorMatrixColorFilter(matrixRed);
                duelText.getBackground().setColorFilter(redFilter);
                break;
        }

    }

    // sobre especificacion de los layout params
    private void sizeDialogToScreen() {
        // The window is widened to the display width in pixels, but its height comes from the
        // dialog layout's layout params, which may be a fixed size or a special value such as wrap
        // content.
        ViewGroup.LayoutParams dialogParams = dialogLayout.getLayoutParams();
        Display display = this.getWindowManager().getDefaultDisplay(); 
        Point size = new Point();

        display.getSize(size);
        int width = size.x;
        this.getWindow().setLayout(width, dialogParams.height);
    }

    /**
     * Adds nothing beyond the superclass handling of configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Swaps the two piece layouts for the animation views and plays a two-step slide: the first
     * view, showing the attacker code's drawable, exits downward over 2400 ms, then the second
     * view, showing the defender code's drawable, enters from the bottom over 2400 ms. One second
     * after the entry ends, the popup finishes, so each call closes the activity roughly 5.8
     * seconds later. The same flags are passed for both drawables, so only the piece code differs
     * between them.
     */
    private void playDuelAnimation(int attacker, int defender, boolean isMyVictory, boolean firstStage) {


        // Hide image views
        attackerLayout.setVisibility(View.GONE);
        defenderLayout.setVisibility(View.GONE);

        // Show animation views
        duelAnimation1.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the second view's space in the layout while it waits
        // for its entry animation.
        duelAnimation2.setVisibility(View.INVISIBLE);


        // Get the drawables
        int attackerFace = PieceIcons.getPieceDrawable(this.getApplicationContext(),attacker,isMyVictory,firstStage,true,true,false);
        int defenderFace = PieceIcons.getPieceDrawable(this.getApplicationContext(),defender,isMyVictory,firstStage,true,true,false);

        duelAnimation1.setImageResource(attackerFace);
        duelAnimation2.setImageResource(defenderFace);



        // Animate them

        // load the animation
        Animation animationUp = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.enter_from_bottom);

        Animation animationDown = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.exit_to_bottom);
        // These explicit durations replace whatever durations the two anim resources declare.
        animationDown.setDuration(2400);
        animationUp.setDuration(2400);

// set animation listener

        animationUp.setAnimationListener(new Animation.AnimationListener(){
            // A 1000 ms pause after the entry animation lets the final piece stay on screen before
            // the popup closes.
            @Override public void onAnimationEnd(Animation animation){
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                finishDuel();
                            }
                        }, 1000);

            }

            @Override public void onAnimationRepeat(Animation animation) {
            }

            @Override public void onAnimationStart(Animation animation) {
                // 500 ms into the entry animation a sound plays and, on a draw only, the rules
                // line is replaced with the draw phrase followed by the earned piece name in
                // orange.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                SoundPlayer.playSound(StrategoalDuelPopupActivity.this, R.raw.btn_share);
                                if (isDraw) {
                                    // update showed dropped piece
                                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                                    SpannableString s1 = new SpannableString(getString(R.string.storyboard_result_draw_result).toUpperCase()+ " ");
                                    s1.setSpan(new ForegroundColorSpan(Color.WHITE),0,s1.length(),0);
                                    SpannableString s2 = new SpannableString(earnedName.toUpperCase());
                                    s2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, s2.length(), 0);
                                    ssb.append(s1);
                                    ssb.append(s2);
                                    info2Text.setText(ssb, android.widget.TextView.BufferType.SPANNABLE);
                                }
                            }
                        }, 500);

                // The second view is made visible only as its entry begins, so it does not appear
                // before it slides in.
                duelAnimation2.setVisibility(View.VISIBLE);
            }

        });

        animationDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                Handler handler = new Handler();
                // Hides the exited view and starts the entry from a posted runnable, so the swap
                // runs on a later pass of the main looper after this end callback has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        duelAnimation1.setVisibility(View.INVISIBLE);
                        duelAnimation2.startAnimation(animationUp);
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });

        // Fire

        duelAnimation1.startAnimation(animationDown);

    }

    /**
     * The second path into the result, used when the opponent's piece is not yet visible: the
     * image fades in over 2000 ms, and at the end the same steps as the visibleByOther branch in
     * onCreate run. With the defaults, proceedAfterAnimation runs 500 + 2000 + 4000 = 6500 ms
     * after onCreate.
     */
    public void fadeInPiece(final ImageView img) {

        img.setVisibility(View.VISIBLE);

        // load the animation
        Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.fadein);
        fadeIn.setDuration(2000);

// set animation listener
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("Anim", "EndAnimation");
                // The result sound waits until the fade ends, so it plays together with the result
                // label rather than at the start of the fade.
                SoundPlayer.playSound(StrategoalDuelPopupActivity.this,soundResId);
                info1Text.setVisibility(View.GONE);
                applyDuelTextFilter();
                if (hasResult) {
                    info2Text.setVisibility(View.VISIBLE);
                }
                duelResultLayout.setVisibility(View.VISIBLE);

                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                Log.e("Anim", "EndAnimation Runnable");
                                proceedAfterAnimation();
                            }
                        }, resultDisplayDelayMs);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                Log.e("Anim", "StartAnimation");

            }
        });


        // Start animation
        img.startAnimation(fadeIn);

    }


}
