package com.cyrelor.base.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyrelor.base.Application;
import com.cyrelor.base.StringIds;
import com.cyrelor.base.core.util.NotificationPreferences;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;

import java.util.HashSet;
import java.util.Locale;

/**
 * NotificationScheduler is a singleton class responsible for scheduling notifications
 * to be shown sometime in the future with the android AlarmManager.
 * <p>
 * Only one notification at a time is scheduled per work.
 */
public class NotificationScheduler {

    /**
     * IntentFactory creates the intents that notifications open.
     */
    public interface IntentFactory {
        Intent workIntent(Context context, String workId);

        Intent seriesIntent(Context context, String itemId);

        Intent readerIntent(Context context, String workId, boolean rightToLeft);

        Intent typedIntent(Context context, String itemId, String type);

        Intent videoIntent(Context context, Video video);
    }

    /**
     * Every item notification shares this numeric id. The item id, passed as the tag, tells them
     * apart.
     */
    public static final int ITEM_NOTIFICATION_ID = 1;
    public static final String ITEM_NOTIFICATION_CHANNEL_ID = "item_notification_channel";
    public static final String ITEM_NOTIFICATION_CHANNEL_NAME = "Item download channel";

    private static NotificationScheduler instance;
    /**
     * Ids whose notifications are suppressed and cancelled. The set is replaced wholesale by
     * replaceAll and setSingle, and emptied by reset.
     */
    private final HashSet<String> pendingIds = new HashSet<>();
    /**
     * IntentFactory builds intents for work and series navigation.
     */
    static IntentFactory intentFactory;

    // Record a time when hard setting the ids so we know when we can show notifications again.
    private long lastResetTime = 0;

    /**
     * Lazily created on first use; synchronized so that only one instance is ever made.
     */
    public static synchronized NotificationScheduler getInstance() {
        if (instance == null) {
            instance = new NotificationScheduler();
        }
        return instance;
    }

