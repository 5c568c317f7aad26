/*
 * Shared helpers for the Robolectric tests. startServer resets the reading store and opens
 * ContentServer on the port taken from API_BASE_URL, and idleUntil and pressUntil drive the main
 * looper in small steps until a condition holds. load and download run loaders through that
 * looper. The helpers run on the test thread and make progress only by idling the main looper, so
 * callbacks posted there run inside these loops.
 */
package com.cyrelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;

import com.cyrelor.base.Application;
import com.cyrelor.base.billing.WorkLoader;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.reader.CollectionLayouts;
import com.cyrelor.reader.CollectionLoader;
import com.cyrelor.stub.ContentServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the stub server on the app's API port, idling, and a downloaded work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stub server; the reading store, a singleton, starts anew with each test's app. */
    public static ContentServer startServer() throws Exception {
        // The static instance field is cleared by reflection so that the next getInstance builds a
        // fresh store bound to the current test's application, not one left by an earlier test.
        Field store = ReaderStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // Only the port of the configured base URL is used, so the app's requests reach this
        // server without any change to its settings.
        return ContentServer.start(URI.create(Application.appProperties.getProperty("API_BASE_URL")).getPort());
    }

    /** Idles the main looper until done (10 s at most), so network replies and their callbacks run. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of a 10 ms real sleep, which lets the server thread work, plus 20
        // ms of looper time. The assertion after the loop fails the test if the condition never
        // held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses the reader's forward key until turned holds; drawn frames play the page's sequence between presses. */
    public static void pressForwardUntil(Activity activity, BooleanSupplier turned) throws InterruptedException {
        pressUntil(activity, KeyEvent.KEYCODE_DPAD_RIGHT, turned);
    }

    /** Presses the key until turned holds, as pressForwardUntil does. */
    public static void pressUntil(Activity activity, int key, BooleanSupplier turned) throws InterruptedException {
        // Drawing the decor view into this 360 by 640 bitmap drives the frame-based animations
        // between key presses.
        Canvas frame = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        // Makes at most 20 presses, each followed by up to 50 drawn frames. Unlike idleUntil, this
        // returns quietly when the condition never holds, so callers must assert themselves.
        for (int i = 0; i < 20 && !turned.getAsBoolean(); i++) {
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            for (int j = 0; j < 50 && !turned.getAsBoolean(); j++) {
                Thread.sleep(10);
                activity.getWindow().getDecorView().draw(frame);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }
    }

    /** Starts a collection loader and idles until it delivers its result. */
    public static CollectionLayouts.CollectionResult load(CollectionLoader loader) throws InterruptedException {
        AtomicReference<CollectionLayouts.CollectionResult> result = new AtomicReference<>();
        loader.registerListener(0, (l, data) -> result.set(data));
        loader.startLoading();
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** Downloads a free work as its screen does: loaded from the server, checked, then fetched. */
    public static void download(String workId) throws Exception {
        AtomicReference<WorkLoader.Result> result = new AtomicReference<>();
        WorkLoader loader = new WorkLoader(RuntimeEnvironment.getApplication(), workId);
        loader.registerListener(0, (l, data) -> result.set(data));
        loader.startLoading();
        idleUntil(() -> result.get() != null);
        // Once the work is loaded, the entitlement check starts the fetch for a free work. The
        // next wait lasts until the content manager reports the bundle complete.
        result.get().downloader.checkEntitlements();
        idleUntil(() -> ContentManager.getInstance().getStatus(workId) == BundleSource.LoadStatus.COMPLETE);
    }
}
