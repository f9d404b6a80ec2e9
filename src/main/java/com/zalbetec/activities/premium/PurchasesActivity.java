package com.zalbetec.activities.premium;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.AppServices;
import app.util.SoundPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Buys one store item, given by the "purchaseItemID" extra: "10_tokens" (follower tokens),
 * "premium_24" (24 hours of premium) or "monthly_subscription" (premium subscription).
 *
 * The server is asked first whether the user may buy the item, then the store sells it, then the
 * server is told of the purchase (with the store's purchase token) and credits it; a one-off item
 * is consumed in the store only after the server has credited it, so an interrupted purchase can
 * be credited later. The result is RESULT_OK when the item was credited, with "followerTokens"
 * holding the new token count when the server sends it. A purchase the user cancels gives
 * RESULT_CANCELED with no data; any other failure gives RESULT_CANCELED with data, which the
 * callers show as an error.
 */
public class PurchasesActivity extends ImmersiveAppActivity implements View.OnClickListener, PurchasesUpdatedListener {

    private static final String TAG = "Purchases";

    private String itemId;
    private BillingClient billingClient;
    private LoadingDialog loadingDialog;
    private Button buyButton;
    private Button backButton;
    private boolean finishing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);

        itemId = getIntent().getStringExtra("purchaseItemID");
        if (itemId == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        TextView titleView = findViewById(R.id.tvTitle);
        TextView textView = findViewById(R.id.tvText);
        buyButton = findViewById(R.id.btnBuy);
        backButton = findViewById(R.id.btnBack);
        buyButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        if (itemId.equals("10_tokens")) {
            titleView.setText(R.string.purchase_10_tokens_title);
            textView.setText(R.string.purchase_10_tokens_text);
        } else if (itemId.equals("premium_24")) {
            titleView.setText(R.string.purchase_premium_24_title);
            textView.setText(R.string.purchase_premium_24_text);
        } else {
            titleView.setText(R.string.purchase_monthly_subscription_title);
            textView.setText(R.string.purchase_monthly_subscription_text);
        }

        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            SoundPlayer.playSound(this, R.raw.popup_out);
            onBackPressed();
        } else if (v.getId() == buyButton.getId()) {
            SoundPlayer.playSound(this, R.raw.boton_tipo_1);
            // One purchase at a time: the button comes back only if the store flow ends without
            // closing the screen.
            buyButton.setEnabled(false);
            loadingDialog.show();
            preCheck();
        }
    }

    private boolean isSubscription() {
        return itemId.equals("monthly_subscription");
    }

    /**
     * Asks the server whether the user may buy the item now. The subscription has no check of its
     * own: the server decides when it is told of the purchase.
     */
    private void preCheck() {
        String url;
        if (itemId.equals("10_tokens")) {
            url = AppUrls.getAddTokensPreCheckUrl();
        } else if (itemId.equals("premium_24")) {
            url = AppUrls.getBuyPremium24Url();
        } else {
            startBilling();
            return;
        }

        postToServer(url, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (handleServerReply(response) != null) {
                    startBilling();
                }
            }
        });
    }

    /**
     * Reads a server reply. Returns the reply when its error is "0"; a session error (1, 2, 3)
     * logs the user out, any other error or an unreadable reply ends the purchase as failed. Both
     * give null.
     */
    private JSONObject handleServerReply(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String error = json.getString("error");
            if (error.equals("0")) {
                return json;
            }
            if (error.equals("1") || error.equals("2") || error.equals("3")) {
                Intent i = new Intent(getApplicationContext(), InitActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("LOGOUT", true);
                startActivity(i);
                closeScreen(RESULT_CANCELED, null);
                return null;
            }
            Log.e(TAG, "Server error " + error);
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable reply", e);
        }
        closeScreen(RESULT_CANCELED, resultData());
        return null;
    }

    private void startBilling() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProduct();
                } else {
                    Log.e(TAG, "Store not available: " + billingResult.getResponseCode());
                    closeScreen(RESULT_CANCELED, resultData());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                closeScreen(RESULT_CANCELED, resultData());
            }
        });
    }

    private void queryProduct() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(itemId)
                .setProductType(isSubscription() ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || productDetailsList == null || productDetailsList.isEmpty()) {
                    Log.e(TAG, "Item not sold by the store: " + itemId);
                    closeScreen(RESULT_CANCELED, resultData());
                    return;
                }
                launchPurchase(productDetailsList.get(0));
            }
        });
    }

    private void launchPurchase(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        if (isSubscription()) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                closeScreen(RESULT_CANCELED, resultData());
                return;
            }
            detailsParams.setOfferToken(offers.get(0).getOfferToken());
        }
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(detailsParams.build()))
                .build();
        BillingResult result = billingClient.launchBillingFlow(this, flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            closeScreen(RESULT_CANCELED, resultData());
        }
    }

    /**
     * The store's answer to the purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            closeScreen(RESULT_CANCELED, null);
            return;
        }
        if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
            closeScreen(RESULT_CANCELED, resultData());
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains(itemId)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                creditPurchase(purchase);
                return;
            }
        }
        // A pending purchase (paid later, outside the app) is not credited here
        closeScreen(RESULT_CANCELED, resultData());
    }

    /**
     * Tells the server of the paid purchase, which checks the token with the store and credits
     * the item; a one-off item is then consumed so that it can be bought again.
     */
    private void creditPurchase(final Purchase purchase) {
        String url;
        if (itemId.equals("10_tokens")) {
            url = AppUrls.getAddTokensConsumePurchaseUrl();
        } else if (itemId.equals("premium_24")) {
            url = AppUrls.getBuyPremium24ConsumePurchaseUrl();
        } else {
            url = AppUrls.getNewBecomePremiumUrl();
        }

        Map<String, String> params = new HashMap<>();
        params.put("productID", itemId);
        params.put("purchaseToken", purchase.getPurchaseToken());
        params.put("orderID", purchase.getOrderId() == null ? "" : purchase.getOrderId());

        postToServer(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                final JSONObject json = handleServerReply(response);
                if (json == null) {
                    return;
                }
                final Intent data = resultData();
                // The app's premium state follows what the server says of the credited purchase
                if (json.has("isPremium")) {
                    MainActivity.takePremium(json);
                }
                if (json.has("followerTokens")) {
                    data.putExtra("followerTokens", json.optInt("followerTokens"));
                }
                if (isSubscription()) {
                    closeScreen(RESULT_OK, data);
                    return;
                }
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        // The item is already credited; a failed consume only keeps it owned
                        // in the store until the next consume.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "Consume failed: " + billingResult.getResponseCode());
                        }
                        closeScreen(RESULT_OK, data);
                    }
                });
            }
        });
    }

    private void postToServer(String baseUrl, final Map<String, String> params, Response.Listener<String> listener) {
        String[] userData = new AppDatabase(this).getUserIdAndToken();
        String url = baseUrl + userData[0] + "/" + userData[1];

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeScreen(RESULT_CANCELED, resultData());
            }
        };

        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params == null ? new HashMap<String, String>() : params;
            }
        };
        request.setShouldCache(false);
        // No retries: a purchase must not be credited twice
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        request.setTag(this);
        AppServices.getInstance(this).getService().add(request);
    }

    private Intent resultData() {
        Intent data = new Intent();
        data.putExtra("purchaseItemID", itemId);
        return data;
    }

    /**
     * Ends the screen once, with the given result. The store and server answers may come on
     * after the user left, so later calls do nothing.
     */
    private void closeScreen(int resultCode, Intent data) {
        if (finishing) {
            return;
        }
        finishing = true;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (data == null) {
            setResult(resultCode);
        } else {
            setResult(resultCode, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!finishing) {
            finishing = true;
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        AppServices.getInstance(this).getService().cancelAll(this);
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
