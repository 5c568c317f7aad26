/*
 * Drives unlocking and downloading of one work and rebroadcasts every state change to its own
 * observers through setChanged and notifyObservers. checkEntitlements decides the path. A matching
 * purchase, an allowed subscription or a free work for a logged-out user leads to
 * requestWorkScript. A reached subscription limit goes to onUnlockedBySubscription. Anything else
 * asks the listener to run a purchase, whose result comes back through onPurchaseChosen.
 * requestWorkScript expects a 302 reply, whose Location header starts the download in
 * ContentManager. This object then observes the resulting LoadStatus and fires onWorkReady once
 * the content is loaded. Callers should call detach when done, so the listener and the status
 * observer are released.
 */
package com.cyrelor.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.billing.BillingManager.SkuInfo;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.SubscriptionItem;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.AccountStore;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.base.common.DialogHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class WorkDownloader extends PurchaseFlow implements Observer {

    /**
     * Callbacks the owning UI implements. Listener calls are skipped whenever listener is null.
     */
    public interface WorkDownloadListener {
        void onWorkUnavailable(Work work);

        void onWorkReady(Work work);
        void onUnlockedBySubscription(Work work, int subscriptionLimit);

        void requestPurchase(WorkDownloader workDownloader, PurchaseCallbacks.Callback callback);

        void onScriptRedirect(String script);
    }


    public final int mode;

    /**
     * Filled by addPurchase and replaced by an empty list in clearPurchases. checkEntitlements and
     * findPurchase read it.
     */
    private ArrayList<BillingManager.SkuInfo> purchases;
    /**
     * Set true only by clearPurchases, and back to false by addPurchase. The constructor starts it
     * false.
     */
    public boolean purchasesEmpty;

    public ReaderStore.ReadPosition downloadRecord;
    /**
     * Status from ContentManager that this object is registered on while a download is running.
     * refreshDownloadStatus and handleRedirect replace it.
     */
    public BundleSource.LoadStatus downloadStatus;
    /**
     * True when a completed offline copy is missing or has a different latestVersion from this
     * work.
     */
    public boolean updateAvailable;

    public final Work work;
    public WorkDownloadListener listener;
    /**
     * Set once a redirect starts a download. It is cleared on failure, on cancel, or just before
     * onWorkReady fires, so the ready callback is delivered at most once per download.
     */
    private boolean awaitingReady = false;
    private final Context context;
    private final Handler handler;

    /**
     * A single runnable, so that update can post observer notification onto the handler thread.
     */
    private final Runnable notifyRunnable = () -> notifyChanged();

    public WorkDownloader(Context context, Handler handler, final int mode, final Work work) {
        this.context = context;
        this.handler = handler;
        this.mode = mode;
        this.work = work;

        this.purchases = new ArrayList<>();
        this.purchasesEmpty = false;

        // Reads the last read position and attaches to any running download right away.
        loadDownloadRecord();
    }

    /**
     * Called when the user's subscription count has reached the limit. The listener receives the
     * limit, and observers are notified.
     */
    private void notifyPurchased(int subscriptionLimit) {
        if (listener != null) listener.onUnlockedBySubscription(work, subscriptionLimit);
        setChanged();
        notifyObservers();
    }

    private void postToast(final int stringId) {
        // The toast is posted to the handler, but observers are notified at once on the calling
        // thread.
        if (context != null) handler.post(() -> showToast(stringId));

        setChanged();
        notifyObservers();
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    private void onContinueClicked(final ConfirmCallback confirmCallback,
                                   DialogInterface dialogInterface, int id) {
        AlertDialog confirmDialog = (AlertDialog)dialogInterface;

        // Clearing the dismiss listener first means that closing the dialog after Continue does
        // not also call onDismiss.
        confirmDialog.setOnDismissListener(null);
        checkEntitlements();

        confirmCallback.onConfirm();
    }

    private void onPurchaseResult(SkuInfo skuInfo, String sku) {
        // A null SkuInfo means the purchase did not complete, so the work is reported unavailable.
        if(skuInfo == null) {
            onDownloadFailed();
            return;
        }

        addPurchase(sku, skuInfo);

        requestWorkScript(skuInfo);
    }

    private void showToast(int stringId) {
        String formatString = context.getString(stringId);
        // Every toast format receives the work's full name as its argument.
        String message = String.format(Locale.getDefault(), formatString, work.fullName);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private void handleRedirect(Response response) {
        // For a 302 reply, the download URL is taken from the Location header. Without it the
        // download cannot start.
        String redirectUrl = response.headers().get("Location");
        if(redirectUrl == null) {
            timber.log.Timber.e("workScript.success: failed to find script redirect url (Location)");
            postToast(StringIds.workDownloadFailed);
            return;
        }

        timber.log.Timber.d("workScript.success: url=%s", redirectUrl);

        downloadStatus = ContentManager.getInstance().startDownload(work.id, redirectUrl);
        downloadStatus.addObserver(this);

        setChanged();
        notifyObservers();

        // The flag is set only after the observer is registered and observers have been told about
        // the new status.
        awaitingReady = true;

        // The listener receives the work id, not the redirect URL.
        if(listener != null) listener.onScriptRedirect(work.id);
    }

    private void onRetry() {
        setChanged();
        notifyObservers();
    }

    public void loadDownloadRecord() {
        downloadRecord = ReaderStore.getInstance(context).getLastReadPage(work.id);
        refreshDownloadStatus();
    }

    public void refreshDownloadStatus() {
        // The old status is unregistered first, so switching statuses never leaves this object
        // observing two of them.
        if(downloadStatus != null) downloadStatus.deleteObserver(this);

        ContentManager downloadManager = ContentManager.getInstance();
        downloadStatus = downloadManager.getStatus(work.id);
        updateAvailable = false;
        if(downloadStatus != null) {

            if(downloadStatus.getPhase() == BundleSource.LoadStatus.LoadPhase.COMPLETE) {
                try {
                    Work offlineWork = downloadManager.loadWork(work.id);
                    // Example: an offline latestVersion of "3" against a current "4" gives true,
                    // and so does a null offline copy. An IOException leaves the flag false.
                    updateAvailable = offlineWork == null ||
                            !offlineWork.latestVersion.equals(work.latestVersion);
                } catch(IOException exc) {
                    timber.log.Timber.w(exc, "refreshDownloadStatus: updateAvailable check failed");
                }
            } else {
                // Only unfinished downloads are observed. A complete one needs no further updates.
                downloadStatus.addObserver(this);
            }
        }
    }

    public void detach() {
        listener = null;

        if (downloadStatus != null) {
            downloadStatus.deleteObserver(this);
        }
    }

    private void onDownloadFailed() {
        if(listener != null) listener.onWorkUnavailable(work);

        setChanged();
        notifyObservers();
    }

    public void clearPurchases() {
        purchases = new ArrayList<BillingManager.SkuInfo>();
        purchasesEmpty = true;
        setChanged();
        notifyObservers();
    }

    private void onPurchaseChosen(String selectedSku, SkuInfo skuInfo) {
        // The user's choice is posted so that onPurchaseResult runs on the handler's thread.
        handler.post(() -> onPurchaseResult(skuInfo, selectedSku));
    }

    public void setListener(WorkDownloadListener listener) {
        this.listener = listener;
    }

    public void addPurchase(String selectedSku, SkuInfo skuInfo) {
        // A null sku adds nothing. A null skuInfo with a non-null sku is still added, and
        // findPurchase skips it.
        if(selectedSku == null) return;

        purchases.add(skuInfo);
        purchasesEmpty = false;
        setChanged();
        notifyObservers();
    }

    public void checkEntitlements() {
        final Work.Availability availability = this.work.availability();

        SkuInfo userPurchase = null;
        // The break only leaves the inner loop, so later skus keep checking. When several skus
        // match, the last matching sku in work.skus decides userPurchase.
        for(String sku : work.skus) {
            for(SkuInfo skuInfo : CollectionUtils.orEmpty(purchases)) {
                SkuDetails details;
                if((details = skuInfo.details) != null &&
                   details.getSku().equalsIgnoreCase(sku) && skuInfo.hasPurchase()) {
                    userPurchase = skuInfo;
                    break;
                }
            }
        }

        boolean subCompat = Application.appProperties.isSubscriptionEnabled();
        // With subscriptions enabled, a reached subscription limit ends the check through
        // notifyPurchased before availability or purchases are looked at.
        if(subCompat) {
            boolean googleSubCompat = Application.appProperties.isGoogleSubscriptionEnabled();
            final int subLimit = Application.appProperties.getSubscriptionLimit();
            SubscriptionStore subscriptionStore = ((Application)context.getApplicationContext()).getSubscriptionStore();

            if(googleSubCompat) {
                if (subscriptionStore != null) {
                    List<UserSubscription> subs = subscriptionStore.getUserSubscriptions();
                    // Under isGoogleSubscriptionEnabled, any active subscription decides the
                    // outcome. Example: with a limit of 3, a count of 2 requests the script
                    // (userPurchase may be null), and a count of 3 calls notifyPurchased.
                    if(subs != null && !subs.isEmpty() && subscriptionStore.hasActiveSubscription()) {
                        boolean canSubscribe = subscriptionStore.getSubscriptionCount() < subLimit;

                        if (canSubscribe == false) {
                            notifyPurchased(subLimit);
                            return;
                        }
                        requestWorkScript(userPurchase);
                        return;
                    }
                }
            }
            else
            {
                CyrelorPurchase cyrelorPurchase = userPurchase != null ? userPurchase.cyrelorPurchase : null;
                // A purchase whose type is not "subscription" bypasses the subscription limit
                // check. With no purchase, the check runs.
                boolean skipSubs = cyrelorPurchase != null &&
                        !cyrelorPurchase.type.equals("subscription");

                if(!skipSubs && subscriptionStore != null)
                {
                    List<SubscriptionItem> items = work.subscriptions;
                    List<UserSubscription> subs = subscriptionStore.getUserSubscriptions();

                    // Here a matching subscription only stops the flow when the limit is reached.
                    // Otherwise it continues to the checks below.
                    for(SubscriptionItem item: CollectionUtils.orEmpty(items))
                    {
                        for(UserSubscription us: CollectionUtils.orEmpty(subs))
                        {
                            if(us.subscription.equals(item.id))
                            {
                                boolean canSubscribe = subscriptionStore.getSubscriptionCount() < subLimit;

                                if (canSubscribe == false) {
                                    notifyPurchased(subLimit);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unavailable works end the check without notifying the listener or observers.
        if(availability == Work.Availability.NOT_AVAILABLE ||
           availability == Work.Availability.NOT_AVAILABLE_REGION) {
            return;
        }

        if(this.purchases.size() > 0 &&
           userPurchase != null &&
           userPurchase.hasPurchase()) {
            requestWorkScript(userPurchase);
            return;
        }

        // Free works download directly only for logged-out users. A logged-in user of a free work
        // falls through to the purchase request.
        if(!AccountStore.getInstance(context).isLoggedIn() && work.isFree()) {
            requestWorkScript(null);
            return;
        }

        // The purchase UI reports back through these, and each one forwards to the private method
        // of the same name.
        PurchaseCallbacks.Callback purchaseCallback = new PurchaseCallbacks.Callback() {

            @Override
            public void onRetry() {
                WorkDownloader.this.onRetry();
            }

            @Override
            public void onDownloadFailed() { WorkDownloader.this.onDownloadFailed(); }

            @Override
            public void onPurchaseChosen(final String selectedSku, final SkuInfo skuInfo) {
                WorkDownloader.this.onPurchaseChosen(selectedSku, skuInfo);
            }
        };

        if(listener != null) listener.requestPurchase(this, purchaseCallback);
    }

    public void cancelDownload() {
        awaitingReady = false;
        ContentManager.getInstance().cancelDownload(work.id);
    }

    public void requestWorkScript(final SkuInfo skuInfo) {
        // skuInfo is used only to decide whether to mark a subscription after a 302. The request
        // itself carries just the work id.
        ApiClientFactory.getApi(context).workScript(work.id).enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A 2xx reply is logged here and reported by the else branch below.
                        if(response.isSuccessful()) {
                            timber.log.Timber.w("unexpected success on redirect");
                        }

                        if(response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                            timber.log.Timber.d("workScript.success");

                            AppProperties app = Application.appProperties;
                            CyrelorPurchase cyrelorPurchase = skuInfo != null ? skuInfo.cyrelorPurchase : null;
                            // As in checkEntitlements, a non-subscription purchase skips
                            // subscription marking.
                            boolean ignoreSubs = cyrelorPurchase != null &&
                                    !cyrelorPurchase.type.equals("subscription");

                            if(!ignoreSubs && app.isSubscriptionEnabled()) {
                                SubscriptionStore subscriptionStore = ((Application) context.getApplicationContext()).getSubscriptionStore();
                                boolean googleSubCompat = app.isGoogleSubscriptionEnabled();

                                if(googleSubCompat) {
                                    if (subscriptionStore != null) {
                                        // Mark as subscribed
                                        subscriptionStore.markSubscribed(work);
                                    }
                                }
                                else
                                {
                                    AccountStore account = AccountStore.getInstance(context);
                                    if(account.isLoggedIn())
                                    {
                                        List<UserSubscription> subs = null;
                                        if(subscriptionStore != null) subs = subscriptionStore.getUserSubscriptions();

                                        List<SubscriptionItem> items = CollectionUtils.orEmpty(work.subscriptions);
                                        subs = CollectionUtils.orEmpty(subs);
                                        // markSubscribed runs once for each pair of a work
                                        // subscription and a user subscription that match, so it
                                        // can run more than once.
                                        for(SubscriptionItem item: items)
                                        {
                                            for(UserSubscription us: subs)
                                            {
                                                if(subscriptionStore != null && us.subscription.equals(item.id))
                                                {
                                                    subscriptionStore.markSubscribed(work);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Posted so that starting the download and notifying observers happen
                            // on the handler's thread.
                            handler.post(() -> handleRedirect(response));
                        } else {
                            timber.log.Timber.d("workScript.error");
                            // posting the error will notify the observers.
                            awaitingReady = false;
                            handler.post(this::reportFailure);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        timber.log.Timber.d("workScript.error");
                        // posting the error will notify the observers.
                        awaitingReady = false;
                        handler.post(this::showFailure);
                    }

                    private void showFailure() {
                        postToast(StringIds.workDownloadFailed);
                    }

                    private void reportFailure() {
                        postToast(StringIds.workDownloadFailed);
                    }
                });
    }

    public BillingManager.SkuInfo findPurchase() {
        // Prefers the first entry with a purchase, then the first with details. Example: with [A
        // (details only), B (purchased)], B is returned. With only A, A is returned.
        BillingManager.SkuInfo firstPurchase = null;
        BillingManager.SkuInfo firstDetails = null;

        for(final BillingManager.SkuInfo skuInfo : purchases) {
            if(skuInfo != null) {
                if(skuInfo.hasPurchase() && firstPurchase == null) {
                    firstPurchase = skuInfo;
                }

                if(skuInfo.details != null && firstDetails == null) {
                    firstDetails = skuInfo;
                }
            }
        }

        if(firstPurchase != null) return firstPurchase;
        else if(firstDetails != null) return firstDetails;
        else return null;
    }

    @Override
    public void update(Observable dataSource, Object argument) {
        // Works on a local copy, because the switch below can replace downloadStatus through
        // refreshDownloadStatus.
        final BundleSource.LoadStatus dlStatus = downloadStatus;
        if(dlStatus == null) return;

        switch(dlStatus.getPhase()) {
            case COMPLETE:
                // After completion, no further status changes are needed.
                downloadStatus.deleteObserver(this);
                break;
            case ERROR:
                postToast(StringIds.workDownloadFailed);
                // an error also resets the download state
            case CANCELED: {
                awaitingReady = false;
                if (work != null && work.id != null) {
                    if(Application.appProperties.isSubscriptionEnabled()) {
                        final SubscriptionStore subStore = ((Application)context.getApplicationContext()).getSubscriptionStore();

                        // With subscriptions enabled, the subscription record for the work is
                        // removed. refreshDownloadStatus then re-reads whatever status
                        // ContentManager now holds.
                        subStore.removeSubscription(work.id);
                    }

                    refreshDownloadStatus();
                }

                break;
            }
            default:
                break;
        }

        final WorkDownloadListener listener = this.listener;
        if(awaitingReady) {
            final BundleSource.LoadStatus status = downloadStatus;
            if(status != null && status.isLoaded() && listener != null) {
                timber.log.Timber.d("update: firing onReady: work=%s", work.id);
                // The flag is cleared before the callback, so a re-entrant update cannot fire
                // onWorkReady twice.
                awaitingReady = false;
                listener.onWorkReady(work);
            }
        }

        // Observers are told about every status change, but through the handler rather than on the
        // thread that delivered the update.
        if (handler != null && notifyRunnable != null) handler.post(notifyRunnable);
    }

    /**
     * Each path ends in exactly one callback. Cancel and Continue clear the dismiss listener
     * before acting, so onDismiss is reached only when the dialog closes another way.
     */
    public void showConfirmDialog(Context context, final ConfirmCallback confirmCallback) {
        String formatString = context.getResources().getString(StringIds.confirmMessage);
        String message = String.format(Locale.getDefault(), formatString, work.fullName);
        CharSequence title = context.getText(StringIds.confirmTitle);
        CharSequence cancelText = context.getText(StringIds.confirmCancel);
        CharSequence continueText = context.getText(StringIds.confirmContinue);

        ContextThemeWrapper ctx = new ContextThemeWrapper(context, StyleIds.alertDialog);
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(FontManager.boldText(title))
                .setMessage(FontManager.normalText(message))
                .setNegativeButton(FontManager.normalText(cancelText), (dialogInterface, i) -> {
                    AlertDialog confirmDialog = (AlertDialog)dialogInterface;
                    confirmDialog.setOnDismissListener(null);
                    confirmCallback.onCancel();
                })
                .setPositiveButton(FontManager.normalText(continueText), (dialogInterface, i) -> {
                    onContinueClicked(confirmCallback, dialogInterface, i);
                }).create();

        dialog.setOnDismissListener(dialogInterface -> {
            confirmCallback.onDismiss();
        });
        dialog.show();

        // Styling is applied after show(), with the same themed context that built the dialog.
        DialogHelper.styleDialog(ctx, dialog);
    }
}
