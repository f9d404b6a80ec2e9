/*
 * Shows a single info popup, choosing which panel to reveal (ranking, prize, follower tokens,
 * followers, duel list, Elo points or a plain grada image) from boolean intent extras read in
 * onCreate. Each show method toggles layout visibility and then fills its TextViews with colored
 * SpannableStrings, some with inline icons. Whether onBackPressed actually finishes depends on
 * three things: canExit, the new-user countdown started in onResume, and a static back-press
 * budget. In the non-Elo duel panel, scheduleCycle and two Handlers run a self-repeating timer
 * that starts a short blink sequence every 10 seconds, and releaseHandlers stops it in onDestroy.
 */
package com.zalbetec.activities.popup.faq;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.text.SpanHelper;
import app.util.BitmapUtils;
import app.util.SoundPlayer;

import com.zalbetec.R;
import com.zalbetec.activities.popup.GlobalPorraPointsActivity;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;
import com.zalbetec.activities.popup.info.OtherCurrencyActivity;
import com.zalbetec.utilities.customlayouts.GifView;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener itself, so one onClick serves the OK buttons, backdrop, content
 * area, ranking text and other-currency button, telling them apart by view id.
 */
public class InfoActivity extends ImmersiveAppActivity implements View.OnClickListener {

	private RelativeLayout okButton;
	private RelativeLayout infoLayout;
	private RelativeLayout infoContentLayout;
	private RelativeLayout infosContainer;
	private RelativeLayout okInfosButton;
	private LinearLayout infosLayout;
	private RelativeLayout duelListLayout;
	private RelativeLayout rankingLayout;
	private RelativeLayout tokensLayout;
	private RelativeLayout followersLayout;
	private RelativeLayout prizeLayout;
	private RelativeLayout otherCurrencyButton;
	private TextView winnerPopupText;
	private TextView strategoalInfoLine1;
	private TextView strategoalInfoLine2;
	private TextView strategoalInfoLine3;
	private TextView strategoalInfoLine4;
	private TextView duelPointsCalculate1;
	private TextView duelPointsCalculate2;
	private TextView duelPointsCalculate21;
	private TextView duelPointsCalculate22;
	private TextView duelPointsCalculate23;
	private TextView duelPointsCalculate24;
	private TextView duelPointsCalculate3;
	private TextView duelPointsCalculate4;
	private TextView rankingInfoText;
	private TextView rankingInfoTextTwo;
	private TextView freeText;
	private TextView prizePopupMainText;
	private TextView prizePopupConclusionText;

	private LinearLayout timeLeftLayout;
	private LinearLayout eloLayout;

	private TextView okButtonText;
	private ImageView goalImage;
	private ImageView tokensImage;
	private ImageView backgroundImage;

	/**
	 * When true, the last branch of onBackPressed finishes the activity. onCreate sets it false
	 * for new users and for the prize panel, and resetOkButton sets it back to true.
	 */
	private boolean canExit = true;
	/**
	 * Read from the "newUser" extra and forced true by the prize panel; it decides whether
	 * onResume runs the countdown.
	 */
	private boolean isNewUser;
	/**
	 * Guards onResume so the countdown is created once per instance, not again every time the
	 * activity returns to the foreground.
	 */
	private boolean countdownStarted = false;

	/**
	 * Countdown length in milliseconds; 10000 gives digits from 10 down to 1 on the OK button.
	 */
	private static int defaultCountdownMillis = 10000;
	private int countdownTotalMillis = defaultCountdownMillis;

	private boolean isEloMode = false;

	private boolean extraFlag = false;
	/**
	 * Set once the eight Elo TextViews are looked up and filled, so showEloLayout does that work
	 * only once.
	 */
	private boolean duelPointsLoaded = false;

	/**
	 * Static, so the count is shared by every instance of this activity in the process and is not
	 * reset by onCreate. Each back press that reaches the last branch of onBackPressed lowers it,
	 * and at zero the activity finishes even when canExit is false.
	 */
	private static int backPressesLeft = 10;

	// para la animación
	private Handler cycleHandler = new Handler();
	/**
	 * Both handlers are created when the activity is constructed on the main thread, so their
	 * runnables run on the UI thread.
	 */
	private Handler blinkHandler = new Handler();

	/**
	 * Each run first calls scheduleCycle, which re-posts this runnable 10 seconds later, and then
	 * starts one blink sequence.
	 */
	private Runnable cycleRunnable = new Runnable() {
		@Override
		public void run() {
			// Obtener la animación adecuada
			AnimationUtils.loadAnimation(InfoActivity.this, R.anim.giggle_grow_animation);

			scheduleCycle();

			// Configurar el Handler para el parpadeo
			blinkHandler.post(blinkRunnable);

		}
	};

	/**
	 * blinkCount counts completed on-off pairs in the current sequence.
	 */
	private int blinkCount = 0;
	/**
	 * Number of on-off pairs per sequence before the blink stops.
	 */
	private int maxBlinks = 2;
	/**
	 * Current blink phase, flipped on every run of blinkRunnable.
	 */
	private boolean blinkOn = false;

