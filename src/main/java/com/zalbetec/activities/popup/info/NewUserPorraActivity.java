/*
 * Shows a popup of rules for new users. Intent extras pick one of two layouts: a started layout
 * filled with colored rule text, or a not-started layout whose title and intro depend on the
 * "started2" extra. When the "user" extra is present, the OK button stays locked behind a
 * countdown started in onResume, and back presses are swallowed until it unlocks or a static press
 * budget runs out; without that extra, OK works at once. A Handler loop started at the end of
 * onCreate ticks every 500 ms, cycling a prize amount and a level image, and onDestroy stops it.
 * onClick routes taps either to overlays inside this screen or to other activities.
 */
package com.zalbetec.activities.popup.info;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.FollowerTokensHistoricActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.GlobalPorraPointsActivity;
import com.zalbetec.activities.popup.faq.InfoActivity;
import com.zalbetec.activities.popup.faq.SpamInfoActivity;
import com.zalbetec.activities.premium.TipsterActivity;
import com.zalbetec.activities.stats.StatsPrizesActivity;
import com.zalbetec.utilities.customlayouts.GifView;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;

import app.db.AppDatabase;
import app.text.SpanHelper;
import app.util.SoundPlayer;
import app.anim.AnimationHelper;

/**
 * Implements View.OnClickListener itself, so every clickable view registered in onCreate reports
 * to the single onClick dispatcher below.
 */
public class NewUserPorraActivity extends ImmersiveAppActivity implements View.OnClickListener
{
    /**
     * Gate for both the OK button and the back key. Only enableOkButton sets it, either right away
     * in onCreate when there is no "user" extra or when the countdown finishes.
     */
    private boolean okEnabled = false;
    /**
     * Length of the OK countdown in milliseconds. At 10000 with 500 ms ticks, the button label
     * counts from 10 down to 1 before unlocking.
     */
    private static int countdownMillis = 10000;
    /**
     * Static, so one budget of back presses is shared by every instance in the process and is not
     * restored when the activity is recreated. Once onBackPressed has decremented it to zero, back
     * works even while OK is still locked.
     */
    private static int backPressesLeft = 10;

    /**
     * Read from the "started" extra (default true). showStartedState uses it to choose which of
     * the two layouts becomes visible.
     */
    private boolean isStarted = true;
    /**
     * Read from "started2" (default false). It only matters in the not-started layout, where it
     * switches the title, intro text and title image, and hides the tokens consumption section.
     */
    private boolean isPostMortem = false;
    /**
     * Ensures onResume starts the countdown only once per instance, even though onResume runs
     * again each time an activity launched from here returns.
     */
    private boolean timerStarted = false;
    /**
     * True when the launching intent carries a "user" extra; only then is OK locked behind the
     * countdown.
     */
    private boolean hasUser = false;

    private ImageView likesRulesImage;
    private ImageView spamRulesImage;

    private ImageView leagueButtonImage;
    private ImageView levelButtonImage;
    private ImageView criteriaImage;
    private ImageView finalScoreImage;

    private LinearLayout startedLayout;
    private LinearLayout notStartedLayout;
    private RelativeLayout newUserIntroLayout;

    private GifView spinningBox;


    private RelativeLayout titleImageLayout;
    private LinearLayout tokensConsumptionLayout;

    private TextView titleText;
    private TextView objectiveText;
    private TextView subtitle2Text;

    private TextView criteriaPoint1Text;
    private TextView criteriaPoint2Text;
    private TextView criteriaPoint2BisText;
    private TextView criteriaPoint2Bis2Text;
    private TextView criteriaPoint3Text;
    private TextView criteriaPoint4Text;

    private TextView preIntroText;
    private TextView premiumFiltersText;
    private TextView tipsterLastText;
    private ImageView tipsterTitleImage;

    private ImageView premiumImage;
    private ImageView premiumNotStartedImage;

    private ImageView tokensButton;
    private ImageView tokensNotStartedButton;
    private ImageView prizesButton;

