/*
 * Sends named analytics events, each with an optional string map, to a fixed set of sinks that is
 * chosen once when the instance is built. initialize() must run before getInstance() returns
 * anything but null, and the constructor reads the application context and properties. Each public
 * track method builds a fresh HashMap of keys and passes it to dispatch. dispatch calls every sink
 * in list order with that same map; events with no parameters pass null through track. Item
 * search, item selection and activity lifecycle calls use separate EventSink methods instead of
 * track.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyrelor.base.Application;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Forwards analytics events to every registered {@link EventSink}.
 */
public class EventTracker {

    /**
     * Holds the single tracker. It stays null until initialize() runs, and each later call
     * replaces it with a new instance whose sinks are built again.
     */
    private static EventTracker instance = null;

    /**
     * Sinks in the order they are notified. The list is filled only in the constructor, so the
     * destinations are fixed for the life of an instance.
     */
    private final LinkedList<EventSink> sinks = new LinkedList<>();

    /**
     * Builds the sink list from the application context and configured keys, so
     * Application.getAppContext() and appProperties must already be usable when initialize() runs.
     */
    private EventTracker() {
        Context context = Application.getAppContext();
        // TrackingThread is added unconditionally, so every event reaches at least one sink and
        // this one is always notified first.
        sinks.add(new TrackingThread(context));
        // Google Analytics is only added when Play Services is available and a key is configured
        String googleAnalyticsKey = Application.appProperties.getGoogleAnalyticsTrackingId();
        // The tracking id is only tested for null here and is not passed to the
        // GoogleAnalyticsTracker constructor.
        if (GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS && googleAnalyticsKey != null) {
            sinks.add(new GoogleAnalyticsTracker());
        }
        // AppsFlyerTracker is appended last and depends only on a non-null API key, not on Play
        // Services.
        if (Application.appProperties.getAppsFlyerApiKey() != null) {
            sinks.add(new AppsFlyerTracker(Application.getAppContext()));
        }
    }

    /**
     * Events with no parameters pass null instead of an empty map, so every sink's track must
     * accept a null parameter map.
     */
    private void track(String eventName) {
        dispatch(eventName, null);
    }

    /**
     * The same map instance goes to each sink in turn, so a sink that changes it also changes what
     * later sinks in the list receive.
     */
    private void dispatch(String eventName, HashMap<String, String> parameters) {
        for (EventSink eventSink : sinks) {
            eventSink.track(eventName, parameters);
        }
    }

    /**
     * Returns null until initialize() has been called, so code that runs early in startup cannot
     * assume an instance exists.
     */
    public static synchronized EventTracker getInstance() {
        return instance;
    }

    /**
     * Must run after the application context and properties are available. Calling it again drops
     * the old sinks and builds new ones.
     */
    public static synchronized void initialize() {
        instance = new EventTracker();
    }

    /**
     * Search terms skip dispatch and go to each sink's trackNamed under the fixed name
     * ITEM_SEARCH, with the term as the only attribute.
     */
    private void notifyItemSearch(String searchTerm) {
        for (EventSink eventSink : sinks) {
            eventSink.trackNamed("ITEM_SEARCH", searchTerm);
        }
    }

    /**
     * Follows the same path as notifyItemSearch but uses the name ITEM_SELECTED, with the content
     * id as the attribute.
     */
    private void notifyItemSelected(String contentId) {
        for (EventSink eventSink : sinks) {
            eventSink.trackNamed("ITEM_SELECTED", contentId);
        }
    }

    /**
     * Like the other id-only events, this builds a one-entry map. For example, id "w42" dispatches
     * browse.work.update.do with {id=w42}.
     */
    public void trackWorkUpdateDo(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.update.do", parameters);
    }

    public void trackVideoPlay(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("video.play", parameters);
    }

    public void trackWorkUpdatePrompt(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.update.prompt", parameters);
    }

    /**
     * Sent through track, so sinks receive a null map instead of parameters.
     */
    public void trackViewAbout() {
        track("view.about");
    }

    public void trackWorkUpdateRead(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.update.read", parameters);
    }

    public void trackViewAcknowledgements() {
        track("view.acknowledgements");
    }

