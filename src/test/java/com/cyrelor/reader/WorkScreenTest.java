/*
 * Covers the work, series, bundle, reader and notification screens against a ContentServer
 * restarted for each test. start() sets up Picasso's provider, empties the recorded analytics
 * calls and starts the server. stop() clears the test purchase, the billing cache and the
 * signed-in user, so state from one test does not reach the next. Tests find views by their shown
 * text through text(), which repeatedly searches the decor view tree with find(). Outcomes are
 * read from recorded intents, dialogs, toasts, notifications, alarms and files under the app's
 * files directory.
 */
package com.cyrelor.reader;

import static com.cyrelor.TestSupport.download;
import static com.cyrelor.TestSupport.idleUntil;
import static com.cyrelor.TestSupport.pressForwardUntil;
import static com.cyrelor.TestSupport.pressUntil;
import static com.cyrelor.TestSupport.startServer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.cyrelor.base.Application;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.net.models.SubscriptionItem;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.AccountStore;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.base.notifications.NotificationReceiver;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.reader.views.ReadButton;
import com.cyrelor.stub.ContentServer;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkScreenTest {
    /**
     * Replaced in each start() and stopped in stop(); one test stops it early so its requests
     * fail.
     */
    private ContentServer server;
    /**
     * Application context for the helpers; tests cast it to Application to reach the subscription
     * store.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Sets up PicassoProvider explicitly so Picasso has a context before any screen loads
        // images.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Clears earlier recorded calls so outcome() sees only this test's purchase events.
        AppsFlyerLib.calls.clear();
        server = startServer();
    }

    @After
    public void stop() {
        // These resets undo static and stored state that would otherwise outlive the test: the
        // test purchase, the billing cache and the user.
        BillingClient.setTestPurchase(null);
        BillingManager.clearCache();
        AccountStore.getInstance(app).setUser(null);
        server.stop();
    }

    /**
     * Depth-first search that tests a parent before its children and returns the first view the
     * predicate accepts, or null if none does.
     */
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

    /**
     * The one-element array lets the lambda hand back the view it found. A match must be shown and
     * equal the whole text, so "Read" does not match a view reading "Read more".
     */
    private static View text(Activity activity, String text) throws InterruptedException {
        View[] found = new View[1];
        idleUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && v.isShown() && ((TextView) v).getText().toString().equals(text))) != null);
        return found[0];
    }

    /**
     * setup().visible() takes the activity through resume and attaches its window, so its views
     * can report isShown.
     */
    private Activity work(String id) {
        return Robolectric.buildActivity(WorkActivity.class, WorkActivity.createIntent(app, id)).setup().visible().get();
    }

    /** Work detail: the work loads from the server; its series link opens the series screen. */
    @Test
    public void workDetailShowsTheWorkAndOpensItsSeries() throws Exception {
        Activity activity = work("w-1");
        // Waiting for both titles confirms the server's data arrived before the series link is
        // used.
        text(activity, "Harbor Lights #1: Arrival");
        text(activity, "Harbor Lights #3: Landfall");
        text(activity, "Series: Harbor Lights").performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        // The series id travels in the extra_id extra.
        assertEquals("s-1", next.getStringExtra("extra_id"));
    }

    /** Previews: a tapped preview opens the viewer scrolled to that image. */
    @Test
    public void previewOpensTheViewerAtIt() throws Exception {
        Activity activity = work("w-3");
        text(activity, "Harbor Lights #3: Landfall");
        // Picks the middle one of three clickable images in the same parent, so the viewer has to
        // scroll past the first to show it.
        find(activity.getWindow().getDecorView(), v -> v instanceof ImageView && v.hasOnClickListeners()
                && ((ViewGroup) v.getParent()).getChildCount() == 3 && ((ViewGroup) v.getParent()).indexOfChild(v) == 1).performClick();
        // The viewer is built from the intent recorded by the tap, so it gets the same extras.
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().visible().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup column = (ViewGroup) scroll.getChildAt(0);
        // Waits until the first and third images have a height, so the second one's top is final.
        // The extra idle that follows lets a posted scroll run.
        idleUntil(() -> column.getChildAt(0).getHeight() > 0 && column.getChildAt(2).getHeight() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A top above 0 rules out a scroll that is trivially zero. The equality check shows the
        // scroll puts image 1 at the top.
        assertTrue(column.getChildAt(1).getTop() > 0);
        assertEquals(column.getChildAt(1).getTop(), scroll.getScrollY());
    }

    /** Download: the read button asks, downloads the free work to its folder, then opens the reader. */
    @Test
    public void readButtonDownloadsThenReads() throws Exception {
        Activity activity = work("w-1");
        text(activity, "Download").performClick();
        // Accepts the confirmation dialog that comes before the download starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button reading Read is taken as the sign that the download is done, so the index
        // file must already exist.
        ReadButton read = (ReadButton) text(activity, "Read");
        assertTrue(new File(app.getFilesDir(), "content/w-1/index.json").exists());
        read.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Series: the three works from the server; a downloaded one can be removed from the list. */
    @Test
    public void seriesListsItsWorksAndRemovesADownload() throws Exception {
        // A w-1 folder under content is made by hand to stand for a download; Remove must delete
        // it.
        assertTrue(new File(app.getFilesDir(), "content/w-1").mkdirs());
        Activity activity = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(app, "s-1")).setup().visible().get();
        text(activity, "Arrival");
        // Selects action_switch_line before the RecyclerView is looked up.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_line));
        RecyclerView list = (RecyclerView) find(activity.getWindow().getDecorView(), v -> v instanceof RecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        text(activity, "Remove").performClick();
        assertFalse(new File(app.getFilesDir(), "content/w-1").exists());
    }

    /**
     * Same pattern as text(), but matches on the work id behind the button's controller, so a work
     * is found whatever its button says.
     */
    private static ReadButton readButton(Activity activity, String workId) throws InterruptedException {
        View[] found = new View[1];
        idleUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), v -> v instanceof ReadButton
                && workId.equals(((ReadButton) v).getController().work.id))) != null);
        return (ReadButton) found[0];
    }

    /** Series rows: in list and grid, a row rebound to another work leaves the first one's downloader, badge, notice and label. */
    @Test
    public void reboundSeriesRowsDropTheEarlierWork() throws Exception {
        ((Application) app).getSubscriptionStore().addSubscription(new UserSubscription("sub_monthly", "s", true, null, "o-1", 0));
        Activity activity = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(app, "s-1")).setup().visible().get();
        // Repeats the check in both layouts, switching between them with the two menu actions.
        for (int mode : new int[] {R.id.action_switch_line, R.id.action_switch_size}) {
            activity.onOptionsItemSelected(new RoboMenuItem(mode));
            WorkDownloader undertow = readButton(activity, "w-2").getController();
            undertow.work.status = "NOT_AVAILABLE_REGION"; // w-2 has a badge; here it is also blocked and in a plan
            undertow.work.subscriptions.add(new SubscriptionItem());
            RecyclerView list = (RecyclerView) find(activity.getWindow().getDecorView(), v -> v instanceof RecyclerView);
            RecyclerView.Adapter adapter = list.getAdapter();
            // A fresh holder is bound to position 1 and then to 0. An unchanged observer count on
            // w-2's downloader afterwards means the rebind removed any observer the first bind
            // added.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            int observers = undertow.countObservers();
            adapter.bindViewHolder(row, 1);
            adapter.bindViewHolder(row, 0);
            assertEquals(observers, undertow.countObservers());
            // A view this row layout lacks is null, and that passes too.
            for (int id : new int[] {R.id.badge_textview, R.id.subscription_name, R.id.unavailable}) {
                View view = row.itemView.findViewById(id);
                assertTrue(view == null || view.getVisibility() == View.GONE);
            }
        }
    }

    /** Series: a paid work's Continue asks for its purchase on the work's screen; past the subscription limit it says so. */
    @Test
    public void seriesSendsAPaidWorkToItsPurchase() throws Exception {
        ActivityController<SeriesActivity> series = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(app, "s-1")).setup().visible();
        readButton(series.get(), "w-2").performClick();
        // Accepts the dialog the button opens; the paid work is then sent to its own WorkActivity
        // instead of being read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(series.get()).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("w-2", next.getStringExtra("extra_id"));

        SubscriptionStore store = ((Application) app).getSubscriptionStore();
        // One active plan plus three works marked as subscribed reaches the limit, and the
        // expected message is formatted with 3.
        store.addSubscription(new UserSubscription("sub_monthly", "s", true, null, "o-1", 0));
        for (String id : new String[] {"w-1", "w-12", "w-123"}) { // three works counted: the limit
            Work work = new Work();
            work.id = id;
            store.markSubscribed(work);
        }
        // A new screen is built after the store changes, and its button is found again.
        series = Robolectric.buildActivity(SeriesActivity.class, SeriesActivity.createIntent(app, "s-1")).setup().visible();
        readButton(series.get(), "w-2").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_subscription, 3),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** A download whose script request fails says so, naming the work. */
    @Test
    public void failedDownloadNamesTheWork() throws Exception {
        Activity activity = work("w-1");
        // The button is found while the server still runs. Stopping the server afterwards makes
        // the download's request fail.
        View download = text(activity, "Download");
        server.stop();
        download.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The download of Harbor Lights #1: Arrival failed.", ShadowToast.getTextOfLatestToast());
    }

    /** A purchase error that arrives as the work screen closes shows nothing. */
    @Test
    public void purchaseErrorAfterTheScreenClosesIsDropped() throws Exception {
        ActivityController<WorkActivity> screen = Robolectric.buildActivity(WorkActivity.class,
                WorkActivity.createIntent(app, "w-1")).setup().visible();
        WorkFragment fragment = (WorkFragment) screen.get().getSupportFragmentManager().getFragments().get(0);
        // The error is raised while the screen is live, but the looper is idled only after
        // destroy. Any dialog it posted would therefore come too late, and none may appear.
        fragment.onWorkUnavailable(new Work());
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Waits for the notification with tag id and number 1. It returns the class of the last intent
     * its PendingIntent holds, which is the activity that ends up on top.
     */
    private String target(String id) throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        idleUntil(() -> shadowOf(manager).getNotification(id, 1) != null);
        Intent[] saved = shadowOf(shadowOf(manager).getNotification(id, 1).contentIntent).getSavedIntents();
        return saved[saved.length - 1].getComponent().getClassName();
    }

    /** Opens the downloaded w-1 in the reader on its page p2, one before its last. */
    private ActivityController<ReaderActivity> readerOnPage2() throws Exception {
        download("w-1");
        // Saving p2 as the last-read page, not marked complete, makes the reader open there.
        ReaderStore.getInstance(app).saveLastReadPage("w-1", "p2", null, false);
        return Robolectric.buildActivity(ReaderActivity.class, ReaderActivity.createIntent(app, "w-1", false)).setup().visible();
    }

    /** Continue: leaving a series work read to its end sets an alarm, which a finish alarm for that work replaces; it posts the next work, whose tap opens it. */
    @Test
    public void leavingAFinishedWorkSchedulesItsNextWork() throws Exception {
        ReaderStore store = ReaderStore.getInstance(app);
        ActivityController<ReaderActivity> reader = readerOnPage2();
        // Presses forward until the store marks w-1 complete.
        pressForwardUntil(reader.get(), () -> store.getLastReadPage("w-1").complete);
        reader.pause();
        // A finish alarm for the same work then replaces it, its source too.
        Work next = new Work();
        next.id = "w-2";
        // Scheduling a finish alarm for w-2 must leave the next alarm carrying the source finish.
        NotificationScheduler.getInstance().scheduleFinish(app, next);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals("finish", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("source"));
        // Firing the alarm posts w-2's notification, whose target target() then reads.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(WorkActivity.class.getName(), target("w-2"));
    }

    /** Notifications: a suppressed id posts none; a category's opens its list. */
    @Test
    public void categoryNotificationOpensItsList() throws Exception {
        Intent alarm = new Intent(app, NotificationReceiver.class).putExtra("itemId", "c-featured")
                .putExtra("type", "category").putExtra("message", "m").putExtra("source", "remote");
        // With c-featured set by setSingle, the broadcast must post nothing. reset() lifts that,
        // so the second broadcast posts a notification.
        NotificationScheduler.getInstance().setSingle(app, "c-featured");
        app.sendBroadcast(alarm);
        // Idling delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("c-featured", 1));
        NotificationScheduler.getInstance().reset();
        app.sendBroadcast(alarm);
        assertEquals(DrawerActivity.class.getName(), target("c-featured"));
        Intent[] saved = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("c-featured", 1).contentIntent).getSavedIntents();
        // DrawerActivity is built from the notification's first saved intent, and its list must
        // fill past one row.
        ListView list = Robolectric.buildActivity(DrawerActivity.class, saved[0]).setup().get().findViewById(android.R.id.list);
        idleUntil(() -> list.getChildCount() > 1);
    }

    /** The outcome the purchase of id reported to analytics: purchase.canceled, .failed or .completed. */
    private static String outcome(String id) throws InterruptedException {
        AppsFlyerLib.Call[] found = new AppsFlyerLib.Call[1];
        // Copies the call list before streaming, so calls recorded during the scan do not disturb
        // it.
        idleUntil(() -> (found[0] = new java.util.ArrayList<>(AppsFlyerLib.calls).stream().filter(c -> String.valueOf(c.eventName)
                .matches("purchase\\.(canceled|failed|completed)") && id.equals(c.values.get("id"))).findFirst().orElse(null)) != null);
        return found[0].eventName;
    }

    /** Bundle: the header shows the store's price; buying ends cancelled (unpaid); an owned bundle says so. */
    @Test
    public void bundleSellsThroughTheStore() throws Exception {
        Intent intent = new Intent(app, BundleActivity.class).putExtra("extra_id", "b-1");
        Activity activity = Robolectric.buildActivity(BundleActivity.class, intent).setup().visible().get();
        text(activity, "Harbor Lights Complete");
        text(activity, "Buy $4.99").performClick();
        // No test purchase is set yet, so the reported outcome must be purchase.canceled.
        assertEquals("purchase.canceled", outcome("b-1"));
        // A purchase with productId b_1 is expected to make bundle b-1 show Owned on a new screen.
        BillingClient.setTestPurchase(new Purchase("{\"productId\":\"b_1\",\"purchaseTime\":1}", ""));
        activity = Robolectric.buildActivity(BundleActivity.class, intent).setup().visible().get();
        text(activity, "Owned").performClick();
        assertEquals(app.getString(R.string.bundle_owned_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** End page: the last page of w-1 offers its next work, w-2, whose button runs its purchase. */
    @Test
    public void lastPageOffersTheNextWork() throws Exception {
        ReaderActivity activity = readerOnPage2().get();
        // Presses forward until getPageView is non-null, which this test takes as reaching the end
        // page.
        pressForwardUntil(activity, () -> activity.getPageView() != null);
        View next = text(activity, "Harbor Lights #2: Undertow");
        ((ViewGroup) next.getParent()).getChildAt(1).performClick();
        assertEquals("purchase.canceled", outcome("w-2"));
    }

    /** End page: back on an earlier page its panel hides, and stays hidden when the reader is recreated. */
    @Test
    public void endPageStaysHiddenOnAnEarlierPageAfterRecreate() throws Exception {
        ReaderStore store = ReaderStore.getInstance(app);
        ActivityController<ReaderActivity> reader = readerOnPage2();
        pressForwardUntil(reader.get(), () -> reader.get().getPageView() != null);
        // The left key goes back until p2 is saved again.
        pressUntil(reader.get(), KeyEvent.KEYCODE_DPAD_LEFT, () -> "p2".equals(store.getLastReadPage("w-1").pageId));
        idleUntil(() -> reader.get().getPageView().getState() == 0);
        reader.recreate();
        // Runs 1.1 s of looper time after recreate, so delayed posts of up to about a second run
        // before the state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals(0, reader.get().getPageView().getState());
    }

    /** Subscriptions: the series offers the store's plans; unpaid stays on sale, a bought plan is owned and active. */
    @Test
    public void seriesSellsSubscriptions() throws Exception {
        Activity activity = Robolectric.buildActivity(SeriesActivity.class,
                SeriesActivity.createIntent(app, "s-1")).setup().visible().get();
        // The plan's button is found in the same parent as its Monthly title.
        Button buy = ((View) text(activity, "Monthly").getParent()).findViewById(R.id.subscription_button_view);
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no test purchase, the first click leaves the button on Buy and no subscription
        // active.
        assertEquals("Buy", buy.getText().toString());
        assertFalse(((Application) app).getSubscriptionStore().hasActiveSubscription());
        BillingClient.setTestPurchase(new Purchase("{\"productId\":\"sub_monthly\",\"orderId\":\"o-1\"}", ""));
        buy.performClick();
        // With the test purchase set, the second click must turn the button to Owned and activate
        // the subscription.
        idleUntil(() -> buy.getText().toString().equals("Owned"));
        assertTrue(((Application) app).getSubscriptionStore().hasActiveSubscription());
    }

    /** In cloud: signed out it asks for a sign-in; signed in, the free work taken is listed and opens. */
    @Test
    public void inCloudListsTheUsersWorks() throws Exception {
        // The same intent opens the tab twice, once signed out and once signed in.
        Intent tab = DrawerActivity.createIntent(app, null, null, "My Books", 12, true).putExtra("extra_start_tab", 1);
        text(Robolectric.buildActivity(DrawerActivity.class, tab).setup().visible().get(), app.getString(R.string.not_logged_in));
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((TextView) account.findViewById(R.id.signin_email)).setText("reader@example.com");
        ((TextView) account.findViewById(R.id.signin_password)).setText("secret1");
        account.findViewById(R.id.signin_button).performClick();
        // The account screen finishing is taken as the sign that sign-in is done.
        idleUntil(account::isFinishing);
        text(work("w-1"), "Download").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        outcome("w-1"); // the server keeps the free purchase; its receipt is not the app's to verify
        Activity activity = Robolectric.buildActivity(DrawerActivity.class, tab).setup().visible().get();
        ((View) text(activity, "Harbor Lights #1: Arrival").getParent()).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("w-1", next.getStringExtra("extra_id"));
    }
}
