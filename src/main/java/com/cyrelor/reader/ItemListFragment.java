/*
 * Lists the items of one collection-like item loaded through WorkLoader, but starts that loader
 * only from the result of a purchases loader started first. The id, type, title and drawer flag
 * come from the saved state when there is one, otherwise from the arguments, and are written back
 * in onSaveInstanceState. The title decides which toolbar menus are applied, and the list result
 * sets the activity title and the list state.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.billing.PurchasesLoader;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.notifications.NotificationScheduler;

public class ItemListFragment extends BrowseFragment {

  private static final int LOADER_ID = 0;
  private static final int IAB_LOADER_ID = 1;

  private String itemId;
  private String itemType;
  private String title;
  /**
   * Boxed, while putBoolean in onSaveInstanceState takes a primitive, so a null value is unboxed
   * there.
   */
  private Boolean fromDrawer;

  private ItemAdapter adapter;

  public static ItemListFragment newInstance(String id, String itemType, String title, Boolean fromDrawer) {
    ItemListFragment fragment = new ItemListFragment();
    Bundle args = new Bundle();
    args.putString("id", id);
    args.putString("type", itemType);
    args.putString("title", title);
    args.putBoolean("isFromDrawer", fromDrawer);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The adapter is set before any loader starts, so the loader callbacks always find it.
    adapter = new ItemAdapter(requireContext(), false, true, this::onItemSelectedGo);
    setAdapter(adapter);
    this.listView.setRecyclerListener(adapter);

    Bundle args = getArguments();
    // Saved state takes priority over the creation arguments, under the same keys that newInstance
    // writes.
    if (savedInstanceState != null) {
      itemId = savedInstanceState.getString("id");
      itemType = savedInstanceState.getString("type");
      title = savedInstanceState.getString("title");
      fromDrawer = savedInstanceState.getBoolean("isFromDrawer");
    } else if (args != null) {
      itemId = args.getString("id");
      itemType = args.getString("type");
      title = args.getString("title");
      fromDrawer = args.getBoolean("isFromDrawer");
    }


    // The purchases loader runs first. When its result is null, the item loader (LOADER_ID) is
    // started with this fragment as callbacks; otherwise data.error is logged and the state
    // becomes ERROR.
    LoaderManager.getInstance(this).initLoader(IAB_LOADER_ID, null, new LoaderManager.LoaderCallbacks<BillingManager.BillingResult>() {
      @Override
      public Loader<BillingManager.BillingResult> onCreateLoader(int id, Bundle args) {
        // LOADING is set only if the loading view is not already visible.
        if (loadingView.getVisibility() != View.VISIBLE) {
          setState(BrowseFragment.State.LOADING);
        }

        return new PurchasesLoader(requireContext());
      }

      @Override
      public void onLoadFinished(Loader<BillingManager.BillingResult> loader,
          BillingManager.BillingResult data) {
        if (data == null) {
          LoaderManager.getInstance(ItemListFragment.this).initLoader(LOADER_ID, null, ItemListFragment.this);
        } else {
          timber.log.Timber.w(data.error);
          ItemListFragment.this.setState(BrowseFragment.State.ERROR);
        }
      }

      @Override
      public void onLoaderReset(Loader<BillingManager.BillingResult> loader) {
        adapter.setItems(null);
      }
    });

    // An empty title passes -1 for both menu resources, while a non-empty one uses the browse and
    // debug menus.
    if (title.isEmpty()) {
      applyToolbarConfig(new MenuConfig(-1, -1, title, fromDrawer));
    } else {
      applyToolbarConfig(new MenuConfig(R.menu.browse, R.menu.browse_debug, title, fromDrawer));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.createBrowseView(inflater, container, savedInstanceState, R.layout.fragment_browse);
  }

  @Override
  public void onPause() {
    // Unlike onResume, the scheduler is reset before super.onPause.
    NotificationScheduler.getInstance().reset();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (itemId != null) {
      NotificationScheduler.getInstance().setSingle(requireContext(), itemId);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("id", itemId);
    outState.putString("type", itemType);
    outState.putString("title", title);
    outState.putBoolean("isFromDrawer", fromDrawer);
    super.onSaveInstanceState(outState);
  }

  @Override
  public Loader<CollectionLayouts.CollectionResult> onCreateLoader(int id, Bundle args) {
    // No LOADING state is set here because the purchases loader already set it.
    return new WorkLoader(requireContext(), itemId, itemType);
  }

  @Override
  public void onLoadFinished(
    Loader<CollectionLayouts.CollectionResult> loader,
    CollectionLayouts.CollectionResult data) {
    // We only want a portrait or landscape result.
    int orientation = requireActivity().getResources().getConfiguration().orientation;
    final boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

    if (data.error == null) {
      adapter.setItems(portrait ? data.portraitRows : data.landscapeRows);

      final Activity activity = requireActivity();
      if (activity == null) {
        setState(BrowseFragment.State.ERROR);
      } else {
        activity.setTitle(
            FontManager.normalText((data.collection != null) ? data.collection.name : null));

        // Emptiness is judged from the portrait rows even when the landscape rows are shown, so 0
        // portrait rows gives EMPTY_LIST.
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
    // The adapter drops its rows when the item loader is reset.
    adapter.setItems(null);
  }
}
