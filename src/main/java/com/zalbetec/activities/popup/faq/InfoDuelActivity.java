/*
 * Runs a two-step introduction to duels that the user cannot skip quickly. With the "newUser"
 * extra true or absent, onResume starts a 15-second countdown on the first OK button. When that
 * ends, tapping OK fills the second content page, swaps the pages and starts a 5-second countdown
 * on the second button, whose tap finishes the activity. With "newUser" false, the first button is
 * enabled at once and a single tap finishes. The okEnabled, okButton2Enabled and introFinished
 * flags link the timer callbacks to onClick and onBackPressed, which reject taps and back presses
 * until the matching timer has fired.
 */
package com.zalbetec.activities.popup.faq;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

public class InfoDuelActivity extends ImmersiveAppActivity implements View.OnClickListener{
	
	/**
	 * Countdown lengths in milliseconds; the labels show them as whole seconds.
	 */
	private static int introCountdownMillis = 15000;
	private static int secondButtonCountdownMillis = 5000;

	private boolean okEnabled = false;
	private boolean okButton2Enabled = false;
	private boolean introTimerStarted = false;
	private boolean showIntroCountdown = false;
	private boolean introFinished = false;

	private TextView okButtonLabel;
	private TextView okButton2Label;
	private TextView contentView1;
	private TextView contentView2;
	private TextView titleView;
	private RelativeLayout okButtonLayout;
	private RelativeLayout okButton2Layout;
	private RelativeLayout introContentLayout;
	private RelativeLayout introContentLayout2;

	/**
	 * Static, so the remaining count belongs to the class and is kept across instances within the
	 * same process rather than reset in onCreate.
	 */
	private static int backPressesLeft = 15;

	/**
	 * Called from onCreate and again from populateContent. A failure to load the font asset is
	 * only logged, and the views keep their default typeface.
	 */
	private void applyTypeface(){
		try{
			Typeface tfUsualFont = Typeface.createFromAsset(this.getAssets(), "fonts/Dimbo-Regular.ttf");

			this.contentView1.setTypeface(tfUsualFont);
			this.contentView2.setTypeface(tfUsualFont);
		}
		catch (Exception ex){
			Log.e("Typeface", "Exc. caught");
		}
	}
	
	/**
	 * Clearing the label removes the countdown digits, and the background swap marks the button as
	 * active; the okEnabled flag is what onClick and onBackPressed actually check.
	 */
	private void enableOkButton(){
		this.okEnabled = true;
		this.okButtonLabel.setText("");
		this.okButtonLayout.setBackgroundResource(R.drawable.button_style_login_play);
	}

	private void enableOkButton2(){
		this.okButton2Enabled = true;
		this.okButton2Label.setText("");
		this.okButton2Layout.setBackgroundResource(R.drawable.button_style_login_play);
	}

	/**
	 * Fills the second page before showing it, then marks the intro finished so a later tap on the
	 * first button finishes instead of restarting this step.
	 */
	private void startOkButton2Countdown(){
		this.populateContent();

		this.introFinished = true;

		this.introContentLayout.setVisibility(View.GONE);
		this.introContentLayout2.setVisibility(View.VISIBLE);

		CountDownTimer countdown = new CountDownTimer(secondButtonCountdownMillis, 1000){
			@Override
			public void onFinish() {
				enableOkButton2();
			}

			@Override
			public void onTick(long millisUntilFinish) {
				// Rounding up keeps the label from showing 0 before onFinish. For example, 4999 ms
				// left gives 4.999, shown as 5, and 1 ms left shows 1.
				okButton2Label.setText(Integer.toString((int)Math.ceil(millisUntilFinish / 1000.0f)));
			}
		};
		countdown.start();
	}

	/**
	 * Called from onResume, so the bars are hidden again each time the activity returns to the
	 * foreground.
	 */
	public void hideSystemUi() {
	    // Set the IMMERSIVE flag.
	    // Set the content to appear under the system bars so that the content
	    // doesn't resize when the system bars hide and show.
	    getWindow().getDecorView().setSystemUiVisibility(
	            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
	            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
	            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Builds two coloured texts: the first from five pieces alternating white and orange (the last
	 * two without added spaces), the second from an orange piece followed by a white one. Also
	 * reapplies the typeface.
	 */
	public void populateContent(){
		this.applyTypeface();

		SpannableStringBuilder str1 = new SpannableStringBuilder();
		SpannableStringBuilder str12 = new SpannableStringBuilder();

		SpannableString str2 = new SpannableString(this.getString(R.string.new_user_duel_content_2_1_1) + " ");
		SpannableString str3 = new SpannableString(this.getString(R.string.new_user_duel_content_2_1_2) + " ");
        SpannableString str4 = new SpannableString(this.getString(R.string.new_user_duel_content_2_1_3) + " ");
        SpannableString str5 = new SpannableString(this.getString(R.string.new_user_duel_content_2_1_4));
        SpannableString str6 = new SpannableString(this.getString(R.string.new_user_duel_content_2_1_5));

        str2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, str2.length(), 0);
		str3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str3.length(), 0);
		str4.setSpan(new ForegroundColorSpan(Color.WHITE), 0, str4.length(), 0);
		str5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str5.length(), 0);
		str6.setSpan(new ForegroundColorSpan(Color.WHITE), 0, str6.length(), 0);

