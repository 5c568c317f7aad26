/*
 * Drives DrawerActivity under Robolectric to check two screens reachable from launch: the
 * first-start intro and the About dialog. Each test builds its own activity and runs the main
 * looper by hand so that posted work completes. Results are then read from ReaderStore, from the
 * fragment managers, and from the intents recorded by the activity's shadow. The intro test takes
 * a saved last-read page for "intro" as its sign that the intro has been shown.
 */
package com.cyrelor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.base.storage.ReaderStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroAboutTest {

    /** Share intro: the first start shows the intro bundled in assets on its first page; its hint shares; skip removes it. */
    @Test
    public void firstStartShowsIntroUntilSkipped() throws Exception {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().visible().get();
        ReaderStore store = ReaderStore.getInstance(activity);
        // Polls up to 500 times at 10 ms, about five seconds, because the intro page is saved
        // later, not during setup. Sleeping gives other threads time to run, and idle() runs
        // whatever they posted to the main thread. If the page never appears, the next line fails
        // with a NullPointerException rather than an assertion error.
        for (int i = 0; i < 500 && store.getLastReadPage("intro") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("p1", store.getLastReadPage("intro").pageId);
        // Its hint shares the intro's picture through the chooser, a second time as the first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        for (int i = 0; i < 2; i++) {
            // getNextStartedActivity consumes each recorded intent, so the second round sees only
            // the second click's chooser.
            activity.findViewById(R.id.hint).performClick();
            // The started intent is the chooser, and the actual send intent rides inside it as
            // EXTRA_INTENT.
            Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("image/*", share.getType());
            assertTrue(new File(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).exists());
        }
        activity.findViewById(R.id.skip).performClick();
        // Idling lets the skip's fragment removal commit before the tag lookup is expected to
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("intro"));
    }

    /** About: the drawer's last entry shows version and build; feedback starts the mail chooser. */
    @Test
    public void aboutShowsVersionAndSendsFeedback() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        // Clicks position 6 with id 6, the drawer's last entry; no row view is passed.
        drawer.performItemClick(null, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // The About dialog is looked up in the platform fragment manager, while the intro used the
        // support one.
        Dialog about = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("about")).getDialog();
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("Build: 1", ((TextView) about.findViewById(R.id.build)).getText().toString());
        about.findViewById(R.id.feedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // getSchemeSpecificPart drops the URI scheme, leaving only the recipient.
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
    }
}
