/*
 * Shows the cloud library and loads it through one loader, id 0. That loader is a CloudWorksLoader
 * that reads the sort type from its args under "extra_sort_type". The sortType field is the shared
 * state: onCreateView restores it, onSelected changes it, and every restart passes it on. Restarts
 * happen in onResume, onSelected and loadIfLoggedIn, so the list is rebuilt each time the fragment
 * returns to the foreground. The edit menu item toggles adapter editing and pushes the flag into
 * visible item views. The sort item opens a sort panel that a selection or a touch on the click
 * mask closes again.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.storage.AccountStore;
import com.cyrelor.reader.callbacks.SelectionListener;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

public class CloudLibraryFragment extends BaseLibraryFragment
    implements LoaderManager.LoaderCallbacks<CollectionLayouts.CollectionResult>, SelectionListener {

  /**
   * Sort handed to the loader: 1 means descending names and 0 means ascending. Values 2 to 4 are
   * never stored, because onSelected maps them to 0.
   */
  private int sortType;

  /** The sort chosen is kept, so onCreateView restores it. */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("extra_sort_type", sortType);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // With no saved state, as on first creation, the sort falls back to 0, ascending.
    sortType =
        savedInstanceState != null ? savedInstanceState.getInt("extra_sort_type", 0)
            : 0;
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    View subscriptionMessageView = view.findViewById(R.id.subscription_message_view);
    subscriptionMessageView.setVisibility(View.GONE);
    clickMask = view.findViewById(R.id.click_mask);
    // onMaskTouched always returns true, so a touch on the mask is consumed and only closes the
    // sort panel.
    clickMask.setOnTouchListener(this::onMaskTouched);
    sortOptionsView = view.findViewById(R.id.sort_options_fragment);
  }

  @Override public void onResume() {
    super.onResume();
    Bundle extras = new Bundle();
    extras.putInt("extra_sort_type", sortType);
    // restartLoader replaces any load with id 0, so a resume always rebuilds the list with the
    // current sort instead of reusing an earlier result.
    LoaderManager.getInstance(this).restartLoader(0, extras, this);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_edit) {
      // The title and toolbar follow the new editing flag, and updateEditingState then pushes the
      // flag into item views already on screen.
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
    // Loading is shown only if it is not already visible, because loadIfLoggedIn may have shown
    // the LOADING state just before the restart.
    if (loadingView.getVisibility() != View.VISIBLE) {
      showLoading();
    }
    // Missing args mean sort 0.
    int sort = args != null ? args.getInt("extra_sort_type", 0) : 0;
    return new CloudWorksLoader(getActivity(), sort);
  }

  @Override public void onLoaderReset(Loader<CollectionLayouts.CollectionResult> loader) {
    // Clears the adapter so it keeps no items from the loader being discarded.
    adapter.setItems(null);
  }

  @Override public void onSelected(int selection) {
    LoaderManager loaderManager = LoaderManager.getInstance(this);
    Bundle bundle = new Bundle();
    // Selections 0 and 1 are stored as given. Selections 2, 3 and 4 are logged and fall back to 0;
    // for example, picking 3 reloads in ascending order. Any other value leaves sortType and the
    // loader unchanged.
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
    // The panel closes after every selection, including one that matches no case.
    setSortOptionsVisible(false);
  }

  public void loadIfLoggedIn() {
    FragmentActivity activity = getActivity();

    if (activity == null) {
      return;
    }

    // A logged-out user gets the USER_NOT_LOGGED_IN state, and no load starts.
    if (AccountStore.getInstance(activity).isLoggedIn()) {
      showState(ListState.LOADING);
      Bundle bundle = new Bundle();
      bundle.putInt("extra_sort_type", sortType);
      LoaderManager.getInstance(this).restartLoader(0, bundle, this);
    } else {
      showState(ListState.USER_NOT_LOGGED_IN);
    }
  }

  private void updateEditingState() {
    ViewGroup gv;
    GroupingItemView iv;
    // Only children currently attached to listView are updated; item views bound later are not
    // touched here.
    for (int i = 0; i < listView.getChildCount(); i++) {
      View view = listView.getChildAt(i);
      if (view instanceof GroupingView) {
        gv = (GroupingView) view;
        for (int j = 0; j < gv.getChildCount(); j++) {
          // Each child of a GroupingView must be a GroupingItemView for this cast to succeed.
          iv = (GroupingItemView) gv.getChildAt(j);
          if (iv != null) {
            iv.setEditing(adapter.isEditing());
          }
        }
      }
    }
  }

  private boolean onMaskTouched(View v, MotionEvent e) {
    setSortOptionsVisible(false);
    return true;
  }
}
