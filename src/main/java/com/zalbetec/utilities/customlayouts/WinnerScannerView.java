/*
 * Shows one winner-scanner entry: a hit icon with an optional hit count, a criteria label and a
 * criteria number prefixed with #. It inflates its layout once and exposes setters; the
 * participant count is only stored, not displayed.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;

public class WinnerScannerView extends RelativeLayout {
	private ImageView hitImage;
	private TextView hitText;
	private TextView criteriaText;
	private TextView criteriaNumberText;
	private int numParticipants;

	
	private void init() {
		View tmpView = RelativeLayout.inflate(getContext(),R.layout.item_winner_scanner, null);
		this.addView(tmpView);
		// findViewById searches this view's subtree, which now holds the inflated layout.
		hitImage = (ImageView) findViewById(R.id.imHit);
		hitText = (TextView) findViewById(R.id.tvHit);
		criteriaText = (TextView) findViewById(R.id.tvCriteria);
		criteriaNumberText = (TextView) findViewById(R.id.tvCriteriaNumber);
		hitText.setVisibility(View.GONE);
		this.setGravity(Gravity.CENTER);
	}
	
	public WinnerScannerView(Context context) {
		super(context);
		init(); 
	}
	
	public int getNumParticipants() {
		return numParticipants;
	}
	public void setCriteria(String criteria) {
		criteriaText.setText(criteria);
	}
	
	public void setCriteriaNumber(int number) {
		// For example, 7 becomes #7.
		String finalText = "#" + number;
		criteriaNumberText.setText(finalText);
	}
	
	public void setHitImageID(int resID) {
		hitImage.setImageResource(resID);
	}
	
	public void setHitNumber(int number) {
		// A negative count hides the text; zero and above show it, so 0 shows as "0".
		if (number < 0) {
			hitText.setVisibility(View.GONE);
		} else {
			hitText.setVisibility(View.VISIBLE);
			hitText.setText(Integer.toString(number));
		}
	}
	

	public void setNumParticipants(int numParticipants) {
		this.numParticipants = numParticipants;
	}

}
