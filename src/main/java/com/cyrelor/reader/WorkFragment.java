/*
 * Shows one work, loads it by id and lets the user buy, download or browse from it.
 * onActivityCreated takes workId from saved state or from the arguments, then starts loader 0
 * (WorkLoader). Its success callback calls bindWork, which stores work and workPresenter, binds
 * workView and subscribes notifications, and only then starts loader 1 (BillingManager), whose
 * callbacks read work and workPresenter. requestPurchase later fetches loader 1 again by the same
 * id. workView is assigned in onCreateView, and clearState resets the shared fields both before
 * each bind and on destroy.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.PurchaseCallbacks;
import com.cyrelor.base.PurchaseFlow;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.billing.WorkLoader;
import com.cyrelor.base.common.DialogHelper;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.storage.AccountStore;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.views.WorkFragmentView;
import com.cyrelor.reader.views.WorkRelatedView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Fragment that shows a single work in a {@link WorkFragmentView} and reacts to the
 * events of its {@link WorkDownloader}.
 */
public class WorkFragment extends Fragment implements WorkDownloader.WorkDownloadListener {

    /**
     * Creates a new work fragment for a work id.
     */
    public static WorkFragment newInstance(String id) {
        // Every instance gets its work id from the "id" argument, the same key that onActivityCreated and
        // onSaveInstanceState read and write.
        WorkFragment fragment = new WorkFragment();

        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Runs at the start of every bindWork and in onDestroy. The old downloader is detached before
     * a new one gets this fragment as listener, and the nulled fields show that nothing is bound.
     */
    private void clearState() {
        workView.clear();

        if (workPresenter != null) {
            workPresenter.detach();
        }

        workPresenter = null;
        work = null;
    }

    /**
     * The cover click passes a one-entry list with index 0, and the preview click passes the
     * preview list with the tapped index.
     */
    private void openImageViewer(ImageMapList images, int index) {
        Intent intent = ImageViewerActivity.createIntent(getActivity(), images, index);
        startActivity(intent);
    }

    /**
     * Shows the sign up dialog
     *
     * @param activity
     *         The activity associated with the current work fragment
     */
    @SuppressLint("CommitTransaction")
    private void showSignUpDialog(Activity activity) {
        // All texts are read from resources first, so the three button lambdas below only capture
        // final locals.
        final CharSequence title = this.getText(R.string.sign_up_title);
        final CharSequence message = this.getText(R.string.sign_up_message);
        final CharSequence positiveString = this.getText(R.string.sign_up_positive);
        final CharSequence negativeString = this.getText(R.string.sign_up_negative);
        final CharSequence laterString = this.getText(R.string.sign_up_later);

        final ContextThemeWrapper context =
                new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);

        // The positive button (through signIn) and the negative button both write false under
        // "ok_to_show_sign_up". The neutral button leaves it unchanged, so onScriptRedirect may
        // prompt again later.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final EventTracker eventTracker = EventTracker.getInstance();

        // The prompt is tracked before the dialog is built, once for each call.
        eventTracker.trackSignUpPrompt(workId);

        final androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(FontManager.boldText(title));
        builder.setMessage(FontManager.normalText(message));
        builder.setPositiveButton(
                FontManager.normalText(positiveString),
                (dialog, id) -> signIn(preferences, eventTracker, dialog, id));
        builder.setNegativeButton(
                FontManager.normalText(negativeString),
                (dialog, id) -> {
                    preferences.edit().putBoolean("ok_to_show_sign_up", false).apply();
                    dialog.dismiss();
                    eventTracker.trackSignUpNo();
                });
        builder.setNeutralButton(
                FontManager.normalText(laterString),
                (dialog, id) -> {
                    dialog.dismiss();
                    eventTracker.trackSignUpLater();
                });
        // With cancel turned off, the dialog can only close through one of the three buttons, so
        // each outcome is tracked.
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        dialog.show();

        // This is called after show(), once the dialog and its buttons have been created.
        DialogHelper.styleDialog(context, dialog);
    }

