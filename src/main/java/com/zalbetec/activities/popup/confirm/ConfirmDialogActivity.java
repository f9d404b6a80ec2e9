/*
 * Shows a full-width confirmation popup whose message and buttons are set by the launching
 * intent's extras, and reports the user's choice back as the activity result code. onCreate looks
 * up the views, hides the optional parts, picks one message mode from the extras, then wires the
 * click handlers and widens the window. onClick then maps each tapped view to a result code and
 * finishes. The scoreChanged flag set in onCreate is read later by onClick to choose the OK
 * result.
 */
package com.zalbetec.activities.popup.confirm;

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
import com.zalbetec.activities.popup.faq.InfoActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

public class ConfirmDialogActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private RelativeLayout rlConfirmDialog;
    private RelativeLayout rlConfirmDialogContent;
    private RelativeLayout btnOk;
    private RelativeLayout btnOkCircle;
    private RelativeLayout btnCancel;
    private RelativeLayout btnMoreInfo;
    private LinearLayout lyElo;
    private TextView tvHowToEarnPoint;

    /**
     * Set only in the SCORE_CHANGES mode; it turns an OK tap into result 0 instead of -1.
     */
    boolean scoreChanged = false;

    private void adjustWindowSize() {

        ViewGroup.LayoutParams params = rlConfirmDialog.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);
        int width = windowSize.x;

        // Width becomes the full display width, for example 1080 px on a 1080x1920 screen, while
        // the height is taken unchanged from the root layout's parameters.
        getWindow().setLayout(width, params.height);
    }

    private void doNothing() {

    }

    private void showEloInfo() {
        lyElo.setVisibility(View.VISIBLE);
        // The more-info button gets its click handler only here, so it reacts to taps only in the
        // elo mode.
        btnMoreInfo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnOk.getId() || v.getId() == btnOkCircle.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            // -1 and 0 are the platform's RESULT_OK and RESULT_CANCELED, so an OK after a score
            // change reports the same code as a tap outside the dialog.
            if(!scoreChanged) setResult(-1);
            else setResult(0);
            finish();
        } else if(v.getId() == btnMoreInfo.getId()) {

            final Intent intent = new Intent(this, InfoActivity.class);
            intent.putExtra("elo", true);
            intent.putExtra("duel", true);
            startActivity(intent);

        } else if (v.getId() == btnCancel.getId()) {
            // -2 lets the caller tell an explicit cancel apart from a tap outside the dialog,
            // which returns 0.
            setResult(-2);
            finish();
        } else if (v.getId() == rlConfirmDialog.getId()) {
            setResult(0);
            finish();
        } else if (v.getId() == rlConfirmDialogContent.getId()) {
            // The content panel has a click listener, so taps inside it are consumed here and are
            // not read as a tap on the outer layout, which would close the dialog.
            doNothing();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_dialog);
        rlConfirmDialog = (RelativeLayout) findViewById(R.id.rlConfirmDialog);
        rlConfirmDialogContent = (RelativeLayout) findViewById(R.id.rlConfirmDialogContent);
        btnOk = (RelativeLayout) findViewById(R.id.btnOk);
        btnOkCircle = (RelativeLayout) findViewById(R.id.btnOkCircle);
        btnCancel = (RelativeLayout) findViewById(R.id.btnCancel);
        tvHowToEarnPoint = (TextView) findViewById(R.id.tvHowToEarnPoint);
        lyElo = (LinearLayout) findViewById(R.id.lyElo);
        btnMoreInfo = (RelativeLayout) findViewById(R.id.btnMoreInfo);
        btnMoreInfo.setSelected(false);

        lyElo.setVisibility(View.GONE);
        tvHowToEarnPoint.setVisibility(View.GONE);

        final TextView tvBtnOk = (TextView) findViewById(R.id.tvBtnOk);
        final TextView tvBtnOkCircle = (TextView) findViewById(R.id.tvBtnOkCircle);
        final TextView tvBtnCancel = (TextView) findViewById(R.id.tvBtnCancel);

        btnOkCircle.setVisibility(View.GONE);

        final TextView tvConfirmText = (TextView) findViewById(R.id.tvConfirmText);
        final TextView tvConfirmText2 = (TextView) findViewById(R.id.tvConfirmText2);
        tvConfirmText2.setVisibility(View.GONE);

        Intent intent = getIntent();
        final String text = intent.getStringExtra("TEXT");

        // The modes are checked in order and only the first match applies, so SCORE_CHANGES wins
        // over the back-in-turn and elo flags.
        if(intent.hasExtra("SCORE_CHANGES")) {
            final String score = intent.getStringExtra("SCORE_CHANGES");
            // The five parts are joined with single spaces; string concatenation turns any absent
            // extra into the text null.
            tvConfirmText.setText(intent.getStringExtra("PARTICIPANT_NICK") + " " + text +" " + score + " "
                    + intent.getStringExtra("TEXT_1") +" " + intent.getStringExtra("TEXT_2"));
            scoreChanged = true;
        } else if(intent.getBooleanExtra("STRATEGOAL_BACK_IN_TURN_CHECK", false)) {
            tvConfirmText2.setVisibility(View.VISIBLE);
            tvConfirmText2.setText(intent.getStringExtra("TEXT_2"));
            tvConfirmText.setText(text);
        } else if (intent.getBooleanExtra("elo", false)) {
            // An absent or empty TEXT keeps whatever text the layout defines.
            if(text != null && !text.equals("")) {
                tvConfirmText.setText(text);
            }
            showEloInfo();
        } else {
            if (text != null && !text.equals("")) {
                tvConfirmText.setText(text);
            }
        }

        // Only the presence of the extra is checked, so even a false value switches to the single
        // circular OK button.
        if (intent.hasExtra("ONLY_ACCEPT")) {
            btnOkCircle.setVisibility(View.VISIBLE);
            btnOk.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        }

        if (intent.hasExtra("UPDATE_APP")) {
            tvBtnOk.setText(getString(R.string.update));
            tvBtnOkCircle.setText(getString(R.string.update));
            tvBtnCancel.setText(getString(R.string.cancelar));
        }

        rlConfirmDialog.setOnClickListener(this);
        rlConfirmDialogContent.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        btnOkCircle.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // Runs after setContentView, since it reads the root view's layout parameters.
        adjustWindowSize();
    }

}
