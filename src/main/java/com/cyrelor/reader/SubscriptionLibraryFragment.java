/*
 * Shows the subscription library: works from SubscribedWorksLoader, reloaded through loader id 0
 * with the current sortType. While resumed it observes AccountStore. An account change posts
 * loadIfLoggedIn to the handler, and the list either reloads or switches to the empty state. The
 * sort is saved and restored under "extra_sort_type". The menu toggles edit mode and opens the
 * sort panel, and a touch on the click mask closes the panel.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.storage.AccountStore;
import com.cyrelor.reader.callbacks.SelectionListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.Observable;
import java.util.Observer;

public class SubscriptionLibraryFragment extends BaseLibraryFragment
    implements LoaderManager.LoaderCallbacks<CollectionLayouts.CollectionResult>, Observer,
    SelectionListener {

  /**
   * Created in onCreate on the main thread, so callbacks posted from update run there.
   */
  private Handler handler;
  private int sortType;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
  }

  /** The sort chosen is kept, so onCreateView restores it. */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("extra_sort_type", sortType);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    sortType =
        savedInstanceState != null ? savedInstanceState.getInt("extra_sort_type", 0)
            : 0;
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    TextView subscriptionMessageView =
        view.findViewById(R.id.subscription_message_view);
    AppProperties appProperties = com.cyrelor.base.Application.appProperties;
    // The message is filled from app properties: the app name, subscription title and subscription
    // limit, in that order.
    subscriptionMessageView.setText(getString(R.string.subscription_message_text,
        appProperties.getAppName(), appProperties.getSubscriptionTitle(),
        appProperties.getSubscriptionLimit()));
    subscriptionMessageView.setVisibility(View.VISIBLE);

    clickMask = view.findViewById(R.id.click_mask);
    clickMask.setOnTouchListener(this::onMaskTouched);
  }

  @Override public void onResume() {
    super.onResume();
    AccountStore accStore = AccountStore.getInstance(getActivity());
    // The observer is added here and removed in onPause, so only a resumed fragment hears account
    // changes. The load that follows covers changes made while the fragment was paused.
    accStore.addObserver(this);
    loadIfLoggedIn();
  }

  @Override public void onPause() {
    super.onPause();
    AccountStore accStore = AccountStore.getInstance(getActivity());
    accStore.deleteObserver(this);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_edit) {
      adapter.toggleEditing();
      MenuHelper.setMenuItemTitle(item, requireContext()
          .getText(adapter.isEditing() ? R.string.action_done : R.string.action_edit));
      setToolbarVisible(adapter.isEditing());
      updateEditingState();
      return true;
    } else if (item.getItemId() == R.id.action_sort) {
      setSortOptionsVisible(true);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override public Loader<CollectionLayouts.CollectionResult> onCreateLoader(int id, Bundle args) {
    // loadIfLoggedIn shows LOADING before restarting the loader, so this check avoids showing it
    // twice.
    if (loadingView.getVisibility() != View.VISIBLE) {
      showLoading();
    }

    int sort = args != null ? args.getInt("extra_sort_type", 0) : 0;
    return new SubscribedWorksLoader(getActivity(), sort);
  }

  @Override public void onLoaderReset(Loader<CollectionLayouts.CollectionResult> loader) {
    // Drops the old items when the loader is discarded.
    adapter.setItems(null);
  }

  /**
   * Reload the works in the library with the current sort type.
   */
  private void reloadWorks() {
    // LOADING is shown before the restart, so onCreateLoader finds it already visible.
    showState(ListState.LOADING);
    Bundle bundle = new Bundle();
    bundle.putInt("extra_sort_type", sortType);
    LoaderManager.getInstance(this).restartLoader(0, bundle, this);
  }

  @Override public void update(Observable observable, Object data) {
    // update may arrive on whichever thread notified the store; posting moves the reload onto the
    // handler's thread.
    handler.post(this::loadIfLoggedIn);
  }

  @Override public void onSelected(int selection) {
    LoaderManager loaderManager = LoaderManager.getInstance(this);
    Bundle bundle = new Bundle();
    // Only 0 and 1 are kept as given. Values 2 to 4 are logged and reset to 0, and any other value
    // changes nothing but still closes the panel.
    switch (selection) {
      case 0:
        bundle.putInt("extra_sort_type", 0);
        sortType = 0;
        loaderManager.restartLoader(0, bundle, this);
        break;
      case 1:
        bundle.putInt("extra_sort_type", 1);
        sortType = 1;
        loaderManager.restartLoader(0, bundle, this);
        break;
      case 2:
      case 3:
      case 4:
        timber.log.Timber.w("Sort type not supported");
        bundle.putInt("extra_sort_type", 0);
        sortType = 0;
        loaderManager.restartLoader(0, bundle, this);
        break;
    }
    setSortOptionsVisible(false);
  }

  public void loadIfLoggedIn() {
    FragmentActivity activity = getActivity();

    if (activity == null) {
      return;
    }

    AccountStore accountStore = AccountStore.getInstance(activity);
    if (accountStore.isLoggedIn()) {
      reloadWorks();
    } else {
      // A logged-out user gets EMPTY_LIST, and no load starts.
      showState(ListState.EMPTY_LIST);
    }
  }

  private void updateEditingState() {
    ViewGroup gv;
    GroupingItemView iv;
    // Only attached children are updated, and each child of a GroupingView must be a
    // GroupingItemView for the cast to succeed.
    for (int i = 0; i < listView.getChildCount(); i++) {
      View view = listView.getChildAt(i);
      if (view instanceof GroupingView) {
        gv = (GroupingView) view;
        for (int j = 0; j < gv.getChildCount(); j++) {
          iv = (GroupingItemView) gv.getChildAt(j);
          if (iv != null) {
            iv.setEditing(adapter.isEditing());
          }
        }
      }
    }
  }

  private boolean onMaskTouched(View v, MotionEvent e) {
    // Consumes the touch and closes the sort panel.
    setSortOptionsVisible(false);
    return true;
  }
}
