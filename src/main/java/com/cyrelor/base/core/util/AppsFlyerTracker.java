/*
 * Forwards app events to the AppsFlyer SDK. The constructor registers the key read from the app
 * properties and calls sendTracking, track relays each event with its parameters, and activity
 * start and stop become SDK resume and pause calls.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.cyrelor.base.Application;

import java.util.HashMap;

public class AppsFlyerTracker implements EventTracker.EventSink {

  public AppsFlyerTracker(Context context) {
    this.context = context;

    String apiKey = Application.appProperties.getAppsFlyerApiKey();
    AppsFlyerLib.setAppsFlyerKey(apiKey);
    AppsFlyerLib.sendTracking(context);
  }

  @Override
  public void track(String eventName, HashMap<String, String> params) {
    // Parameters are copied into a map of Object values for the SDK. Null or empty parameters send
    // an empty map.
    HashMap<String, Object> eventValues = new HashMap<>();
    if (params != null && !params.isEmpty()) {
      eventValues.putAll(params);
    }

    AppsFlyerLib.trackEvent(context, eventName, eventValues);
  }

  @Override
  public void trackNamed(String group, String value) {
    // Not used but nothing to do here.
  }

  @Override
  public void onActivityStarted(Activity activity) {
    AppsFlyerLib.onActivityResume(activity);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    AppsFlyerLib.onActivityPause(activity);
  }

  // Private Attributes

  private final Context context;
}
