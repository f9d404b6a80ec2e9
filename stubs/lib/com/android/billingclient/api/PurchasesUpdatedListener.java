// Stand-in of Play Billing (not served here): it answers unpaid; only a test may set a purchase (BillingClient.setNextPurchaseForTest).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
