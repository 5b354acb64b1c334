// Stand-in for Play Billing's BillingResult, which is not served to this build: the response code
// of one answer from the stand-in BillingClient.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
