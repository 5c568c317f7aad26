/*
 * Queues tracking events in memory and sends each one as a signed GET request to the tracking
 * host. Sending runs on a low-priority daemon thread that wakes every 30 seconds while a network
 * is connected, and an activity stop also triggers a send on a short-lived thread if the activity
 * had been started long enough. Each request carries a per-install user id, stored in preferences,
 * as a Basic authorization header. The URL carries a SHA-1 signature over the user id, event name,
 * parameter count and timestamp, and events without a 204 reply are queued again only on their
 * first attempt.
 */
package com.cyrelor.base.core.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;

import com.cyrelor.base.Application;

import timber.log.Timber;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Queues tracking events and sends them to the tracking server in the background.
 * A 204 response marks an event as delivered.
 */
public class TrackingThread extends Thread implements EventTracker.EventSink {

  public TrackingThread(Context context) {
    super("mf-tr");

    setPriority(Thread.MIN_PRIORITY);
    // Daemon status lets the process exit without stopping this loop.
    setDaemon(true);

    this.context = context;
    eventQueue = new ConcurrentLinkedQueue<>();

    // userId and authorization are set before start, so the loop never reads them unset.
    userId = loadOrCreateUserId(context);
    authorization = buildAuthorization(userId);

    Timber.d("start");
    start();
  }

  @Override
  public void run() {
    //noinspection InfiniteLoopStatement
    for (;;) {
      Timber.d("run: loop");
      try {
        // Sleeping first means a new event waits up to 30 seconds. With no connection the queue is
        // kept for a later pass, and interrupting the thread ends the loop.
        Thread.sleep(EVENT_TIME_INTERVAL);
        if (isNetworkConnected()) {
          flushEvents();
        }
      } catch (InterruptedException e) {
        break;
      }
    }
  }

  @Override
  public void track(String category, HashMap<String, String> params) {
    // A null map is replaced so URL building and the signature can read its size and entries.
    if (params == null) {
      params = new HashMap<>();
    }

    eventQueue.add(new TrackingEvent(category, params, System.currentTimeMillis()));
  }

  @Override
  public void trackNamed(String category, String name) {
    // Not supported by this sink.
  }

  @Override
  public void onActivityStarted(Activity activity) {
    lastStartTime = System.currentTimeMillis();
  }

  @Override
  public void onActivityStopped(Activity activity) {
    long now = System.currentTimeMillis();
    // A stop within 2.5 seconds of the last start sends nothing. The start time is shared by every
    // activity reporting here.
    if ((now - lastStartTime) > MIN_ACTIVITY_INTERVAL) {
      if (isNetworkConnected()) {
        Thread th = new Thread() {
          @Override
          public void run() {
            flushEvents();
          }
        };
        th.start();
      }
    }
  }

  // Private Methods

  private synchronized void flushEvents() {
    // The method is synchronized, so the periodic loop and a stop-triggered thread send one batch
    // at a time.
    if (eventQueue.isEmpty()) {
      Timber.d("dispatch: empty");
      return;
    }

    LinkedList<TrackingEvent> events = new LinkedList<>();
    // The queue is drained into a local list first, so events requeued below wait for the next
    // flush instead of looping within this one.
    for (;;) {
      TrackingEvent ev = eventQueue.poll();
      if (ev == null) {
        break;
      }

      events.add(ev);
    }

    Timber.d("dispatch: events.size=%s", events.size());

    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.connectTimeout(OKHTTP_TIMEOUT, TimeUnit.SECONDS);
    OkHttpClient client = builder.build();

    for (TrackingEvent ev : events) {
      // This is read before buildUrl caches the URL, so it is true only on an event's first
      // attempt; a failed event is retried once and then dropped. A MalformedURLException leaves
      // the URL unbuilt, so such an event keeps being requeued.
      boolean requeue = ev.isUrlPending();

      try {
        Request request = new Request.Builder()
            .url(ev.buildUrl(userId))
            .addHeader("Authorization", authorization)
            .addHeader("User-Agent", Application.appProperties.getAppCode())
            .addHeader("Device-Type", "android")
            .build();

        Response response = client.newCall(request).execute();
        response.close();
        // Any code other than 204, including other 2xx codes, counts as not delivered.
        if (response.code() != 204) {
          if (requeue) {
            eventQueue.add(ev);
          }
        }
      } catch (IOException e) {
        if (requeue) {
          eventQueue.add(ev);
        }
      }
    }
  }

