/*
 * Checks the reading screen end to end against a local ContentServer: a work is downloaded,
 * ReaderActivity opens on it, and progress is read back from ReaderStore. The test turns a page
 * with the forward key and feeds a link straight to a page view's listener through reflection. It
 * then clicks the share hint and pauses the activity to inspect the alarm it scheduled. The server
 * is stopped in finally, so a failing assertion does not leave its port bound.
 */
package com.cyrelor.reader;

import static com.cyrelor.TestSupport.download;
import static com.cyrelor.TestSupport.idleUntil;
import static com.cyrelor.TestSupport.pressForwardUntil;
import static com.cyrelor.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.views.RootView;
import com.cyrelor.stub.ContentServer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /** Read: a downloaded work opens on its first page; the forward key turns to the next page, which is saved; a mail link is ignored; its hint shares; leaving part way sets the finish alarm. */
    @Test
    public void readerTurnsToTheNextPageAndSavesIt() throws Exception {
        ContentServer server = startServer();
        try {
            download("w-1");

            ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
                    ReaderActivity.createIntent(RuntimeEnvironment.getApplication(), "w-1", false)).setup().visible();
            ReaderActivity activity = reader.get();
            ReaderStore store = ReaderStore.getInstance(activity);
            // Waits on the saved page id rather than on the views, because the store is what the
            // assertions read.
            idleUntil(() -> store.getLastReadPage("w-1").pageId != null);
            assertEquals("p1", store.getLastReadPage("w-1").pageId);
            // Keeps pressing forward until the saved id leaves p1. The p2 assertion that follows
            // then shows that the turn moved exactly one page.
            pressForwardUntil(activity, () -> !"p1".equals(store.getLastReadPage("w-1").pageId));
            assertEquals("p2", store.getLastReadPage("w-1").pageId);
            // A link with no path, such as a mail address, leaves the reader on its page.
            Field events = RootView.class.getDeclaredField("eventsListener");
            events.setAccessible(true);
            // Two page views are used. A visible page_container is taken to mean page_view is the
            // current one; otherwise it is next_page_view.
            boolean first = activity.findViewById(R.id.page_container).getVisibility() == View.VISIBLE;
            ((RootView.EventsListener) events.get(activity.findViewById(first ? R.id.page_view : R.id.next_page_view)))
                    .onLink("mailto:reader@example.com");
            assertEquals("p2", store.getLastReadPage("w-1").pageId);
            // The hint shares the work's picture, copied for it.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
            activity.findViewById(R.id.hint).performClick();
            // Unlike the intro's hint, this share is started directly, not wrapped in a chooser,
            // so its action is read from the started intent itself.
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(new File(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).exists());
            // The alarm is checked only after the pause. The shadow AlarmManager's next alarm
            // holds a PendingIntent, and its saved intent carries the source extra.
            reader.pause();
            Intent alarm = shadowOf(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals("finish", alarm.getStringExtra("source"));
        } finally {
            server.stop();
        }
    }
}
