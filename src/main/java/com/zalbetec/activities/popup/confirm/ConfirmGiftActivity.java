/*
 * Lets the user pick a whole number of tokens with up and down buttons and returns it to the
 * caller once confirmed. Every exit path goes through onBackPressed, which sets the result from
 * tokensConfirmed and tokenCount before finishing. A confirmed count above zero comes back as
 * result 1 with the followerTokens extra; a confirmed zero comes back as 0.
 */
package com.zalbetec.activities.popup.confirm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;

public class ConfirmGiftActivity extends Activity implements View.OnClickListener{
	
	private TextView tvTokens;
	private RelativeLayout btnUp, btnDown, btnOk;
	private int tokenCount = 0;
	private boolean tokensConfirmed = false;
	
	private RelativeLayout rlConfirmDialog;
	private LinearLayout rlConfirmDialogContent;

	
	private void adjustWindowSize() {
		ViewGroup.LayoutParams params = rlConfirmDialog.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		Point windowSize = new Point();
		display.getSize(windowSize);
		int width = windowSize.x;
		getWindow().setLayout(width, params.height);
	}
	
	private void refreshTokenCount(){
		
		// Zero is shown as a dash rather than 0.
		if(tokenCount > 0) tvTokens.setText(Integer.toString(tokenCount));
		else tvTokens.setText("-");
	}
	
	@Override
	public void onBackPressed() {
		
		// Without confirmation no result is set here, so a plain back press leaves the activity's
		// default result, which is RESULT_CANCELED.
		if(tokensConfirmed) {
			if(tokenCount > 0) {
				Intent intent = new Intent();
				intent.putExtra("followerTokens", tokenCount);
				setResult(1, intent);
			} 
			else setResult(0);
		}
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == btnUp.getId()) {
			
			tokenCount++;
			refreshTokenCount();
			
		} else if(v.getId() == btnDown.getId()) {
			
			tokenCount--;
			// Clamps at zero, so pressing down from 0 leaves the count at 0.
			tokenCount = Math.max(0, tokenCount);
			refreshTokenCount();
			
		} else if(v.getId() == btnOk.getId()) {
			
			tokensConfirmed = true;
			// Reuses the back-key path so confirming and leaving share the one place that sets the
			// result.
			onBackPressed();
			
		} else if (v.getId() == rlConfirmDialog.getId()) {
			// CANCEL
			setResult(0);
			onBackPressed();
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_gift);
		tvTokens = (TextView)findViewById(R.id.tvTokens);
		btnUp = (RelativeLayout)findViewById(R.id.btnUp);
		btnDown = (RelativeLayout)findViewById(R.id.btnDown);
		btnOk = (RelativeLayout)findViewById(R.id.btnOk);
		
		btnUp.setOnClickListener(this);
		btnDown.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		
		rlConfirmDialog = (RelativeLayout) findViewById(R.id.rlConfirmDialog);
		rlConfirmDialogContent = (LinearLayout) findViewById(R.id.rlConfirmDialogContent);
		
		rlConfirmDialog.setOnClickListener(this);
		// The content panel has no branch in onClick; its listener consumes taps inside the panel
		// so they do not reach the outer layout's cancel branch.
		rlConfirmDialogContent.setOnClickListener(this);
		refreshTokenCount();
		adjustWindowSize();
	}
}