	/**
	 * Starting from blinkCount 0 and blinkOn false, the runs go: on (next run in 200 ms), off with
	 * count 1 (next in 300 ms), on (200 ms), then off with count 2, which stops. One sequence is
	 * therefore four runs over about 700 ms and always ends with blinkOn false.
	 */
	private Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {

			// Cuenta cuántas veces se ha completado un ciclo de parpadeo (encendido y apagado).
			if (blinkOn)
				blinkCount++;

			// Alternar el estado del parpadeo
			blinkOn = !blinkOn;

			// El bloque if asegura que se repita el parpadeo un número exacto de veces
			if (blinkCount < maxBlinks) {
				if (blinkOn) { // finalizacion del parpadeo
					blinkHandler.postDelayed(blinkRunnable, 200);
				} else { // tiempo de apagado entre parpadeos
					blinkHandler.postDelayed(blinkRunnable, 300);
				}
			} else {
				// Resetting here lets the next cycle start a fresh sequence of maxBlinks pairs;
				// blinkOn is already false at this point.
				blinkCount = 0;
			}
		}
	};
	// para la animación


	private boolean firstCycle = true;  // Bandera para verificar si es el primer ciclo

	/**
	 * Drives the repeat loop together with cycleRunnable. The first call posts immediately, and
	 * every later call, made from cycleRunnable itself, posts with a 10-second delay, so the cycle
	 * repeats until releaseHandlers removes it.
	 */
	private void scheduleCycle() {
		// Si es el primer ciclo, no retrasar
		if (firstCycle) {
			firstCycle = false; // Cambiar la bandera para que no se ejecute más como primer ciclo
			cycleHandler.post(cycleRunnable); // Ejecutar el ciclo sin retraso
		} else {
			// Si ya se ha ejecutado al menos una vez, agregar el retraso normal de 10 segundos
			cycleHandler.postDelayed(cycleRunnable, 10000);
		}
	}


	/**
	 * Opens the points popup and tells it through the "info" extra which explanation to show:
	 * "duel" when isDuel is true, otherwise "porras". Here only the ranking text click calls it,
	 * with false.
	 */
	private void openPorraPoints(boolean isDuel) {
		Intent popupIntent = new Intent(this, GlobalPorraPointsActivity.class);
		if (isDuel) {
			popupIntent.putExtra("info", "duel");
		} else {
			popupIntent.putExtra("info", "porras");
		}
		startActivity(popupIntent);
	}

	/**
	 * Puts the OK button into its exit state: clears the countdown digits, restores the play-style
	 * background and lets back finish. Called when the countdown ends and for returning users in
	 * the duel branch.
	 */
	private void resetOkButton() {
		canExit = true;
		this.okButtonText.setText("");
		okButton.setBackgroundResource(R.drawable.button_style_login_play);
	}

	/**
	 * Shows the Elo explanation inside the infos overlay with the time-left row hidden. The eight
	 * TextViews must be looked up before fillDuelPointsCalculate, which dereferences all of them.
	 */
	private void showEloLayout() {
		this.infosLayout.setVisibility(View.VISIBLE);
		timeLeftLayout.setVisibility(View.GONE);
		eloLayout.setVisibility(View.VISIBLE);

		// The guard keeps the lookups and span building to one time per instance, even if
		// showEloLayout is called again.
		if (!duelPointsLoaded) {
			this.duelPointsCalculate1 = findViewById(R.id.tv_info_duel_points_calculate_1);
			this.duelPointsCalculate2 = findViewById(R.id.tv_info_duel_points_calculate_2);
			this.duelPointsCalculate21 = findViewById(R.id.tv_info_duel_points_calculate_2_1);
			this.duelPointsCalculate22 = findViewById(R.id.tv_info_duel_points_calculate_2_2);
			this.duelPointsCalculate23 = findViewById(R.id.tv_info_duel_points_calculate_2_3);
			this.duelPointsCalculate24 = findViewById(R.id.tv_info_duel_points_calculate_2_4);
			this.duelPointsCalculate3 = findViewById(R.id.tv_info_duel_points_calculate_3);
			this.duelPointsCalculate4 = findViewById(R.id.tv_info_duel_points_calculate_4);

			fillDuelPointsCalculate();
			this.duelPointsLoaded = true;
		}
	}

	/**
	 * Shows the follower-tokens panel with the card background and starts the spinning box GIF,
	 * passing this activity to startGif.
	 */
	private void showTokensGif() {
		this.tokensImage.setVisibility(View.VISIBLE);
		backgroundImage.setBackgroundResource(R.drawable.ic_ficha_bg);
		tokensLayout.setVisibility(View.VISIBLE);
		GifView gifView1 = findViewById(R.id.gifBox);
		gifView1.setGifImageDrawableId(R.drawable.spinning_orange_box);
		gifView1.startGif(this);
	}

	/**
	 * Builds the followers prompt as purple text followed by a large inline icon, and makes the
	 * whole text open NewUserPorraActivity.
	 */
	private void showFollowersPrompt() {
		backgroundImage.setBackgroundResource(R.drawable.ic_ficha_bg);
		followersLayout.setVisibility(View.VISIBLE);
		TextView followersQuery = findViewById(R.id.tv_followers_click);

		ArrayList<TextView> followersLayoutText = new ArrayList<>();
		followersLayoutText.add(followersQuery);
		// The font goes through the list helper, which logs a font loading failure and leaves the
		// default typeface.
		applyTypefaceToList(followersLayoutText);

		SpannableStringBuilder builderFollowers = new SpannableStringBuilder();
		SpannableString followersQuery_2_1 = new SpannableString(getString(R.string.follow_help_4) + " ");
		SpannableString followersQueryFacebookIcon = SpanHelper.createLargeImageSpan(
				ContextCompat.getDrawable(this,
						R.drawable.button_style_why_fb),
				followersQuery);

		// The color covers the whole first segment, including the trailing space that separates
		// the text from the icon.
		followersQuery_2_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0,
				followersQuery_2_1.length(), 0);

		builderFollowers.append(followersQuery_2_1);
		builderFollowers.append(followersQueryFacebookIcon);

		followersQuery.setText(builderFollowers);

		// The launch uses the application context and sends both the "info" and "started" extras
		// as true.
		followersQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent popupIntent = new Intent(getApplicationContext(), NewUserPorraActivity.class);
				popupIntent.putExtra("info", true);
				popupIntent.putExtra("started", true);
				startActivity(popupIntent);
			}
		});
	}

	/**
	 * Removes any pending cycle and blink posts so neither runnable fires after the activity is
	 * destroyed, then drops the references. It also works when the cycle was never started,
	 * because removeCallbacks on a runnable that was never posted does nothing.
	 */
	private void releaseHandlers() {
		// Cancelar Handlers si están en uso
		if (cycleHandler != null) {
			cycleHandler.removeCallbacks(cycleRunnable);
		}

		if (blinkHandler != null) {
			blinkHandler.removeCallbacks(blinkRunnable);
		}

		cycleHandler = null;
		cycleRunnable = null;

		blinkHandler = null;
		blinkRunnable = null;
	}

	/**
	 * Binds views and hides every panel, then picks exactly one panel in the order ranking, prize,
	 * followerTokens, followers, duel; the first true extra wins. Because "duel" defaults to true,
	 * the final grada-only branch is reached only when the intent explicitly sets duel to false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		this.okButton = (RelativeLayout) findViewById(R.id.btnOk);
		this.okButton.setOnClickListener(this);
		this.infoLayout = (RelativeLayout) findViewById(R.id.rlInfo);
		this.infosContainer = (RelativeLayout) findViewById(R.id.rlInfos);
		this.infosContainer.setVisibility(View.VISIBLE);
		this.infoContentLayout = (RelativeLayout) findViewById(R.id.rlInfoContent);
		this.okButtonText = (TextView) findViewById(R.id.tvBtnOk);
		this.tokensImage = findViewById(R.id.imTokens);
		this.tokensImage.setVisibility(View.GONE);
		duelListLayout = (RelativeLayout) findViewById(R.id.rlInfoDuelList);
		rankingLayout = (RelativeLayout) findViewById(R.id.rlInfoRanking);
		prizeLayout = (RelativeLayout) findViewById(R.id.rlInfoPrize);
		followersLayout = (RelativeLayout) findViewById(R.id.rlInfoFollowers);
		tokensLayout = (RelativeLayout) findViewById(R.id.rlInfoTokens);
		followersLayout.setVisibility(View.GONE);
		duelListLayout.setVisibility(View.GONE);
		rankingLayout.setVisibility(View.GONE);
		prizeLayout.setVisibility(View.GONE);
		tokensLayout.setVisibility(View.GONE);
		this.goalImage = findViewById(R.id.imGoal);
		this.backgroundImage = findViewById(R.id.imBackground);
		// The backdrop closes the popup through onBackPressed. The content area gets its own
		// listener so touches inside it are consumed and not passed on to the backdrop.
		this.infoLayout.setOnClickListener(this);
		this.infoContentLayout.setOnClickListener(this);
		this.otherCurrencyButton = findViewById(R.id.rlBtnOtherCurrency);
		this.otherCurrencyButton.setOnClickListener(this);

		Intent intent = this.getIntent();

		canExit = true;
		// Defaults to false, so without the extra the popup is treated as a returning user and no
		// countdown runs.
		isNewUser = intent.getBooleanExtra("newUser", false);

		// Display information popups, confirm button changes in seconds
		this.infosLayout = (LinearLayout) findViewById(R.id.lyInfos);
		this.okInfosButton = (RelativeLayout) findViewById(R.id.btnOkInfos);
		this.okInfosButton.setOnClickListener(this);
		this.infosLayout.setVisibility(View.GONE);
		this.timeLeftLayout = (LinearLayout) findViewById(R.id.lyTimeLeft);
		this.timeLeftLayout.setVisibility(View.GONE);

		this.eloLayout = (LinearLayout) findViewById(R.id.lyElo);
		this.eloLayout.setVisibility(View.GONE);

		// Ranking Layout
		this.rankingInfoText = findViewById(R.id.tv_ranking_info_1_1);

		// Ranking sets the shared card background before its panel is shown.
		if (intent.getBooleanExtra("ranking", false)) {
			backgroundImage.setBackgroundResource(R.drawable.ic_ficha_bg);
			this.showRankingLayout();
		} else if (intent.getBooleanExtra("prize", false)) {
			// The prize branch must find its three TextViews and set their font before
			// showPrizeLayout fills them. It then forces the new-user countdown and blocks exit
			// until that countdown resets the OK button.
			this.showGradaImage();
			freeText = (TextView) findViewById(R.id.tvFree);
			prizePopupMainText = (TextView) findViewById(R.id.tvPrizePopupMain);
			prizePopupConclusionText = (TextView) findViewById(R.id.tvPrizePopupConclusion);
			applyPrizeTypeface();
			this.showPrizeLayout();
			isNewUser = true;
			canExit = false;
		} else if (intent.getBooleanExtra("followerTokens", false)) {
			this.showTokensGif();
		} else if (intent.getBooleanExtra("followers", false)) {
			this.showFollowersPrompt();
		} else if (intent.getBooleanExtra("duel", true)) {
			// Elo mode hides the normal info container and content and shows only the overlay.
			// Otherwise the duel list is filled and the blink cycle is started.
			this.isEloMode = intent.getBooleanExtra("elo", false);

			if (isEloMode) {
				this.showEloLayout();
				this.infosContainer.setVisibility(View.GONE);
				this.infoContentLayout.setVisibility(View.GONE);
			} else {
				backgroundImage.setBackgroundResource(R.drawable.ic_ficha_bg);
				this.strategoalInfoLine1 = findViewById(R.id.tv_strategoal_list_info_1_1);
				this.strategoalInfoLine2 = findViewById(R.id.tv_strategoal_list_info_2);
				this.strategoalInfoLine3 = findViewById(R.id.tv_strategoal_list_info_3);
				this.strategoalInfoLine4 = findViewById(R.id.tv_strategoal_list_info_4);

				applyStrategoalTypeface();

				this.showStrategoalLayout();
				// First call to scheduleCycle, so the initial blink runs without delay.
				this.scheduleCycle();
			}

			Log.e("First", "ShowCountDown: " + this.isNewUser);
			// Returning users can leave right away. New users get canExit false here, and onResume
			// starts the countdown that later calls resetOkButton.
			if (!isNewUser) {
				resetOkButton();
			} else {
				// when new user, always set these to false so user does not exit between pages
				canExit = false;
			}

		} else {
			// Reached only when duel is explicitly false and no other panel extra is set, so only
			// the grada image is shown.
			this.showGradaImage();
		}

		// Runs after the panel is chosen and sizes the window from infoLayout's layout params.
		resizeWindow();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Handlers are released after super.onDestroy, so pending cycle and blink posts are
		// cancelled together with the activity.
		releaseHandlers();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-applied on every resume, since the system UI flags can be cleared while the activity
		// is away.
		hideSystemUi();

		Log.e("First", "ShowCountDown: " + this.isNewUser);
		// The countdown starts only for new users and only on the first resume. It ticks every 500
		// ms over countdownTotalMillis and calls resetOkButton at the end, which sets canExit
		// true.
		if (!countdownStarted && this.isNewUser) {
			countdownStarted = true;
			okButton.setBackgroundResource(R.drawable.button_style_circle_blue);
			new CountDownTimer(countdownTotalMillis, 500) {
				public void onTick(long millisUntilFinished) {
					// Shows whole seconds rounded up: 9500 ms shows 10, 9000 ms shows 9 and 499 ms
					// shows 1, so 0 is never shown before onFinish clears the text.
					okButtonText.setText(Integer.toString((int) Math.ceil(millisUntilFinished / 1000f)));
				}

				public void onFinish() {
					resetOkButton();
				}

			}.start();
		}
	}

	// Function to hide system UI (status and navigation bars)
	public void hideSystemUi() {
		// Combines the layout flags (stable, hide-navigation, fullscreen) that let content draw
		// under the bars with the flags that hide both bars. Immersive sticky lets a swipe reveal
		// the bars only temporarily.
		View root = getWindow().getDecorView();
		root.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	public void onBackPressed() {
		// Order matters: Elo mode always finishes, and otherwise an open infos overlay is closed
		// first. In the last branch the decrement runs before canExit is checked, so every press
		// there uses up the static budget even when exit is allowed. With the budget at 10 and
		// canExit false, the tenth such press finishes.
		if (isEloMode) {
			super.onBackPressed();
		} else if (this.infosLayout.getVisibility() == View.VISIBLE) {
			this.infosLayout.setVisibility(View.GONE);
		} else if (--backPressesLeft <= 0 || this.canExit) {
			super.onBackPressed();
		}
	}

	/**
	 * Builds the four duel-list lines, so strategoalInfoLine1 to 4 must already be found. Lines
	 * two and three have orange titles and purple text, while lines one and four put large icons
	 * between purple segments. Each segment followed by another gets a trailing space.
	 */
	private void fillStrategoalInfo() {
		SpannableStringBuilder builderInfoLine1 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine2 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine3 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine4 = new SpannableStringBuilder();

		SpannableString spInfoLine1 = new SpannableString(getString(R.string.strategoal_list_info_new_1_1) + " ");

		SpannableString spInfoLine1Duels =
				SpanHelper.createLargeImageSpan(ContextCompat.getDrawable(this, R.drawable.btn_duel_points_circle), strategoalInfoLine1);
		SpannableString spInfoLine1_2 = new SpannableString(getString(R.string.strategoal_list_info_new_1_2));

		spInfoLine1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine1.length(),
				0);
		spInfoLine1_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine1_2.length(),
				0);

		builderInfoLine1.append(spInfoLine1);
		builderInfoLine1.append(spInfoLine1Duels);
		builderInfoLine1.append(spInfoLine1_2);

		strategoalInfoLine1.setText(builderInfoLine1);

		SpannableString spInfoLine2 = new SpannableString(getString(R.string.strategoal_list_info_new_purchases_1_title) + " ");
		SpannableString spInfoLine2_2 = new SpannableString(getString(R.string.strategoal_list_info_new_purchases_1_text));

		spInfoLine2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spInfoLine2.length(),
				0);
		spInfoLine2_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine2_2.length(),
				0);

		builderInfoLine2.append(spInfoLine2);
		builderInfoLine2.append(spInfoLine2_2);

		strategoalInfoLine2.setText(builderInfoLine2);

		SpannableString spInfoLine3 = new SpannableString(getString(R.string.strategoal_list_info_new_purchases_2_title) + " ");
		SpannableString spInfoLine3_2 = new SpannableString(getString(R.string.strategoal_list_info_new_purchases_2_text));

		spInfoLine3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spInfoLine3.length(),
				0);
		spInfoLine3_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine3_2.length(),
				0);

		builderInfoLine3.append(spInfoLine3);
		builderInfoLine3.append(spInfoLine3_2);

		strategoalInfoLine3.setText(builderInfoLine3);


		SpannableString spInfoLine4 = new SpannableString(getString(R.string.strategoal_list_info_new_2_1) + " ");
		SpannableString spInfoLine4_2 = new SpannableString(getString(R.string.strategoal_list_info_new_2_2) + " ");
		SpannableString spInfoLine4_3 = new SpannableString(getString(R.string.strategoal_list_info_new_2_3) + " ");
		SpannableString spInfoLine4_4 = new SpannableString(getString(R.string.strategoal_list_info_new_2_4));

		// Line four alternates four purple text segments with three icons: text, random avatar,
		// text, ongoing duel, text, ended duel, text.
		SpannableString spInfoLine4RandomAvatar =
				SpanHelper.createLargeImageSpan(ContextCompat.getDrawable(this, R.drawable.btn_avatar_random), strategoalInfoLine4);

		SpannableString spInfoLine4DuelOngoing =
				SpanHelper.createLargeImageSpan(ContextCompat.getDrawable(this, R.drawable.btn_duel_ongoing), strategoalInfoLine4);

		SpannableString spInfoLine4DuelEnded =
				SpanHelper.createLargeImageSpan(ContextCompat.getDrawable(this, R.drawable.btn_duel_ended), strategoalInfoLine4);

		spInfoLine4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine4.length(), 0);
		spInfoLine4_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine4_2.length(),
				0);
		spInfoLine4_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine4_3.length(),
				0);
		spInfoLine4_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine4_4.length(),
				0);

		builderInfoLine4.append(spInfoLine4);
		builderInfoLine4.append(spInfoLine4RandomAvatar);
		builderInfoLine4.append(spInfoLine4_2);
		builderInfoLine4.append(spInfoLine4DuelOngoing);
		builderInfoLine4.append(spInfoLine4_3);
		builderInfoLine4.append(spInfoLine4DuelEnded);
		builderInfoLine4.append(spInfoLine4_4);

		strategoalInfoLine4.setText(builderInfoLine4);
	}

	/**
	 * Fills the eight Elo explanation lines after setting their font; all eight fields must be
	 * assigned first, as showEloLayout does. Lines one, three and four alternate purple and orange
	 * segments so the orange parts stand out, and lines two to 2_4 are single purple spans.
	 */
	private void fillDuelPointsCalculate() {
		this.applyDuelPointsTypeface();
		SpannableStringBuilder builderInfoLine1 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine2 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine2_1 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine2_2 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine2_3 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine2_4 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine3 = new SpannableStringBuilder();
		SpannableStringBuilder builderInfoLine4 = new SpannableStringBuilder();

		SpannableString spInfoLine1 = new SpannableString(getString(R.string.info_duel_points_calculate_1_1) + " ");
		SpannableString spInfoLine1_2 = new SpannableString(getString(R.string.info_duel_points_calculate_1_2) + " ");
		SpannableString spInfoLine1_3 = new SpannableString(getString(R.string.info_duel_points_calculate_1_3));

		spInfoLine1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine1.length(), 0);
		spInfoLine1_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spInfoLine1_2.length(), 0);
		spInfoLine1_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine1_3.length(),
				0);

		builderInfoLine1.append(spInfoLine1);
		builderInfoLine1.append(spInfoLine1_2);
		builderInfoLine1.append(spInfoLine1_3);

		duelPointsCalculate1.setText(builderInfoLine1);

		SpannableString spInfoLine2 = new SpannableString(getString(R.string.info_duel_points_calculate_2));
		spInfoLine2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine2.length(), 0);

		builderInfoLine2.append(spInfoLine2);

		duelPointsCalculate2.setText(builderInfoLine2);

		SpannableString spInfoLine2_1 = new SpannableString(getString(R.string.info_duel_points_calculate_2_1));
		spInfoLine2_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine2_1.length(),
				0);

		builderInfoLine2_1.append(spInfoLine2_1);

		duelPointsCalculate21.setText(builderInfoLine2_1);

		SpannableString spInfoLine2_2 = new SpannableString(getString(R.string.info_duel_points_calculate_2_2));
		spInfoLine2_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine2_2.length(),
				0);

		builderInfoLine2_2.append(spInfoLine2_2);

		duelPointsCalculate22.setText(builderInfoLine2_2);

		SpannableString spInfoLine2_3 = new SpannableString(getString(R.string.info_duel_points_calculate_2_3));
		spInfoLine2_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine2_3.length(),
				0);

		builderInfoLine2_3.append(spInfoLine2_3);

		duelPointsCalculate23.setText(builderInfoLine2_3);

		SpannableString spInfoLine2_4 = new SpannableString(getString(R.string.info_duel_points_calculate_2_4));
		spInfoLine2_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine2_4.length(),
				0);

		builderInfoLine2_4.append(spInfoLine2_4);

		duelPointsCalculate24.setText(builderInfoLine2_4);

		SpannableString spInfoLine3 = new SpannableString(getString(R.string.info_duel_points_calculate_3_1) + " ");
		SpannableString spInfoLine3_2 = new SpannableString(getString(R.string.info_duel_points_calculate_3_2) + " ");
		SpannableString spInfoLine3_3 = new SpannableString(getString(R.string.info_duel_points_calculate_3_3));

		spInfoLine3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine3.length(), 0);
		spInfoLine3_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spInfoLine3_2.length(),
				0);
		spInfoLine3_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine3_3.length(),
				0);

		builderInfoLine3.append(spInfoLine3);
		builderInfoLine3.append(spInfoLine3_2);
		builderInfoLine3.append(spInfoLine3_3);

		duelPointsCalculate3.setText(builderInfoLine3);

		SpannableString spInfoLine4 = new SpannableString(getString(R.string.info_duel_points_calculate_4_1) + " ");
		SpannableString spInfoLine4_2 = new SpannableString(getString(R.string.info_duel_points_calculate_4_2) + " ");
		SpannableString spInfoLine4_3 = new SpannableString(getString(R.string.info_duel_points_calculate_4_3) + " ");
		SpannableString spInfoLine4_4 = new SpannableString(getString(R.string.info_duel_points_calculate_4_4) + " ");
		SpannableString spInfoLine4_5 = new SpannableString(getString(R.string.info_duel_points_calculate_4_5));

		spInfoLine4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine4.length(), 0);
		spInfoLine4_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spInfoLine4_2.length(),
				0);
		spInfoLine4_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine4_3.length(),
				0);
		spInfoLine4_4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, spInfoLine4_4.length(),
				0);
		spInfoLine4_5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine4_5.length(),
				0);

		builderInfoLine4.append(spInfoLine4);
		builderInfoLine4.append(spInfoLine4_2);
		builderInfoLine4.append(spInfoLine4_3);
		builderInfoLine4.append(spInfoLine4_4);
		builderInfoLine4.append(spInfoLine4_5);

		duelPointsCalculate4.setText(builderInfoLine4);
	}

	/**
	 * Fills the prize main and conclusion texts in white with their middle part orange, then fills
	 * freeText through fillWinnerPopupText(false). The three TextViews must already be found,
	 * which onCreate does before showPrizeLayout.
	 */
	private void fillPrizePopupText() {
		SpannableStringBuilder prizePopupString = new SpannableStringBuilder();

		SpannableString prizePopupMain_1 = new SpannableString(getString(R.string.prize_popup_info_main_1) + " ");
		SpannableString prizePopupMain_2 = new SpannableString(getString(R.string.prize_popup_info_main_2));

		prizePopupMain_1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, prizePopupMain_1.length(), 0);
		prizePopupMain_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, prizePopupMain_2.length(), 0);

		prizePopupString.append(prizePopupMain_1);
		prizePopupString.append(prizePopupMain_2);

		prizePopupMainText.setText(prizePopupString);

		SpannableStringBuilder prizePopupConclusionString = new SpannableStringBuilder();

		SpannableString prizePopupConclusion_1 = new SpannableString(getString(R.string.prize_popup_info_conclusion_1) + " ");
		SpannableString prizePopupConclusion_2 = new SpannableString(getString(R.string.prize_popup_info_conclusion_2) + " ");
		SpannableString prizePopupConclusion_3 = new SpannableString(getString(R.string.prize_popup_info_conclusion_3));

		prizePopupConclusion_1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, prizePopupConclusion_1.length(), 0);
		prizePopupConclusion_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, prizePopupConclusion_2.length(), 0);
		prizePopupConclusion_3.setSpan(new ForegroundColorSpan(Color.WHITE), 0, prizePopupConclusion_3.length(), 0);

		prizePopupConclusionString.append(prizePopupConclusion_1);
		prizePopupConclusionString.append(prizePopupConclusion_2);
		prizePopupConclusionString.append(prizePopupConclusion_3);

		prizePopupConclusionText.setText(prizePopupConclusionString);
		// The prize panel also shows the white-and-orange start-free text in freeText.
		this.fillWinnerPopupText(false);
	}

	/**
	 * invert picks both the palette and the target. True colors the three parts purple, orange and
	 * purple for winnerPopupText; false colors them white, orange and white for freeText. Every
	 * part, the last included, gets a trailing space.
	 */
	public void fillWinnerPopupText(boolean invert) {
		SpannableStringBuilder winnerPopupString = new SpannableStringBuilder();
		SpannableString winnerPopupMain_1 = new SpannableString(getString(R.string.winner_popup_start_free_1) + " ");
		SpannableString winnerPopupMain_2 = new SpannableString(getString(R.string.winner_popup_start_free_2) + " ");
		SpannableString winnerPopupMain_3 = new SpannableString(getString(R.string.winner_popup_start_free_3) + " ");

		if (invert) {
			winnerPopupMain_1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, winnerPopupMain_1.length(), 0);
			winnerPopupMain_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, winnerPopupMain_2.length(), 0);
			winnerPopupMain_3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, winnerPopupMain_3.length(), 0);

			winnerPopupString.append(winnerPopupMain_1);
			winnerPopupString.append(winnerPopupMain_2);
			winnerPopupString.append(winnerPopupMain_3);

			winnerPopupText.setText(winnerPopupString, TextView.BufferType.SPANNABLE);
		} else {
			winnerPopupMain_1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, winnerPopupMain_1.length(), 0);
			winnerPopupMain_2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, winnerPopupMain_2.length(), 0);
			winnerPopupMain_3.setSpan(new ForegroundColorSpan(Color.WHITE), 0, winnerPopupMain_3.length(), 0);

			winnerPopupString.append(winnerPopupMain_1);
			winnerPopupString.append(winnerPopupMain_2);
			winnerPopupString.append(winnerPopupMain_3);

			freeText.setText(winnerPopupString, TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * Builds the ranking line as purple text followed by an icon, and registers the TextView so a
	 * click opens the porras points popup.
	 */
	private void fillRankingInfo() {
		SpannableStringBuilder builderInfoLine1 = new SpannableStringBuilder();
		SpannableString spInfoLine1 = new SpannableString(getString(R.string.tournament_info_4) + " ");
		// Four spaces give the icon room: the span covers the first three characters (0 up to
		// length minus 1), and the fourth stays a plain trailing space.
		SpannableString questionMarkIcon = new SpannableString("    ");
		spInfoLine1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), 0, spInfoLine1.length(), 0);
		Drawable span_drawable = ContextCompat.getDrawable(this,
				R.drawable.button_style_why_fb);
		// If getDrawable returns null, the four spaces are appended with no icon. Otherwise the
		// icon is square with a side of 1.5 times the line height, so a 40 px line gives bounds of
		// 60 by 60.
		if (span_drawable != null) {
			// Icono a 1.5 veces la altura de línea del texto
			span_drawable.setBounds(0, 0, (int) (rankingInfoText.getLineHeight() * 1.5), (int) (rankingInfoText.getLineHeight() * 1.5));
			// draw is overridden to place the icon by hand. The canvas is saved, translated to the
			// span's x and the computed y, drawn on, then restored so later drawing is unaffected.
			ImageSpan span = new ImageSpan(span_drawable, ImageSpan.ALIGN_BOTTOM) {
				@Override
				public void draw(Canvas canvas, CharSequence text,
													 int start, int end, float x,
													 int top, int y, int bottom, Paint paint) {
					Drawable drawable = getDrawable();
					canvas.save();
					// Alinear al fondo de la línea, subiendo la mitad del descenso de la fuente
					int transY = (bottom - drawable.getBounds().bottom) - paint.getFontMetricsInt().descent / 2;

					// Example: bottom 100, icon bottom 60 and descent 10 give transY 100 - 60 - 5
					// = 35. The descent is halved with integer division, so 9 becomes 4.
					canvas.translate(x, transY);

					drawable.draw(canvas);
					canvas.restore();
				}
			};
			// SPAN_INCLUSIVE_EXCLUSIVE extends the span over text inserted at its start but not at
			// its end.
			questionMarkIcon.setSpan(span, 0, questionMarkIcon.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		builderInfoLine1.append(spInfoLine1);
		builderInfoLine1.append(questionMarkIcon);

		rankingInfoText.setText(builderInfoLine1);
		// Clicks go to onClick, where the id match on rankingInfoText calls
		// openPorraPoints(false).
		rankingInfoText.setOnClickListener(this);
	}

	/**
	 * Each of the three show methods makes one of ranking, duel list and prize visible, hides the
	 * other two, then fills the chosen panel; only the prize panel shows goalImage.
	 */
	public void showRankingLayout() {
		goalImage.setVisibility(View.GONE);
		rankingLayout.setVisibility(View.VISIBLE);
		duelListLayout.setVisibility(View.GONE);
		prizeLayout.setVisibility(View.GONE);
		this.fillRankingInfo();
	}

	public void showStrategoalLayout() {
		goalImage.setVisibility(View.GONE);
		rankingLayout.setVisibility(View.GONE);
		duelListLayout.setVisibility(View.VISIBLE);
		prizeLayout.setVisibility(View.GONE);
		this.fillStrategoalInfo();
	}

	public void showPrizeLayout() {
		goalImage.setVisibility(View.VISIBLE);
		rankingLayout.setVisibility(View.GONE);
		duelListLayout.setVisibility(View.GONE);
		prizeLayout.setVisibility(View.VISIBLE);
		this.fillPrizePopupText();
	}


	/**
	 * Dispatches by view id in a fixed order. The OK button goes through onBackPressed, so it only
	 * closes when canExit, Elo mode or the back budget allows. The infos OK button closes the
	 * activity in Elo mode and otherwise just hides the overlay. Clicks on the content area do
	 * nothing, so only taps on the surrounding infoLayout dismiss.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == okButton.getId()) {
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);
			onBackPressed();
		} else if (view.getId() == okInfosButton.getId()) {
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);
			if (isEloMode) {
				this.onBackPressed();
			}
			this.infosLayout.setVisibility(View.GONE);
		} else if (view.getId() == infoContentLayout.getId()) {
			return;
		} else if (view.getId() == infoLayout.getId()) {
			this.onBackPressed();
		} else if ((view.getId() == rankingInfoText.getId())
				|| (rankingInfoTextTwo != null && view.getId() == rankingInfoTextTwo.getId())) {
			this.openPorraPoints(false);
		} else if (view.getId() == otherCurrencyButton.getId()) {
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);
			startActivity(new Intent(this, OtherCurrencyActivity.class));
		}
	}

	/**
	 * Stretches the window to the full display width and keeps infoLayout's height from its layout
	 * params. A special value such as MATCH_PARENT or WRAP_CONTENT is passed unchanged to
	 * setLayout.
	 */
	private void resizeWindow() {
		// Obtener los parámetros de layout del contenedor
		ViewGroup.LayoutParams rlParams = infoLayout.getLayoutParams();

		// Obtener el tamaño de la pantalla
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Display.getSize reports the size available to the app, which can exclude system
		// decorations such as the navigation bar.
		display.getSize(size);
		int screenWidth = size.x;

		// Ancho completo de la pantalla
		int width = screenWidth;

		int height = rlParams.height;

		// Ajustar el tamaño de la ventana
		getWindow().setLayout(width, height);
	}

	/**
	 * Decoding is posted to the view's queue so it runs after onCreate returns, when the ImageView
	 * normally has its measured size. The drawable is decoded scaled to that width and height, and
	 * only then is the view made visible.
	 */
	public void showGradaImage() {
		final ImageView gradaImage = findViewById(R.id.imGrada);

		gradaImage.post(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap;
				bitmap = BitmapUtils.decodeScaledBitmap(getResources(), R.drawable.ini_grada, gradaImage.getMeasuredWidth(),
						gradaImage.getMeasuredHeight());
				gradaImage.setImageBitmap(bitmap);
				gradaImage.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Loads the font from assets and applies it to the four duel-list lines. Any exception, such
	 * as a missing asset, is logged and the lines keep their default typeface. Each typeface
	 * helper loads the file anew on every call.
	 */
	private void applyStrategoalTypeface() {
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");

			strategoalInfoLine1.setTypeface(tf);
			strategoalInfoLine2.setTypeface(tf);
			strategoalInfoLine3.setTypeface(tf);
			strategoalInfoLine4.setTypeface(tf);
		} catch (Exception e) {
			Log.e("Typeface", "Exc. caught");
		}
	}

	/**
	 * Generic form used by the followers prompt; an empty list only loads the font.
	 */
	private void applyTypefaceToList(ArrayList<TextView> textList) {
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");

			for (int i = 0; i < textList.size(); i++) {
				TextView currentTextView = textList.get(i);
				currentTextView.setTypeface(tf);
			}
		} catch (Exception e) {
			Log.e("Typeface", "Exc. caught");
		}
	}

	/**
	 * Must run after freeText and both prize TextViews are found. A null field would throw inside
	 * the try and be logged, and the views after it would keep the default font.
	 */
	private void applyPrizeTypeface() {
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");

			freeText.setTypeface(tf);
			prizePopupMainText.setTypeface(tf);
			prizePopupConclusionText.setTypeface(tf);
		} catch (Exception e) {
			Log.e("Typeface", "Exc. caught");
		}
	}

	/**
	 * Called from fillDuelPointsCalculate before any text is set, once the eight fields are found.
	 */
	private void applyDuelPointsTypeface() {
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Dimbo-Regular.ttf");

			duelPointsCalculate1.setTypeface(tf);
			duelPointsCalculate2.setTypeface(tf);
			duelPointsCalculate21.setTypeface(tf);
			duelPointsCalculate22.setTypeface(tf);
			duelPointsCalculate23.setTypeface(tf);
			duelPointsCalculate24.setTypeface(tf);
			duelPointsCalculate3.setTypeface(tf);
			duelPointsCalculate4.setTypeface(tf);
		} catch (Exception e) {
			Log.e("Typeface", "Exc. caught");
		}
	}
}