    /** Starts the {@link WorkLoader} that loads the {@link Work} by id. */
    private void initWorkLoader() {
        LoaderManager.LoaderCallbacks<WorkLoader.Result> callbacks = new LoaderManager.LoaderCallbacks<WorkLoader.Result>() {

            @Override
            public Loader<WorkLoader.Result> onCreateLoader(int id, Bundle args) {
                timber.log.Timber.v("onCreateDataLoader: id = %s", workId);

                // The view switches to LOADING only while it reports no loaded content, so a
                // reload does not replace a work already shown.
                if (workView != null && !workView.isLoaded()) {
                    workView.setViewState(WorkFragmentView.ViewState.LOADING);
                }

                // The loader takes workId as it is now, so onActivityCreated must set the id
                // before initWorkLoader runs.
                return new WorkLoader(getActivity(), workId);
            }

            @Override
            public void onLoadFinished(Loader<WorkLoader.Result> loader, WorkLoader.Result result) {
                timber.log.Timber.v("onDataLoadFinished: id = %s", workId);

                // bindWork comes before initIabLoader because the billing loader's onCreateLoader
                // reads the work field that bindWork sets. On an error only the view state
                // changes, and no billing loader is started.
                if (result.error == null) {
                    bindWork(result);
                    initIabLoader();

                } else if (workView != null) {
                    workView.setViewState(WorkFragmentView.ViewState.ERROR);
                }
            }

            @Override
            public void onLoaderReset(Loader<WorkLoader.Result> loader) {
                timber.log.Timber.v("onDataLoaderReset: id = %s", workId);

                // bindWork(null) runs clearState and then returns early, so the fragment is left
                // with nothing bound.
                bindWork(null);
            }
        };

        // Loader id 0; initLoader reuses an existing loader with that id rather than creating a
        // second one.
        LoaderManager.getInstance(this).initLoader(0, null, callbacks);
    }

