package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;

import com.cyrelor.base.Application;
import com.cyrelor.base.billing.WorkLoader;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.stub.ContentServer;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Read: a downloaded work opens on its first page; the forward key turns to the next page, which is saved. */
    @Test
    public void readerTurnsToTheNextPageAndSavesIt() throws Exception {
        ContentServer server = ContentServer.start(URI.create(Application.appProperties.getProperty("API_BASE_URL")).getPort());
        try {
            AtomicReference<WorkLoader.Result> result = new AtomicReference<>();
            WorkLoader loader = new WorkLoader(RuntimeEnvironment.getApplication(), "w-1");
            loader.registerListener(0, (l, data) -> result.set(data));
            loader.startLoading();
            idleUntil(() -> result.get() != null);
            result.get().downloader.checkEntitlements();
            idleUntil(() -> ContentManager.getInstance().getStatus("w-1") == BundleSource.LoadStatus.COMPLETE);

            ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class,
                    ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), "w-1", false)).setup().visible().get();
            ReaderStore store = ReaderStore.getInstance(activity);
            Canvas frame = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
            idleUntil(() -> store.getLastReadPage("w-1").pageId != null);
            assertEquals("p1", store.getLastReadPage("w-1").pageId);
            for (int i = 0; i < 20 && "p1".equals(store.getLastReadPage("w-1").pageId); i++) {
                activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                // Frames drive the page's sequence: each draw advances it.
                idleUntil(() -> {
                    activity.getWindow().getDecorView().draw(frame);
                    return !"p1".equals(store.getLastReadPage("w-1").pageId);
                });
            }
            assertEquals("p2", store.getLastReadPage("w-1").pageId);
        } finally {
            server.stop();
        }
    }
}
