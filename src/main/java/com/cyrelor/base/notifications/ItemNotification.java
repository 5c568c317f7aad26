/*
 * Loads an item through a subclass and, once loaded, builds and posts a system notification for
 * it. The static create maps a type string to one of five subclasses. load checks shouldNotify,
 * then calls the subclass's fetch. fetch calls onLoadSuccess on a background thread, or calls
 * onItemFailure. onLoadSuccess downloads a big picture, builds a back stack from the subclass's
 * extra and target intents, and sets sound and vibration from user preferences and the scheduler's
 * busy state. It checks shouldNotify again against the scheduler's pending ids before posting.
 */
package com.cyrelor.base.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;

import com.cyrelor.base.DrawableIds;
import com.cyrelor.base.core.util.ClosestSizeFinder;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.NotificationPreferences;
import com.cyrelor.base.net.models.Item;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * ItemNotification loads notification data and displays a notification when the load completes.
 */
public abstract class ItemNotification {
    protected final String itemId;
    protected final Context context;

    /**
     * Tag for where the notification came from, such as "continue", "finish" or "download". It is
     * put on the target intent and sent to the event tracker.
     */
    protected final String source;
    protected final String message;

    protected ItemNotification(Context context, String source, String itemId, String message) {
        this.context = context;
        this.source = source;
        this.itemId = itemId;
        this.message = message;
    }

    /**
     * Returns null for an unknown type after logging it, so callers must check the result. A null
     * type throws, because a switch on a String dereferences it.
     */
    public static ItemNotification create(Context context, String source, String itemId, String type,
                                          String message) {
        switch (type) {
            case "work":
                return new WorkNotification(context, source, itemId, message);
            case "series":
                return new SeriesNotification(context, source, itemId, message);
            case "collection":
                return new CollectionNotification(context, source, itemId, message);
            case "category":
                return new CategoryNotification(context, source, itemId, message);
            case "video":
                return new VideoNotification(context, source, itemId, message);
            default:
                timber.log.Timber.e("unhandled notification type=%s", type);
                break;
        }
        return null;
    }

    /**
     * Notification channels exist only from Android O. On older versions the method does nothing,
     * and the builder's channel id is then ignored. Creating a channel whose id already exists
     * does not add a second one, so calling this before every post is harmless.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NotificationScheduler.ITEM_NOTIFICATION_CHANNEL_ID,
                    NotificationScheduler.ITEM_NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Channel shows notifications when books are downloaded");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    protected Bitmap downloadBigImage(Item item) throws IOException {
        // A null url means no cover value was picked, and the notification is then shown without a
        // big picture.
        String url = ClosestSizeFinder.pickClosestValue(item.cover, (float) 16 / 9, 1024);
        if (url == null) {
            return null;
        }
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // execute is synchronous, so this method must not run on the main thread. onLoadSuccess
        // meets this because each fetch calls it from a new thread.
        Response response = client.newCall(request).execute();
        Bitmap bigImage = null;
        try {
            // A large bitmap can exhaust the heap. That case is logged and gives a null image
            // instead of crashing the notification thread.
            bigImage = BitmapFactory.decodeStream(response.body().byteStream());
        } catch (OutOfMemoryError e) {
            timber.log.Timber.w(e, "downloadBigImage: out of memory error, no big image");
        } finally {
            // Closing the response releases the connection whether decoding worked, returned null
            // or ran out of memory.
            response.close();
        }
        return bigImage;
    }

    protected abstract void fetch(Context context);

    /**
     * Returns an intent added to the back stack before the target intent.
     */
    @Nullable
    protected Intent getExtraIntent(Item item) {
        return null;
    }

    protected abstract Intent getTargetIntent(Item item);

    protected abstract String getType();

    /**
     * Only logs. No notification is posted, and nothing retries the fetch.
     */
    protected void onItemFailure(Throwable throwable) {
        timber.log.Timber.d(throwable, "onItemFailure");
    }

