/*
 * Shows the user's cloud-purchased books as a list loaded by CloudBooksLoader, switching among
 * loading, list, empty, error and not-logged-in views. onResume registers with AccountStore as an
 * observer and calls refresh, which either restarts the loader with the current sortType or shows
 * the not-logged-in view; account changes call refresh again through update. onLoadFinished fills
 * the ItemAdapter and asks the parent MyBooksFragment to update its menu. The sort panel, opened
 * by the sort action and closed by a tap on the mask, reports choices to onSelected, which
 * restarts the loader.
 */
package com.cyrelor.reader;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.storage.AccountStore;
import com.cyrelor.reader.callbacks.SelectionListener;
import com.cyrelor.reader.fragments.SortOptionsFragment;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MyBooksInCloudFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<CollectionLayouts.CollectionResult>, Observer, SelectionListener {
	/**
	 * Each state shows exactly one of the five state views through showState.
	 */
	private static enum State { LOADING, LIST, EMPTY_LIST, ERROR, USER_NOT_LOGGED_IN; }
	
	private Handler handler;
	private ItemAdapter adapter;
	private View loadingView;
	private View errorView;
	private View emptyView;
	private View notLoggedInView;
	private ListView listView;
	private View sortOptionsView;
	private View clickMaskView;
	private MyBooksFragment parentFragment;
	/**
	 * 0 means ascending and 1 descending by name, as CloudBooksLoader reads it; kept across
	 * recreation through the saved state.
	 */
	private int sortType;

	/**
	 * Row and column are ignored; only the item decides what opens.
	 */
	private void onItemSelected(Item item, int row, int column) {
		openItem(item);
	}

	private boolean onClickMaskTouch(View view, MotionEvent event) {
		setSortOptionsVisible(false);
		// Returning true consumes the touch so it does not reach the list under the mask.
		return true;
	}
	
	/**
	 * The type is compared ignoring case; series and work openings are tracked, bundles are opened
	 * untracked, and any other type does nothing.
	 */
	private void openItem(Item item) {
		if (item.type.equalsIgnoreCase("series")) {
			startActivity(SeriesActivity.newIntent(getActivity(), item.id));
			EventTracker.getInstance().trackMyBooksInCloudSeriesSelected(item.id);
		} else if (item.type.equalsIgnoreCase("work")) {
			startActivity(WorkActivity.newIntent(getActivity(), item.id));
			EventTracker.getInstance().trackMyBooksInCloudWorkSelected(item.id);
		} else if (item.type.equalsIgnoreCase("bundle")) {
			startActivity(BundleActivity.newIntent(getActivity(), item.id));
		}
	}
	
	private void loadBooks() {
		showState(State.LOADING);
		Bundle params = new Bundle();
		params.putInt("extra_sort_type", sortType);

		// restartLoader with id 0 drops any previous loader, so each refresh fetches again instead
		// of reusing a cached result.
		LoaderManager.getInstance(this).restartLoader(0, params, this);
	}
	
	private void showState(State state) {
		// All five views are faded out first, then the one for the state is faded in, so only one
		// stays visible.
		animateVisibility(this.loadingView, false);
		animateVisibility(this.errorView, false);
		animateVisibility(this.emptyView, false);
		animateVisibility(this.listView, false);
		animateVisibility(this.notLoggedInView, false);
		
		switch (state) {
		case ERROR:
			animateVisibility(this.errorView, true);
			break;
		case LOADING:
			animateVisibility(this.loadingView, true);
			break;
		case LIST:
			animateVisibility(this.listView, true);
			break;
		case EMPTY_LIST:
			animateVisibility(this.emptyView, true);
			break;
		case USER_NOT_LOGGED_IN:
			animateVisibility(this.notLoggedInView, true);
			break;
		}
	}
	
	private void animateVisibility(View view, boolean show) {
		Animation animation = AnimationUtils.loadAnimation(getActivity(),
				show ? android.R.anim.fade_in : android.R.anim.fade_out);
		view.startAnimation(animation);
		// Visibility changes at once; the animation only affects how the change looks.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.handler = new Handler();
		// Created here, after onCreateView has set listView, so the recycler listener can be
		// attached to it.
		this.adapter = new ItemAdapter(requireContext(), false, true, this::onItemSelected);
		setListAdapter(this.adapter);
		this.listView.setRecyclerListener(this.adapter);
		setHasOptionsMenu(true);
	}
	
	/** The sort chosen is kept, so onCreateView restores it. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("extra_sort_type", sortType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_books_in_cloud, container, false);
		// Restores the saved sort, or 0 on first creation.
		sortType = savedInstanceState != null ? savedInstanceState.getInt(
				"extra_sort_type", 0) : 0;
		this.loadingView = view.findViewById(R.id.loading);
		this.errorView = view.findViewById(R.id.error);
		this.emptyView = view.findViewById(R.id.empty);
		this.notLoggedInView = view.findViewById(R.id.userNotLoggedIn);
		this.listView = view.findViewById(android.R.id.list);
		this.sortOptionsView = view.findViewById(R.id.sort_options_fragment);

		{
			FragmentManager fragmentManager = getChildFragmentManager();
			SortOptionsFragment sortOptionsFragment =
					(SortOptionsFragment) fragmentManager.findFragmentByTag("sort_fragment_id");
			// Looking up by tag reuses a sort fragment restored by the child manager instead of
			// adding a second one on recreation.
			if (sortOptionsFragment == null) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				fragmentTransaction.add(R.id.sort_options_fragment, new SortOptionsFragment(), "sort_fragment_id");
				fragmentTransaction.commit();
			}
		}

		this.clickMaskView = view.findViewById(R.id.click_mask);
		// The mask catches taps outside the sort panel and closes it.
		this.clickMaskView.setOnTouchListener(this::onClickMaskTouch);
		
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_sort:
			setSortOptionsVisible(true);
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The observer removed here is added in onResume, keeping the two paired.
		AccountStore.getInstance(getActivity()).deleteObserver(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AccountStore.getInstance(getActivity()).addObserver(this);
		refresh();
	}
	
	@Override
	public void onLoadFinished(Loader<CollectionLayouts.CollectionResult> loader, CollectionLayouts.CollectionResult result) {
		Configuration config = getResources().getConfiguration();
		boolean isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
		
		// Rows are picked by orientation, but emptiness is judged by portraitRows alone, so both
		// orientations show the same state; a null portraitRows counts as 0 and shows the empty
		// view.
		if (result.error == null) {
			List<CollectionLoader.ItemViewType> items =
					isPortrait ? result.portraitRows : result.landscapeRows;
			this.adapter.setItems(items);
			int itemCount = (result.portraitRows != null ? result.portraitRows.size() : 0);
			if (itemCount == 0) {
				showState(State.EMPTY_LIST);
			} else {
				showState(State.LIST);
			}
		} else {
			showState(State.ERROR);
		}

		if (null != parentFragment) {
			parentFragment.updateMenuItems();
		}
	}

	/**
	 * Called by the parent on tab selection and reconnect as well as here; it does nothing while
	 * detached from an activity.
	 */
	public void refresh() {
		FragmentActivity activity = getActivity();
		if (null == activity) {
			return;
		}

		if (AccountStore.getInstance(activity).isLoggedIn()) {
			loadBooks();
		} else {
			showState(State.USER_NOT_LOGGED_IN);
		}
	}

	public void setParentFragment(MyBooksFragment parent) {
		parentFragment = parent;
	}

	@Override
	public Loader<CollectionLayouts.CollectionResult> onCreateLoader(int id, Bundle args) {
		FragmentActivity activity = getActivity();
		// Shows the loading view again for each loader created.
		animateVisibility(this.loadingView, true);
		// Without arguments the loader sorts ascending.
		int requestedSortType = (args != null) ? args.getInt(
				"extra_sort_type", 0) : 0;
		return new CloudBooksLoader(activity, requestedSortType);
	}

	public void setSortOptionsVisible(boolean visible) {
		FragmentActivity activity = getActivity();
		if (activity == null || sortOptionsView == null) {
			return;
		}

		// The mask is animated on every call, even when the panel is already in the requested
		// state.
		animateVisibility(clickMaskView, visible);
		
		// Returning here avoids replaying the slide when the panel is already shown or hidden.
		if ((!visible && sortOptionsView.getVisibility() == View.GONE)
				|| (visible &&  sortOptionsView.getVisibility() == View.VISIBLE)) {
			return;
		}
		
		Animation anim = AnimationUtils.loadAnimation(activity,
				visible ? R.anim.slide_up : R.anim.slide_down);
		sortOptionsView.startAnimation(anim);
		sortOptionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Posts refresh to the handler created in onActivityCreated, so it runs on that thread's
		// queue rather than inside the notify call.
		handler.post(this::refresh);
	}

	@Override
	public void onLoaderReset(Loader<CollectionLayouts.CollectionResult> loader) {
		// Clears the rows so the adapter keeps nothing from the reset loader.
		this.adapter.setItems(null);
	}

	@Override
	public void onSelected(int which) {
		LoaderManager loaderManager = LoaderManager.getInstance(this);
		Bundle params = new Bundle();
		// Choices 0 and 1 map directly to the sort type; 2 to 4 are logged and fall back to 0; any
		// other value restarts nothing but still closes the panel.
		switch (which) {
		case 0:
			params.putInt("extra_sort_type", 0);
			sortType = 0;
			loaderManager.restartLoader(0, params, this);
			break;
		case 1:
			params.putInt("extra_sort_type", 1);
			sortType = 1;
			loaderManager.restartLoader(0, params, this);
			break;
		case 2:
		case 3:
		case 4:
			timber.log.Timber.w("Sort type not supported");
			params.putInt("extra_sort_type", 0);
			sortType = 0;
			loaderManager.restartLoader(0, params, this);
			break;
		}

		setSortOptionsVisible(false);
	}
}
