/*
 * Connects to the store through BillingClient in onStartConnection; onSetupFinished then either
 * posts an empty result or runs restoreCachedPurchases, which posts cached purchases and starts
 * querySkuDetails, whose callback onInventoryQueried pairs store details with store purchases and
 * schedules refreshAllSkuInfo to merge verified Cyrelor purchases. The static skuCache is shared
 * by every instance and is rewritten by onInventoryQueried, toSkuInfo and refreshSkuInfo. A
 * purchase runs purchase(), then a Cyrelor request, then startPurchase, which either reports a
 * verified Cyrelor purchase or launches the store flow. The store's answer reaches
 * onPurchaseUpdated, which acknowledges and registers each purchase through verifyPurchase.
 * startPurchase must run before that answer arrives, since it sets listener, pendingId and
 * pendingSku, which onPurchaseUpdated reads.
 */
package com.cyrelor.base.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cyrelor.base.Application;
import com.cyrelor.base.Keys;
import com.cyrelor.base.Purchases;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.HashUtils;
import com.cyrelor.base.loaders.ResultLoader;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.PurchaseParams;
import com.cyrelor.base.storage.AccountStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads store details and purchase state for each sku in skuGroups and delivers them as
 * BillingResult. One load may post several results: first from the cache, then from the store
 * query, then from the Cyrelor refresh.
 */
public class BillingManager extends ResultLoader<BillingManager.BillingResult> {

    /**
     * Static, so it outlives any one loader and every BillingManager reads and writes the same
     * entries until clearCache empties it; onInventoryQueried and toSkuInfo store entries under
     * lower-cased sku ids.
     */
    private static final HashMap<String, SkuInfo> skuCache = new HashMap<>();

    /**
     * Group id to its sku ids; the group ids themselves are also what restoreCachedPurchases
     * passes to querySkuDetails and what refreshSkuInfo looks up in skuCache.
     */
    private final HashMap<String, HashSet<String>> skuGroups;

    /**
     * Set by startPurchase and passed on by onPurchaseUpdated to verifyPurchase, so it belongs to
     * the latest purchase attempt only.
     */
    private Purchases.Listener listener;
    /**
     * Together with pendingSku, it tags the tracking events and Cyrelor registration for whatever
     * purchases the store reports next.
     */
    private String pendingId;
    private String pendingSku;
    /**
     * Set to null by onRelease and by a failed setup; purchaseViaBilling, querySkuDetails,
     * startPurchase and onStartConnection test it for null before use.
     */
    private com.android.billingclient.api.BillingClient billingClient;

    /**
     * Either purchase may be null, and details is null for entries made by toSkuInfo before any
     * store query has filled them in.
     */
    public static final class SkuInfo {
        public final SkuDetails details;
        public final CyrelorPurchase cyrelorPurchase;
        final Purchase purchase;

        /**
         * Kept mutable even though the other fields are final, so refreshSkuInfo can mark an entry
         * owned in place; the change then shows in every map already holding that same object.
         */
        public final AtomicBoolean owned = new AtomicBoolean();

        public SkuInfo(SkuDetails details, Purchase purchase, CyrelorPurchase cyrelorPurchase) {
            this(details, purchase, cyrelorPurchase, false);
        }

        public SkuInfo(SkuDetails details, Purchase purchase, CyrelorPurchase cyrelorPurchase, boolean owned) {
            this.details = details;
            this.purchase = purchase;
            this.cyrelorPurchase = cyrelorPurchase;
            this.owned.set(owned);
        }

        /**
         * restoreCachedPurchases uses this to choose which cache entries to post before the store
         * query returns.
         */
        public boolean hasPurchase() {
            return cyrelorPurchase != null || purchase != null;
        }

        /**
         * Two entries are equal when details.getSku() matches ignoring case, and a String is compared
         * the same way. details must be non-null on both sides.
         */
        @Override
        public boolean equals(Object obj) {
            if ( obj == null )
                return false;
            if ( obj instanceof SkuInfo )
                return ((SkuInfo)obj).details.getSku().equalsIgnoreCase(details.getSku());
            if (obj instanceof String)
                return ((String)obj).equalsIgnoreCase(details.getSku());
            return false;
        }

    }