    /**
     * Order matters here. The image is fetched first, which blocks, so callers run this off the
     * main thread. The back stack is built next. A null target aborts before anything is posted.
     * shouldNotify is checked again because the id may have become pending while the fetch ran.
     */
    protected void onLoadSuccess(Item item) {
        timber.log.Timber.d("loadSuccess: item=" + item.fullName + ", message=" + message);

        // Download the big image.
        Bitmap bigImage = null;
        try {
            // A failed or missing picture is not fatal. The notification falls back to the plain
            // layout further down.
            bigImage = downloadBigImage(item);
        } catch (IOException | OutOfMemoryError e) {
            timber.log.Timber.i(e, "loadSuccess: big picture fetch failed");
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // The extra intent is added to the stack first, so it sits below the target, and Back from
        // the target returns to it.
        Intent extraIntent = getExtraIntent(item);
        if (extraIntent != null) {
            extraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            stackBuilder.addNextIntent(extraIntent);
        }

        Intent targetIntent = getTargetIntent(item);
        if (targetIntent == null) {
            timber.log.Timber.w("onItemSuccess: getTarget returned null for id=%s", item.id);
            return;
        }
        // The source extra lets the opened screen see which kind of notification started it.
        targetIntent.putExtra("source", source);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        stackBuilder.addNextIntent(targetIntent);
        // The request code is the hash of the item id, so each item reuses its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces that PendingIntent's extras, such as a new source, with
        // this stack's. FLAG_IMMUTABLE is needed for apps targeting Android 12 and later.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(item.id.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, NotificationScheduler.ITEM_NOTIFICATION_CHANNEL_ID)
                .setWhen(System.currentTimeMillis())
                .setTicker(message)
                .setSmallIcon(DrawableIds.notification_icon)
                .setContentTitle(item.fullName)
                .setContentText(message)
                .setContentIntent(pendingIntent);

        // Vibration and sound are added as separate bits. With both off, defaults stays 0 and the
        // notification is silent.
        int defaults = 0;
        if (NotificationPreferences.isVibrationNotificationEnabled(context)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Sound is skipped while the scheduler is busy, meaning it has pending ids or was reset
        // less than 2.5 seconds ago. A burst of posts therefore does not play a sound for each
        // one.
        if (!NotificationScheduler.getInstance().isBusy() && NotificationPreferences.isSoundNotificationEnabled(context)) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        builder.setDefaults(defaults);
        builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT);

        Notification notification = null;
        // BigPictureStyle is used only when an image was decoded. Its summary text repeats the
        // message shown in the expanded view.
        if (bigImage == null) {
            notification = builder.build();
        } else {
            androidx.core.app.NotificationCompat.BigPictureStyle style = new androidx.core.app.NotificationCompat.BigPictureStyle(builder);
            style.bigPicture(bigImage).setSummaryText(message);
            notification = style.build();
        }

        if (shouldNotify()) {
            createChannel();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // The tag is the item id and the numeric id is always 1, so each item has one
                // slot. Reposting replaces it, and the scheduler's cancel calls find it by the
                // same tag.
                manager.notify(item.id, NotificationScheduler.ITEM_NOTIFICATION_ID, notification);
            }

            // The event is recorded only when the shouldNotify check passed, even if no
            // NotificationManager was available to post.
            EventTracker.getInstance().trackNotificationPosted(source, itemId, getType());
        }
    }

    /**
     * Fetches the item and displays a notification.
     */
    public void load() {
        // Checking here avoids a network fetch for an id the scheduler already marks as pending.
        if (shouldNotify()) {
            fetch(context);
        }
    }

    protected boolean shouldNotify() {
        // An id is pending after replaceAll or setSingle, and it stays pending until reset or
        // until another of those calls replaces it.
        return !NotificationScheduler.getInstance().isPending(itemId);
    }
}
