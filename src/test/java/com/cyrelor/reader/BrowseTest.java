/*
 * Drives the browsing screens against ContentServer, which is started before each test and stopped
 * after it. The tests cover the drawer's Store, Feed, On device and Settings tabs, search, the
 * account forms, the My Books tabs and the loaders' error paths. Screens are built with
 * Robolectric and advanced by idling the main looper. drawerAt picks a tab by its drawer position,
 * and submit fills a form and waits for a toast or for the activity to finish. downloaded writes a
 * work.json under files/content so that the On device tab lists it.
 */
package com.cyrelor.reader;

import static com.cyrelor.TestSupport.idleUntil;
import static com.cyrelor.TestSupport.load;
import static com.cyrelor.TestSupport.startServer;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.cyrelor.base.Application;
import com.cyrelor.base.net.models.Carousel;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Layout;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.storage.AccountStore;
import com.cyrelor.reader.views.GroupingView;
import com.cyrelor.stub.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private ContentServer server;

    @Before
    public void start() throws Exception {
        server = startServer();
    }

    @After
    public void stop() {
        // The signed-in user is cleared so no login carries over into the next test.
        AccountStore.getInstance(null).setUser(null);
        server.stop();
    }

    private static ActivityController<DrawerActivity> drawerAt(int tab) {
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        ListView drawer = controller.get().findViewById(R.id.drawer_list);
        // The drawer item is clicked by position, which is also passed as its id; idling then runs
        // the fragment change.
        drawer.performItemClick(null, tab, tab);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Store: the drawer's Store tab lists the store's rows; a tapped work opens its screen, with one browse event. */
    @Test
    public void storeListsRowsAndOpensWork() throws Exception {
        DrawerActivity activity = drawerAt(1).get();
        ListView list = activity.findViewById(android.R.id.list);
        // More than two children means the rows have loaded. The first item of row 2 is expected
        // to open w-2.
        idleUntil(() -> list.getChildCount() > 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Cleared so that only events from the click and the opened screen are counted.
        AppsFlyerLib.calls.clear();
        ((ViewGroup) list.getChildAt(2)).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cyrelor.reader.WorkActivity", intent.getComponent().getClassName());
        assertEquals("w-2", intent.getStringExtra("extra_id"));
        // Creating WorkActivity from the intent must send its browse event exactly once.
        Robolectric.buildActivity(WorkActivity.class, intent).create();
        assertEquals(1, AppsFlyerLib.calls.stream().filter(c -> "browse.work".equals(c.eventName)).count());
    }

    /** Store without its server: the list shows the error view. */
    @Test
    public void storeWithoutServerShowsError() throws Exception {
        // The server is stopped before the drawer opens, so the Store's first load fails.
        server.stop();
        View error = drawerAt(1).get().findViewById(R.id.error);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    /** An unknown collection, category or bundle (404), and the cloud list without a server session (401), deliver an error. */
    @Test
    public void errorStatusDeliversAnError() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String type : new String[] {"collection", "category", "bundle"}) {
            // Each type asks the server for the unknown id "none" and must come back with an
            // error.
            assertNotNull(load(new WorkLoader(app, "none", type)).error);
        }
        // An empty User counts as signed in locally but has no server session, so the cloud list
        // request is refused with 401.
        AccountStore.getInstance(app).setUser(new User());
        assertNotNull(load(new CloudBooksLoader(app, 0)).error);
    }

    /** Layout: a carousel narrower than the row keeps its row without a slot list; an empty section with a last overlay has no rows. */
    @Test
    public void layoutKeepsANarrowCarousel() {
        Category section = new Category();
        // Two items are laid out against a carousel of one item at half the row's width.
        section.objects = Arrays.asList(new Item(), new Item());
        LayoutDetail detail = new LayoutDetail(null, new Carousel());
        detail.carousel.numberOfItems = 1;
        detail.carousel.width = 0.5f;
        detail.lastOverlay = "more";
        section.layout = new Layout(detail, detail);
        // The carousel keeps its row as the first element, and the row holds 2 entries in all.
        CollectionLoader.SlotRow row = (CollectionLoader.SlotRow) CollectionLayouts.createCollectionResult(new Collection(section), false).portraitRows.get(0);
        assertTrue(row.getFirst() instanceof CarouselSlot);
        assertEquals(2, row.size());
        section.objects = new ArrayList<>();
        detail.carousel = null;
        // With no items and no carousel, the last overlay alone produces no rows.
        assertTrue(CollectionLayouts.createCollectionResult(new Collection(section), false).portraitRows.isEmpty());
    }

    /** Search: the query goes to the server and the match is listed. */
    @Test
    public void searchListsMatches() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText query = activity.findViewById(R.id.search_query);
        query.setText("#3");
        // Pressing the keyboard's search action is what sends the query.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = activity.findViewById(android.R.id.list);
        idleUntil(() -> list.getChildCount() > 1);
        // A GroupingView at child 1 shows that a result group was listed.
        assertTrue(list.getChildAt(1) instanceof GroupingView);
    }

    private static void submit(Activity activity, int button, int[] fields, String... values) throws Exception {
        // Values fill fields by matching index, so the two arrays must line up.
        for (int i = 0; i < fields.length; i++) ((TextView) activity.findViewById(fields[i])).setText(values[i]);
        // The toast is reset so the wait below sees only a toast raised by this click.
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        // The wait ends on either outcome: an error toast, or the activity finishing after
        // success.
        idleUntil(() -> ShadowToast.getLatestToast() != null || activity.isFinishing());
    }

    /** Sign in: unknown address (404), wrong password (401), then the right one signs the user in. */
    @Test
    public void signIn() throws Exception {
        Activity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        int[] fields = {R.id.signin_email, R.id.signin_password};
        submit(activity, R.id.signin_button, fields, "nobody@example.com", "secret1");
        assertEquals(activity.getString(R.string.pref_invalid_email), ShadowToast.getTextOfLatestToast());
        submit(activity, R.id.signin_button, fields, "reader@example.com", "wrong");
        assertEquals(activity.getString(R.string.pref_invalid_password), ShadowToast.getTextOfLatestToast());
        // Success finishes the activity, and the account store must then report a login.
        submit(activity, R.id.signin_button, fields, "reader@example.com", "secret1");
        assertTrue(activity.isFinishing());
        assertTrue(AccountStore.getInstance(activity).isLoggedIn());
    }

    /** Sign up: the form checks its fields, a known address gets the server's 400, a new one signs up. */
    @Test
    public void signUp() throws Exception {
        Activity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        activity.findViewById(R.id.label_signup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int[] fields = {R.id.signup_user_name, R.id.signup_email, R.id.signup_email_again, R.id.signup_password, R.id.signup_password_again};
        // The mismatched emails are rejected by the form itself, before any request is sent.
        submit(activity, R.id.signup_button, fields, "Ann", "ann@example.com", "ann@example.org", "pw", "pw");
        assertEquals(activity.getString(R.string.emails_do_not_match), ShadowToast.getTextOfLatestToast());
        submit(activity, R.id.signup_button, fields, "Ann", "reader@example.com", "reader@example.com", "pw", "pw");
        // The server's 400 message is shown exactly as sent.
        assertEquals("Bad request", ShadowToast.getTextOfLatestToast());
        submit(activity, R.id.signup_button, fields, "Ann", "ann@example.com", "ann@example.com", "pw", "pw");
        assertTrue(activity.isFinishing());
    }

    /** Reset password: a known address is told the mail was sent; without the server, the user is told it failed. */
    @Test
    public void resetPassword() throws Exception {
        Activity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        activity.findViewById(R.id.label_i_forgot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submit(activity, R.id.send_reset_email_button, new int[] {R.id.email_to_reset}, "reader@example.com");
        assertEquals(activity.getString(R.string.pref_password_reset), ShadowToast.getTextOfLatestToast());
        // With the server stopped, the request fails and the generic unknown-error text must
        // appear.
        server.stop();
        submit(activity, R.id.send_reset_email_button, new int[] {R.id.email_to_reset}, "reader@example.com");
        assertEquals(activity.getString(R.string.pref_unknown_error), ShadowToast.getTextOfLatestToast());
    }

    /** My Books: three tabs in the strip, the start tab from "extra_start_tab"; the Subscriptions tab's message. */
    @Test
    public void myBooksStartsOnTheRequestedTab() {
        // extra_start_tab 2 selects the third tab, Subscriptions.
        Intent intent = DrawerActivity.createIntent(Application.getAppContext(), null, null, "My Books", 12, true)
                .putExtra("extra_start_tab", 2);
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab strip is the first child of the tabs view, and each tab is one of its children.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals(activity.getString(R.string.subscriptions_label), ((TextView) strip.getChildAt(2)).getText().toString());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        // Subscriptions tab: its message names the subscription and its limit.
        Fragment subscriptions = activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof SubscriptionLibraryFragment).findFirst().get();
        // The expected text carries the subscription's name and its limit of 3 books.
        assertEquals("Cyrelor Reader Reader Pass: read up to 3 books.",
                ((TextView) subscriptions.getView().findViewById(R.id.subscription_message_view)).getText().toString());
    }

    /** Settings: the subscription card's button opens the store's subscription page. */
    @Test
    public void settingsManagesSubscription() {
        DrawerActivity activity = drawerAt(5).get();
        View card = activity.findViewById(R.id.settings_subscription_card);
        // The card must be visible before its button is used. The button then starts a view intent
        // whose data is the store's subscription page.
        assertEquals(View.VISIBLE, card.getVisibility());
        activity.findViewById(R.id.manage_subscription_button).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString()
                .startsWith("https://play.google.com/store/account/subscriptions"));
    }

    /** Feed: the drawer's Feed tab lists the feed collection's rows. */
    @Test
    public void feedListsItsRows() throws Exception {
        ListView list = drawerAt(2).get().findViewById(android.R.id.list);
        idleUntil(() -> list.getChildCount() > 1);
        // Row 0 is the all-issues header and row 1 a grouping of the feed's works.
        assertEquals("All issues", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(list.getChildAt(1) instanceof GroupingView);
    }

    private static void downloaded(String id, String name, String more) throws Exception {
        File dir = new File(Application.getAppContext().getFilesDir(), "content/" + id);
        // mkdirs must create the folder, so each id can be written only once per test.
        assertTrue(dir.mkdirs());
        // The name is reused as sortableName through %2$s. The more argument is spliced in after
        // it, so it must begin with a comma when it is not empty.
        Files.write(new File(dir, "work.json").toPath(), String.format(
                "{\"id\":\"%s\",\"type\":\"work\",\"name\":\"%s\",\"sortableName\":\"%2$s\"%s}", id, name, more).getBytes());
    }

    /** The item view at row and column, and its name label. */
    private static ViewGroup cell(ListView list, int row, int column) {
        return (ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(column);
    }

    private static String name(ListView list, int row, int column) {
        // Child 1 of a cell is its name label.
        return ((TextView) cell(list, row, column).getChildAt(1)).getText().toString();
    }

    private static Fragment onDevice(DrawerActivity activity) {
        // The On device list lives in the first child fragment of the drawer's first fragment.
        return activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
    }

    /** On device: downloaded works are listed, sorted Z-A on request (kept on rotation), and deleted with edit, select and trash; a series after its confirm. */
    @Test
    public void onDeviceSortsAndDeletes() throws Exception {
        downloaded("w-1", "Alpha", "");
        downloaded("w-2", "Beta", "");
        downloaded("w-3", "Gamma", ",\"series\":{\"id\":\"s-1\",\"name\":\"Harbor Lights\",\"sortableName\":\"Harbor Lights\"}");
        ActivityController<DrawerActivity> controller = drawerAt(0);
        Fragment onDevice = onDevice(controller.get());
        ListView sorted = onDevice.getView().findViewById(android.R.id.list);
        // Before any sort, the test expects Alpha at row 3, column 0.
        idleUntil(() -> sorted.getChildCount() > 3);
        assertEquals("Alpha", name(sorted, 3, 0));
        shadowOf(controller.get()).clickMenuItem(R.id.action_sort);
        ViewGroup sort = onDevice.getView().findViewById(R.id.sort_options_fragment);
        assertEquals(View.VISIBLE, sort.getVisibility());
        ((ViewGroup) sort.getChildAt(0)).getChildAt(1).performClick();
        idleUntil(() -> sorted.getChildCount() > 3 && name(sorted, 3, 0).equals("Beta"));
        assertEquals(View.GONE, sort.getVisibility());
        // The sort outlives a rotation.
        DrawerActivity activity = controller.recreate().get();
        onDevice = onDevice(activity);
        ListView list = onDevice.getView().findViewById(android.R.id.list);
        idleUntil(() -> list.getChildCount() > 3);
        assertEquals("Beta", name(list, 3, 0));

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        // In edit mode these clicks select cells: Beta (w-2) at row 3 and the series cell at row
        // 1, which holds w-3.
        cell(list, 3, 0).performClick();
        cell(list, 1, 0).performClick();
        onDevice.getView().findViewById(R.id.trashcan).performClick();
        // Confirming the dialog deletes the whole selection, the series included.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File content = new File(activity.getFilesDir(), "content");
        // Only w-1's folder remains, proving that w-2 and the series' w-3 were removed from disk.
        assertArrayEquals(new String[] {"w-1"}, content.list());
    }
}