    /**
     * A null skuGroups becomes an empty map, which makes onSetupFinished post an empty result
     * instead of querying the store.
     */
    public BillingManager(Context context, HashMap<String, HashSet<String>> skuGroups) {
        super(context);

        if (skuGroups != null) {
            this.skuGroups = skuGroups;
        } else {
            this.skuGroups = new HashMap<>();
        }

        // The store reports the outcome of launchBillingFlow through this listener, which is why
        // onPurchaseUpdated has no direct caller here.
        com.android.billingclient.api.PurchasesUpdatedListener pcl = this::onPurchaseUpdated;
        com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(context);
        // The billing library needs pending purchases enabled before build() will create a client.
        builder.enablePendingPurchases();
        builder.setListener(pcl);
        // The client is only built here; the connection is opened later by onStartConnection.
        billingClient = builder.build();
    }

    /**
     * Nothing happens when purchase.isAcknowledged() is true. Otherwise the purchase is acknowledged first and
     * only then sent to the Cyrelor server.
     */
    private void verifyPurchase(final String id, final String sku, final Purchase purchase, final Purchases.Listener listener) {
        purchase.getPurchaseTime();
        // An already-acknowledged purchase is neither acknowledged again nor sent to Cyrelor, so
        // the listener receives no callback for it.
        if ( purchase.isAcknowledged() ) {
            return;
        }

        com.android.billingclient.api.AcknowledgePurchaseParams.Builder acknowledge = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
        acknowledge.setPurchaseToken(purchase.getPurchaseToken());
        // onInventoryQueried later compares this key with p.getDeveloperPayload(), so both places must build it
        // through purchaseKey.
        acknowledge.setDeveloperPayload(purchaseKey(purchase));

        // Runs after the Cyrelor registration from acknowledgePurchase; a body that fails
        // verifyReceipt leads to no listener call and no tracking event.
        final Callback<CyrelorPurchase> cyrelorHandler = new Callback<CyrelorPurchase>() {
            @Override
            public void onResponse(Call<CyrelorPurchase> call, Response<CyrelorPurchase> response) {
                if ( response.isSuccessful() && (response.body() != null) ) {
                    timber.log.Timber.i("onIabPurchaseFinished: web complete");
                    // Check that the bundle came from Cyrelor
                    if (response.body().verifyReceipt(response.body().receipt, Keys.RECEIPT_KEY, response.body().json)) {
                        // toSkuInfo also stores the merged entry in skuCache as owned, so later
                        // results see it.
                        SkuInfo skuInfo = toSkuInfo(response.body());
                        EventTracker.getInstance().trackPurchaseCompleted(id, response.body().skuId);
                        // Callback to the listener
                        listener.onPurchaseCompleted(response.body().skuId, skuInfo);
                    }
                } else {
                    // On this path the failure is only logged and tracked; listener gets no
                    // callback.
                    timber.log.Timber.i("onIabPurchaseFinished: web failure %s", response.message());
                    EventTracker.getInstance().trackPurchaseFailed(id, sku);
                }
            }

            @Override
            public void onFailure(Call<CyrelorPurchase> call, Throwable throwable) {
                // Do nothing
            }
        };

        com.android.billingclient.api.AcknowledgePurchaseParams params = acknowledge.build();
        // The Cyrelor request is only sent from the acknowledgement callback, so an unacknowledged
        // purchase is never registered.
        billingClient.acknowledgePurchase(params,  billingResult -> acknowledgePurchase(sku, purchase, cyrelorHandler, billingResult));
    }

    /**
     * Joins getPurchaseToken() and getSku() with no separator. The acknowledgement and the validity check in
     * onInventoryQueried both depend on this exact format.
     */
    private static String purchaseKey(Purchase purchase) {
        // For token "abc" and sku "pack_1" the key is "abcpack_1".
        return purchase.getPurchaseToken() + purchase.getSku();
    }