    private TextView okButtonText;
    private TextView prizeText;
    private boolean isFrench = false;
    /**
     * Makes the first schedulePrizeAnimation call post without delay, so a prize shows as soon as
     * the loop starts; later calls wait 500 ms.
     */
    private boolean firstPrizeStep = true;

    private int reservedCounter = 0;

    private LinearLayout whyPaypalLayout;
    private LinearLayout infosLayout;
    private RelativeLayout likesRulesLayout;
    private RelativeLayout otherCurrencyButton;

    private RelativeLayout okPaypalButton;
    private RelativeLayout okInfosButton;
    private RelativeLayout okLikesRulesButton;
    private RelativeLayout okButton;

    private ImageView clickPrizesImage;
    private ImageView clickTokensImage;

    /**
     * Counts prize ticks since the last level change; cycleLevelButton resets it to 0 on every
     * second tick.
     */
    private int cycleTicks = 0;
    private int unusedIndex = 0;

    /**
     * Index 0 to 4 of the level drawable shown in levelButtonImage, advanced modulo 5.
     */
    private int levelIndex = 0;
    /**
     * Counter behind the shown prize. prizeRunnable increments it twice per run, so the shown
     * values step 1, 3, 5, after which the value 6 wraps back to 1.
     */
    private int prizeIndex = 0;


    /**
     * Created while the activity is constructed on the UI thread, so it posts to the main looper
     * and prizeRunnable may touch views directly.
     */
    private Handler handler7 = new Handler();
    /**
     * One tick of the animation loop: it updates the prize text, advances the level button, then
     * re-posts itself. The loop runs until releaseHandler removes it.
     */
    private Runnable prizeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // shown prize cycles through 1, 3 and 5 €
            if (prizeIndex < 0 || prizeIndex >= 5)
                prizeIndex = 1;
            else
                prizeIndex++;

            String euro = "\u20AC";
            // The number is followed directly by the euro sign, for example "3€".
            prizeText.setText(prizeIndex + euro);
            // Second increment of the run. After showing 5 the index is 6, so the next run's guard
            // resets it to 1 instead of showing 7.
            prizeIndex++;
            // Called once per run, so the level image changes on every second run, about once per
            // second at the 500 ms spacing.
            cycleLevelButton();

