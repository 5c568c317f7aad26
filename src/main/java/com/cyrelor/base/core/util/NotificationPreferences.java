/*
 * Reads the user's notification and sound switches from the private
 * "com.cyrelor.reader_preferences" store, treating any switch never saved as on. The continue,
 * download and remote checks also require the master "pref_notifications_all" switch. Sound,
 * notification vibration and general sound are read on their own. Nothing is cached here; each
 * call reads the store again.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationPreferences {

    public static boolean isNotificationsEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("pref_notifications_all", true);
    }

    public static boolean isContinueNotificationEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        // The category switch is read first, and the master switch is consulted only when the
        // category is on. Turning off all notifications therefore disables this one even if its
        // own switch is on.
        return sharedPreferences.getBoolean("pref_notifications_continue", true) &&
                isNotificationsEnabled(context);
    }

    public static boolean isDownloadNotificationEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("pref_notifications_download", true) &&
                isNotificationsEnabled(context);
    }

    public static boolean isRemoteNotificationEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("pref_notifications_remote", true) &&
                isNotificationsEnabled(context);
    }

    public static boolean isSoundNotificationEnabled(Context context) {
        // This switch is not gated by the master switch, so it can be true while all notifications
        // are off.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("pref_notifications_sound", true);
    }

    public static boolean isVibrationNotificationEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("pref_notifications_vibration", true);
    }

    public static boolean isSoundEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyrelor.reader_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("pref_sound", true);
    }
}
