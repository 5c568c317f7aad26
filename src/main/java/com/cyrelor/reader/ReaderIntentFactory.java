/*
 * Gives NotificationScheduler the intents its notifications open, each built by the target
 * screen's own intent method so the extras match what that screen reads.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.notifications.NotificationScheduler;

/** The screens a notification opens: the work, series, reader or drawer screen of its item. */
public class ReaderIntentFactory implements NotificationScheduler.IntentFactory {

    @Override
    public Intent workIntent(Context context, String workId) {
        return WorkActivity.createIntent(context, workId);
    }

    @Override
    public Intent seriesIntent(Context context, String itemId) {
        return SeriesActivity.createIntent(context, itemId);
    }

    @Override
    public Intent readerIntent(Context context, String workId, boolean rightToLeft) {
        return ReaderActivity.createIntent(context, workId, rightToLeft);
    }

    @Override
    public Intent typedIntent(Context context, String itemId, String type) {
        // Opened with an id, DrawerActivity shows the item's list, so the title is not used to
        // pick a tab.
        return DrawerActivity.createIntent(context, itemId, type, "", 0, false);
    }

    /** A video has no screen of its own here: it opens the app's start screen. */
    @Override
    public Intent videoIntent(Context context, Video video) {
        // Without extras, DrawerActivity falls back to its first tab.
        return new Intent(context, DrawerActivity.class);
    }
}
