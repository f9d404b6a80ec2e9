// Stand-in of Play Billing (not served here): it answers unpaid; only a test may set a purchase (BillingClient.setNextPurchaseForTest).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The store client. Setup succeeds and every product asked for is sold, but a purchase flow
 * ends unpaid (BILLING_UNAVAILABLE, no purchases): nothing can be paid on this machine. Answers
 * come on the main looper.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static String nextPurchaseProductId;
    private static int purchaseCount = 0;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only (the app never calls it): the next launchBillingFlow, of any client, reports
     * OK with one PURCHASED purchase of the given product, with a token and an order id. Once.
     */
    public static synchronized void setNextPurchaseForTest(String productId) {
        nextPurchaseProductId = productId;
    }

    private static synchronized Purchase takeTestPurchase() {
        if (nextPurchaseProductId == null) {
            return null;
        }
        purchaseCount++;
        Purchase purchase = new Purchase(nextPurchaseProductId, "standin-token-" + purchaseCount,
                "standin-order-" + purchaseCount, Purchase.PurchaseState.PURCHASED);
        nextPurchaseProductId = null;
        return purchase;
    }

    /**
     * The context is ignored here, and no connection to the store app is made.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always reports OK on the main looper, and onBillingServiceDisconnected is
                // never called. The library can fail here or lose the service.
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        // Answers not yet delivered are dropped
        handler.removeCallbacksAndMessages(null);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            // Every requested product comes back as sold, while the library leaves out ids the
            // store does not know.
            details.add(new ProductDetails(product.productId, product.productType));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /** Starts the flow (OK); its end is reported to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = takeTestPurchase();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    // With no test purchase set, no purchase screen opens and the flow ends with
                    // BILLING_UNAVAILABLE. The library shows the store's purchase dialog instead.
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any token is reported as consumed, with no check.
                consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
            }
        });
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is needed");
            }
            return new BillingClient(listener);
        }
    }
}