    /**
     * intent must be non-null because getStringExtra is called on it directly. Nothing is sent
     * unless the intent carries a "source" extra; with source "push" the event name becomes
     * notifications.push.selected, and the map holds itemId and type.
     */
    public void trackNotificationSelected(Intent intent, String itemId, String itemType) {
        String source = intent.getStringExtra("source");
        if(source != null) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("itemId",itemId);
            parameters.put("type",itemType);
            dispatch("notifications." + source + ".selected", parameters);
        }
    }

    public void trackViewFeedback() {
        track("view.feedback");
    }

    /**
     * The end.page events all carry only the id and differ only in event name.
     */
    public void trackEndPageCancel(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.cancel",parameters);
    }

    public void trackViewPrivacyPolicy() {
        track("view.privacyPolicy");
    }

    public void trackEndPageDownload(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.download",parameters);
    }

    public void trackViewRateUs() {
        track("view.rateUs");
    }

    public void trackEndPageRead(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.read",parameters);
    }

    public void trackViewTermsOfService() {
        track("view.termsOfService");
    }

    public void trackEndPageTappedNextShow(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.tapped.last.sequence.next.show",parameters);
    }

    public void trackWorkDeleted(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("work.deleted", parameters);
    }

    public void trackEndPageScreenDismiss(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.tapped.screen.dismiss",parameters);
    }

    public void trackWorkDownloadCanceled(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("work.download.canceled", parameters);
    }

    public void trackEndPageViewShow(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.tapped.view.show",parameters);
    }

    /**
     * The download lifecycle events (queued, started, completed, canceled, failed) share the id
     * key, so sinks can pair them by id.
     */
    public void trackWorkDownloadCompleted(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("work.download.completed", parameters);
    }

    public void trackEndPageViewShowTab(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.tapped.view.show.tab",parameters);
    }

    /**
     * throwable must be non-null because getMessage() is called on it. A throwable without a
     * message puts null under "message".
     */
    public void trackWorkDownloadFailed(String id, Throwable throwable) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        parameters.put("message", throwable.getMessage());
        dispatch("work.download.failed", parameters);
    }

    public void trackEndPageUpdateDo(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.update.do",parameters);
    }

    public void trackWorkDownloadQueued(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("work.download.queued", parameters);
    }

    public void trackEndPageUpdatePrompt(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.update.prompt",parameters);
    }

    public void trackWorkDownloadStarted(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("work.download.started", parameters);
    }

    public void trackEndPageUpdateRead(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",id);
        dispatch("end.page.update.read",parameters);
    }

    /**
     * tag becomes the event name exactly as given, so the caller controls the whole name. data
     * always goes under "description".
     */
    public void trackRaw(String tag, String data) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("description", data);
        dispatch(tag, parameters);
    }

    public void trackExit() {
        track("exit");
    }

    /**
     * Collects OS, device, locale and app version details into one launch event.
     */
    public void trackLaunch() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("osVersion", Build.VERSION.RELEASE);
        // deviceType is set only for TABLET or PHONE; any other value leaves the key out of the
        // map.
        switch (Application.deviceType) {
            case TABLET:
                parameters.put("deviceType", "tablet");
                break;
            case PHONE:
                parameters.put("deviceType", "phone");
                break;
        }
        parameters.put("deviceManufacturer", Build.MANUFACTURER);
        parameters.put("deviceModel", Build.MODEL);
        parameters.put("deviceLocale", Locale.getDefault().toString());
        // If the package manager cannot find the app's own package, both version keys fall back to
        // "unknown", so the launch event is still sent with the same set of keys.
        try {
            Context context = Application.getAppContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            parameters.put("appVersion", String.valueOf(packageInfo.versionCode));
            parameters.put("appVersionName", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            parameters.put("appVersion", "unknown");
            parameters.put("appVersionName", "unknown");
        }
        dispatch("launch", parameters);
    }

    /**
     * level is sent as decimal text under "memoryAmount"; for example, 15 becomes "15".
     */
    public void trackLowMemory(int level) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("memoryAmount", String.valueOf(level));
        dispatch("lowMemory", parameters);
    }

    /**
     * source is joined into the event name. Java string concatenation turns a null source into
     * notifications.null.posted. Unlike trackNotificationSelected, this always dispatches.
     */
    public void trackNotificationPosted(String source, String itemId, String itemType) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("itemId",itemId);
        parameters.put("type",itemType);
        dispatch("notifications." + source + ".posted", parameters);
    }

    /**
     * Lifecycle calls go to onActivityStarted on every sink instead of through track, so no event
     * name or map is involved.
     */
    public void notifyActivityStarted(Activity activity) {
        for (EventSink eventSink : sinks) {
            eventSink.onActivityStarted(activity);
        }
    }

    public void notifyActivityStopped(Activity activity) {
        for (EventSink eventSink : sinks) {
            eventSink.onActivityStopped(activity);
        }
    }

    /**
     * Sends two events in order: browse.category, then the notification-selected event if the
     * intent has a source. intent must be non-null.
     */
    public void trackBrowseCategory(String id, Intent intent) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.category", parameters);
        trackNotificationSelected(intent, id, "category");
    }

    /**
     * reason goes under "reason". "detail" is added only when an exception is given.
     */
    public void trackReadingPageLoadFailed(String reason, Throwable exception) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("reason", reason);
        if(exception != null) {
            // For example, an IOException with message "timeout" gives detail "IOException:
            // timeout"; a null message appears as the text null.
            parameters.put("detail", String.format(Locale.US,"%s: %s", exception.getClass().getSimpleName(), exception.getMessage()));
        }
        dispatch("reading.page.loadFailed", parameters);
    }

    /**
     * row and col are turned into text with String.valueOf, so row 2 and column 5 are sent as "2"
     * and "5" next to the category and item ids.
     */
    public void trackBrowseCategoryClick(String categoryId, String itemId, int row, int col) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", categoryId);
        parameters.put("itemId", itemId);
        parameters.put("row", String.valueOf(row));
        parameters.put("col", String.valueOf(col));
        dispatch("browse.category.click", parameters);
    }

    /**
     * All purchase events use the same two keys: sid under "id" and sku under "sku".
     */
    public void trackPurchaseBegan(String sid, String sku) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", sid);
        parameters.put("sku", sku);
        dispatch("purchase.began", parameters);
    }

    public void trackBrowseCategoryItemClick(String categoryId, String itemId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", categoryId);
        parameters.put("itemId", itemId);
        dispatch("browse.category.end.page.item.click", parameters);
    }

    public void trackPurchaseCanceled(String sid, String sku) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", sid);
        parameters.put("sku", sku);
        dispatch("purchase.canceled", parameters);
    }

    /**
     * Uses the same two-step pattern as trackBrowseCategory, with the notification type
     * "collection".
     */
    public void trackBrowseCollection(String id, Intent intent) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.collection", parameters);
        trackNotificationSelected(intent, id, "collection");
    }

    public void trackPurchaseCompleted(String sid, String sku) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", sid);
        parameters.put("sku", sku);
        dispatch("purchase.completed", parameters);
    }

    public void trackBrowseCollectionClick(String collectionId, String itemId, int row, int col) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", collectionId);
        parameters.put("itemId", itemId);
        parameters.put("row", String.valueOf(row));
        parameters.put("col", String.valueOf(col));
        dispatch("browse.collection.click", parameters);
    }

    public void trackPurchaseFailed(String sid, String sku) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", sid);
        parameters.put("sku", sku);
        dispatch("purchase.failed", parameters);
    }

    public void trackBrowseCollectionItemClick(String collectionId, String itemId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", collectionId);
        parameters.put("itemId", itemId);
        dispatch("browse.collection.end.page.item.click", parameters);
    }

    public void trackPurchaseReceived(String sid, String sku) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", sid);
        parameters.put("sku", sku);
        dispatch("purchase.received", parameters);
    }

    /**
     * The My Books section events without an id go through track and so send a null map.
     */
    public void trackMyBooksInCloud() {
        track("browse.myBooks.in.cloud");
    }

    public void trackReadingLoaded(String scriptHash, String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", scriptHash);
        parameters.put("scriptId", id);
        dispatch("reading.loaded", parameters);
    }

    public void trackMyBooksInCloudSeriesSelected(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.myBooks.in.cloud.series.selected", parameters);
    }

    /**
     * trackReadingPageById also sends reading.page. This version carries a numeric pageNumber and
     * the other carries a pageId string, so sinks see both shapes under one name.
     */
    public void trackReadingPage(String id, int pageNumber) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        parameters.put("pageNumber", String.valueOf(pageNumber));
        dispatch("reading.page", parameters);
    }

    public void trackMyBooksInCloudWorkSelected(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.myBooks.in.cloud.work.selected", parameters);
    }

    public void trackReadingPageById(String id, String nodeId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        parameters.put("pageId", nodeId);
        dispatch("reading.page", parameters);
    }

    public void trackMyBooksOnDevice() {
        track("browse.myBooks.on.device");
    }

    public void trackReadingMenusLower() {
        track("reading.menus.lower");
    }

    public void trackMyBooksWorkRead(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.myBooks.work.read", parameters);
    }

    public void trackReadingMenusRaise() {
        track("reading.menus.raise");
    }

    public void trackMyBooksWorkRemove(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.myBooks.work.remove", parameters);
    }

    /**
     * "target" is added only when an intent with an explicit component is given. For an intent
     * with no component, or a null intent, only id and pageId are sent.
     */
    public void trackReadingShareStarted(String id, String nodeId, Intent intent) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        parameters.put("pageId", nodeId);
        if(intent != null) {
            ComponentName cn = intent.getComponent();
            if(cn != null) {
                parameters.put("target", cn.getClassName());
            }
        }
        dispatch("reading.share.started", parameters);
    }

    public void trackBrowseSearch() {
        track("browse.search");
    }

    /**
     * Maps 1, 2 and 3 to portrait, landscape and square. Any other value is sent as "undefined";
     * for example, 0 gives orientation=undefined.
     */
    public void trackReadingSwitchOrientation(int orientation) {
        HashMap<String, String> parameters = new HashMap<>();
        String direction = "undefined";
        switch(orientation) {
            case 1:
                direction = "portrait";
                break;
            case 2:
                direction = "landscape";
                break;
            case 3:
                direction = "square";
                break;
        }
        parameters.put("orientation",direction);
        dispatch("reading.switchOrientation", parameters);
    }

    /**
     * Sends browse.series, then the notification-selected event with type "series" when the intent
     * carries a source.
     */
    public void trackBrowseSeries(String id, Intent intent) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.series", parameters);
        trackNotificationSelected(intent, id, "series");
    }

    public void trackSearchButtonClicked() {
        track("search.button.clicked");
    }

    public void trackSeriesViewMode(String seriesID, String reading_mode) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("seriesId", seriesID);
        parameters.put("viewMode", reading_mode);
        dispatch("browse.series.view.mode", parameters);
    }

    /**
     * The search term goes under "query" and the error text under "error", both passed through as
     * given.
     */
    public void trackSearchFailed(String searchTerm, String error) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("query", searchTerm);
        parameters.put("error", error);
        dispatch("search.failed", parameters);
    }

    public void trackMyBooksSubscription() {
        track("browse.myBooks.subscription");
    }

    public void trackBrowseVideo(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.video", parameters);
    }

    /**
     * Sends contentId to each sink through notifyItemSelected and its trackNamed path, not through
     * dispatch.
     */
    public void onItemSelected(String contentType, String contentId) {
        notifyItemSelected(contentId);
    }

    /**
     * Sends browse.work, then notifications.<source>.selected with type "work" when the intent has
     * a source extra.
     */
    public void trackBrowseWork(String id, Intent intent) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work", parameters);
        trackNotificationSelected(intent, id, "work");
    }

    public void onItemSearch(String searchTerm) {
        notifyItemSearch(searchTerm);
    }

    public void trackBrowseWorkCancel(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.cancel", parameters);
    }

    public void trackSettings() {
        track("settings");
    }

    public void trackBrowseWorkCoverImage(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.cover.image", parameters);
    }

    public void trackSignUpLater() {
        track("view.signUp.later");
    }

    public void trackBrowseWorkDownload(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.download", parameters);
    }

    public void trackSignUpNo() {
        track("view.signUp.no");
    }

    public void trackBrowseWorkPreviewImage(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.preview.image", parameters);
    }

    public void trackSignUpPrompt(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("view.signUp.prompt", parameters);
    }

    public void trackBrowseWorkRead(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.read", parameters);
    }

    public void trackSignUpYes() {
        track("view.signUp.yes");
    }

    /**
     * fromId goes under "id" and toId under "relatedWorkId", the reverse of the parameter order.
     */
    public void trackRelatedWorkSelected(String toId, String fromId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id",fromId);
        parameters.put("relatedWorkId",toId);
        dispatch("browse.work.related.work.selected", parameters);
    }

    public void trackSystemBackButton() {
        track("systemUI.backButton");
    }

    public void trackBrowseWorkDeleted(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("browse.work.deleted", parameters);
    }

    /**
     * The experiment id goes under "experiment" and the variant id under "treatment".
     */
    public void trackVariant(String experimentId, String variantId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("experiment", experimentId);
        parameters.put("treatment", variantId);
        dispatch("variant", parameters);
    }

    /**
     * Both the work id and the chosen series id are sent, so one event links the work to the
     * series.
     */
    public void trackBrowseWorkSeriesSelected(String id, String seriesId) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        parameters.put("seriesId", seriesId);
        dispatch("browse.work.series.selected", parameters);
    }

    public void trackVideoClosed(String id) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("id", id);
        dispatch("video.closed", parameters);
    }

    /**
     * Contract for each destination. track gets an event name with a map that may be null. From
     * this class, trackNamed gets ITEM_SEARCH or ITEM_SELECTED with one string. The two lifecycle
     * hooks receive the activity being started or stopped.
     */
    interface EventSink {
        void track(String eventName, HashMap<String, String> parameters);
        void onActivityStopped(Activity activity);
        void trackNamed(String event, String attribute);
        void onActivityStarted(Activity activity);
    }
}
