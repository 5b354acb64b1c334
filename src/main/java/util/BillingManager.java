/*
 * Wraps a Google Play BillingClient. The constructor connects at once and, on a successful setup,
 * queries owned in-app purchases; purchasePremium starts the buy flow. All outcomes (failed setup,
 * query response, failed launch, purchase update) go through report, which reduces a purchase list
 * to the premium purchase, if any, and calls the single listener. The manager is its own
 * PurchasesUpdatedListener, so the results of the flow arrive in onPurchasesUpdated.
 */
package util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Checks, when built, whether the premium product is owned, and runs its purchase. Every answer
 * goes to the listener; premium is reported only for a purchased premium product that the billing
 * client returned.
 */
public class BillingManager implements PurchasesUpdatedListener {

    public static final String PREMIUM_PRODUCT_ID = "premium";

    public interface BillingListener {
        /**
         * @param purchase  the premium purchase, or null when it is not owned
         * @param isPremium true only when the billing client returned the premium product as
         *                  purchased
         * @param isSuccess true when the billing client answered OK
         */
        void onBillingChecked(BillingResult result, Purchase purchase, boolean isPremium, boolean isSuccess);
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient client;

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Purchase flow results come back through this listener to onPurchasesUpdated.
        client = BillingClient.newBuilder(activity).setListener(this).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only a successful setup goes on to query purchases. A failed setup is reported
                // with no purchase list, so isPremium is false.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkPurchases();
                } else {
                    report(result, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Runs the purchase flow of the premium product; its end is reported to the listener.
     */
    public void purchasePremium() {
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductId(PREMIUM_PRODUCT_ID).build();
        BillingResult result = client.launchBillingFlow(activity, params);
        // An OK launch only means the flow opened, and its outcome arrives later in
        // onPurchasesUpdated. So only a failed launch is reported here.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            report(result, null);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        report(result, purchases);
    }

    private void checkPurchases() {
        client.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                report(result, purchases);
            }
        });
    }

    private void report(BillingResult result, List<Purchase> purchases) {
        boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        Purchase premium = null;
        // A failed response or a null list leaves premium null, so the listener gets isPremium
        // false.
        if (success && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only the PURCHASED state counts, so a pending purchase of the same product is
                // passed over. If several purchases match, the last one in the list is kept.
                if (purchase.getProducts().contains(PREMIUM_PRODUCT_ID)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    premium = purchase;
                }
            }
        }
        // isPremium is derived from premium, so the two arguments never disagree.
        listener.onBillingChecked(result, premium, premium != null, success);
    }
}
