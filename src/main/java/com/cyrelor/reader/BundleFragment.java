/*
 * Shows the contents of one bundle as a list with a header, first loading the bundle through
 * WorkLoader and then its in-app billing products through a second loader. The main result is cast
 * to a bundle result, and its purchase handler and bundle are kept in fields that the billing
 * callbacks and onPurchase read later, so the billing loader is started only once those fields are
 * set. Purchase requests from the handler return through onPurchase, which finds the billing
 * loader by its id. The hosting activity must implement PricesListener, and the item id and type
 * survive recreation through the saved state.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.BundlePurchaseHandler;
import com.cyrelor.base.PurchaseCallbacks;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.notifications.NotificationScheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class BundleFragment extends BrowseFragment
    implements BundlePurchaseHandler.Listener {

  /**
   * The two ids keep the bundle loader and the billing loader apart in this fragment's
   * LoaderManager; onPurchase finds the billing loader again by IAB_LOADER_ID.
   */
  private static final int LOADER_ID = 0;
  private static final int IAB_LOADER_ID = 1;

  private String itemId;
  private String itemType;

  private ItemAdapter adapter;
  /**
   * This is the hosting activity, cast in onViewCreated, so an activity that does not implement
   * PricesListener fails with a ClassCastException there.
   */
  private BundleFragment.PricesListener pricesListener;
  private BundleItemHeaderView headerView;
  /**
   * This stays null until the first successful load result; onPurchase and the billing callbacks
   * dereference it.
   */
  private BundlePurchaseHandler purchaseHandler;
  private ItemBundle bundle;

  /**
   * The type is passed to WorkLoader, which picks its request from it; onLoadFinished casts the
   * result to a bundle result, which WorkLoader produces for the "bundle" type.
   */
  public static BundleFragment newInstance(String id, String type) {
    BundleFragment fragment = new BundleFragment();
    Bundle args = new Bundle();
    args.putString("extra_id", id);
    args.putString("extra_type", type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Saved state wins over the creation arguments. Both use the "extra_id" and "extra_type" keys
    // written by newInstance and onSaveInstanceState.
    Bundle args = savedInstanceState;
    if (args == null) {
      args = getArguments();
    }
    if (args != null) {
      itemId = args.getString("extra_id");
      itemType = args.getString("extra_type");
    }

    // If a loader with this id already exists, initLoader reuses it and redelivers its last result
    // instead of loading again; this fragment's onCreateLoader and onLoadFinished serve as the
    // callbacks.
    LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.createBrowseView(inflater, container, savedInstanceState, R.layout.fragment_browse);
  }

  @Override
  public void onPause() {
    super.onPause();
    // This pairs with setSingle in onResume, so the per-item scheduling is active only while the
    // fragment is in the foreground.
    NotificationScheduler.getInstance().reset();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (itemId != null) {
      NotificationScheduler.getInstance().setSingle(getActivity(), itemId);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The keys match the ones onActivityCreated reads, so a restored instance reloads the same
    // item.
    outState.putString("extra_id", itemId);
    outState.putString("extra_type", itemType);
    super.onSaveInstanceState(outState);
  }

  @Override
  @SuppressLint("InflateParams")
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Context context = requireContext();
    LayoutInflater inflater = LayoutInflater.from(context);
    pricesListener = (BundleFragment.PricesListener) getActivity();
    // The header is inflated without a parent because the list view adds it itself; it is added
    // before the adapter is set below.
    headerView = (BundleItemHeaderView) inflater.inflate(R.layout.fragment_bundle_item_header, null);
    this.listView.addHeaderView(headerView);

    // Taps on list rows are routed to onItemSelectedGo.
    adapter = new ItemAdapter(
      context,
      false,
      true,
      this::onItemSelectedGo
    );
    setAdapter(adapter);
    // The adapter also receives the list's view-recycling callbacks.
    this.listView.setRecyclerListener(adapter);
  }

  @Override
  public Loader<CollectionLayouts.CollectionResult> onCreateLoader(int id, Bundle args) {
    // The state is switched to LOADING only if the loading view is not already showing, so a view
    // that is already loading is not reset.
    if (loadingView.getVisibility() != View.VISIBLE) {
      setState(BrowseFragment.State.LOADING);
    }

    return new WorkLoader(getActivity(), itemId, itemType);
  }

  @Override
  public void onLoadFinished(
    Loader<CollectionLayouts.CollectionResult> loader,
    CollectionLayouts.CollectionResult data) {
    // We only want a portrait or landscape result.
    int orientation = getResources().getConfiguration().orientation;
    final boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

    if (data.error == null) {
      adapter.setItems(portrait ? data.portraitRows : data.landscapeRows);

      // The cast holds only for the bundle result that WorkLoader delivers for the "bundle" type.
      final CollectionLayouts.BundleResult bundleResult = ((CollectionLayouts.BundleResult) data);
      this.purchaseHandler = bundleResult.loader;
      // Registering this fragment routes onAlreadyOwned and onPurchase from the handler here.
      this.purchaseHandler.setListener(this);
      this.bundle = bundleResult.bundle;
      headerView.bind(bundleResult.bundle, bundleResult.loader);
      this.pricesListener.onPricesLoaded(bundle.cover);

      // The billing loader reads the bundle and purchaseHandler fields, so it must start after
      // they are assigned above.
      loadIabProducts();

      final Activity activity = getActivity();
      if (activity == null) {
        setState(BrowseFragment.State.ERROR);
      } else {
        activity.setTitle(
          FontManager.normalText((bundleResult.bundle != null) ? bundleResult.bundle.name : null));

        // Emptiness is judged from the portrait rows even when the landscape rows are shown; for
        // example, 0 portrait rows gives EMPTY_LIST.
        final int size = (data.portraitRows != null) ? data.portraitRows.size() : 0;
        if (size == 0) {
          setState(BrowseFragment.State.EMPTY_LIST);
        } else {
          setState(BrowseFragment.State.LIST);
        }
      }
    } else {
      setState(BrowseFragment.State.ERROR);
    }
  }

  @Override
  public void onLoaderReset(Loader<CollectionLayouts.CollectionResult> loader) {
    // The list is emptied so the adapter no longer holds rows from a loader that has been reset.
    adapter.setItems(null);
  }

  @Override
  public void onAlreadyOwned() {
    // The theme wrapper gives the dialog the app's dialog style.
    final ContextThemeWrapper context =
      new ContextThemeWrapper(requireContext(), R.style.Theme_Cyrelor_Dialog);
    new AlertDialog.Builder(context)
      .setTitle(R.string.bundle_owned_title)
      .setMessage(R.string.bundle_owned_message)
      .setPositiveButton(R.string.ok_label, null)
      .create()
      .show();
  }

  @Override
  public void onPurchase(BundlePurchaseHandler handler, PurchaseCallbacks.Callback callback) {
    final Item work = purchaseHandler.work;
    timber.log.Timber.d("onPurchase: work.id=%s", work.id);

    // The billing loader exists only after loadIabProducts has run; without it the callback is
    // cancelled, which ends the purchase flow.
    BillingManager billingManager = (BillingManager) LoaderManager.getInstance(this).<BillingManager.BillingResult>getLoader(IAB_LOADER_ID);
    if (billingManager == null) {
      callback.cancel();
      return;
    }

    billingManager.purchase(getActivity(), work.id, work.skus, callback, work.isFree());
  }

  /**
   * This builds the billing loader's SKU map: the resolved SKU in lower case maps to the set of
   * all the bundle's SKUs in lower case. For example, if resolveSku returns "Pack_X" for skus
   * {"Pack_X","Alt"}, the map is {"pack_x": {"pack_x","alt"}}. A free or unpaid bundle gives an
   * empty map.
   */
  private void loadIabProducts() {
    LoaderManager.LoaderCallbacks callbacks = new LoaderManager.LoaderCallbacks<BillingManager.BillingResult>() {
      @Override
      public Loader<BillingManager.BillingResult> onCreateLoader(int id, Bundle args) {
        timber.log.Timber.v("onCreateIabLoader: id = %s", id);
        HashMap<String, HashSet<String>> skuMap = new HashMap<>();
        if (bundle.paid && !bundle.isFree()) {
          final String sku = BillingManager.resolveSku(bundle.id, bundle.skus);
          if (sku != null) {
            HashSet<String> skuSet = new HashSet<>();
            for (String bundleSku : bundle.skus) {
              skuSet.add(bundleSku.toLowerCase(Locale.US));
            }
            skuMap.put(sku.toLowerCase(Locale.US), skuSet);
          }
        }

        return new BillingManager(getActivity(), skuMap);
      }

      @Override
      public void onLoadFinished(
        Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult data) {
        timber.log.Timber.v("onIabLoadFinished: id=%s", itemId);
        // The SKUs are lowercased to match the lowercased keys in the map, and only SKUs found in
        // skuInfos are added to the handler.
        if (data.error == null) {
          for (String sku : purchaseHandler.work.skus) {
            String key = sku.toLowerCase(Locale.US);
            if (data.skuInfos != null && data.skuInfos.containsKey(key)) {
              purchaseHandler.addPurchase(key, data.skuInfos.get(key));
            }
          }
        } else {
          // On a billing error the handler is told and a long toast is shown.
          purchaseHandler.onIabError();
          Toast.makeText(requireContext(), R.string.error_iab, Toast.LENGTH_LONG).show();
        }
      }

      @Override
      public void onLoaderReset(Loader<BillingManager.BillingResult> loader) {
        timber.log.Timber.d("onIabLoaderReset: id=%s", itemId);
      }
    };

    // When a loader with this id already exists, onCreateLoader is not called again, so the SKU
    // map stays the one built on the first call.
    LoaderManager.getInstance(this).initLoader(IAB_LOADER_ID, null, callbacks);
  }


  /**
   * The hosting activity implements this to receive the bundle's cover map once the bundle has
   * loaded.
   */
  public interface PricesListener {

    void onPricesLoaded(Map<String, String> pricesMap);
  }
}