		str1.append(str2);
        str1.append(str3);
		str1.append(str4);
        str1.append(str5);
		str1.append(str6);

        SpannableString str22 = new SpannableString(this.getString(R.string.new_user_duel_content_2_2_1));
        SpannableString str23= new SpannableString(this.getString(R.string.new_user_duel_content_2_2_2));

        str22.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, str22.length(), 0);
        str23.setSpan(new ForegroundColorSpan(Color.WHITE), 0, str23.length(), 0);

        str12.append(str22);
        str12.append(str23);

        this.contentView1.setText(str1, TextView.BufferType.SPANNABLE);
		this.contentView2.setText(str12, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void onBackPressed() {
		// The pre-decrement always runs first, even when okEnabled is true. Starting from 15, the
		// fifteenth back press brings the counter to 0 and closes the activity even if the
		// countdown has not finished.
		if(--this.backPressesLeft <= 0 || okEnabled)
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == this.okButtonLayout.getId()){
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);

			// Taps before the first countdown ends only play the sound and are otherwise ignored.
			if(this.okEnabled){
				if(introFinished){
					finish();
				}
				else{
					startOkButton2Countdown();
				}
			}
		}
		else if(v.getId() == this.okButton2Layout.getId()){
			SoundPlayer.playSound(this, R.raw.boton_tipo_1);

			if(this.okButton2Enabled){
				finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user_duel_intro);

        this.introContentLayout2 = (RelativeLayout)this.findViewById(R.id.rlNewUserIntroContent2);

		this.introContentLayout = (RelativeLayout)this.findViewById(R.id.rlNewUserIntroContent);
		this.introContentLayout.setVisibility(View.VISIBLE);
        this.introContentLayout2.setVisibility(View.GONE);

		this.contentView1 = (TextView)findViewById(R.id.tvContent2_1);
		this.contentView2 = (TextView)findViewById(R.id.tvContent2_2);

		this.titleView = (TextView)findViewById(R.id.tvTitle);
		this.okButtonLabel = (TextView)findViewById(R.id.tvBtnOk);
		this.okButtonLayout = (RelativeLayout)findViewById(R.id.btnOk);
		this.okButtonLayout.setOnClickListener(this);
		// Both buttons start with the countdown background; enableOkButton and enableOkButton2
		// swap it out later.
		this.okButtonLayout.setBackgroundResource(R.drawable.btn_cuenta);

		this.okButton2Label = (TextView)findViewById(R.id.tvBtnOk2);
		this.okButton2Layout = (RelativeLayout)findViewById(R.id.btnOk2);
		this.okButton2Layout.setOnClickListener(this);
		this.okButton2Layout.setBackgroundResource(R.drawable.btn_cuenta);

		this.applyTypeface();
		
		// Defaults to true, so an intent without the extra gets the full timed intro.
		this.showIntroCountdown = this.getIntent().getBooleanExtra("newUser", true);
		
		Log.e("First", "ShowCountDown: "+this.showIntroCountdown);
		
		// In this path populateContent is never called, so only the first page is shown and one
		// tap on OK finishes.
		if(!this.showIntroCountdown){
			this.introFinished = true;
			this.enableOkButton();

			this.titleView.setText(R.string.simplified_rules);
		}
		else{
			this.introFinished = false;
			this.titleView.setText(R.string.new_user_duel_intro_header);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.hideSystemUi();
		
		Log.e("First", "ShowCountDown: "+this.showIntroCountdown);
		
		// onResume runs on every return to the foreground; the flag makes sure the intro timer
		// starts only once per instance, and only when the countdown was requested.
		if(!this.introTimerStarted && this.showIntroCountdown){
			this.introTimerStarted = true;

			// Ticks every 500 ms, so the same whole-second value is usually written twice. For
			// example, 14500 ms and 14000 ms left both display 15 and 14 respectively after
			// rounding up.
			CountDownTimer countdown = new CountDownTimer(introCountdownMillis, 500){
				@Override
				public void onFinish() {
					enableOkButton();
				}

				@Override
				public void onTick(long millisUntilFinish) {
					okButtonLabel.setText(Integer.toString((int)Math.ceil(millisUntilFinish / 1000.0f)));
				}
			};
			countdown.start();
		}
	}

}