    private void acknowledgePurchase(String sku, Purchase purchase, Callback<CyrelorPurchase> callback, com.android.billingclient.api.BillingResult billingResult) {
        // Code 0 is the billing library's OK; any other code ends the flow here without a listener
        // callback or tracking event.
        if ( billingResult.getResponseCode() == 0 ) {
            timber.log.Timber.d("Purchase was acknowledged");
            // Sends the sku together with the store's original purchase JSON and signature.
            PurchaseParams params = new PurchaseParams(sku, purchase.getOriginalJson(), purchase.getSignature());
            String txn = purchase.getOrderId();
            // The test form needs getPurchaseToken() to have at least 32 characters; a non-empty getOrderId() such as
            // "123" gives "google-123".
            if (txn.isEmpty()) {
                txn = "google-test-" + purchase.getPurchaseToken().substring(0, 32);
            } else {
                txn = "google-" + txn;
            }

            // callback is the cyrelorHandler built in verifyPurchase, which reports the result to
            // the listener.
            ApiClientFactory.getApi(getAppContext()).purchase(txn, params).enqueue(callback);
        }
    }

    private void onSkuDetailsQueried(com.android.billingclient.api.BillingResult billingResult, List skuDetailsList) {
        // The raw list from the store callback is cast unchecked, and the response code decides in
        // onInventoryQueried whether the list is used.
        onInventoryQueried(billingResult.getResponseCode(), (List<SkuDetails>) skuDetailsList);
    }

    private void onPurchaseUpdated(com.android.billingclient.api.BillingResult result, List purchases) {
        // The billing library uses 0 for OK and 1 for user cancellation; every other code is
        // reported as a failure.
        switch ( result.getResponseCode() ) {
            case 0:
                timber.log.Timber.i("onIabPurchaseFinished: complete");
                if ( result.getResponseCode() == 0 ) {
                    // The received event is tracked once per update, before any of its purchases
                    // is acknowledged.
                    EventTracker.getInstance().trackPurchaseReceived(pendingId, pendingSku);
                    if (purchases != null) {
                        // Each purchase is verified separately, so one update with several
                        // purchases can produce several onPurchaseCompleted calls.
                        for (Purchase purchase : (List<Purchase>) purchases) {
                            verifyPurchase(pendingId, pendingSku, purchase, listener);
                        }
                    }
                }
                break;
            case 1:
                timber.log.Timber.i("onIabPurchaseFinished: canceled");
                listener.onPurchaseCanceled();
                EventTracker.getInstance().trackPurchaseCanceled(pendingId, pendingSku);
                break;
            default:
                timber.log.Timber.i("onIabPurchaseFinished: failed");
                listener.onPurchaseFailed();
                EventTracker.getInstance().trackPurchaseFailed(pendingId, pendingSku);
        }
    }

    private void launchBillingFlow(Activity activity, com.android.billingclient.api.BillingResult billingResult, List skuDetailsList) {
        com.android.billingclient.api.BillingFlowParams.Builder builder = com.android.billingclient.api.BillingFlowParams.newBuilder();
        // Only the first details entry is used; an empty list passes null details to the builder,
        // and billingResult is not examined.
        builder.setSkuDetails(skuDetailsList.isEmpty() ? null : (SkuDetails) skuDetailsList.get(0));
        com.android.billingclient.api.BillingFlowParams flowParams = builder.build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * Invoked from the state listener given to startConnection in onStartConnection.
     */
    private void onSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
        if ( billingResult.getResponseCode() != 0 ) {
            timber.log.Timber.w("onIabSetupFinished: failed");
            // After the error result is posted, the client is ended and dropped, so a later
            // purchaseViaBilling fails at once until a new BillingManager is made.
            postResult(new BillingResult("setup failed"));
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
        } else {
            // With no SKUs to query, deliver an empty result; otherwise restore cached purchases and query the store.
            if ( skuGroups != null && skuGroups.size() == 0 ) {
                HashMap<String, SkuInfo> inventory = new HashMap<>();
                postResult(new BillingResult(inventory));
            } else {
                restoreCachedPurchases();
            }
        }
    }

