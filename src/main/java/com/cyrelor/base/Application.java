/*
 * Sets up process-wide state before any Activity runs: properties, logging, device class, fonts,
 * analytics and the notification intent factory. The results live in static fields that other code
 * reads directly, so they are valid only after onCreate has run. Analytics also hears each
 * Activity's start and stop through lifecycle callbacks. The subscription store is built lazily on
 * first request.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.logging.ErrorLogTree;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.storage.SubscriptionStore;

import timber.log.Timber;

/**
 * The app's Application: loads FlavorConfig.properties, plants Timber, and starts the analytics and
 * fonts before any Activity runs. Its static members are what the rest of the code reads.
 */
public class Application extends android.app.Application {

    public enum DeviceType { PHONE, TABLET }

    private static Application context;

    public static AppProperties appProperties;
    public static DeviceType deviceType;
    /** Set once the sign-up prompt has been shown in this process. */
    public static boolean signUpShown;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getAppContext already returns this instance to anything the later
        // steps call.
        context = this;
        appProperties = new AppProperties(this);
        Timber.plant(new ErrorLogTree());
        // Judged by the smallest width in dp, so rotation does not change it: a 600dp-wide tablet
        // is TABLET and a 411dp phone is PHONE.
        deviceType = getResources().getConfiguration().smallestScreenWidthDp >= 600
                ? DeviceType.TABLET : DeviceType.PHONE;
        FontManager.init(this);
        // initialize must run before getInstance is used, both here and in the callbacks below.
        EventTracker.initialize();
        EventTracker.getInstance().trackLaunch();
        // Only start and stop are forwarded to the tracker; the other lifecycle events are
        // ignored.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                EventTracker.getInstance().notifyActivityStarted(activity);
            }
            @Override public void onActivityStopped(Activity activity) {
                EventTracker.getInstance().notifyActivityStopped(activity);
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        NotificationScheduler.setIntentFactory(new com.cyrelor.reader.ReaderIntentFactory());
    }

    private SubscriptionStore subscriptionStore;

    /** The subscriptions the user holds and the works they unlocked, made on first use. */
    public synchronized SubscriptionStore getSubscriptionStore() {
        // The method is synchronized, so two threads asking at once get the same store rather than
        // each building one.
        if (subscriptionStore == null) {
            subscriptionStore = new SubscriptionStore(this);
        }
        return subscriptionStore;
    }

    public static Context getAppContext() {
        return context;
    }

    /** Tablets read the bundled works from the alternate bundle directory. */
    public static boolean useAlternateBundleDir() {
        return deviceType == DeviceType.TABLET;
    }

    /** Opens this app's page in the store, or its web page when no store app is there. */
    public static void rateApp(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // When no installed app handles the market scheme, the same store page is opened through
        // the web instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        }
        activity.startActivity(intent);
    }
}