    /** Starts the {@link BillingManager} loader for the SKUs of the work. */
    private void initIabLoader() {
        LoaderManager.LoaderCallbacks<BillingManager.BillingResult> callbacks =
                new LoaderManager.LoaderCallbacks<BillingManager.BillingResult>() {

                    @Override
                    public Loader<BillingManager.BillingResult> onCreateLoader(int id, Bundle args) {
                        timber.log.Timber.v("onCreateIabLoader: id = %s", workId);

                        // Maps the resolved SKU to the set of all the work's SKUs, all lowercased.
                        // For skus ["A","B"] resolving to "A", the map is {"a": {"a","b"}}. A free
                        // or unpaid work, or an unresolved SKU, leaves the map empty.
                        HashMap<String, HashSet<String>> skus = new HashMap<String, HashSet<String>>();

                        if (work.paid && !work.isFree()) {
                            String resolvedSku = BillingManager.resolveSku(work.id, work.skus);

                            if (resolvedSku != null) {
                                HashSet<String> skuSet = new HashSet<String>();
                                for (String sku : work.skus) {
                                    skuSet.add(sku.toLowerCase(Locale.US));
                                }
                                skus.put(resolvedSku.toLowerCase(Locale.US), skuSet);
                            }
                        }

                        return new BillingManager(getActivity(), skus);
                    }

                    @Override
                    public void onLoadFinished(Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult result) {
                        timber.log.Timber.v("onIabLoadFinished: id=%s", workId);

                        if (result.error == null) {
                            // The SKUs are lowercased here too so they match the lowercased keys
                            // of skuInfos. A SKU without info adds no purchase.
                            for (String sku : workPresenter.work.skus) {
                                sku = sku.toLowerCase(Locale.US);
                                if (result.skuInfos != null && result.skuInfos.containsKey(sku)) {
                                    workPresenter.addPurchase(sku, result.skuInfos.get(sku));
                                }
                            }

                        } else {
                            // On a billing error the presenter's purchases are cleared and a long
                            // toast reports it.
                            workPresenter.clearPurchases();
                            Toast.makeText(requireContext(), R.string.error_iab, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<BillingManager.BillingResult> loader) {
                        timber.log.Timber.v("onIabLoaderReset: id=%s", workId);
                    }
                };

        // Loader id 1 is the id requestPurchase uses to find this BillingManager again.
        LoaderManager.getInstance(this).initLoader(1, null, callbacks);
    }

    private void subscribeToWork() {
        // Without an id there is nothing to subscribe.
        if (workId == null) return;

        HashSet<String> works = new HashSet<String>();
        works.add(workId);

        // The set always holds only this work, so replaceAll leaves it as the single subscribed
        // work.
        NotificationScheduler.getInstance().replaceAll(getActivity(), works);
    }

    private void bindWork(WorkLoader.Result result) {
        // The previous state is cleared even when result is null, which is how onLoaderReset
        // unbinds.
        clearState();

        if (result == null) return;

        work = result.work;
        workPresenter = result.downloader;
        // The listener is set before the view is bound, so downloader events reach this fragment
        // from the first bind.
        workPresenter.setListener(this);

        workView.bind(work, workPresenter,
                getCoverClickListener(),
                getPreviewListener(),
                getSeriesClickListener(),
                getRelatedListener());
        workView.setViewState(WorkFragmentView.ViewState.LIST);

        subscribeToWork();
    }

    private WorkRelatedView.RelatedListener getRelatedListener() {
        // Each listener is created once and reused, so every bind, including the rebind in onResume,
        // passes the same instances.
        if (relatedListener == null) {
            relatedListener = (intent) -> WorkFragment.this.onRelatedIntent(intent);
        }

        return relatedListener;
    }

    private View.OnClickListener getSeriesClickListener() {
        if (seriesClickListener == null) {
            seriesClickListener = (view) -> WorkFragment.this.onSeriesClicked(view);
        }

        return seriesClickListener;
    }

    private View.OnClickListener getCoverClickListener() {
        if (coverClickListener == null) {
            coverClickListener = (view) -> WorkFragment.this.onCoverClicked(view);
        }

        return coverClickListener;
    }

    private HorizontalImageViewer.PreviewListener getPreviewListener() {
        if (previewListener == null) {
            previewListener = (index) -> WorkFragment.this.onPreviewClicked(index);
        }

        return previewListener;
    }

    private void onCoverClicked(View v) {
        // The cover opens as a single-image list at index 0, and the click is tracked with the
        // work id.
        openImageViewer(new ImageMapList(work.cover), 0);
        EventTracker.getInstance().trackBrowseWorkCoverImage(work.id);
    }

    private void onPreviewClicked(int index) {
        openImageViewer(work.getPreviewImagesAsImageMapList(), index);
        EventTracker.getInstance().trackBrowseWorkPreviewImage(work.id);
    }

    private void onRelatedIntent(Intent intent) {
        // A null intent from the related view is ignored.
        if (intent == null) return;

        startActivity(intent);
    }

    private void onSeriesClicked(View v) {
        // Without a series or series id, nothing is tracked or opened.
        if (work.series == null || work.series.id == null) return;

        EventTracker.getInstance()
                .trackBrowseWorkSeriesSelected(work.id, work.series.id);

        Intent intent = SeriesActivity.createIntent(getActivity(), work.series.id);

        startActivity(intent);
    }

    private void showPurchaseError(Work work) {
        // The post may run after the fragment has left its activity.
        if (!isAdded()) return;
        // The message is formatted with the work's name. Because the builder runs on the main
        // looper post, this is on the UI thread.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_iab)
                .setMessage(getString(R.string.error_purchase, work.name))
                .setPositiveButton(R.string.ok_label, null)
                .create().show();
    }

    /**
     * Opens the My Books tab of the drawer activity.
     */
    private void openMyBooks(Context context, DialogInterface dialog, int id) {
        // The intent is built from getActivity() but started through the context captured when the
        // subscription dialog was built.
        final Intent intent =
                DrawerActivity.createIntent(getActivity(), null, null,
                        getString(R.string.drawer_my_books), 12, true).
                        putExtra("extra_start_tab", 2);
        context.startActivity(intent);
    }

    /**
     * Turns the sign up prompt off and opens the account screen for signing in.
     */
    private void signIn(SharedPreferences preferences, EventTracker eventTracker, DialogInterface dialog, int id) {
        // Accepting turns the prompt off the same way declining does, before the account screen
        // opens.
        preferences.edit().putBoolean("ok_to_show_sign_up", false).apply();
        dialog.dismiss();

        getChildFragmentManager().beginTransaction().addToBackStack(null);
        // The extra asks AccountActivity for its sign-in path, and the acceptance is tracked after
        // the activity starts.
        final Intent intent = new Intent(getActivity(), AccountActivity.class).
                putExtra("extra_account_intent", "extra_signin");
        startActivity(intent);
        eventTracker.trackSignUpYes();
    }

    //--| Lifecycle overrides |-----------------------------------------------------------------|

    private View.OnClickListener coverClickListener;
    private HorizontalImageViewer.PreviewListener previewListener;
    private View.OnClickListener seriesClickListener;
    private WorkRelatedView.RelatedListener relatedListener;

    /**
     * Filled in onActivityCreated and written back in onSaveInstanceState. It is null until then.
     */
    public String workId;
    private Work work;
    /**
     * Assigned in onCreateView. clearState and bindWork call it without a null check.
     */
    private WorkFragmentView workView;
    /**
     * The downloader from the last successful load. It is null before a load and after clearState.
     */
    private WorkDownloader workPresenter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle arguments = getArguments();

        // Saved state takes priority over the arguments, and both use the "id" key.
        if (savedInstanceState != null) {
            workId = savedInstanceState.getString("id");
        } else if (arguments != null) {
            workId = arguments.getString("id");
        }

        // Started only after workId is known, because the loader captures it when it is created.
        initWorkLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false, since the fragment manager adds the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_work, container, false);

        workView = rootView.findViewById(R.id.work_fragment_view);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is released first, then the fields are cleared.
        if (workView != null) {
            workView.release();
        }

        clearState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with subscribeToWork in onResume, so the subscription is reset while paused and
        // set again on return.
        NotificationScheduler.getInstance().reset();
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeToWork();

        // The work and view are bound again only when a load has already succeeded. The download
        // record is reloaded first so the rebind shows the current state.
        if (workPresenter != null) {
            workPresenter.loadDownloadRecord();
            if (workView != null) {
                workView.bind(
                        work,
                        workPresenter,
                        getCoverClickListener(),
                        getPreviewListener(),
                        getSeriesClickListener(),
                        getRelatedListener());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This uses the same key that onActivityCreated reads back.
        outState.putString("id", workId);
    }

    //--| WorkDownloader.WorkDownloadListener overrides |---------------------------------------|

    @Override
    public void onWorkUnavailable(Work work) {
        (new Handler(Looper.getMainLooper())).post(() -> showPurchaseError(work));
    }

    /**
     * No action is taken when the work is ready.
     */
    @Override
    public void onWorkReady(Work work) {
    }

    @Override
    public void onUnlockedBySubscription(Work work, int code) {
        // The dialog needs an attached activity, so the callback is dropped when the fragment is
        // not added.
        if (!isAdded()) return;

        final Context context = getActivity();
        final ContextThemeWrapper wrapper =
                new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
        final androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(wrapper);
        // The title names the work and the message carries the numeric code from the downloader.
        builder.setTitle(getString(R.string.error_download, work.name));
        builder.setMessage(getString(R.string.error_subscription, code));
        builder.setPositiveButton(R.string.remove_button_label,
                (dialog, id) -> openMyBooks(context, dialog, id));
        builder.setNegativeButton(R.string.dismiss_button_label,
                (dialog, id) -> dialog.dismiss());
        final Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void requestPurchase(WorkDownloader downloader, PurchaseCallbacks.Callback callback) {
        // The downloader's work supplies the id, SKUs and free flag for the purchase.
        Item item = downloader.work;
        timber.log.Timber.i("onPurchase: work.id=%s", item.id);

        final FragmentActivity activity = getActivity();
        // The billing loader is found by id 1. It is null until a successful work load has started
        // it, and then the purchase callback is cancelled.
        final BillingManager iab = (BillingManager) LoaderManager.getInstance(this).<BillingManager.BillingResult>getLoader(1);
        if (iab != null) {
            iab.purchase(activity, item.id, item.skus, callback, item.isFree());
        } else {
            callback.cancel();
        }
    }

    @Override
    public void onScriptRedirect(String url) {
        final FragmentActivity activity = getActivity();

        AccountStore manager = AccountStore.getInstance(activity);

        // The prompt is skipped if any of these holds: no activity, already signed in, the prompt
        // turned off by a button, or the process-wide flag already set.
        if (activity == null
                || manager.isLoggedIn()
                || !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ok_to_show_sign_up", true)
                || com.cyrelor.base.Application.signUpShown) {
            return;
        }
        // The static flag is set before showing, so only one prompt appears while it stays true,
        // even if redirects repeat.
        com.cyrelor.base.Application.signUpShown = true;
        showSignUpDialog(activity);
    }
}
