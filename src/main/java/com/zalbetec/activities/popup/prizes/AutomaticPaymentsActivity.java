/*
 * Shows a two-option chooser between automatic and deferred payments, with an info overlay that
 * explains the choice, and returns the pick to the caller. onCreate inflates the layout, and
 * initViews wires every view to the single onClick, which forwards the view id to handleTap. The
 * incoming "automaticPayments" extra seeds the field, updateSelection restyles both labels from
 * it, and a RESULT_OK carrying that starting value is set at once. Only the OK button replaces
 * that result with the current choice before finishing.
 */
package com.zalbetec.activities.popup.prizes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

public class AutomaticPaymentsActivity extends ImmersiveAppActivity implements
		OnClickListener {

	/**
	 * Each RelativeLayout here is only compared by id in handleTap or shown and hidden; none is
	 * drawn on.
	 */
	private RelativeLayout btnInfo, btnOk, rlPayments, rlPaymentsHelp,
			btnOkPaymentsHelp;
	private LinearLayout rlPaymentsContent, rlPaymentsContentHelp;
	private TextView tvPaymentsAutomatic, tvPaymentsDeferred;

	// options
	private boolean automaticPayments = true;

	/**
	 * Highlights the label that matches automaticPayments and dims the other, so with false the
	 * deferred label gets white text and the orange background.
	 */
	private void updateSelection() {
		if (automaticPayments) {
			highlightOption(tvPaymentsAutomatic, tvPaymentsDeferred);
		} else {
			highlightOption(tvPaymentsDeferred, tvPaymentsAutomatic);
		}
	}

	private void initViews() {
		// buttons
		btnInfo = (RelativeLayout) findViewById(R.id.btnInfoPayments);
		btnOk = (RelativeLayout) findViewById(R.id.btnOkPayments);

		// containers
		rlPayments = (RelativeLayout) findViewById(R.id.rlPayments);
		rlPaymentsContent = (LinearLayout) findViewById(R.id.rlPaymentsContent);
		rlPaymentsHelp = (RelativeLayout) findViewById(R.id.rlPaymentsHelp);
		rlPaymentsContentHelp = (LinearLayout) findViewById(R.id.rlPaymentsContentHelp);

		// text views
		tvPaymentsAutomatic = (TextView) findViewById(R.id.tvPaymentsAutomatic);
		tvPaymentsDeferred = (TextView) findViewById(R.id.tvPaymentsDeferred);

		// hide help
		rlPaymentsHelp.setVisibility(View.GONE);

		// add listeners
		btnInfo.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnOkPaymentsHelp = (RelativeLayout) findViewById(R.id.btnOkPaymentsHelp);
		btnOkPaymentsHelp.setOnClickListener(this);
		// rlPayments has no branch in handleTap, so taps on the backdrop are consumed and do
		// nothing.
		rlPayments.setOnClickListener(this);
		rlPaymentsContent.setOnClickListener(this);
		rlPaymentsHelp.setOnClickListener(this);
		rlPaymentsContentHelp.setOnClickListener(this);
		tvPaymentsAutomatic.setOnClickListener(this);
		tvPaymentsDeferred.setOnClickListener(this);

		// The field's default of true is used when the caller passes no extra.
		automaticPayments = getIntent().getBooleanExtra("automaticPayments",
				automaticPayments);
		updateSelection();
	}

	/**
	 * Dispatches a tapped view id to its action and reports whether a branch other than info or OK
	 * handled it.
	 */
	private boolean handleTap(int id) {
		boolean hadAction = false;
		if (id == btnInfo.getId()) {
			SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
			rlPaymentsHelp.setVisibility(View.VISIBLE);
		} else if (id == rlPaymentsContent.getId()) {
			hadAction = true;
		} else if (id == rlPaymentsContentHelp.getId()) {
			hadAction = true;
		} else if (id == btnOk.getId()) {
			SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
			// send data and finish
			Intent data = new Intent();
			data.putExtra("automaticPayments", automaticPayments);
			setResult(Activity.RESULT_OK, data);
			finish();
		} else if (id == btnOkPaymentsHelp.getId()
				|| id == rlPaymentsHelp.getId()) {
			SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
			rlPaymentsHelp.setVisibility(View.GONE);
			hadAction = true;
		} else if (id == tvPaymentsAutomatic.getId()) {
			SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
			this.automaticPayments = true;
			updateSelection();
			hadAction = true;
		} else if (id == tvPaymentsDeferred.getId()) {
			SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
			this.automaticPayments = false;
			updateSelection();
			hadAction = true;
		}
		return hadAction;
	}

	/**
	 * On API 23 and later the style sets the colour, and the font is applied after it so the style
	 * does not replace it; if the asset fails to load, the style's font stays.
	 */
	@SuppressWarnings("deprecation")
	private void highlightOption(final TextView tvSelect,
			final TextView tvOther) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			tvSelect.setTextAppearance(R.style.WhiteText);
			tvOther.setTextAppearance(R.style.PurpleText);
			try {
				Typeface typeface = Typeface.createFromAsset(getAssets(),
						"fonts/Dimbo-Regular.ttf");
				tvSelect.setTypeface(typeface);
				tvOther.setTypeface(typeface);
			} catch (Exception e) {

			}

		} else {
			tvSelect.setTextColor(getResources().getColor(R.color.white));
			tvOther.setTextColor(getResources().getColor(R.color.purple));
		}

		tvSelect.setBackgroundResource(R.drawable.ic_config_select_orange);
		// A resource id of 0 clears the background, so only one label ever shows the orange
		// marker.
		tvOther.setBackgroundResource(0);
	}

	@Override
	public void onClick(View v) {
		handleTap(v.getId());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_automatic_payments);

		initViews();

		// default response
		Intent data = new Intent();
		data.putExtra("automaticPayments", automaticPayments);
		setResult(Activity.RESULT_OK, data);
	}

}
