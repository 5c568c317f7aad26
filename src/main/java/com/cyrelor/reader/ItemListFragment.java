package com.cyrelor.reader;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import c.n.a.a;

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
  private Boolean fromDrawer;

  private ItemAdapter adapter;

  public static ItemListFragment newInstance(String id, String itemType, String title, Boolean fromDrawer) {
    ItemListFragment fragment = new ItemListFragment();
    Bundle args = new Bundle();
    args.putString("id", id);
    args.putString("type", itemType);
    args.putString("title", title);
    args.putBoolean("isFromDrawer", fromDrawer);
    fragment.O1(args);
    return fragment;
  }

  @Override
  public void B0(Bundle savedInstanceState) {
    super.B0(savedInstanceState);

    // Captured so the anonymous callbacks below can pass this fragment as the callbacks for
    // LOADER_ID.
    ItemListFragment self = this;
    adapter = new ItemAdapter(H1(), false, true, this::onItemSelectedGo);
    setAdapter(adapter);
    this.listView.setRecyclerListener(adapter);

    Bundle args = K();
    // Saved state wins over the creation arguments. An absent "isFromDrawer" reads as false.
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


    // Purchases load first. The collection load under LOADER_ID starts only once this loader
    // returns null data.
    a.b(this).d(IAB_LOADER_ID, null, new a.a_2<BillingManager.BillingResult>() {
      @Override
      public c.n.b.b<BillingManager.BillingResult> s(int id, Bundle args) {
        if (loadingView.getVisibility() != View.VISIBLE) {
          setState(BrowseFragment.State.LOADING);
        }

        return new PurchasesLoader(H1());
      }

      @Override
      public void p(c.n.b.b<BillingManager.BillingResult> loader,
          BillingManager.BillingResult data) {
        if (data == null) {
          a.b(self).d(LOADER_ID, null, self);
        } else {
          timber.log.Timber.w(data.error);
          ItemListFragment.this.setState(BrowseFragment.State.ERROR);
        }
      }

      @Override
      public void y(c.n.b.b<BillingManager.BillingResult> loader) {
        adapter.setItems(null);
      }
    });

    // title must be non-null here. An empty title gets a toolbar with no menus, passed as -1.
    if (title.isEmpty()) {
      applyToolbarConfig(new MenuConfig(-1, -1, title, fromDrawer));
    } else {
      applyToolbarConfig(new MenuConfig(R.menu.browse, R.menu.browse_debug, title, fromDrawer));
    }
  }

  @Override
  public View L0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.createBrowseView(inflater, container, savedInstanceState, R.layout.fragment_browse);
  }

  @Override
  public void X0() {
    NotificationScheduler.getInstance().reset();
    super.X0();
  }

  @Override
  public void c1() {
    super.c1();
    if (itemId != null) {
      NotificationScheduler.getInstance().setSingle(H1(), itemId);
    }
  }

  @Override
  public void d1(Bundle outState) {
    outState.putString("id", itemId);
    outState.putString("type", itemType);
    outState.putString("title", title);
    outState.putBoolean("isFromDrawer", fromDrawer);
    super.d1(outState);
  }

  @Override
  public c.n.b.b<CollectionLayouts.CollectionResult> s(int id, Bundle args) {
    return new WorkLoader(H1(), itemId, itemType);
  }

  @Override
  public void p(
    c.n.b.b<CollectionLayouts.CollectionResult> loader,
    CollectionLayouts.CollectionResult data) {
    // We only want a portrait or landscape result.
    int orientation = G1().getResources().getConfiguration().orientation;
    final boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;

    if (data.error == null) {
      adapter.setItems(portrait ? data.portraitRows : data.landscapeRows);

      final Activity activity = G1();
      if (activity == null) {
        setState(BrowseFragment.State.ERROR);
      } else {
        activity.setTitle(
            FontManager.normalText((data.collection != null) ? data.collection.name : null));

        // Emptiness is judged by the portrait rows even when the landscape rows are displayed.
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
  public void y(c.n.b.b<CollectionLayouts.CollectionResult> loader) {
    adapter.setItems(null);
  }
}
