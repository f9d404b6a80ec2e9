/*
 * Offer screen with two buttons. One starts PurchasesActivity for result with a fixed item id, and
 * the other goes back. The result starts out as cancelled and becomes OK only when the purchase
 * reports success, and in that case the screen closes at once.
 */
package com.zalbetec.activities.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalbetec.R;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.util.SoundPlayer;

/**
 * Offer shown when a premium-only screen answers error "10": it tells what the subscription gives
 * and opens the monthly subscription purchase, whose server call PurchasesActivity makes. The
 * result is RESULT_OK once the purchase went through, RESULT_CANCELED otherwise.
 */
public class BecomePremiumActivity extends ImmersiveAppActivity implements View.OnClickListener {

    /**
     * Request code of the purchase; onActivityResult checks it.
     */
    private static final int PURCHASE_REQUEST = 100;

    private View subscribeButton;
    private Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_premium);

        subscribeButton = findViewById(R.id.btnBecomePremium);
        subscribeButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        // Set here, so leaving by back or by the button without a successful purchase always
        // returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == subscribeButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            Intent intent = new Intent(this, PurchasesActivity.class);
            // The item id is the only extra PurchasesActivity receives from this screen.
            intent.putExtra("purchaseItemID", "monthly_subscription");
            // Started for result, so onActivityResult sees the purchase outcome under
            // PURCHASE_REQUEST.
            startActivityForResult(intent, PURCHASE_REQUEST);
        } else if (id == backButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once subscribed there is nothing left to offer, so the caller gets the screen back.
        if (requestCode == PURCHASE_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            // If the purchase did not succeed, the result stays cancelled and the offer stays
            // open, so the user can try again or go back.
            finish();
        }
    }
}
