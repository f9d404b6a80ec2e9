/*
 * Fixed information popup whose text is set from a string resource. After the layout is inflated,
 * its window is widened to the full display width while keeping the height from the layout. Taps
 * go to a single onClick: the root layout and OK close the popup, and a tap on the inner content
 * does nothing.
 */
package com.zalbetec.activities.popup.info;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

/**
 * Popup opened from the "other currency" button of the prize explanations (NewUserPorraActivity,
 * InfoActivity): the prizes are given in euros, and this tells the user what happens when the
 * account that gets them uses another currency. Tapping outside the content or on OK closes it.
 */
public class OtherCurrencyActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_currency);

        // The root, the content and OK all get this activity as their listener, and onClick tells
        // them apart by view id.
        rootLayout = (RelativeLayout) findViewById(R.id.rlOtherCurrency);
        contentLayout = (RelativeLayout) findViewById(R.id.rlOtherCurrencyContent);
        okButton = (RelativeLayout) findViewById(R.id.btnOk);
        TextView infoText = (TextView) findViewById(R.id.tvOtherCurrency);
        infoText.setText(R.string.other_currency_info);

        // A tap on the content is caught by its own listener, so only taps outside it close.
        rootLayout.setOnClickListener(this);
        // onClick has no branch for the content's id, so a tap there is taken up without effect
        // instead of reaching the root.
        contentLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Called after setContentView because it reads the root's layout params, which exist only
        // once the layout is inflated.
        fitWindowToWidth();
    }

    private void fitWindowToWidth() {
        // The height is taken from the root layout's params and passed unchanged to the window, so
        // it may be a fixed size or a MATCH_PARENT/WRAP_CONTENT constant.
        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The width is the default display's width in pixels, which makes the popup window span
        // the whole screen horizontally.
        getWindow().setLayout(size.x, lp.height);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == rootLayout.getId() || v.getId() == okButton.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // Closing goes through onBackPressed, so it behaves the same as the system back
            // button.
            onBackPressed();
        }
    }
}
