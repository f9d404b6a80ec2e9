// Stand-in of Play Billing (not served here): it answers unpaid; only a test may set a purchase (BillingClient.setNextPurchaseForTest).
package com.android.billingclient.api;

/**
 * Unlike the library's result, it has no debug message.
 */
public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
