// Stand-in for Play Billing's PurchasesResponseListener, which is not served to this build: given
// the owned purchases that the stand-in BillingClient answers to a query.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
