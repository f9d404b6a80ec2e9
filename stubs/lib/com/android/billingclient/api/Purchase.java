// Stand-in of Play Billing (not served here): it answers unpaid; only a test may set a purchase (BillingClient.setNextPurchaseForTest).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A purchase of one product; the stand-in makes one only for a test (BillingClient.setNextPurchaseForTest). */
public class Purchase {

    /**
     * Only PURCHASED exists here, while the library also defines PENDING and UNSPECIFIED_STATE.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;

    Purchase(String productId, String purchaseToken, String orderId, int purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