  private String buildAuthorization(String userId) {
    // "echo -n <ID>: | base64
    String code = String.format(Locale.US, "%s:", userId);
    // For user id "abc" the header is "Basic " plus the Base64 of "abc:", which is "Basic
    // YWJjOg==". The id is the user name and the password is empty.
    return String.format(Locale.US, "Basic %s", Base64.encodeToString(code.getBytes(), Base64.NO_WRAP));
  }

  @SuppressLint("CommitPrefEdits")
  private String loadOrCreateUserId(Context context) {
    SharedPreferences sp = context.getSharedPreferences("tracking", Context.MODE_PRIVATE);
    String uuid = sp.getString("userId", null);
    // The id is made once per install and reused across launches; apply writes it asynchronously.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      sp.edit().putString("userId", uuid).apply();
    }

    Timber.d("getAuthorization: userId loaded");
    return uuid;
  }

  private boolean isNetworkConnected() {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return (activeNetwork != null && activeNetwork.isConnected());
  }

  // Private Classes

  private static final class TrackingEvent {
    TrackingEvent(String n, HashMap<String, String> p, long t) {
      name = n;
      params = p;
      timestamp = t;
      url = null;
    }

    public URL buildUrl(String userId) throws MalformedURLException {
      // The URL, with its timestamp and signature, is built once and reused on retries, so a
      // resent event keeps its original time.
      if (url == null) {
        Uri.Builder builder = Uri.parse("https://" + API_HOST + "/")
            .buildUpon()
            .appendPath("v2")
            .appendPath(name)
            .appendPath("") // The trailing slash
            .appendQueryParameter("_device", "android")
            .appendQueryParameter("_t", String.valueOf(timestamp))
            .appendQueryParameter("_s", computeSignature(userId, name, params))
            .appendQueryParameter("_app", Application.appProperties.getAppCode());

        // Append any/all additional query parameters
        for (Map.Entry<String, String> item : params.entrySet()) {
          builder.appendQueryParameter(item.getKey(), item.getValue());
        }

        url = new URL(builder.build().toString());
      }

      return url;
    }

    public boolean isUrlPending() {
      return (url == null);
    }

    private String computeSignature(String userId, String name, HashMap<String, String> params) {
      try {
        MessageDigest m = MessageDigest.getInstance("SHA-1");
        // The signed text joins the user id, "/v2/<name>/", the parameter count and the timestamp
        // with "+", then appends the key. Parameter names and values are not covered by the
        // signature.
        String data = String.format(Locale.US,
            "%s+/v2/%s/+%d+%d+" + API_ADMIN_KEY,
            userId,
            name,
            params.size(),
            timestamp);

        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        m.update(bytes, 0, bytes.length);
        byte[] digest = m.digest();
        StringBuilder sb = new StringBuilder();
        // %02x keeps leading zeros, giving 40 hex characters for the 20-byte digest.
        for (byte b : digest) {
          sb.append(String.format(Locale.US, "%02x", b));
        }

        return sb.toString();
      } catch (NoSuchAlgorithmException e) {
        Timber.i(e, "signature: failed");
        // If SHA-1 is unavailable, the literal "failed" is sent as the signature.
        return "failed";
      }
    }

    private final String name;
    private final HashMap<String, String> params;
    private final long timestamp;

    private URL url;
  }

  // Private Constants

  private static final String API_ADMIN_KEY = "YOUR_TRACKING_API_KEY";
  private static final String API_HOST = "tracking.example";
  private static final int EVENT_TIME_INTERVAL = 30 * 1000; // 30 second in milliseconds
  private static final int MIN_ACTIVITY_INTERVAL = 2500; // Minimum activity interval time in millis
  private static final int OKHTTP_TIMEOUT = 5 ; // 5 seconds

  // Private Attributes

  private final Context context;
  private final String userId;
  private final String authorization;

  private final ConcurrentLinkedQueue<TrackingEvent> eventQueue;
  private long lastStartTime;
}
