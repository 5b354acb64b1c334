// Stand-in for Play Billing's BillingClientStateListener, which is not served to this build: told
// when the stand-in BillingClient has connected.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