    /**
     * error is the billing response code; inventory is only read when it is 0.
     */
    private void onInventoryQueried(int error, List<SkuDetails> inventory) {

        if (error != 0) {
            timber.log.Timber.w("onQueryInventoryFinished: failed\n Reason: " + error);
            onLoadFailed();
            postResult(new BillingResult("query failed"));
        } else {
            HashMap<String, SkuInfo> skuInfos = new HashMap<>();
            // Every sku of every group yields one entry keyed by its lower-cased id, so a sku
            // listed in two groups still gives a single entry.
            for (String groupId : skuGroups.keySet()) {
                HashSet<String> skus = skuGroups.get(groupId);
                if (skus != null) {
                    for (String skuId : skus) {
                        // Lower-casing here matches the keys used by toSkuInfo and
                        // restoreCachedPurchases; the comparison below is exact, so store details
                        // whose getSku() has capitals never match.
                        skuId = skuId.toLowerCase(Locale.US);

                        SkuInfo cached = skuCache.get(skuId);
                        CyrelorPurchase purchase = cached != null ? cached.cyrelorPurchase : null;

                        // Try and match up the details and purchases.
                        SkuDetails skuDetails = null;
                        // If several details share the sku, the last one in the list is kept.
                        for (SkuDetails details : inventory) {
                            if (details.getSku().equals(skuId)) {
                                skuDetails = details;
                            }
                        }

                        Purchase bestPurchase = null;
                        // Purchases are queried on each pass of the inner loop, once per sku in
                        // the groups.
                        com.android.billingclient.api.Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases("inapp");
                        boolean valid;
                        if (purchaseResult.getResponseCode() == 0) {
                            for (Purchase p : purchaseResult.getPurchasesList()) {
                                valid = true;
                                String acknowledged = p.getDeveloperPayload();
                                // Purchases whose getPurchaseTime() is below this fixed threshold are accepted
                                // without the key check; later ones need getDeveloperPayload() to equal
                                // purchaseKey(p).
                                if ( p.getPurchaseTime() < 1487951990513L )
                                    valid = true;
                                else if ( acknowledged == null || !acknowledged.equals(purchaseKey(p)) )
                                    valid = false;
                                // Among purchases for this sku that pass the check, the last one
                                // in the list is kept; a purchase for "pack_1" matches skuId
                                // "pack_1" only.
                                if (p.getSku().equals(skuId) && valid) {
                                    bestPurchase = p;
                                }
                            }
                        }

                        // The new entry keeps only the cached Cyrelor purchase, and owned resets
                        // to false until refreshSkuInfo or toSkuInfo sets it again.
                        SkuInfo si = new SkuInfo(skuDetails, bestPurchase, purchase);
                        skuInfos.put(skuId, si);

                        // Overwrites the cached entry, replacing its store details and store
                        // purchase with the fresh ones.
                        skuCache.put(skuId, si);
                    }
                }
            }
            // This result is posted before the Cyrelor refresh, so listeners see store state
            // first and the refresh may change it afterwards.
            postResult(new BillingResult(skuInfos));
            // Get latest information from the Cyrelor server on a later tick
            handler.post(this::refreshAllSkuInfo);
        }
    }

    /**
     * Fails at once when the client is gone or isReady() is false. Otherwise it asks the Cyrelor server
     * about all skuIds and continues in startPurchase.
     */
    private void purchaseViaBilling(final Activity activity, final String id, final List<String> skuIds, final Purchases.Listener listener) {
        if (billingClient == null) {
            listener.onPurchaseFailed();
            return;
        }

        if ( !billingClient.isReady()) {
            listener.onPurchaseFailed();
            return;
        }

        // Both names hold the same resolved value; they are final so the anonymous callback can
        // capture resolvedSku.
        final String sku, resolvedSku;
        sku = resolvedSku = resolveSku(id, skuIds);

        final Callback<List<CyrelorPurchase>> callback = new Callback<List<CyrelorPurchase>>() {
            @Override
            public void onResponse(Call<List<CyrelorPurchase>> call, Response<List<CyrelorPurchase>> response) {
                if ( response.isSuccessful() && (response.body() != null) ) {
                    // The whole Cyrelor list goes to startPurchase, which reports the first
                    // verified purchase or else launches the store flow for resolvedSku.
                    startPurchase(activity, response.body(), listener, id, resolvedSku);
                } else {
                    timber.log.Timber.w("purchase(): failed purchase from Cyrelor");
                    listener.onPurchaseFailed();
                }
            }

            @Override
            public void onFailure(Call<List<CyrelorPurchase>> call, Throwable throwable) {
                timber.log.Timber.w("purchase(): failed purchase from Cyrelor");
                listener.onPurchaseFailed();
            }
        };

        // The request carries every candidate sku id, not only the resolved one, so any owned one
        // can be returned.
        ApiClientFactory.getApi(getAppContext()).purchase(HashUtils.join(skuIds, ',')).enqueue(callback);
        // Tracked as soon as the request is queued, before Cyrelor answers.
        EventTracker.getInstance().trackPurchaseBegan(id, sku);
    }

