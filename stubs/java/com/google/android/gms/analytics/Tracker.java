// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here): each hit
// sent is kept in the static list hits, with the tracking id and current screen name added.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    public static final List<Map<String, String>> hits = new ArrayList<>();

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        copy.put("trackingId", trackingId);
        copy.put("screenName", screenName);
        synchronized (hits) {
            hits.add(copy);
        }
    }
}