            // Re-arms the loop. firstPrizeStep is already false after the first call, so every
            // later run is delayed 500 ms.
            schedulePrizeAnimation();
        }
    };


    /**
     * While OK is locked, back is swallowed unless this press brings the shared counter to zero or
     * below. When back is allowed, it first closes the whyPaypal overlay, then the infos overlay,
     * and only finishes the activity when neither is shown.
     */
    @Override
    public void onBackPressed()
    {
        // The decrement happens on every press, even while OK is already enabled, so every press
        // spends the static budget. Example: starting from 10 with OK locked, the tenth press
        // leaves 0 and is the first to act.
        int pressesLeft = --NewUserPorraActivity.backPressesLeft;
        if (this.okEnabled || pressesLeft <= 0)
        {
            if (whyPaypalLayout.getVisibility() == View.VISIBLE)
            {
                whyPaypalLayout.setVisibility(View.GONE);
            }
            else if (infosLayout.getVisibility() == View.VISIBLE)
            {
                infosLayout.setVisibility(View.GONE);
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * Matches the tapped view by id against each registered view in turn, and the first matching
     * branch runs. whyPaypalLayout and infosLayout also report here but match no branch, so taps
     * on them are consumed without effect.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == okButton.getId())
        {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // The click sound plays even while OK is locked; only the finish is gated.
            if (this.okEnabled)
            {
                finish();
            }
        }
        else if (view.getId() == okPaypalButton.getId())
        {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            this.whyPaypalLayout.setVisibility(View.GONE);
        }
        else if (view.getId() == okInfosButton.getId())
        {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            this.infosLayout.setVisibility(View.GONE);
        }
        else if (view.getId() == okLikesRulesButton.getId())
        {
            // Closes the likes rules overlay without a sound, unlike the other OK buttons.
            this.likesRulesLayout.setVisibility(View.GONE);
        }
        else if (view.getId() == criteriaImage.getId())
        {
            // Opens a fresh instance of this activity in its started layout, on top of the current
            // one.
            this.restartWithStarted();
        }
        else if (view.getId() == finalScoreImage.getId())
        {
            this.openPorraPoints();
        }
        else if (view.getId() == likesRulesImage.getId())
        {
            this.likesRulesLayout.setVisibility(View.VISIBLE);
        }
        else if (view.getId() == spamRulesImage.getId())
        {
            Intent intent = new Intent(this, SpamInfoActivity.class);
            this.startActivity(intent);
        }
        else if (view.getId() == tokensNotStartedButton.getId())
        {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            this.openTokensInfo();
        }
        else if (view.getId() == tokensButton.getId())
        {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            this.openFollowerTokensHistoric();
        }
        else if (view.getId() == prizesButton.getId())
        {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            this.openStatsPrizes();
        }
        else if (view.getId() == subtitle2Text.getId() || view.getId() == premiumImage.getId() || view.getId() == premiumNotStartedImage.getId())
        {
            // Three views share this branch: the rules subtitle and both premium images all open
            // the tipster screen with its own sound.
            SoundPlayer.playSound(this, R.raw.boton_tipster);
            this.openTipster();
        }
        else if (view.getId() == prizeText.getId())
        {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // The overlay opens only when MainActivity.isPaypalInfoEnabled() returns true;
            // otherwise the tap just plays the sound.
            if(MainActivity.isPaypalInfoEnabled())
                this.whyPaypalLayout.setVisibility(View.VISIBLE);
        }
        else if (view.getId() == otherCurrencyButton.getId())
        {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            this.startActivity(new Intent(this, OtherCurrencyActivity.class));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Finds and wires every view, hides the overlays and both content layouts, and reads the
     * intent extras. It then fills in the chosen layout, sizes the window and starts the prize
     * loop. Views must be found before the extras are read, because enableOkButton and
     * showStartedState write to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_porra);

        AppDatabase db = new AppDatabase(this);
        String language = db.getLanguage();
        isFrench = language.equals("fr");

        prizeText = (TextView) findViewById(R.id.tvPrize);
        prizeText.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tvTitle);

        okButtonText = (TextView) findViewById(R.id.tvBtnOk);

        this.whyPaypalLayout = (LinearLayout) findViewById(R.id.lyWhyPaypal);
        this.whyPaypalLayout.setOnClickListener(this);
        // Both info overlays start hidden. onClick opens them, and back or their own OK buttons
        // close them.
        this.whyPaypalLayout.setVisibility(View.GONE);

        this.infosLayout = (LinearLayout) findViewById(R.id.lyInfos);
        this.infosLayout.setOnClickListener(this);
        this.infosLayout.setVisibility(View.GONE);

        this.likesRulesLayout = (RelativeLayout) findViewById(R.id.rlLikesRules);
        this.likesRulesLayout.setVisibility(View.GONE);

        this.okLikesRulesButton = (RelativeLayout) findViewById(R.id.btnOkLikesRules);
        this.okLikesRulesButton.setOnClickListener(this);

        this.okInfosButton = (RelativeLayout) findViewById(R.id.btnOkInfos);
        this.okInfosButton.setOnClickListener(this);

        this.okPaypalButton = (RelativeLayout) findViewById(R.id.btnOkPaypal);
        this.okPaypalButton.setOnClickListener(this);

        this.okButton = (RelativeLayout) findViewById(R.id.btnOk);
        this.okButton.setOnClickListener(this);
        // Locked-state background; enableOkButton swaps it for the unlocked one.
        this.okButton.setBackgroundResource(R.drawable.btn_cuenta);

        this.otherCurrencyButton = (RelativeLayout) findViewById(R.id.rlBtnOtherCurrency);
        this.otherCurrencyButton.setOnClickListener(this);


        this.clickPrizesImage = (ImageView) findViewById(R.id.imClickPrizes);
        this.clickTokensImage = (ImageView) findViewById(R.id.imClickTokens);

        // Both hint images are animated from the start, whichever layout is shown.
        AnimationHelper.animateClick(this,clickPrizesImage);
        AnimationHelper.animateClick(this,clickTokensImage);

        this.prizesButton = (ImageView) findViewById(R.id.btnPrizes);
        this.tokensNotStartedButton = (ImageView) findViewById(R.id.btnTokensNotStarted);
        this.tokensButton = (ImageView) findViewById(R.id.btnTokens);
        this.premiumImage = (ImageView) findViewById(R.id.imPremium);
        this.premiumNotStartedImage = (ImageView) findViewById(R.id.imPremiumNotStarted);

        this.premiumImage.setOnClickListener(this);
        this.premiumNotStartedImage.setOnClickListener(this);
        this.tokensNotStartedButton.setOnClickListener(this);
        this.tokensButton.setOnClickListener(this);
        this.prizesButton.setOnClickListener(this);

        this.titleImageLayout = (RelativeLayout) findViewById(R.id.rlImageTitle);
        tipsterTitleImage = (ImageView) findViewById(R.id.imTipsterTitle);

        // Hidden by default; only setupPreSection makes it visible, so it appears only in the
        // not-started layout.
        this.titleImageLayout.setVisibility(View.GONE);

        this.objectiveText = (TextView) findViewById(R.id.tv_new_user_porra_intro_objective_main);
        this.subtitle2Text = (TextView) findViewById(R.id.tv_new_rules_porra_subtitle_2);
        this.subtitle2Text.setOnClickListener(this);

        this.criteriaPoint1Text = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_1);
        this.criteriaPoint2Text = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_2);
        this.criteriaPoint2BisText = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_2_bis);
        this.criteriaPoint2Bis2Text = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_2_bis_2);
        this.criteriaPoint3Text = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_3);
        this.criteriaPoint4Text = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_1_point_4);

        TextView subtitle11Text = (TextView) findViewById(R.id.tv_new_rules_porra_subtitle_1_1);
        String subtitle11TextStr = getString(R.string.new_rules_porra_subtitle_1_1);
        // One count feeds both String.format calls below. An extra argument is ignored when a
        // string has no placeholder, but a placeholder of a non-integer numeric type would throw.
        int numCriteria = 4;
        subtitle11Text.setText(String.format(subtitle11TextStr, numCriteria));

        TextView criteriaNotesInfoText = (TextView) findViewById(R.id.tv_new_rules_porra_criteria_notes_info_2);
        String criteriaNotesInfoTextStr = getString(R.string.new_rules_porra_criteria_notes_info_2);
        criteriaNotesInfoText.setText(String.format(criteriaNotesInfoTextStr, numCriteria));

        this.levelButtonImage = (ImageView) findViewById(R.id.tvLevelButton);
        this.leagueButtonImage = (ImageView) findViewById(R.id.imLeagueButton);


        this.spinningBox = (GifView) findViewById(R.id.gifLocalBox);
        this.spinningBox.setGifImageDrawableId(R.drawable.spinning_orange_box);
        // The spinning box animation starts here regardless of which layout is shown.
        this.spinningBox.startAnimation(this);

        this.tokensConsumptionLayout = (LinearLayout) findViewById(R.id.lyTokensConsumption);

        this.preIntroText = (TextView) findViewById(R.id.tv_new_rules_porra_pre_intro);
        this.premiumFiltersText = (TextView) findViewById(R.id.tv_new_rules_porra_pre_premium_filters);
        this.tipsterLastText = (TextView) findViewById(R.id.tv_tipster_last);

        this.criteriaImage = (ImageView) findViewById(R.id.imCriteria);
        this.finalScoreImage = (ImageView) findViewById(R.id.imFinalScore);

        this.criteriaImage.setOnClickListener(this);
        this.finalScoreImage.setOnClickListener(this);

        this.likesRulesImage = (ImageView) findViewById(R.id.imLikesRules);
        this.spamRulesImage = (ImageView) findViewById(R.id.imSpamRules);

        this.likesRulesImage.setOnClickListener(this);
        this.spamRulesImage.setOnClickListener(this);

        this.startedLayout = (LinearLayout) findViewById(R.id.lyStartedPorra);
        this.notStartedLayout = (LinearLayout) findViewById(R.id.lyNotStartedPorra);
        // Both start hidden so that showStartedState can reveal exactly one of them.
        this.startedLayout.setVisibility(View.GONE);
        this.notStartedLayout.setVisibility(View.GONE);

        this.newUserIntroLayout = (RelativeLayout) findViewById(R.id.rlNewUserIntro);


        Intent intent = this.getIntent();
        this.isStarted = intent.getBooleanExtra("started", true);
        this.isPostMortem = intent.getBooleanExtra("started2", false);
        // Only the presence of the extra is checked, not its value.
        this.hasUser = intent.hasExtra("user");
        if (!this.hasUser) {
            // Without a user extra, OK unlocks at once and onResume never starts the countdown.
            this.enableOkButton();
        }

        // Applied before showStartedState. The started path keeps this font on the rules texts,
        // while the not-started path also runs applyPreTypeface.
        this.applyRulesTypeface();
        this.showStartedState();
        this.titleText.setVisibility(View.GONE);
        this.sizeWindow();
        // First call, so the first prize is posted without delay.
        schedulePrizeAnimation();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the self-reposting prize loop; without this, the runnable would keep firing on the
        // main looper after the activity is gone.
        this.releaseHandler();
    }
    /**
     * The only place that queues prizeRunnable. onCreate calls it once and each run calls it
     * again, forming a loop spaced 500 ms apart.
     */
    private void schedulePrizeAnimation() {
        if (firstPrizeStep) {
            firstPrizeStep = false;
            handler7.post(prizeRunnable);
        } else {
            handler7.postDelayed(prizeRunnable, 500);
        }
    }

    /**
     * Trace from the start: calls 1 and 2 bring cycleTicks to 2, so levelIndex becomes 1 and the
     * level 2 drawable shows. After four more pairs of calls, levelIndex wraps from 4 to 0 and the
     * level 1 drawable shows again.
     */
    private void cycleLevelButton() {
        cycleTicks++;

        // Change to next level every second tick
        if (cycleTicks >= 2) {

            levelIndex = (levelIndex + 1) % 5;
            cycleTicks = 0;

            int resId;
            switch (levelIndex) {
                // default shares case 0 so that resId is definitely assigned for the compiler; the
                // modulo keeps levelIndex within 0 to 4.
                default:
                case 0:
                    resId = R.drawable.button_style_from_level_1;
                    break;
                case 1:
                    resId = R.drawable.button_style_from_level_2;
                    break;
                case 2:
                    resId = R.drawable.button_style_from_level_3;
                    break;
                case 3:
                    resId = R.drawable.button_style_from_level_4;
                    break;
                case 4:
                    resId = R.drawable.button_style_from_level_5;
                    break;
            }

            levelButtonImage.setImageResource(resId);
        }
    }

    /**
     * Reapplies the system UI flags on every resume and, when the launch came with a user, starts
     * the OK countdown once.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.hideSystemUi();
        if (!this.timerStarted && this.hasUser)
        {
            this.timerStarted = true;
            new CountDownTimer(NewUserPorraActivity.countdownMillis, 500)
            {
                public void onFinish()
                {
                    NewUserPorraActivity.this.enableOkButton();
                }

                public void onTick(long millisUntilFinished)
                {
                    // Shows the seconds left, rounded up. For example, 9499 ms left gives 9.499
                    // and shows 10, and 8999 ms shows 9. onFinish then replaces the last digit
                    // with an empty label.
                    NewUserPorraActivity.this.okButtonText.setText(Integer.toString((int) Math.ceil((double) (((float) millisUntilFinished) / 1000.0f))));
                }
            }.start();
        }
    }

    public void hideSystemUi()
    {
        // Sets the decor view's system UI visibility flags to a fixed value. Because onResume
        // calls it, the flags are reapplied each time the activity returns to the foreground,
        // including after the activities opened from onClick.
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }


    private void openPorraPoints()
    {
        Intent intent = new Intent(this, GlobalPorraPointsActivity.class);
        intent.putExtra("info", "porras");
        this.startActivity(intent);
    }

    /**
     * Removes pending runs before dropping the references. After this, schedulePrizeAnimation must
     * not be called, because handler7 is null.
     */
    private void releaseHandler()
    {
        if (handler7 != null)
        {
            handler7.removeCallbacks(prizeRunnable);
        }
        handler7 = null;

        prizeRunnable = null;
    }

    /**
     * Unlocks OK for both onClick and onBackPressed, clears the countdown digits and swaps in the
     * unlocked background. Repeated calls leave the same state.
     */
    private void enableOkButton()
    {
        this.okEnabled = true;
        this.okButtonText.setText("");
        this.okButton.setBackgroundResource(R.drawable.button_style_login_play);
    }

    private void openStatsPrizes()
    {
        this.startActivity(new Intent(this, StatsPrizesActivity.class));
    }

    private void openTipster()
    {
        this.startActivity(new Intent(this, TipsterActivity.class));
    }

    private void openFollowerTokensHistoric()
    {
        this.startActivity(new Intent(this, FollowerTokensHistoricActivity.class));
    }

    private void openTokensInfo()
    {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("followerTokens", true);
        this.startActivity(intent);
    }


    /**
     * Loads the font asset and applies it to the objective text, the subtitle and the four
     * numbered criteria texts; the two bis criteria texts keep their layout font. Any exception is
     * only logged, and views set before the failure keep the new font.
     */
    private void applyRulesTypeface()
    {
        try
        {
            Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            this.objectiveText.setTypeface(myFont);
            this.subtitle2Text.setTypeface(myFont);
            this.criteriaPoint1Text.setTypeface(myFont);
            this.criteriaPoint2Text.setTypeface(myFont);
            this.criteriaPoint3Text.setTypeface(myFont);
            this.criteriaPoint4Text.setTypeface(myFont);
        }
        catch (Exception e)
        {
            android.util.Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Applies the same font to the two texts used only in the not-started layout; failures are
     * logged the same way.
     */
    private void applyPreTypeface()
    {
        try
        {
            Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");
            this.preIntroText.setTypeface(myFont);
            this.premiumFiltersText.setTypeface(myFont);
        }
        catch (Exception e)
        {
            android.util.Log.e("Typeface", "Exc. caught");
        }
    }

    /**
     * Reveals exactly one of the two content layouts and fills it. It relies on onCreate having
     * hidden both layouts first.
     */
    private void showStartedState()
    {
        if (this.isStarted)
        {
            this.startedLayout.setVisibility(View.VISIBLE);
            this.setupRulesText();
        }
        else
        {
            this.notStartedLayout.setVisibility(View.VISIBLE);
            this.applyPreTypeface();
            this.setupPreSection();
        }
    }


    /**
     * Fills the not-started layout: a title built through SpanHelper; an intro text, title image
     * and tokens section chosen by isPostMortem; and a three-part colored filters text.
     */
    private void setupPreSection()
    {
        ArrayList<SpanHelper.StyledSegment> segs = new ArrayList<>();

        if (this.isPostMortem)
            segs.add(new SpanHelper.StyledSegment(getString(R.string.tipster_post_mortem), R.color.orange, "fonts/Dimbo-Regular.ttf"));
        else
            segs.add(new SpanHelper.StyledSegment(getString(R.string.new_rules_porra_pre_title), R.color.orange, "fonts/Dimbo-Regular.ttf"));
        SpanHelper.setBoldStyledText(this, this.objectiveText, null, segs);
        // The title image block is shown in both variants; only its drawable differs.
        this.titleImageLayout.setVisibility(View.VISIBLE);

        if (this.isPostMortem)
        {
            this.preIntroText.setText(R.string.tipster_post_mortem_info);
            // Each branch sets the tokens section's visibility explicitly, so the result does not
            // depend on its default in the layout.
            this.tokensConsumptionLayout.setVisibility(View.GONE);
            this.tipsterTitleImage.setImageResource(R.drawable.button_style_post_mortem);
        }
        else
        {
            this.preIntroText.setText(R.string.new_rules_porra_pre_intro_1);
            this.tokensConsumptionLayout.setVisibility(View.VISIBLE);
            this.tipsterTitleImage.setImageResource(R.drawable.button_style_tipster_radar);
        }

        // The pieces alternate purple, orange, purple. The first two get a trailing space so the
        // words stay apart when appended.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        SpannableString spanS1 = SpanHelper.createColoredText(this, getString(R.string.new_rules_porra_pre_scores_text_1) + " ", R.color.purple);
        SpannableString spanS2 = SpanHelper.createColoredText(this, getString(R.string.new_rules_porra_pre_scores_text_2) + " ", R.color.orange);
        SpannableString spanS3 = SpanHelper.createColoredText(this, getString(R.string.new_rules_porra_pre_scores_text_3), R.color.purple);
        sb.append(spanS1);
        sb.append(spanS2);
        sb.append(spanS3);
        this.premiumFiltersText.setText(sb);

        // Image getter is built but never applied to any text
        new Html.ImageGetter()
        {
            @Override
            public Drawable getDrawable(String source)
            {
                Drawable d = getApplicationContext().getResources().getDrawable(R.drawable.button_style_unblock_chat);
                if (d != null)
                {
                    d.setBounds(0, 0, (int) (tipsterLastText.getLineHeight() * 1.4f), (int) (tipsterLastText.getLineHeight() * 1.4f));
                }
                return d;
            }
        };
    }

    /**
     * Fills the started layout's texts with span-colored text: the title in orange, and each rule
     * line as fragments alternating purple and orange, starting with purple. Each span covers its
     * whole fragment, including the trailing space.
     */
    private void setupRulesText()
    {
        SpannableStringBuilder sb1 = new SpannableStringBuilder();
        SpannableStringBuilder sb2 = new SpannableStringBuilder();

        SpannableString ss = new SpannableString(getString(R.string.new_rules_porra_title));
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, ss.length(), 0);
        sb1.append(ss);
        this.objectiveText.setText(sb1);


        SpannableString spanS1 = new SpannableString(getString(R.string.new_rules_porra_subtitle_2_1) + " ");
        SpannableString spanS2 = new SpannableString(getString(R.string.new_rules_porra_subtitle_2_2) + " ");
        SpannableString spanS3 = new SpannableString(getString(R.string.new_rules_porra_subtitle_2_3) + " ");
        SpannableString spanS4 = new SpannableString(getString(R.string.new_rules_porra_subtitle_2_4) + " ");
        SpannableString spanS5 = new SpannableString(getString(R.string.new_rules_porra_subtitle_2_5) + " ");
        spanS1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS1.length(), 0);
        spanS2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS2.length(), 0);
        spanS3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS3.length(), 0);
        spanS4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS4.length(), 0);
        spanS5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS5.length(), 0);
        sb2.append(spanS1);
        sb2.append(spanS2);
        sb2.append(spanS3);
        sb2.append(spanS4);
        sb2.append(spanS5);
        this.subtitle2Text.setText(sb2);

        SpannableStringBuilder sb5 = new SpannableStringBuilder();
        SpannableString spanS11 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_1_1) + " ");
        SpannableString spanS12 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_1_2) + " ");
        spanS11.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS11.length(), 0);
        spanS12.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS12.length(), 0);
        sb5.append(spanS11);
        sb5.append(spanS12);
        this.criteriaPoint1Text.setText(sb5);

        SpannableStringBuilder sb6 = new SpannableStringBuilder();
        SpannableString spanS21 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_1) + " ");
        SpannableString spanS22 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_2) + " ");
        spanS21.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS21.length(), 0);
        spanS22.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS22.length(), 0);
        sb6.append(spanS21);
        sb6.append(spanS22);
        this.criteriaPoint2Text.setText(sb6);

        SpannableStringBuilder sb7 = new SpannableStringBuilder();
        SpannableString spanS31 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_1_bis) + " ");
        SpannableString spanS32 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_2_bis) + " ");
        SpannableString spanS33 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_3_bis) + " ");
        SpannableString spanS34 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_4_bis) + " ");
        spanS31.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS31.length(), 0);
        spanS32.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS32.length(), 0);
        spanS33.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS33.length(), 0);
        spanS34.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS34.length(), 0);
        sb7.append(spanS31);
        sb7.append(spanS32);
        sb7.append(spanS33);
        sb7.append(spanS34);
        this.criteriaPoint2BisText.setText(sb7);

        SpannableStringBuilder sb8 = new SpannableStringBuilder();
        SpannableString spanS41 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_1_bis_2) + " ");
        SpannableString spanS42 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_2_bis_2) + " ");
        SpannableString spanS43 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_3_bis_2) + " ");
        SpannableString spanS44 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_2_4_bis_2) + " ");
        spanS41.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS41.length(), 0);
        spanS42.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS42.length(), 0);
        spanS43.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS43.length(), 0);
        spanS44.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS44.length(), 0);
        sb8.append(spanS41);
        sb8.append(spanS42);
        sb8.append(spanS43);
        sb8.append(spanS44);
        this.criteriaPoint2Bis2Text.setText(sb8);

        SpannableStringBuilder sb9 = new SpannableStringBuilder();
        SpannableString spanS51 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_1) + " ");
        SpannableString spanS52 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_2) + " ");
        SpannableString spanS53 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_3) + " ");
        // The last two fragments of point 3 get no trailing space, so they are joined to each
        // other without a gap; any spacing there must come from the strings themselves.
        SpannableString spanS54 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_4));
        SpannableString spanS55 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_3_5));
        spanS51.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS51.length(), 0);
        spanS52.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS52.length(), 0);
        spanS53.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS53.length(), 0);
        spanS54.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS54.length(), 0);
        spanS55.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS55.length(), 0);
        sb9.append(spanS51);
        sb9.append(spanS52);
        sb9.append(spanS53);
        sb9.append(spanS54);
        sb9.append(spanS55);
        this.criteriaPoint3Text.setText(sb9);

        SpannableStringBuilder sb10 = new SpannableStringBuilder();
        SpannableString spanS61 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_1) + " ");
        SpannableString spanS62 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_2) + " ");
        SpannableString spanS63 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_3) + " ");
        // Same as point 3: the last two fragments of point 4 are appended without a separating
        // space.
        SpannableString spanS64 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_4));
        SpannableString spanS65 = new SpannableString(getString(R.string.new_rules_porra_criteria_1_point_4_5));
        spanS61.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS61.length(), 0);
        spanS62.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS62.length(), 0);
        spanS63.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS63.length(), 0);
        spanS64.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spanS64.length(), 0);
        spanS65.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spanS65.length(), 0);
        sb10.append(spanS61);
        sb10.append(spanS62);
        sb10.append(spanS63);
        sb10.append(spanS64);
        sb10.append(spanS65);
        this.criteriaPoint4Text.setText(sb10);
    }

    /**
     * Makes the window as wide as the display and as tall as newUserIntroLayout's layout params
     * say. A MATCH_PARENT or WRAP_CONTENT height passes straight through to Window.setLayout,
     * which accepts those constants.
     */
    private void sizeWindow()
    {

        ViewGroup.LayoutParams layParW = this.newUserIntroLayout.getLayoutParams();

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        this.getWindow().setLayout(width, layParW.height);
    }

    /**
     * Starts another instance of this activity on top, without finishing this one. Its intent has
     * no "user" extra, so the new instance unlocks OK at once and skips the countdown, and
     * "started" set to true selects the rules layout.
     */
    private void restartWithStarted()
    {
        Intent intent = new Intent(this, NewUserPorraActivity.class);
        intent.putExtra("info", true);
        intent.putExtra("started", true);
        this.startActivity(intent);
    }
}
