/*
 * Shows a full-width alert telling the user they are blocked. The message is device-specific when
 * the launching intent carries a deviceID extra, and a titled app-wide message otherwise. The OK
 * button, a tap on the outer dialog area and Back all end in finishAffinity. That call also
 * finishes the activities below this one in the task, not only the popup.
 */
package com.zalbetec.activities.popup.behaviour;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

/**
 * Banned user device alert.
 */
public class BannedActivity extends ImmersiveAppActivity
        implements View.OnClickListener {

    private RelativeLayout okButton;
    private RelativeLayout confirmDialog;
    private LinearLayout confirmDialogContent;

    private TextView titleView;
    private TextView messageView;

    /**
     * Resize dialog
     */
    private void resizeDialog() {
        // The height is taken from the dialog's layout params as inflated, so it may be a pixel
        // size or a MATCH_PARENT/WRAP_CONTENT constant; setLayout accepts either.
        ViewGroup.LayoutParams params = confirmDialog.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Only the width comes from the screen. For example, on a 1080×1920 display the window is
        // 1080 px wide while its height stays as the layout defines it.
        int width = size.x;
        int height = params.height;

        getWindow().setLayout(width, height);
    }

    /**
     * On back pressed close every activity of the task.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    /**
     * OnClick override for the buttons
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == okButton.getId()) {
            // Reproducir sonido del botón
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);

            setResult(RESULT_CANCELED);
            // Routing through onBackPressed makes the OK button close exactly as Back does, via
            // finishAffinity.
            onBackPressed();
            return;
        }

        if (v.getId() == confirmDialog.getId()) {
            // Just in case we press behind the dialog
            setResult(RESULT_CANCELED);
            onBackPressed();
            return;
        }

        // Taps on the dialog body land here and do nothing. Because the body has its own listener,
        // those taps are consumed there and never reach the outer dialog's close branch.
        if (v.getId() == confirmDialogContent.getId()) {
            onDialogBodyClick();
            return;
        }
    }

    /**
     * Handle dialog click event, do nothing
     */
    private void onDialogBodyClick() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);

        titleView = findViewById(R.id.tvTitle);
        messageView = findViewById(R.id.tvText);
        confirmDialog = findViewById(R.id.rlConfirmDialog);
        confirmDialogContent = findViewById(R.id.rlConfirmDialogContent);
        okButton = findViewById(R.id.btnOk);

        okButton.setOnClickListener(this);
        confirmDialog.setOnClickListener(this);
        confirmDialogContent.setOnClickListener(this);

        // If we have a banned device
        if (getIntent().hasExtra("deviceID")) {
            // Only the presence of the deviceID extra is checked, never its value; the device
            // message is shown without the title.
            titleView.setVisibility(View.GONE);
            messageView.setText(R.string.popup_banned_device);
        } else {
            titleView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.popup_banned_from_app);
        }
        // Runs after setContentView, since it reads the layout params of the inflated dialog.
        resizeDialog();
    }
}
