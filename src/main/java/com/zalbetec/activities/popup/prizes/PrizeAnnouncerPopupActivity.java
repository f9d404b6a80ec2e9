/*
 * Pops up an announcement of a prize whose value comes from the "prize" intent extra, shown as "-"
 * when the extra is absent. onCreate binds the views, applies the bundled font, writes the prize
 * line, stretches the window to the screen width and slides the content in. Once the slide's
 * duration has passed, a delayed task fills in the free-prize text. Tapping the root layout closes
 * the popup through onBackPressed, and onResume turns immersive mode back on.
 */
package com.zalbetec.activities.popup.prizes;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.ImmersiveMode;
import app.util.SoundPlayer;

public class PrizeAnnouncerPopupActivity extends ImmersiveAppActivity
		implements OnClickListener {

	// main layout
	private RelativeLayout rlPrizeAnnouncerPopup;

	// main container
	private LinearLayout lyYouCanWin;

	// text views
	private TextView tvPrize2, tvFreePrize;

	// main vars
	private String prizeValue = "X";

	private void applyCustomFont() {
		try {
			Typeface typeface = Typeface.createFromAsset(getAssets(),
					"fonts/Dimbo-Regular.ttf");
			tvFreePrize.setTypeface(typeface);
		} catch (Exception e) {
			Log.e("Typeface", "Exc. caught");
		}
	}

	/**
	 * The window takes the full display width but keeps the height given to the root layout, so a
	 * fixed height in the layout stays fixed.
	 */
	private void sizeWindowToWidth() {
		ViewGroup.LayoutParams params = rlPrizeAnnouncerPopup.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = params.height;
		getWindow().setLayout(width, height);
	}

	private void animateIn() {
		// init animation
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_SELF,
				0);
		long duration = 1000; // 1 second
		animation.setDuration(duration);
		animation.setInterpolator(new OvershootInterpolator());
		// start animation
		lyYouCanWin.startAnimation(animation);

		// show text
		Handler handler = new Handler();
		// The delay equals the animation duration, so the free-prize text appears as the slide
		// settles; the handler is built on the thread running onCreate.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (tvFreePrize == null)
					return;
				tvFreePrize.setText(getString(R.string.winner_popup_free) + " ");

			}
		}, duration);

	}

	/**
	 * For a prize of "50" the line reads "50" followed directly by the winner_popup_start_5
	 * string, with no separator added.
	 */
	public void showPrize() {

		tvPrize2.setText(prizeValue + getString(R.string.winner_popup_start_5));
	}

	@Override
	public void onBackPressed() {
		// This sound plays on every exit, so a tap on the root plays the button sound and then
		// this one.
		SoundPlayer.playSound(this, R.raw.popup_out);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// The inner layout and the free-prize text also forward to this method, but their ids
		// never match, so taps on them are absorbed and do not close the popup.
		if (view.getId() == rlPrizeAnnouncerPopup.getId()) {
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);
			onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_prize_announcer_popup);

		// assign views
		rlPrizeAnnouncerPopup = (RelativeLayout) findViewById(R.id.rlPrizeAnnouncerPopup);
		rlPrizeAnnouncerPopup.setOnClickListener(this);

		lyYouCanWin = (LinearLayout) findViewById(R.id.lyYouCanWin);
		lyYouCanWin.setOnClickListener(this);

		tvPrize2 = (TextView) findViewById(R.id.tvPrize2);
		tvFreePrize = (TextView) findViewById(R.id.tvFreePrize);
		tvFreePrize.setOnClickListener(this);

		// get extras
		prizeValue = getIntent().getStringExtra("prize");
		if (prizeValue == null)
			prizeValue = "-";

		// setup on layout
		applyCustomFont();
		showPrize();
		sizeWindowToWidth();
		animateIn();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ImmersiveMode.enable(getWindow());
	}

}
