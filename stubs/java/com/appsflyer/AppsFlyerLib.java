// Stand-in for the AppsFlyer SDK's static AppsFlyerLib calls (the SDK that is served lacks this
// static API): it keeps what it receives, in order, instead of sending it.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppsFlyerLib {
    /** One received call. */
    public static final class Call {
        public final String method;
        public final String eventName;
        public final Map<String, Object> values;

        Call(String method, String eventName, Map<String, Object> values) {
            this.method = method;
            this.eventName = eventName;
            this.values = values;
        }
    }

    public static final List<Call> calls = new ArrayList<>();
    public static String appsFlyerKey;

    private AppsFlyerLib() {
    }

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void sendTracking(Context context) {
        record("sendTracking", null, null);
    }

    public static void trackEvent(Context context, String eventName, Map<String, Object> values) {
        record("trackEvent", eventName, values == null ? null : new HashMap<>(values));
    }

    public static void onActivityResume(Activity activity) {
        record("onActivityResume", null, null);
    }

    public static void onActivityPause(Activity activity) {
        record("onActivityPause", null, null);
    }

    private static void record(String method, String eventName, Map<String, Object> values) {
        synchronized (calls) {
            calls.add(new Call(method, eventName, values));
        }
    }
}