    /**
     * Sends one Cyrelor request per group; the keys are copied into a list before looping over
     * them.
     */
    private void refreshAllSkuInfo() {
        Set<String> groupKeys = skuGroups.keySet();
        ArrayList<String> groups = new ArrayList<String>(groupKeys);
        for (String group : groups) {
            refreshSkuInfo(new ArrayList<>(skuGroups.get(group)), group);
        }
    }

    /**
     * key is the group id; the skus list is the group's sku ids.
     */
    private void refreshSkuInfo(final List<String> skus, final String key) {
        Callback<List<CyrelorPurchase>> callback = new Callback<List<CyrelorPurchase>>() {
            @Override
            public void onResponse(Call<List<CyrelorPurchase>> call, Response<List<CyrelorPurchase>> response) {
                if (response.isSuccessful() && (response.body() != null)) {
                    HashMap<String, SkuInfo> cache = new HashMap<>();
                    for (CyrelorPurchase p : response.body()) {
                        // Check that the bundle came from Cyrelor
                        if (p.verifyReceipt(p.receipt, Keys.RECEIPT_KEY, p.json)) {
                            SkuInfo skuInfo = toSkuInfo(p);
                            // Keyed by p.skuId as returned, while toSkuInfo stores the same entry
                            // in skuCache under the lower-cased id.
                            cache.put(p.skuId, skuInfo);
                        }
                    }
                    // Verified purchases are posted on their own only when at least one passed;
                    // the full cache follows either way.
                    if (cache.size() > 0) {
                        postResult(new BillingResult(cache));
                    }
                    // The group id itself is looked up as a sku id, so owned is set only when the
                    // cache has an entry whose sku equals the group id, such as group "pack_1"
                    // containing sku "pack_1".
                    SkuInfo purchase = skuCache.get(key.toLowerCase(Locale.US));
                    if ( purchase != null ) {
                        purchase.owned.set(true);
                        skuCache.put(key, purchase);
                    }
                    // Posts the shared static map itself, so the result sees later changes to
                    // skuCache.
                    postResult(new BillingResult(skuCache));
                } else {
                    // A failed refresh is only logged; no result is posted.
                    timber.log.Timber.w("updateSkuInfoCacheForIds(): failed to update from Cyrelor");
                    timber.log.Timber.d("ids: %s", skuGroups);
                }
            }

            @Override
            public void onFailure(Call<List<CyrelorPurchase>> call, Throwable throwable) {
                timber.log.Timber.w("updateSkuInfoCacheForIds(): failed to update from Cyrelor");
                timber.log.Timber.d("ids: %s", skuGroups);
            }
        };

        ApiClientFactory.getApi(getAppContext()).purchase(HashUtils.join(skus, ',')).enqueue(callback);
    }

    /**
     * Affects every instance; after it, onInventoryQueried finds no cached Cyrelor purchase until
     * a Cyrelor refresh or purchase calls toSkuInfo again.
     */
    public static void clearCache() {
        skuCache.clear();
    }