    private void scheduleAlarm(Context context, Work work, Intent intent) {
        // The request code is the work id's hash. Setting an alarm with an equal PendingIntent
        // replaces the earlier alarm, which keeps each work to at most one scheduled alarm, and
        // FLAG_UPDATE_CURRENT gives it the new message and source.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, work.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Set the alarm for 1 day in the future.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Removes only notifications already shown for pending ids. Scheduled alarms are left alone.
     */
    private void cancelAll(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (String id : pendingIds) {
            notificationManager.cancel(id, ITEM_NOTIFICATION_ID);
        }
    }

    /**
     * Call this to set the intentFactory with the host app's IntentFactory implementation.
     */
    public static void setIntentFactory(IntentFactory intentFactory) {
        // Must be set before any alarm fires or any notification loads, because the subclasses
        // dereference it without a null check.
        NotificationScheduler.intentFactory = intentFactory;
    }

    public void cancel(Context context, String workId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Removes a shown notification only. An alarm already scheduled for this work still fires.
        notificationManager.cancel(workId, ITEM_NOTIFICATION_ID);
    }

    /**
     * Schedules a continue reading notification 24 hours
     * in the future.
     */
    public void scheduleContinue(Context context, Work readWork) {
        // The alarm is keyed by the next work's id, so it replaces any alarm already set for that
        // work.
        Work nextWork = readWork.nextWork;
        if (nextWork == null) {
            return;
        }

        String message;
        // A missing or empty subName selects the shorter message, which takes one format argument
        // instead of two.
        if (nextWork.subName == null || nextWork.subName.isEmpty()) {
            message = String.format(Locale.getDefault(),
                    context.getString(StringIds.notification_continue), readWork.name);
        } else {
            message = String.format(Locale.getDefault(),
                    context.getString(StringIds.notification_continue_subname), readWork.name, nextWork.subName);
        }
        scheduleAlarm(
                context,
                nextWork,
                new Intent(context, NotificationReceiver.class)
                        .putExtra("itemId", nextWork.id)
                        .putExtra("type", "work")
                        .putExtra("message", message)
                        .putExtra("source", "continue")
        );
    }

    /**
     * Schedules a finish notification 24 hours in the future.
     */
    public void scheduleFinish(Context context, Work work) {
        String message = String.format(Locale.getDefault(),
                context.getString(StringIds.notification_finish), work.fullName);
        scheduleAlarm(
                context,
                work,
                new Intent(context, NotificationReceiver.class)
                        .putExtra("itemId", work.id)
                        .putExtra("type", "work")
                        .putExtra("message", message)
                        .putExtra("source", "finish")
        );
    }

    /**
     * Called from the NotificationReceiver when a scheduled alarm fires.
     */
    public void handleAlarm(Context context, Intent intent) {
        timber.log.Timber.d("handleAlarm: ");
        // These extras are set by scheduleContinue and scheduleFinish. A missing source throws
        // NullPointerException in the switch below.
        String itemId = intent.getStringExtra("itemId");
        String type = intent.getStringExtra("type");
        String message = intent.getStringExtra("message");
        String source = intent.getStringExtra("source");

        // Continue and finish notifications have their own settings.
        switch (source) {
            // Continue and finish both follow the continue setting. Every other source follows the
            // global notifications setting.
            case "continue":
            case "finish":
                if (!NotificationPreferences.isContinueNotificationEnabled(context)) {
                    timber.log.Timber.d("handleAlarm: continue disabled");
                    return;
                }
                break;
            default:
                if (!NotificationPreferences.isNotificationsEnabled(context)) {
                    timber.log.Timber.d("handleAlarm: continue disabled");
                    return;
                }
        }

        // type selects the subclass. An unknown type returns null and the alarm is dropped.
        ItemNotification notification = ItemNotification.create(context, source, itemId, type, message);
        if (notification != null) {
            notification.load();
        }
    }

    public boolean isBusy() {
        // Busy while any id is pending or for 2500 ms after reset(). For example, a reset at t =
        // 10,000 keeps it busy until t = 12,500.
        return pendingIds.size() > 0 || System.currentTimeMillis() - lastResetTime < 2500;
    }

    public boolean isPending(String itemId) {
        return pendingIds.contains(itemId);
    }

    /**
     * Clear the pending ids and stay busy for 2.5 seconds.
     */
    public void reset() {
        pendingIds.clear();
        // Recorded so isBusy stays true briefly even though the set is now empty.
        lastResetTime = System.currentTimeMillis();
    }

    /**
     * Show a download notification for a work that is not pending.
     */
    public void notifyDownloadComplete(Context context, String workId) {
        // Pending ids are skipped here. WorkNotification.shouldNotify still applies its own checks
        // when load runs.
        if (!pendingIds.contains(workId) && NotificationPreferences.isDownloadNotificationEnabled(context)) {
            // Falls back to a fixed name when the config has no APP_NAME entry.
            String appName = Application.appProperties.getProperty("APP_NAME");
            if (appName == null) {
                appName = "Cyrelor";
            }
            final String message = String.format(context.getResources().getString(StringIds.notification_download), appName);

            ItemNotification notification = new WorkNotification(context, "download", workId, message);
            notification.load();
        }
    }

    /**
     * Replace any pending notifications with a set of notification ids and cancel them.
     */
    public void replaceAll(Context context, HashSet<String> ids) {
        // Clearing first means ids from earlier calls stop being suppressed. cancelAll then
        // removes shown notifications for the new set only.
        pendingIds.clear();
        pendingIds.addAll(ids);
        cancelAll(context);
    }

    /**
     * Replace all pending notifications with id and cancel them.
     */
    public void setSingle(Context context, String id) {
        // Same as replaceAll with a one-element set: earlier ids are released and only this id is
        // suppressed and cancelled.
        pendingIds.clear();
        pendingIds.add(id);
        cancelAll(context);
    }
}
