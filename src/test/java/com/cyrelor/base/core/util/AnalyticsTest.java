/*
 * Checks that analytics reach their sinks. EventTracker events and activity lifecycle hooks are
 * recorded in AppsFlyerLib.calls. GoogleAnalyticsTracker holds events until an activity has
 * started, then sends them to Tracker.hits in order.
 */
package com.cyrelor.base.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.cyrelor.reader.DrawerActivity;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** Analytics: events and the activity hooks reach the AppsFlyer sink with their parameters. */
    @Test
    public void eventsAndActivityHooksReachAppsFlyer() {
        // The recorded calls are static and outlive each test, so they are cleared first.
        AppsFlyerLib.calls.clear();
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        EventTracker.getInstance().trackWorkDeleted("w-1");
        controller.pause().stop();
        AppsFlyerLib.Call event = AppsFlyerLib.calls.stream()
                .filter(c -> "work.deleted".equals(c.eventName)).findFirst().get();
        assertEquals("w-1", event.values.get("id"));
        assertTrue(AppsFlyerLib.calls.stream().anyMatch(c -> c.method.equals("onActivityResume")));
        // Pausing and then stopping must leave onActivityPause as the last call, so the stop
        // records nothing after it.
        assertEquals("onActivityPause", AppsFlyerLib.calls.get(AppsFlyerLib.calls.size() - 1).method);
    }

    /** Google Analytics: events before the first activity are queued, then sent once it starts. */
    @Test
    public void googleAnalyticsQueuesUntilAnActivityStarts() {
        Tracker.hits.clear();
        GoogleAnalyticsTracker sink = new GoogleAnalyticsTracker();
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "w-2");
        sink.track("browse.work", params);
        // Nothing is sent before an activity has started.
        assertTrue(Tracker.hits.isEmpty());
        sink.onActivityStarted(Robolectric.buildActivity(DrawerActivity.class).setup().get());
        sink.track("browse.series", params);
        // The queued hit is sent first, then the new one, giving two hits in order.
        assertEquals(2, Tracker.hits.size());
        assertEquals("browse.work", Tracker.hits.get(0).get("screenName"));
        assertEquals("browse.series", Tracker.hits.get(1).get("screenName"));
    }
}