    /**
     * When the client is null nothing is queried, so onInventoryQueried never runs and no result
     * beyond the cached one is posted.
     */
    private void querySkuDetails(HashSet<String> skus) {
        if ( billingClient != null ) {
            HashSet<String> lowercaseSkus = new HashSet<>();
            // Lower-cased so the returned details compare equal to the lower-cased ids in
            // onInventoryQueried.
            for (String s : skus)
                lowercaseSkus.add(s.toLowerCase(Locale.US));
            // Query for details of available SKUs
            com.android.billingclient.api.SkuDetailsParams.Builder builder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
            builder.setSkusList(new LinkedList<>(lowercaseSkus));
            builder.setType("inapp");
            com.android.billingclient.api.SkuDetailsParams params = builder.build();

            billingClient.querySkuDetailsAsync(params, this::onSkuDetailsQueried);
        }
    }

    /**
     * Order of choice: a configured override for id, then with two or more skus the first sku
     * starting with the first prefix that matches any sku, else id with "-" turned into "_"; the
     * result is always lower-cased. For id "My-Pack" with no override and one sku the result is
     * "my_pack"; with skus ["b_x", "a_y"] and prefixes ["a_"] it is "a_y".
     */
    public static String resolveSku(String id, List<String> skus) {
        AppConfig.Sku skuConfig = null;
        if (Application.appProperties.appConfig != null) {
            skuConfig = Application.appProperties.appConfig.sku;
        }
        String sku = id.replace("-", "_");
        boolean found = false;
        // The override is looked up by the id as given, not by its underscored form.
        if (skuConfig != null && skuConfig.override != null && skuConfig.override.containsKey(id)) {
            sku = skuConfig.override.get(id);
            found = true;
        }
        // With zero or one sku no prefix search runs, so the id-derived name is kept even if the
        // single sku differs.
        if (!found && skus != null && skus.size() > 1) {
            // Use preferred prefixes if defined; otherwise go a la carte
            List<String> prefixes = Application.appProperties.getIapProductIds();
            if (skuConfig != null && skuConfig.prefix != null)
                prefixes.addAll(skuConfig.prefix);
            for (String prefix : prefixes) {
                for (String s : skus) {
                    if (s.startsWith(prefix)) {
                        sku = s;
                        found = true;
                        break;
                    }
                }
                if (found)
                    break;
            }
        }
        return sku.toLowerCase(Locale.US);
    }

    // Merges the cached store details with a Cyrelor purchase and caches the result as owned
    public static SkuInfo toSkuInfo(CyrelorPurchase p) {
        // Looked up by lower-cased id so the merge finds entries written by onInventoryQueried.
        SkuInfo skuInfo = skuCache.get(p.skuId.toLowerCase(Locale.US));
        SkuInfo merged;
        if (skuInfo == null) {
            // Without a cached entry there are no store details yet; details stays null until
            // onInventoryQueried rebuilds the entry.
            merged = new SkuInfo(null, null, p, true);
        } else {
            // Keeps the cached store details and store purchase, replaces the Cyrelor purchase and
            // marks the new entry owned.
            merged = new SkuInfo(skuInfo.details, skuInfo.purchase, p, true);
        }
        skuCache.put(p.skuId.toLowerCase(Locale.US), merged);
        return merged;
    }

    private void restoreCachedPurchases() {
        final HashMap<String, SkuInfo> cached = new HashMap<>();
        // Deliver the purchases already known from the cache, then query the store for details.
        for (String key : skuGroups.keySet()) {
            for (String s : skuGroups.get(key)) {
                s = s.toLowerCase(Locale.US);
                SkuInfo p = skuCache.get(s);
                // Only skus that already have a store or Cyrelor purchase are posted early.
                if (p != null && p.hasPurchase()) {
                    cached.put(s, p);
                }
            }
        }
        // With nothing cached, the first result comes from onInventoryQueried.
        if (cached.size() > 0) {
            postResult(new BillingResult(cached));
        }
        // The group ids, i.e. the keys of skuGroups, are what is sent to the store query here.
        HashSet<String> ids = new HashSet<>(skuGroups.keySet());
        querySkuDetails(ids);
    }

