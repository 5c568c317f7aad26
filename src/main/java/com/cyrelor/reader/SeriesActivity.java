/*
 * Shows one series' works, loaded from the server by the id in its intent, as a grid or a list.
 * When subscriptions are enabled and none is active, a list of subscriptions to buy appears below
 * the works. onCreate builds both lists in code and starts the series request, plus the billing
 * connection when needed. The reply is posted to the main thread, where showSeries fills the
 * shared works list with one WorkDownloader per work. Purchase results from the billing client go
 * to the SubscriptionAdapter, and a completed purchase redraws the works.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.cyrelor.base.Application;
import com.cyrelor.base.PurchaseCallbacks;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.billing.BillingHandler;
import com.cyrelor.reader.billing.BillingHost;
import com.cyrelor.reader.billing.SubscriptionAdapter;
import com.cyrelor.reader.series.DelegatingSeriesAdapter;
import com.cyrelor.reader.series.WorkGridAdapter;
import com.cyrelor.reader.series.WorkListAdapter;
import com.cyrelor.reader.sku.SkuInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The works of one series from the server, as a grid or a list, each with its read button. While
 * the user holds no subscription, the subscriptions on sale are offered beneath.
 */
public class SeriesActivity extends AppCompatActivity
        implements BillingHost, PurchasesUpdatedListener, BillingHandler.PurchaseListener, WorkDownloader.WorkDownloadListener {
    /**
     * Key of the series id, written by createIntent and read back in onCreate.
     */
    private static final String EXTRA_ID = "extra_id";

    /**
     * One WorkDownloader per work of the series, in server order. showWorks hands this list to
     * each new adapter, and showSeries refills it in place before notifying, so a mode switch
     * keeps the same downloaders.
     */
    private final LinkedList<WorkDownloader> works = new LinkedList<>();
    /** Server replies and downloader changes are handled on the main thread. */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String seriesId;
    /**
     * Starts from the app's list-only setting; the menu's switch items change it, and showWorks
     * reads it.
     */
    private boolean listMode;
    private RecyclerView worksView;
    /**
     * Null unless onCreate offers subscriptions; isReady, onDestroy and getBillingClient all have
     * to allow for that.
     */
    private BillingClient billingClient;
    /**
     * Set in the same branch as billingClient, so it exists whenever the billing client can report
     * purchases to onPurchasesUpdated.
     */
    private SubscriptionAdapter subscriptionAdapter;
    /**
     * Built with the activity so skusView always has an adapter; it stays empty when no
     * subscriptions are offered.
     */
    private final DelegatingSeriesAdapter skuAdapter = new DelegatingSeriesAdapter();

    public static Intent createIntent(Context context, String seriesId) {
        return new Intent(context, SeriesActivity.class).putExtra(EXTRA_ID, seriesId);
    }

    /**
     * Same intent as createIntent, since an Activity is a Context.
     */
    public static Intent newIntent(Activity activity, String seriesId) {
        return createIntent(activity, seriesId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seriesId = getIntent().getStringExtra(EXTRA_ID);
        listMode = Application.appProperties.isListViewOnly();
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        worksView = new RecyclerView(this);
        // With zero heights the weights split the column two to one: on a 1200-pixel column the
        // works get 800 and the subscriptions 400. While the subscriptions list is GONE, the works
        // take the whole height.
        column.addView(worksView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        RecyclerView skusView = new RecyclerView(this);
        skusView.setLayoutManager(new LinearLayoutManager(this));
        skusView.setAdapter(skuAdapter);
        skusView.setVisibility(View.GONE);
        column.addView(skusView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(column);
        // Sets an adapter over the still empty works list, so showSeries later has an adapter to
        // notify.
        showWorks();
        // Only on first creation; a recreated activity, which has saved state, doesn't count the
        // same notification again.
        if (savedInstanceState == null) EventTracker.getInstance().trackNotificationSelected(getIntent(), seriesId, "series");

        ApiClientFactory.getApi(this).series(seriesId).enqueue(new Callback<Series>() {
            @Override
            public void onResponse(Call<Series> call, Response<Series> response) {
                Series series = response.body();
                // A reply without a series, such as a 404 or an empty body, goes down the failure
                // path with a message like "HTTP 404", so it is logged and toasted the same way as
                // a network error.
                if (!response.isSuccessful() || series == null) {
                    onFailure(call, new IllegalStateException("HTTP " + response.code()));
                    return;
                }
                // showSeries changes views and the works list, so it runs on the main thread
                // through handler.
                handler.post(() -> showSeries(series));
            }

            @Override
            public void onFailure(Call<Series> call, Throwable t) {
                timber.log.Timber.w(t, "series load failed: id=%s", seriesId);
                handler.post(() -> Toast.makeText(SeriesActivity.this, R.string.error, Toast.LENGTH_LONG).show());
            }
        });

        // Both conditions must hold: subscriptions enabled for the app and none active in the
        // subscription store. Otherwise billingClient and subscriptionAdapter stay null.
        if (Application.appProperties.isGoogleSubscriptionEnabled()
                && !((Application) getApplication()).getSubscriptionStore().hasActiveSubscription()) {
            skusView.setVisibility(View.VISIBLE);
            subscriptionAdapter = new SubscriptionAdapter(skuAdapter, this, this);
            // From here on, the shared skuAdapter draws its rows through subscriptionAdapter.
            skuAdapter.setItemDelegate(subscriptionAdapter);
            // This activity is the client's purchase listener, so results come back through
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Products are queried only after the connection is set up, so the query waits
                    // for this callback.
                    querySubscriptions();
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Replaces whatever works were shown: the old downloaders are dropped, and each new one
     * reports to this activity as its listener.
     */
    private void showSeries(Series series) {
        setTitle(series.fullName);
        works.clear();
        for (Work work : series.works) {
            WorkDownloader downloader = new WorkDownloader(this, handler, 0, work);
            downloader.setListener(this);
            works.add(downloader);
        }
        // Never null here, since onCreate called showWorks before the request was sent.
        worksView.getAdapter().notifyDataSetChanged();
    }

    private void querySubscriptions() {
        // Asks the store for the subscription products named by the purchase handler; "subs" is
        // the billing library's type for subscriptions.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(subscriptionAdapter.getPurchaseHandler().getSkusByType("subs")).setType("subs").build();
        billingClient.querySkuDetailsAsync(params, (result, details) -> {
            List<SkuInfo> skus = new ArrayList<>();
            for (SkuDetails detail : details) {
                skus.add(new SkuInfo(detail, false, detail.getTitle()));
            }
            // Replaces the rows; with no products the list stays empty but visible.
            skuAdapter.setItems(skus);
        });
    }

    private void showWorks() {
        // Two columns in grid mode, one in list mode. A new adapter is built each time, around the
        // same works list.
        worksView.setLayoutManager(listMode ? new LinearLayoutManager(this) : new GridLayoutManager(this, 2));
        worksView.setAdapter(listMode ? new WorkListAdapter(this, works) : new WorkGridAdapter(this, works));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no menu, so the list-only setting also hides the view switch.
        if (Application.appProperties.isListViewOnly()) return false;
        getMenuInflater().inflate(R.menu.browse, menu);
        // The shared browse menu includes search, which this screen doesn't offer.
        menu.removeItem(R.id.action_search);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the two switch items are handled here: the line item picks the list, the size item
        // the grid.
        if (id != R.id.action_switch_line && id != R.id.action_switch_size) return super.onOptionsItemSelected(item);
        listMode = id == R.id.action_switch_line;
        EventTracker.getInstance().trackSeriesViewMode(seriesId, listMode ? "list" : "grid");
        showWorks();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Null when no subscriptions were offered, so there is no connection to end.
        if (billingClient != null) billingClient.endConnection();
        super.onDestroy();
    }

    @Override
    public boolean isReady() {
        // False both without a client and while its connection isn't set up.
        return billingClient != null && billingClient.isReady();
    }

    @Override
    public BillingClient getBillingClient() {
        return billingClient;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only the response code and the purchases are passed on; the adapter decides what
        // follows.
        subscriptionAdapter.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }

    /** A work is bought on its own screen, as DrawerActivity.onPurchaseRequested does. */
    @Override
    public void requestPurchase(WorkDownloader workDownloader, PurchaseCallbacks.Callback callback) {
        startActivity(WorkActivity.createIntent(this, workDownloader.work.id));
    }

    /** As on the work screen: the limit is named, and My Books' subscriptions tab makes room. */
    @Override
    public void onUnlockedBySubscription(Work work, int subscriptionLimit) {
        // Title and message carry the work's name and the limit. The positive button opens
        // DrawerActivity on the My Books entry with the start-tab extra set; the negative one only
        // closes the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Cyrelor_Dialog))
                .setTitle(getString(R.string.error_download, work.name))
                .setMessage(getString(R.string.error_subscription, subscriptionLimit))
                .setPositiveButton(R.string.remove_button_label, (dialog, id) -> startActivity(DrawerActivity.createIntent(
                        this, null, null, getString(R.string.drawer_my_books), 12, true).putExtra("extra_start_tab", 2)))
                .setNegativeButton(R.string.dismiss_button_label, null)
                .show();
    }

    /** Purchases run on the work's screen, which reports their failures. */
    @Override
    public void onWorkUnavailable(Work work) {
    }

    @Override
    public void onWorkReady(Work work) {
    }

    @Override
    public void onScriptRedirect(String script) {
    }

    /** A new subscription unlocks the series' works: their rows are drawn again. */
    @Override
    public void onPurchased() {
        worksView.getAdapter().notifyDataSetChanged();
    }
}
