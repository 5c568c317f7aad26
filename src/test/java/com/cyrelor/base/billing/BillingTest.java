/*
 * Checks buying a work through BillingManager with the server running. The manager first loads
 * store details for the SKU group built from resolveSku. purchase then runs the store flow on a
 * plain Activity and reports the outcome through Purchases.Listener. Both steps are asynchronous
 * and are awaited by idling the main looper.
 */
package com.cyrelor.base.billing;

import static com.cyrelor.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyrelor.base.Purchases;
import com.cyrelor.stub.ContentServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** Buy a work: store details are loaded, the store's purchase flow ends unpaid and is reported cancelled. */
    @Test
    public void unpaidPurchaseOfAWorkEndsCancelled() throws Exception {
        ContentServer server = startServer();
        try {
            // resolveSku gives the key for the group map, which here holds only w_2.
            String model = BillingManager.resolveSku("w-2", Collections.singletonList("w_2"));
            HashMap<String, HashSet<String>> groups = new HashMap<>();
            groups.put(model, new HashSet<>(Collections.singleton("w_2")));
            BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication(), groups);
            AtomicReference<BillingManager.BillingResult> result = new AtomicReference<>();
            // The listener keeps only a result whose w_2 entry already has store details, so the
            // wait ends on that result.
            manager.registerListener(0, (loader, data) -> {
                if (data.skuInfos != null && data.skuInfos.get("w_2") != null && data.skuInfos.get("w_2").details != null) result.set(data);
            });
            manager.startLoading();
            await(result::get);
            BillingManager.SkuInfo info = result.get().skuInfos.get("w_2");
            assertEquals("$1.99", info.details.getPrice());
            assertFalse(info.hasPurchase());

            AtomicReference<String> outcome = new AtomicReference<>();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            manager.purchase(activity, "w-2", Collections.singletonList("w_2"), new Purchases.Listener() {
                public void onPurchaseCompleted(String skuId, BillingManager.SkuInfo skuInfo) { outcome.set("completed"); }
                public void onPurchaseCanceled() { outcome.set("canceled"); }
                public void onPurchaseFailed() { outcome.set("failed"); }
            }, false);
            await(outcome::get);
            // The store flow ends without payment, and the manager must report that as a cancel
            // rather than a failure.
            assertEquals("canceled", outcome.get());
        } finally {
            server.stop();
        }
    }

    private static void await(Supplier<?> done) throws InterruptedException {
        // Runs up to 300 rounds of 10 ms, idling the looper each time. Nothing is asserted here,
        // so a value that never arrives shows up as a null in the caller's assertions.
        for (int i = 0; i < 300 && done.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