    private void startPurchase(Activity activity, List<CyrelorPurchase> cyrelorPurchases, Purchases.Listener listener, String id, String sku) {
        // A null activity or client returns without any listener callback.
        if (activity == null || billingClient == null) {
            return;
        }

        // Stored before the store flow starts because the flow's outcome arrives later in
        // onPurchaseUpdated, which has only these fields to go on.
        this.listener = listener;
        pendingId = id;
        pendingSku = sku;

        boolean alreadyOwned = false;
        // Only the first purchase that passes verifyReceipt is reported; the loop stops there.
        for (CyrelorPurchase p : cyrelorPurchases) {
            timber.log.Timber.i("purchase(): cyrelor complete");
            // Check that the bundle came from Cyrelor
            if (p.verifyReceipt(p.receipt, Keys.RECEIPT_KEY, p.json)) {
                alreadyOwned = true;
                SkuInfo skuInfo = toSkuInfo(p);
                EventTracker.getInstance().trackPurchaseCompleted(id, p.skuId);
                listener.onPurchaseCompleted(p.skuId, skuInfo);
                break;
            }
        }

        if (!alreadyOwned) {
            timber.log.Timber.i("purchase(): no Cyrelor purchase, continuing");
            // Queries details for the single resolved sku; launchBillingFlow then opens the store
            // flow with the first result.
            List<String> skuList = Collections.singletonList(sku);
            com.android.billingclient.api.SkuDetailsParams.Builder builder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList);
            builder.setType("inapp");
            com.android.billingclient.api.SkuDetailsParams params = builder.build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> launchBillingFlow(activity, billingResult, skuDetailsList));
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Ending and dropping the client makes later purchaseViaBilling calls fail at once.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    @Override
    protected void onStartConnection() {
        // If the client has already been released nothing connects, so no setup result is ever
        // posted.
        if (billingClient != null) {
            billingClient.startConnection(new BillingCallbackAdapter() {
                @Override
                public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                    onSetupFinished(billingResult);
                }
            });
        }
    }

    /**
     * Affiliate bundles request a free purchase from the Cyrelor server for the stored user id.
     * If that purchase fails receipt verification, startPurchase falls through to the store flow
     * for the sku. All other bundles go through purchaseViaBilling.
     */
    public void purchase(final Activity activity, final String id, final List<String> skuIds, final Purchases.Listener listener, final boolean isAffiliateBundle ) {
        if (isAffiliateBundle) {

            final String sku, resolvedSku;
            sku = resolvedSku = resolveSku(id, skuIds);

            final Callback<CyrelorPurchase> callback = new Callback<CyrelorPurchase>() {
                @Override
                public void onResponse(Call<CyrelorPurchase> call, Response<CyrelorPurchase> response) {
                    if ( response.isSuccessful() && (response.body() != null) ) {
                        List<CyrelorPurchase> purchases = new ArrayList<>();
                        purchases.add(response.body());
                        // The single free purchase is wrapped in a list so startPurchase can
                        // handle both purchase paths the same way.
                        startPurchase(activity, purchases, listener, id, resolvedSku);
                    } else {
                        timber.log.Timber.w("purchase(): failed purchase from Cyrelor");
                        listener.onPurchaseFailed();
                    }
                }

                @Override
                public void onFailure(Call<CyrelorPurchase> call, Throwable throwable) {
                    timber.log.Timber.w(throwable, "purchase(): failed purchase from Cyrelor");
                    listener.onPurchaseFailed();
                }
            };

            // The free purchase is requested for the user id stored in AccountStore and the
            // resolved sku.
            FreePurchaseParams params = new FreePurchaseParams(sku, AccountStore.getInstance(getAppContext()).getUserId());
            ApiClientFactory.getApi(getAppContext()).purchase(params).enqueue(callback);
        } else {
            purchaseViaBilling(activity, id, skuIds, listener);
        }
    }


    /**
     * Exactly one field is set: skuInfos for a successful step, error for a failed setup or query.
     */
    public static final class BillingResult {
        public final HashMap<String, SkuInfo> skuInfos;
        public final String error;

        public BillingResult(String error) {
            skuInfos = null;
            this.error = error;
        }

        public BillingResult(HashMap<String, SkuInfo> skuInfos) {
            this.skuInfos = skuInfos;
            this.error = null;
        }
    }
}
