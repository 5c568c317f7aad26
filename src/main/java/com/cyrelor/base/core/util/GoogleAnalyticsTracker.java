/*
 * Sends events to Google Analytics through a tracker created on the first activity start, using
 * the tracking id from the app properties. Screen views that arrive earlier are queued in
 * pendingEvents and replayed once the tracker exists. Named search events that arrive earlier are
 * dropped.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.util.Pair;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyrelor.base.Application;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class GoogleAnalyticsTracker implements EventTracker.EventSink {

  @Override
  public void track(String category, HashMap<String, String> params) {
    if (tracker != null) {
      com.google.android.gms.analytics.HitBuilders.HitBuilder<com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder> builder =
          new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
      if (params != null) {
        // Only the "id" parameter is sent, as custom dimension 1, and a map without it sends null
        // there. The category becomes the screen name.
        builder.setCustomDimension(1, params.get("id"));
      }

      tracker.setScreenName(category);
      tracker.send(builder.build());
    } else {
      // Queued until the tracker is created in onActivityStarted
      pendingEvents.add(new Pair<String, HashMap<String, String>>(category, params));
    }

  }

  @Override
  public void trackNamed(String category, String name) {
    if (tracker != null) {
      com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
      // Every named event is filed under the fixed category "SEARCH", with the caller's category
      // as the action.
      builder.setCategory("SEARCH");
      builder.setAction(category);
      builder.setCustomDimension(1, name); // Search term as custom dimension 1
      tracker.send(builder.build());
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // The tracker is made once and later starts skip this, so the queue fills only before the
    // first start.
    if (tracker == null) {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
      tracker = analytics.newTracker(Application.appProperties.getGoogleAnalyticsTrackingId());

      Iterator<Pair<String, HashMap<String, String>>> item = pendingEvents.iterator();
      while (item.hasNext()) {
        Pair<String, HashMap<String, String>> pending = item.next();
        // Replayed events are sent as track sends them, now that the tracker exists.
        track(pending.first, pending.second);
      }

      // The queue is cleared after the loop rather than during it, because track is called while
      // iterating.
      pendingEvents.clear();
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  // Private Attributes

  private final LinkedList<Pair<String, HashMap<String, String>>> pendingEvents = new LinkedList<>();
  private com.google.android.gms.analytics.Tracker tracker = null;

}
