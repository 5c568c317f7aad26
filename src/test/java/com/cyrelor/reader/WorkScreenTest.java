package com.cyrelor.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.base.Application;
import com.cyrelor.base.notifications.NotificationReceiver;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.reader.views.ReadButton;
import com.cyrelor.stub.ContentServer;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkScreenTest {
    private ContentServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        server = ContentServer.start(URI.create(Application.appProperties.getProperty("API_BASE_URL")).getPort());
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View text(Activity activity, String text) throws InterruptedException {
        View[] found = new View[1];
        idleUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && v.isShown() && ((TextView) v).getText().toString().equals(text))) != null);
        return found[0];
    }

    private Activity work(String id) {
        return Robolectric.buildActivity(WorkActivity.class, WorkActivity.createIntent(app, id)).setup().visible().get();
    }

    /** Work detail: the work loads from the server; its series link opens the series screen. */
    @Test
    public void workDetailShowsTheWorkAndOpensItsSeries() throws Exception {
        Activity activity = work("w-1");
        text(activity, "Harbor Lights #1: Arrival");
        text(activity, "Harbor Lights #3: Landfall");
        text(activity, "Series: Harbor Lights").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s-1", next.getStringExtra("extra_id"));
    }

    /** Download: the read button asks, downloads the free work to its folder, then opens the reader. */
    @Test
    public void readButtonDownloadsThenReads() throws Exception {
        Activity activity = work("w-1");
        text(activity, "Download").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReadButton read = (ReadButton) text(activity, "Read");
        assertTrue(new File(app.getFilesDir(), "content/w-1/index.json").exists());
        read.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Series: the three works from the server; a downloaded one can be removed from the list. */
    @Test
    public void seriesListsItsWorksAndRemovesADownload() throws Exception {
        assertTrue(new File(app.getFilesDir(), "content/w-1").mkdirs());
        Activity activity = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(app, "s-1")).setup().visible().get();
        text(activity, "Arrival");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_line));
        RecyclerView list = (RecyclerView) find(activity.getWindow().getDecorView(), v -> v instanceof RecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        text(activity, "Remove").performClick();
        assertFalse(new File(app.getFilesDir(), "content/w-1").exists());
    }

    private android.app.Notification alarm(String id, String type) {
        new NotificationReceiver().onReceive(app, new Intent().putExtra("itemId", id).putExtra("type", type)
                .putExtra("message", "m").putExtra("source", "remote"));
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id, 1);
    }

    private String target(String id) throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        idleUntil(() -> shadowOf(manager).getNotification(id, 1) != null);
        Intent[] saved = shadowOf(shadowOf(manager).getNotification(id, 1).contentIntent).getSavedIntents();
        return saved[saved.length - 1].getComponent().getClassName();
    }

    /** Notifications: an alarm posts one whose tap opens the item's screen; a suppressed id posts none. */
    @Test
    public void alarmsPostNotificationsThatOpenTheItem() throws Exception {
        NotificationScheduler.getInstance().setSingle(app, "w-2");
        assertNull(alarm("w-2", "work"));
        NotificationScheduler.getInstance().reset();
        alarm("w-2", "work");
        assertEquals(WorkActivity.class.getName(), target("w-2"));
        alarm("c-featured", "category");
        assertEquals(DrawerActivity.class.getName(), target("c-featured"));
    }
}
