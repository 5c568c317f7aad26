/*
 * Runs the reading engine with no server or download. An in-memory BundleSource serves the files
 * under stubs/data/content through the same encrypt-then-decrypt path that downloaded bundles
 * take. ScriptLoader and PageLoader are called directly, and PageController is stepped frame by
 * frame. The tests cover page order, a page's fade-in sequence, a hand-written sequence of hide,
 * sound and delay steps, and RootView's swipe and tap detection.
 */
package com.cyrelor.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyrelor.base.billing.PageLoader;
import com.cyrelor.base.billing.ScriptLoader;
import com.cyrelor.base.bundle.BundleScript;
import com.cyrelor.base.bundle.BundleEncryptor;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.Page;
import com.cyrelor.base.bundle.StreamDecryptor;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.sequence.PageController;
import com.cyrelor.base.sequence.StartCommand;
import com.cyrelor.base.sequence.StopCommand;
import com.cyrelor.base.views.RootView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Bundle files of stubs/data/content, encrypted as the server sends them. */
    private final BundleSource source = new BundleSource() {
        public InputStream openIndex(String path) throws IOException {
            return openFile(path, "index.json");
        }

        // Every bundle reports complete, so the loaders never wait for a download.
        public LoadStatus getStatus(String path) {
            return LoadStatus.COMPLETE;
        }

        public InputStream openFile(String path, String name) throws IOException {
            // Reads the plain file at stubs/data/content/<path>/<name>, relative to the working
            // directory.
            byte[] plain = Files.readAllBytes(Paths.get("stubs/data/content", path, name));
            try {
                // Sealing the bytes and reopening them means the loaders read what a downloaded
                // bundle would give them. The second argument differs between .json files and all
                // other files.
                byte[] sealed = BundleEncryptor.encrypt(plain, (byte) (name.endsWith(".json") ? ' ' : 0));
                return StreamDecryptor.decrypt(new ByteArrayInputStream(sealed));
            } catch (java.security.GeneralSecurityException e) {
                // Wrapped because openFile may only throw IOException.
                throw new IOException(e);
            }
        }
    };

    /** Reading: script, page, and the page's sequence fading its panel in to the end. */
    @Test
    public void pageSequencePlaysToTheEnd() throws Exception {
        // loadInBackground runs on the test thread, so the script is ready when it returns.
        BundleScript script = new ScriptLoader(context, "w-1", source).loadInBackground();
        assertEquals(Arrays.asList("p1", "p2", "p3"), script.getOrder());
        assertEquals("p3", script.getLastPage());

        // Asking for p2 yields the chain of all three pages.
        Page page = (Page) new PageLoader(context, "p2", script, source, false).loadInBackground();
        assertEquals(Arrays.asList("p1", "p2", "p3"), page.getPageChain());
        page = (Page) new PageLoader(context, "p1", script, source, false).loadInBackground();
        assertEquals(null, page.getError());
        assertEquals(800, page.getInfo().height);
        // Container 1 of p1 is the panel that the page's sequence fades in.
        ContainerView panel = page.getContainers().get(1);
        assertEquals("panel", panel.model.id);

        RootView view = new RootView(context, null);
        view.addContainers(page.getContainers());
        PageController controller = page.getController();
        controller.setView(view);
        // playForward reports whether a sequence started. The loop's 100 frames of 20 ms give the
        // sequence about two seconds to finish.
        assertTrue(controller.playForward());
        for (int i = 0; i < 100 && !controller.isIdle(); i++) {
            Thread.sleep(20);
            controller.advanceFrame();
            // After the first frame the panel must already be partly transparent, which shows the
            // fade starts with the play rather than at its end.
            if (i == 0) assertTrue(panel.getAlpha() < 1f);
        }
        assertTrue(controller.isIdle());
        assertEquals(1f, panel.getAlpha(), 0f);
        // With the page's sequence finished there is nothing left to play, so a second call
        // returns false.
        assertEquals(false, controller.playForward());
    }

    /** A sound that notes when a sequence starts and stops it. */
    private static final class Sound implements StartCommand.Startable, StopCommand.Stoppable {
        final StringBuilder log = new StringBuilder();

        public void start() { log.append("start "); }

        public void stop() { log.append("stop "); }
    }

    /** Sequence timing: a hide animation ends hidden, and a sound stopped after a delay stops within the step. */
    @Test
    public void hideEndsHiddenAndDelayedStopRuns() throws Exception {
        BundleScript script = new ScriptLoader(context, "w-1", source).loadInBackground();
        ContainerView panel = ((Page) new PageLoader(context, "p1", script, source, false).loadInBackground()).getContainers().get(1);
        // The sequence hides the panel over 100 ms, starts the sound, waits 250 ms, then stops the
        // sound. That needs about 350 ms of the two seconds the loop allows.
        PageController controller = new PageController(new ObjectMapper().readTree("""
                {"firstSequence": "s", "sequences": {"s": {"firstCommand": "hide", "commands": {
                  "hide": {"type": "animate", "duration": 100, "target": {"id": "panel"},
                           "start": {"hidden": 0}, "end": {"hidden": 1}, "next": "start"},
                  "start": {"type": "start-sound", "target": {"id": "snd"}, "next": "wait"},
                  "wait": {"type": "delay", "duration": 250, "next": "stop"},
                  "stop": {"type": "stop-sound", "target": {"id": "snd"}}}}}}"""));
        Sound sound = new Sound();
        // Command targets are resolved by id through this map, so "snd" reaches the Sound and
        // "panel" reaches the page's container.
        HashMap<String, Object> params = new HashMap<>();
        params.put("snd", sound);
        params.put("panel", panel);
        controller.setParams(params);
        controller.setView(new RootView(context, null));
        assertTrue(controller.playForward());
        for (int i = 0; i < 100 && !controller.isIdle(); i++) {
            Thread.sleep(20);
            controller.advanceFrame();
        }
        // The log proves the stop ran after the delay within the same play, and the panel must end
        // invisible, not merely transparent.
        assertEquals("start stop ", sound.log.toString());
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    /** Touch: a sideways drag past a sixth of the width turns the page, a still touch is a tap. */
    @Test
    public void swipeAndTap() {
        RootView view = new RootView(context, null);
        // The view is 600 pixels wide, so a sixth of its width is 100 pixels.
        view.layout(0, 0, 600, 800);
        StringBuilder seen = new StringBuilder();
        view.setInteractionListener(new RootView.InteractionListener() {
            public void onSwipeLeft() { seen.append("left "); }
            public boolean onTap(View zone, MotionEvent e) { seen.append("tap "); return true; }
            public void onSwipeRight() { seen.append("right "); }
            public void onGesture(View zone, MotionEvent e, RootView.GestureState state) { }
        });
        // A 200-pixel drag to the left exceeds 100 and counts as a left swipe.
        touch(view, MotionEvent.ACTION_DOWN, 500);
        touch(view, MotionEvent.ACTION_MOVE, 300);
        touch(view, MotionEvent.ACTION_UP, 300);
        // A 40-pixel drag is neither a swipe nor a tap, so it adds nothing to the log.
        touch(view, MotionEvent.ACTION_DOWN, 500);
        touch(view, MotionEvent.ACTION_MOVE, 460);
        touch(view, MotionEvent.ACTION_UP, 460);
        // A down and an up at the same spot count as a tap.
        touch(view, MotionEvent.ACTION_DOWN, 500);
        touch(view, MotionEvent.ACTION_UP, 500);
        assertEquals("left tap ", seen.toString());
    }

    private static void touch(View view, int action, float x) {
        // Each event uses one timestamp for both down time and event time, at y 400 with no meta
        // state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 400, 0));
    }
}
