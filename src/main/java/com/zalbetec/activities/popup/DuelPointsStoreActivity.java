/*
 * Spends duel points on one of two offers and reports the new balance to the caller. onCreate
 * reads the balance and the subscription flag, hides the premium offer while a subscription runs,
 * and sets an OK result that carries the unchanged points. A tap on an offer runs buy, which sends
 * a single GET through the queue from AppServices while a loading dialog shows. onPurchaseResponse
 * then either updates the points, rewrites the result and finishes, logs the user out, or reports
 * a shortfall, and the busy flag keeps a second tap from sending a second request.
 */
package com.zalbetec.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.AppServices;
import app.util.SoundPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spends duel points on tokens or on a day of premium. Starts with the "pointsDuel" the duel
 * list holds and "premiumSubscription" (premium can't be bought on top of a subscription).
 * Returns "pointsDuel" with the points left and, after a purchase, "purchase" with the history
 * entry of it as JSON text (id, productID, date, points), which the points history adds at once.
 */
public class DuelPointsStoreActivity extends ImmersiveAppActivity implements View.OnClickListener {

    /**
     * The current balance: it starts from the caller's extra (0 if absent) and is replaced by the
     * server's value after a purchase.
     */
    private int points;
    private boolean premiumSubscription;

    private TextView pointsText;
    private RelativeLayout tokensButton, premiumButton;
    private Button closeButton;
    private LoadingDialog loadingDialog;
    /**
     * True from the moment a request is queued until either listener runs; buy ignores taps while
     * it is set.
     */
    private boolean busy = false;

    /**
     * One intent is reused for every setResult, so the last points written into it are what the
     * caller receives.
     */
    private Intent resultIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duel_points_store);

        Intent intent = getIntent();
        points = intent.getIntExtra("pointsDuel", 0);
        premiumSubscription = intent.getBooleanExtra("premiumSubscription", false);

        pointsText = (TextView) findViewById(R.id.tvPointsDuelStore);
        tokensButton = (RelativeLayout) findViewById(R.id.btnBuyTokensDuel);
        premiumButton = (RelativeLayout) findViewById(R.id.btnBuyPremiumDuel);
        closeButton = (Button) findViewById(R.id.btnCloseDuelStore);

        tokensButton.setOnClickListener(this);
        premiumButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // A running subscription already gives premium, so only tokens can be bought then.
        premiumButton.setVisibility(premiumSubscription ? View.GONE : View.VISIBLE);

        loadingDialog = new LoadingDialog(this);

        showPoints();
        // Closing without a purchase still reports the points, unchanged.
        resultIntent.putExtra("pointsDuel", points);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    private void showPoints() {
        pointsText.setText(Integer.toString(points));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == closeButton.getId()) {
            SoundPlayer.playSound(this, R.raw.popup_out);
            finish();
        } else if (view.getId() == tokensButton.getId()) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            buy(AppUrls.getBuyTokensWithDuelPointsUrl());
        } else if (view.getId() == premiumButton.getId()) {
            SoundPlayer.playSound(this, R.raw.btn_generico);
            buy(AppUrls.getBuyPremiumWithDuelPointsUrl());
        }
    }

    private void buy(String baseUrl) {
        if (busy) return;
        busy = true;

        // The URL is the base URL of the offer followed by the user id and token, joined by a
        // slash.
        String[] userData = new AppDatabase(this).getUserIdAndToken();
        String url = baseUrl + userData[0] + "/" + userData[1];

        // Any exception from showing the dialog is ignored, so the request is sent either way.
        try {
            loadingDialog.show();
        } catch (Exception e) {
        }

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        busy = false;
                        dismissLoading();
                        onPurchaseResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                busy = false;
                dismissLoading();
                Toast.makeText(getApplicationContext(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
            }
        });

        request.setShouldCache(false);
        // A 60 second timeout with no retry, so Volley never sends a purchase twice.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes to the queue from AppServices rather than a queue owned by this screen.
        AppServices.getInstance(this).getService().add(request);
    }

    private void onPurchaseResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String error = json.getString("error");

            if (error.equals("0")) {
                // On success the server's balance replaces the local one; a missing pointsDuel
                // throws and ends in the connection error toast.
                points = json.getInt("pointsDuel");
                showPoints();

                resultIntent.putExtra("pointsDuel", points);
                // The entry for the history; without it the list reloads from the server.
                JSONObject purchase = json.optJSONObject("purchase");
                if (purchase != null) {
                    resultIntent.putExtra("purchase", purchase.toString());
                }
                // The result is set again before finish, so the caller gets the new points and,
                // when the server sent one, the purchase entry.
                setResult(Activity.RESULT_OK, resultIntent);

                Toast.makeText(getApplicationContext(), getString(R.string.duel_points_purchase_done), Toast.LENGTH_SHORT).show();
                finish();
            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                // An invalid session clears the task and restarts at InitActivity with LOGOUT set;
                // the result keeps the points set in onCreate.
                Intent i = new Intent(getApplicationContext(), InitActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("LOGOUT", true);

                startActivity(i);
                finish();
            } else {
                // Any other code means the points don't reach the price.
                Toast.makeText(getApplicationContext(), getString(R.string.duel_points_not_enough), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // An unreadable reply shows the same message as a network failure, and the points and
            // result stay unchanged.
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void dismissLoading() {
        try {
            // The dialog is left alone once the activity is finishing, for example when the user
            // closed it while the request ran; any exception from dismiss is ignored.
            if (!isFinishing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}
