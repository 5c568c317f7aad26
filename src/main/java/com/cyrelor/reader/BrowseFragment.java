/*
 * Base for list screens fed by a CollectionLayouts loader. A subclass inflates its layout through
 * createBrowseView, which keeps the list and the loading, empty and error views. It then sets an
 * ItemAdapter and switches among those views with setState as loading goes on. onItemSelectedGo
 * maps a tapped item's type to the screen that opens it, logs the choice with EventTracker and
 * starts that screen.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;

import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.models.Item;

/**
 * A drawer fragment that shows a laid-out collection in a list (fragment_browse: the list and its
 * loading, empty and error views), and opens the item the user taps.
 */
public abstract class BrowseFragment extends BaseDrawerFragment
        implements LoaderManager.LoaderCallbacks<CollectionLayouts.CollectionResult> {

    /**
     * Each state matches exactly one of the four views that setState shows.
     */
    public enum State { LOADING, LIST, EMPTY_LIST, ERROR }

    protected ListView listView;
    protected View loadingView;
    private View emptyView;
    private View errorView;

    /**
     * Must run before setState, which uses all four views; the layout needs views with the ids
     * list, loading, empty and error.
     */
    protected View createBrowseView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
        View view = inflater.inflate(layout, container, false);
        listView = view.findViewById(android.R.id.list);
        loadingView = view.findViewById(R.id.loading);
        emptyView = view.findViewById(R.id.empty);
        errorView = view.findViewById(R.id.error);
        return view;
    }

    protected void setAdapter(ItemAdapter adapter) {
        setListAdapter(adapter);
    }

    /** Shows the view for this state and hides the others. */
    protected void setState(State state) {
        loadingView.setVisibility(state == State.LOADING ? View.VISIBLE : View.GONE);
        listView.setVisibility(state == State.LIST ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == State.EMPTY_LIST ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == State.ERROR ? View.VISIBLE : View.GONE);
    }

    /** Opens the item's screen: a work, series or bundle, or a category or collection list. */
    protected void onItemSelectedGo(Item item, int row, int column) {
        final Intent intent;
        // Any type other than these five returns without tracking or opening anything, and row and
        // column are not read.
        switch (item.type) {
            case "work":
                intent = WorkActivity.createIntent(requireContext(), item.id);
                EventTracker.getInstance().trackBrowseWork(item.id, intent);
                break;
            case "series":
                intent = SeriesActivity.createIntent(requireContext(), item.id);
                EventTracker.getInstance().trackBrowseSeries(item.id, intent);
                break;
            case "bundle":
                intent = BundleActivity.newIntent(requireActivity(), item.id);
                EventTracker.getInstance().onItemSelected(item.type, item.id);
                break;
            case "category":
                // Category and collection both reopen DrawerActivity with an id and fromDrawer
                // false, so it shows the item's list instead of picking a tab.
                intent = DrawerActivity.createIntent(requireContext(), item.id, item.type, item.name, 0, false);
                EventTracker.getInstance().trackBrowseCategory(item.id, intent);
                break;
            case "collection":
                intent = DrawerActivity.createIntent(requireContext(), item.id, item.type, item.name, 0, false);
                EventTracker.getInstance().trackBrowseCollection(item.id, intent);
                break;
            default:
                return;
        }
        startActivity(intent);
    }
}
