/*
 * Tests the download and subscription rules end to end. One test fetches a free work through
 * TestSupport.download, then feeds the content manager two crafted index files. The other fills
 * the subscription store and checks what WorkDownloader reports for a further work. The first test
 * needs the server and stops it in finally; the second uses only local stores.
 */
package com.cyrelor.base;

import static com.cyrelor.TestSupport.download;
import static com.cyrelor.TestSupport.idleUntil;
import static com.cyrelor.TestSupport.startServer;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.stub.ContentServer;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /** Download: a free work, loaded from the server, passes the checks and lands in files/content; pages with no assets complete, a missing asset fails. */
    @Test
    public void freeWorkDownloadsIntoItsFolder() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        ContentServer server = startServer();
        try {
            download("w-1");
            assertTrue(new File(app.getFilesDir(), "content/w-1/index.json").exists());
            assertTrue(new File(app.getFilesDir(), "content/w-1/p1-art.png").exists());
            // Pages that name no assets complete; an asset the server lacks fails the download.
            String cases = Application.appProperties.getProperty("API_BASE_URL") + "content/cases/";
            // startDownload returns its status object at once, and the test polls its phase. Each
            // call reuses the id w-1 with a different index URL.
            BundleSource.LoadStatus status = ContentManager.getInstance().startDownload("w-1", cases + "no-assets.json");
            idleUntil(() -> status.getPhase() == BundleSource.LoadStatus.LoadPhase.COMPLETE);
            BundleSource.LoadStatus missing = ContentManager.getInstance().startDownload("w-1", cases + "missing-asset.json");
            idleUntil(() -> missing.getPhase() == BundleSource.LoadStatus.LoadPhase.ERROR);
        } finally {
            server.stop();
        }
    }

    /** A held subscription unlocks works up to the limit; an expired one counts for nothing. */
    @Test
    public void subscriptionLimitStopsTheDownload() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        SubscriptionStore store = app.getSubscriptionStore();
        // The first subscription carries a past date, so the store still has no active
        // subscription. The second differs only in that field and its order id, and it makes the
        // store active.
        store.addSubscription(new UserSubscription("sub_monthly", "", true, "2001-01-01", "o-1", 2));
        assertFalse(store.hasActiveSubscription());
        store.addSubscription(new UserSubscription("sub_monthly", "", true, "", "o-2", 2));
        assertTrue(store.hasActiveSubscription());
        // Three works are recorded under the subscription before a fourth is checked.
        for (String id : new String[] {"w-1", "w-12", "w-123"}) {
            Work w = new Work();
            w.id = id;
            store.markSubscribed(w);
        }
        Work work = new Work();
        work.id = "w-2";
        AtomicReference<Integer> limit = new AtomicReference<>();
        WorkDownloader downloader = new WorkDownloader(app, new Handler(Looper.getMainLooper()), 0, work);
        downloader.setListener(new WorkDownloader.WorkDownloadListener() {
            public void onWorkUnavailable(Work w) { }
            public void onWorkReady(Work w) { }
            public void onUnlockedBySubscription(Work w, int l) { limit.set(l); }
            public void requestPurchase(WorkDownloader d, PurchaseCallbacks.Callback c) { }
            public void onScriptRedirect(String s) { }
        });
        // No idling follows, so onUnlockedBySubscription must be called within checkEntitlements
        // itself. The test expects it to receive 3 once three works are already marked.
        downloader.checkEntitlements();
        assertEquals(Integer.valueOf(3), limit.get());
    }
}
