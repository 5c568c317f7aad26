/*
 * Holds a query field and a ResultsFragment. The field's search action trims the text, logs the
 * search and hands the query to the fragment, which restarts loader 0 with it. The
 * SearchCollectionLoader's result fills the fragment's ItemAdapter with the rows for the current
 * orientation and chooses the list, empty or error view. A tap on a match goes to BrowseFragment's
 * onItemSelectedGo.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.core.util.EventTracker;

/**
 * Search: a query field whose search action asks the server (SearchCollectionLoader) and lists
 * the matches as the store does; a tap on a match opens it.
 */
public class SearchActivity extends AppCompatActivity {

    private ResultsFragment results;

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, SearchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Reused after recreation, so the loader and its last results stay with the same fragment.
        results = (ResultsFragment) getSupportFragmentManager().findFragmentById(R.id.search_results);
        if (results == null) {
            results = new ResultsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.search_results, results).commit();
        }
        EditText queryField = findViewById(R.id.search_query);
        queryField.setOnEditorActionListener((view, actionId, event) -> {
            String query = view.getText().toString().trim();
            // Returning false for other actions and for blank queries leaves them to the field's
            // default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH || query.isEmpty()) {
                return false;
            }
            EventTracker.getInstance().trackBrowseSearch();
            results.search(query);
            return true;
        });
    }

    /** The list of matches for the last query. */
    public static class ResultsFragment extends BrowseFragment {

        private ItemAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return createBrowseView(inflater, container, savedInstanceState, R.layout.fragment_browse);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Not in editing mode, with names shown, so taps go straight to opening the item.
            adapter = new ItemAdapter(requireContext(), false, true, this::onItemSelectedGo);
            setAdapter(adapter);
            listView.setRecyclerListener(adapter);
            // A loader exists only after an earlier search, for example before a rotation, and
            // initLoader then reconnects and delivers its last result. So onCreateLoader is
            // reached only from search, with a query in args.
            if (LoaderManager.getInstance(this).getLoader(0) != null) {
                LoaderManager.getInstance(this).initLoader(0, null, this);
            } else {
                setState(State.EMPTY_LIST);
            }
        }

        void search(String query) {
            setState(State.LOADING);
            Bundle args = new Bundle();
            args.putString("query", query);
            // restartLoader drops the previous query's loader, so a late result for an old query
            // is not delivered.
            LoaderManager.getInstance(this).restartLoader(0, args, this);
        }

        @Override
        public Loader<CollectionLayouts.CollectionResult> onCreateLoader(int id, Bundle args) {
            return new SearchCollectionLoader(requireContext(), args.getString("query"));
        }

        @Override
        public void onLoadFinished(Loader<CollectionLayouts.CollectionResult> loader, CollectionLayouts.CollectionResult data) {
            if (data.error != null) {
                setState(State.ERROR);
                return;
            }
            // Each orientation has its own layout of rows, and the empty check uses the portrait
            // rows either way.
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            adapter.setItems(portrait ? data.portraitRows : data.landscapeRows);
            setState(data.portraitRows.isEmpty() ? State.EMPTY_LIST : State.LIST);
        }

        @Override
        public void onLoaderReset(Loader<CollectionLayouts.CollectionResult> loader) {
            // Clears the rows so the list stops showing the reset loader's data.
            adapter.setItems(null);
        }
    }
}
