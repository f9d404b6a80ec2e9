/*
 * Shows a like/dislike popup. Dislike opens a spam report panel, and two options in that panel
 * each close the popup with a different result. The chosen result is stored in resultCode and
 * delivered by onBackPressed. Like sends RESULT_FIRST_USER, tvJustSpam sends RESULT_FIRST_USER +
 * 1, tvReport sends RESULT_FIRST_USER + 2, and a tap on the outer layout sends RESULT_CANCELED. A
 * back press while the panel is visible only hides the panel.
 */
package com.zalbetec.activities.popup;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.popup.faq.SpamInfoActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

public class LikeUnlikeActivity extends ImmersiveAppActivity implements View.OnClickListener {
	private LinearLayout likeLayout, dislikeLayout, contentLayout, spamReportLayout;
	private RelativeLayout likeUnlikeLayout, spamWindowLayout;
	private Button infoSpamButton;
	private TextView reportText, justSpamText;

	/**
	 * Result sent when the popup closes without any choice having been made.
	 */
	private int resultCode = RESULT_CANCELED;

	
	/**
	 * Waits 200 ms on the current thread's looper before acting. It hides the panel before calling
	 * onBackPressed, because otherwise that call would only close the panel and the activity would
	 * stay open. RESULT_FIRST_USER is 1, so the result here is 3.
	 */
	public void dismissDelayedCode3() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				spamReportLayout.setVisibility(View.GONE);
				resultCode = RESULT_FIRST_USER + 2;
				onBackPressed();
			}
		}, 200);
	}
	/**
	 * Same steps as dismissDelayedCode3, but with a result of 2.
	 */
	public void dismissDelayedCode2() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				spamReportLayout.setVisibility(View.GONE);
				resultCode = RESULT_FIRST_USER + 1;
				onBackPressed();
			}
		}, 200);
	}
	
	@Override
	public void onBackPressed() {
		// While the panel is visible, a back press hides the panel and returns early, before
		// setResult, so the activity stays open.
		if (spamReportLayout.getVisibility() == View.VISIBLE) {
			spamReportLayout.setVisibility(View.GONE);
			return;
		}
		setResult(resultCode);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == likeLayout.getId()) {
		    	SoundPlayer.playSound(this, R.raw.activity_likeunlike_like); 
			resultCode = RESULT_FIRST_USER;
			onBackPressed();
		} else if (v.getId() == dislikeLayout.getId()) {
			SoundPlayer.playSound(this, R.raw.duelo_10); 
			spamReportLayout.setVisibility(View.VISIBLE);
		} else if (v.getId() == likeUnlikeLayout.getId()) {
			resultCode = RESULT_CANCELED;
			onBackPressed();
		} else if (v.getId() == spamReportLayout.getId()) {
			spamReportLayout.setVisibility(View.GONE);
		} else if (v.getId() == spamWindowLayout.getId()) {
			// Nope, don't do anything
		} else if (v.getId() == reportText.getId()) {
			dismissDelayedCode3();
		} else if (v.getId() == justSpamText.getId()) {
			dismissDelayedCode2();
		} else if (v.getId() == contentLayout.getId()) {
			// Nope, don't do anything
		} else if (v.getId() == infoSpamButton.getId()) {
			// Opens SpamInfoActivity on top of this popup. The popup stays open and its pending
			// result does not change.
			startActivity(new Intent(this, SpamInfoActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_like_unlike);

		// Layout
		likeUnlikeLayout = (RelativeLayout) findViewById(R.id.rlLikeUnlike);
		spamWindowLayout = (RelativeLayout) findViewById(R.id.rlSpamReportWindow);
		contentLayout = (LinearLayout) findViewById(R.id.rlContent);
		spamReportLayout = (LinearLayout) findViewById(R.id.lySpamReport);
		likeLayout = (LinearLayout) findViewById(R.id.lyLike);
		dislikeLayout = (LinearLayout) findViewById(R.id.lyDislike);
		

		// Botones
		infoSpamButton = (Button) findViewById(R.id.btnInfoSpam);
		justSpamText = (TextView) findViewById(R.id.tvJustSpam);
		reportText = (TextView) findViewById(R.id.tvReport);

		// The panel starts hidden, so the first back press closes the activity with the default
		// result.
		spamReportLayout.setVisibility(View.GONE);

		spamReportLayout.setOnClickListener(this);
		// These two views have listeners even though onClick does nothing for them. A view with a
		// click listener consumes taps, so a tap on them does not fall through to the layouts
		// behind them.
		spamWindowLayout.setOnClickListener(this);
		likeUnlikeLayout.setOnClickListener(this);
		contentLayout.setOnClickListener(this);
		likeLayout.setOnClickListener(this);
		dislikeLayout.setOnClickListener(this);
		infoSpamButton.setOnClickListener(this);
		justSpamText.setOnClickListener(this);
		reportText.setOnClickListener(this);
		
		fitWindowWidth();
	}
	
	/**
	 * Sets the window to the full display width, keeping the height from likeUnlikeLayout's layout
	 * params as given.
	 */
	private void fitWindowWidth() {
		ViewGroup.LayoutParams p = likeUnlikeLayout.getLayoutParams();
		
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        
        getWindow().setLayout(width, p.height);
	}
}
