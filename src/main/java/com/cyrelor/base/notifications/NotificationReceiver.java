/*
 * Receives the broadcasts from the alarms the notification scheduler sets, logs each intent, and
 * passes it to the scheduler singleton to decide what to show.
 */
package com.cyrelor.base.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * NotificationReceiver is a receiver to handle scheduled notifications.
 */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        timber.log.Timber.i("onReceive, intent: %s", intent.toString());
        NotificationScheduler.getInstance().handleAlarm(context, intent);
    }
}
