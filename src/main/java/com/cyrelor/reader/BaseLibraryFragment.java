/*
 * Runs a library screen that loads a collection through a loader and shows it as rows of grouped
 * items. The list can also be used to select items and delete them. The loader result picks
 * portrait or landscape rows and one of five mutually exclusive panes: loading, list, empty, error
 * or not signed in. The ItemAdapter owns the selection. Item taps either toggle selection or open
 * the reader or series screen. The trash button deletes the selected items and then restarts the
 * same loader, so the list refreshes. An optional MyBooksFragment listener is told to refresh its
 * menu after loads and deletions. A child SortOptionsFragment sits in a panel that slides in and
 * out behind a click mask.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.callbacks.SelectionListener;
import com.cyrelor.reader.fragments.SortOptionsFragment;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.HashMap;
import java.util.Map;

/**
 * The abstract base Library fragment
 */
public abstract class BaseLibraryFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<CollectionLayouts.CollectionResult> , SelectionListener{

    /**
     * Each value maps to exactly one pane that showState leaves visible.
     */
    protected enum ListState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR,
        USER_NOT_LOGGED_IN,
    }
    /**
     * Optional; every call through it is null-checked, so the fragment works without one.
     */
    protected MyBooksFragment listener;

    protected ItemAdapter adapter;

    protected View loadingView;
    protected View emptyView;
    protected View notLoggedInView;
    private View errorView;

    protected LinearLayout toolbarLayout;
    protected ListView listView;
    protected ImageView trashcanButton;
    protected View clickMask;
    protected View sortOptionsView;

    /**
     * Loader id 0 is used both here and in every restartLoader call, so all reloads go to the same
     * loader. The adapter sends taps to onItemClick and also acts as the list's recycler listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoaderManager.getInstance(this).initLoader(0, null, this);

        adapter = new ItemAdapter(requireContext(), false, true, this::onItemClick);
        setListAdapter(adapter);
        listView.setRecyclerListener(adapter);

        LoaderManager.getInstance(this).initLoader(0, null, this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_books_on_device, container, false);
        if (savedInstanceState != null) {
            savedInstanceState.getInt("extra_sort_type", 0);
        }

        // The child fragment manager restores the sort fragment after recreation, so looking it up
        // by tag first stops a second copy being added to the same container.
        FragmentManager fragmentManager = getChildFragmentManager();
        SortOptionsFragment sortFragment = (SortOptionsFragment) fragmentManager.findFragmentByTag("sort_fragment_id");
        if (sortFragment == null) {
            sortFragment = new SortOptionsFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.sort_options_fragment, sortFragment, "sort_fragment_id");
            transaction.commit();
        }

        clickMask = view.findViewById(R.id.click_mask);
        return view;
    }

    /**
     * Resolves all pane views here; showState, showList and showLoading rely on these fields being
     * set. The toolbar starts hidden until setToolbarVisible shows it.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loading);
        notLoggedInView = view.findViewById(R.id.userNotLoggedIn);
        listView = view.findViewById(android.R.id.list);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        sortOptionsView = view.findViewById(R.id.sort_options_fragment);

        toolbarLayout = view.findViewById(R.id.toolbar);
        toolbarLayout.setVisibility(View.GONE);

        trashcanButton = view.findViewById(R.id.trashcan);
        trashcanButton.setOnClickListener(this::onTrashClick);
    }

    /**
     * Deletes every selected item. The loop walks a copy of the selection, so removeSelection can
     * change the adapter's map while the loop runs. Each item is deselected before it is handled.
     * For that reason a series whose dialog is cancelled ends up deselected but not deleted. A
     * work is deleted at once. An item of any other type is only deselected.
     */
    private void onTrashClick(View view) {
        Map<String, Item> newMap = new HashMap<>(adapter.getSelectedItems());
        for (final Map.Entry<String, Item> entry: newMap.entrySet()) {
            String id = entry.getKey();
            adapter.removeSelection(id);
            final Item item = entry.getValue();
            switch (item.type) {
                case "series": {
                    // Each selected series opens its own confirmation dialog; its deletion happens
                    // only in confirmDeleteSeries, when OK is pressed.
                    ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.Theme_Cyrelor_Dialog);
                    new AlertDialog.Builder(ctw)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.delete_Series_warning_message)
                            .setPositiveButton(R.string.ok_label, (dialog, which) -> confirmDeleteSeries(item, dialog, which))
                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                    break;
                }

                case "work": {
                    ContentManager.getInstance().deleteWork(item.id);
                    // The loader restarts once per deleted work; for example, three selected works
                    // cause three restarts.
                    LoaderManager.getInstance(this).restartLoader(0, null, this);
                    if(listener!=null) listener.updateMenuItems();
                    EventTracker.getInstance().trackMyBooksWorkRemove(item.id);
                    break;
                }
            }
        }
    }

    /**
     * Runs from the dialog's OK button, so it may run after onTrashClick has finished. The series'
     * works are deleted, the list reloads, and the removal is tracked under the series id.
     */
    private void confirmDeleteSeries(Item item, DialogInterface dialog, int which) {
        Series series = (Series) item;
        ContentManager.getInstance().deleteWorks(series);
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        if(listener!=null) listener.updateMenuItems();
        EventTracker.getInstance().trackMyBooksWorkRemove(item.id);
    }

    /**
     * Rows are chosen by the current orientation. Emptiness is judged by portraitRows in either
     * orientation. A non-null error always shows the error pane and leaves the adapter's items as
     * they were.
     */
    @Override
    public void onLoadFinished(Loader<CollectionLayouts.CollectionResult> loader, CollectionLayouts.CollectionResult result) {
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if (result.error == null) {
            adapter.setItems(isPortrait ? result.portraitRows : result.landscapeRows);


            if (result.portraitRows.size() == 0) {
                showState(ListState.EMPTY_LIST);

            } else {
                showState(ListState.LIST);
                showList(true);
            }

            if(listener!=null){
                listener.updateMenuItems();
            }
        } else {
            showState(ListState.ERROR);
        }
    }

    @Override
    public void onLoaderReset(Loader<CollectionLayouts.CollectionResult> loader) {
    }

    /**
     * In selection mode a tap only toggles that cell and redraws it. Outside it, a tap opens a
     * work in the reader or a series in its own screen. Other item types do nothing.
     */
    private void onItemClick(Item item, int row, int column) {
        if (adapter.isSelectionMode()) {
            adapter.toggleSelection(item, row, column);
            updateSelectionState(row, column);

        } else {
            switch (item.type) {
                case "work": {
                    Work work = (Work) item;
                    startActivity(ReaderActivity.createIntent(getActivity(), work.id, work.rightToLeft));
                    EventTracker.getInstance().trackMyBooksWorkRead(item.id);
                    break;
                }

                case "series": {
                    Series series = (Series) item;
                    Intent intent = SeriesActivity.createIntent(getActivity(), series.id);
                    startActivity(intent);
                    EventTracker.getInstance().trackBrowseSeries(item.id, intent);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Redraws one cell in place instead of refreshing the whole adapter. The adapter row becomes a
     * child index by subtracting the first visible position; for example, row 12 with position 9
     * at the top gives child 3. A row that is off screen yields no GroupingView, so nothing is
     * drawn. The next bind then shows the adapter's state.
     */
    private void updateSelectionState(int row, int column) {
        boolean selected = adapter.isSelected(row, column);
        int viewIndex = row - listView.getFirstVisiblePosition();
        View view = listView.getChildAt(viewIndex);
        if (view instanceof GroupingView) {
            GroupingView gv = (GroupingView) view;
            GroupingItemView itemView = (GroupingItemView) gv.getChildAt(column);
            if (itemView != null) {
                itemView.setEditingModeSelected(selected);
                itemView.invalidate();
            }
        }
    }

    public  void setListener(MyBooksFragment listener){
        this.listener = listener;
    }

    /**
     * All five panes fade out first, so exactly one stays visible afterwards, and a null pane is
     * skipped.
     */
    protected void showState(ListState state) {
        fadeView(loadingView, false);
        fadeView(errorView, false);
        fadeView(emptyView, false);
        fadeView(listView, false);
        fadeView(notLoggedInView, false);

        switch (state) {
            case LOADING:
                fadeView(loadingView, true);
                break;
            case LIST:
                fadeView(listView, true);
                break;
            case EMPTY_LIST:
                fadeView(emptyView, true);
                break;
            case ERROR:
                fadeView(errorView, true);
                break;
            case USER_NOT_LOGGED_IN:
                fadeView(notLoggedInView, true);
                break;
            default: break;
        }
    }

    /**
     * Visibility changes at once, while the animation only affects how the change looks; a null
     * view is ignored.
     */
    private void fadeView(View view, boolean doFade) {
        if (view == null) {
            return;
        }
        Context context = getActivity();
        Animation anim = AnimationUtils.loadAnimation(context, doFade? android.R.anim.fade_in : android.R.anim.fade_out);
        view.startAnimation(anim);
        view.setVisibility(doFade? View.VISIBLE : View.GONE);
    }

    /**
     * The click mask always follows the requested state, while the panel is animated only when its
     * visibility actually changes. This stops a visible panel from sliding up again. The method
     * returns early when the fragment is detached or its view is not yet created.
     */
    public void setSortOptionsVisible(boolean visible) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (sortOptionsView == null) {
            return;
        }
        fadeView(clickMask, visible);
        if (visible && sortOptionsView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!visible && sortOptionsView.getVisibility() == View.GONE) {
            return;
        }

        Animation anim = AnimationUtils.loadAnimation(activity, visible? R.anim.slide_up : R.anim.slide_down );
        sortOptionsView.startAnimation(anim);
        sortOptionsView.setVisibility(visible? View.VISIBLE : View.GONE);
    }


    /**
     * Touches only the loading, empty and list views; the error and not-signed-in panes keep their
     * visibility. Calling it when detached throws from requireContext.
     */
    protected void showList(boolean isVisible) {
        Context context = requireContext();
        loadingView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        loadingView.setVisibility(View.GONE);

        if(isVisible) {
            emptyView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            emptyView.setVisibility(View.GONE);

            listView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            emptyView.setVisibility(View.VISIBLE);

            listView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Like showList, it leaves the error and not-signed-in panes alone.
     */
    protected void showLoading() {
        Context context = requireContext();
        loadingView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        loadingView.setVisibility(View.VISIBLE);

        emptyView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        emptyView.setVisibility(View.GONE);

        listView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        listView.setVisibility(View.GONE);
    }

    /**
     * The toolbar and trash button always change together, so the trash button is never shown
     * without its toolbar.
     */
    protected void setToolbarVisible(boolean isVisible) {
        Context context = requireContext();
        if (isVisible) {
            toolbarLayout.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            toolbarLayout.setVisibility(View.VISIBLE);

            trashcanButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
            trashcanButton.setVisibility(View.VISIBLE);
        } else {
            toolbarLayout.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            toolbarLayout.setVisibility(View.GONE);

            trashcanButton.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
            trashcanButton.setVisibility(View.GONE);
        }
    }
}
