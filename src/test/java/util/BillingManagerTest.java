/*
 * Tests BillingManager against the BillingClient in this build. That client answers on the main
 * looper, so each step is followed by idling the looper before the reports are checked. Each
 * report records the four arguments of the manager's callback.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Premium is reported only when the billing stand-in says the product is owned.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * Each entry holds, in order, the response code, the purchase, isPremium and isSuccess. Index
     * 2 is therefore premium and index 3 is success.
     */
    private final List<Object[]> reports = new ArrayList<>();

    /**
     * Idles the looper after construction, so the connection and the first purchases query have
     * already reported before the caller acts.
     */
    private BillingManager check() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager billing = new BillingManager(activity, (result, purchase, isPremium, isSuccess) ->
                reports.add(new Object[]{result.getResponseCode(), purchase, isPremium, isSuccess}));
        ShadowLooper.idleMainLooper();
        return billing;
    }

    @After
    public void resetStandIn() {
        // The owned product is static and shared by every client, so it is cleared here to keep
        // one test's setting from reaching the next.
        BillingClient.setOwnedForTest(null);
    }

    @Test
    public void standInStoreIsNotPaid() {
        check().purchasePremium();
        ShadowLooper.idleMainLooper();
        // There are two reports: the startup query, which finds nothing owned and succeeds, and
        // the purchase flow, which ends with USER_CANCELED.
        assertEquals(2, reports.size());
        assertEquals(false, reports.get(0)[2]);
        assertEquals(true, reports.get(0)[3]);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, reports.get(1)[0]);
        assertFalse((Boolean) reports.get(1)[2]);
    }

    @Test
    public void premiumOnlyWhenTheHookSaysOwned() {
        // This is set before check(), so the very first query already finds the product. That
        // gives one report, with a purchase and premium true.
        BillingClient.setOwnedForTest(BillingManager.PREMIUM_PRODUCT_ID);
        check();
        assertEquals(1, reports.size());
        assertNotNull(reports.get(0)[1]);
        assertTrue((Boolean) reports.get(0)[2]);
    }
}
