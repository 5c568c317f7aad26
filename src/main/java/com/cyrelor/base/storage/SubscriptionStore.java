/*
 * Keeps two independent records: bought subscriptions as one Gson JSON list in the
 * "SubscriptionData" preferences, and works counted against the subscription as rows of the
 * subscription_data table, reached through the shared DatabaseHelper. The list is always read
 * whole and rewritten whole, and whether a subscription is active is worked out from it again on
 * every call. The table side stores work ids after HashUtils.unscramble, and every id passed in
 * goes through the same call before it is matched. Nothing links the two records, so freeing a
 * work never changes the bought list, and changing the bought list never frees a work.
 */
package com.cyrelor.base.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.HashUtils;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The subscriptions the user holds (as the store reported them bought, kept in the
 * "SubscriptionData" preferences) and the works they unlocked on this device (table
 * subscription_data, one row per work, counted against the subscription limit). Work ids are kept
 * unscrambled, as ReaderStore keeps opened works.
 */
public class SubscriptionStore {
    /**
     * Preferences key holding the JSON array of UserSubscription; an absent key means no
     * subscription was ever kept.
     */
    private static final String KEY_SUBSCRIPTIONS = "user_subscriptions";

    private final DatabaseHelper databaseHelper;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public SubscriptionStore(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
        preferences = context.getSharedPreferences("SubscriptionData", Context.MODE_PRIVATE);
    }

    /** Keeps a subscription the store reported bought; one with the same sku is replaced. */
    public synchronized void addSubscription(UserSubscription subscription) {
        // Reading, editing and writing back all happen under this instance's lock, so two adds
        // through the same store cannot drop each other; another SubscriptionStore instance has
        // its own lock.
        List<UserSubscription> subscriptions = getUserSubscriptions();
        // Walks backwards so that removing an entry does not shift the next one to be checked.
        // Stored entries with a null sku are never removed, and a new subscription with a null sku
        // replaces nothing, so it is always appended.
        for (int i = subscriptions.size() - 1; i >= 0; i--) {
            if (subscriptions.get(i).sku != null && subscriptions.get(i).sku.equals(subscription.sku)) {
                subscriptions.remove(i);
            }
        }
        subscriptions.add(subscription);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getUserSubscriptions call already sees the new list.
        preferences.edit().putString(KEY_SUBSCRIPTIONS, gson.toJson(subscriptions)).apply();
    }

    public synchronized List<UserSubscription> getUserSubscriptions() {
        String json = preferences.getString(KEY_SUBSCRIPTIONS, null);
        // A missing key gives an empty list, and a stored JSON null parses to null and is treated
        // the same way. Each call returns a fresh list, so callers may change it without affecting
        // what is stored.
        List<UserSubscription> subscriptions = json == null ? null
                : gson.fromJson(json, new TypeToken<List<UserSubscription>>() { }.getType());
        return subscriptions != null ? subscriptions : new ArrayList<UserSubscription>();
    }

    /**
     * True when a held subscription is marked valid and its expiry date (yyyy-MM-dd, when it has
     * one) has not passed. An expiry date that does not parse counts as passed.
     */
    public boolean hasActiveSubscription() {
        for (UserSubscription subscription : getUserSubscriptions()) {
            if (subscription.isValid && !isExpired(subscription.expiryDate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpired(String expiryDate) {
        if (expiryDate == null || expiryDate.isEmpty()) {
            return false;
        }
        try {
            Date expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(expiryDate);
            // The date parses to midnight at the start of that day in the device's time zone.
            // Adding one day keeps the subscription active through the whole expiry day, so it
            // counts as expired from the following midnight.
            return expiry.getTime() + 24L * 60 * 60 * 1000 <= System.currentTimeMillis();
        } catch (ParseException e) {
            return true;
        }
    }

    /** The title of the app's subscription while one is active, else null. */
    public String getSubscriptionName() {
        // The name comes from the app properties, not from the stored subscription, so every
        // active subscription gives the same title.
        return hasActiveSubscription() ? Application.appProperties.getSubscriptionTitle() : null;
    }

    /** Counts the work against the subscription; a work already counted is not added again. */
    public void markSubscribed(Work work) {
        ContentValues values = new ContentValues();
        // Ids are stored in the same unscrambled form that removeSubscription and
        // getSubscribedWorkIds use. With CONFLICT_IGNORE, an insert that breaks a table constraint
        // leaves the existing row and its _id as they were, so a work marked again keeps its place
        // in the oldest-first order.
        values.put("work_id", HashUtils.unscramble(work.id));
        databaseHelper.getWritableDatabase().insertWithOnConflict("subscription_data", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Frees the work's place under the subscription (deleted, or its download failed). */
    public void removeSubscription(String workId) {
        // Deleting an id that is not counted removes nothing; the bought subscriptions in
        // preferences are never touched here.
        databaseHelper.getWritableDatabase().delete("subscription_data", "work_id = ?",
                new String[] {HashUtils.unscramble(workId)});
    }

    /** The number of works counted against the subscription. */
    public int getSubscriptionCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(databaseHelper.getReadableDatabase(), "subscription_data");
    }

    /** The (unscrambled) ids of the works counted against the subscription, oldest first. */
    public List<String> getSubscribedWorkIds() {
        List<String> ids = new ArrayList<>();
        // Sorting by _id gives insertion order. The cursor is closed in finally, so a failing read
        // still releases it.
        Cursor cursor = databaseHelper.getReadableDatabase().query("subscription_data",
                new String[] {"work_id"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }
}
