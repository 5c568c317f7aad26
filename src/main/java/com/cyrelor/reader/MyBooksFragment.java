/*
 * Hosts the My Books screen: a ViewPager of on-device, in-cloud and, when enabled, subscriptions
 * tabs, plus the toolbar's edit and sort items. The pager adapter creates the tab fragments and
 * keeps references to them; the connectivity receiver, the page listener and updateMenuItems all
 * reach the children through those fields, which stay null until the pager has created each page.
 * currentTab, set on page selection, decides which child drives the menu items. The receiver is
 * registered in onStart and unregistered in onStop.
 */
package com.cyrelor.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.EventTracker;

public class MyBooksFragment extends BaseDrawerFragment  {
	/**
	 * One static filter, built in the static block, matches only the connectivity change action.
	 */
	private static final IntentFilter connectivityFilter =
			new IntentFilter();
	
	static {
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				boolean noConnectivity =
						intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				// Reloads only when connectivity comes back, and only if both the cloud and device
				// tabs have been created.
				if (!noConnectivity) {
					if (null != pagerAdapter) {
						if (pagerAdapter.inCloudFragment != null && pagerAdapter.onDeviceFragment != null) {
							pagerAdapter.inCloudFragment.refresh();
							pagerAdapter.onDeviceFragment.loadIfLoggedIn();
						}
					}
				}
			}
		}
	};

	/**
	 * An inner class, so getString resolves through the enclosing fragment; owner is the same
	 * fragment, passed in for the children.
	 */
	class MyBooksPagerAdapter extends FragmentPagerAdapter {
		private final MyBooksFragment owner;
		public MyBooksInCloudFragment inCloudFragment;
		public CloudLibraryFragment onDeviceFragment;
		public SubscriptionLibraryFragment subscriptionsFragment;

		MyBooksPagerAdapter(FragmentManager fm, MyBooksFragment owner) {
			super(fm);
			this.owner = owner;
		}

		@Override
		public int getCount() {
			// +1 - add tab for subscriptions
			return Application.appProperties.isSubscriptionEnabled() ? 3: 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions 0, 1 and 2 are on device, in cloud and subscriptions; any other position
			// has no title.
			switch (position) {
			case 0:
				return getString(R.string.on_device_label);
			case 1:
				return getString(R.string.in_cloud_label);
			case 2:
				return getString(R.string.subscriptions_label);
			}

			return null;
		}

		@Override
		public Fragment getItem(int position) {
			// Called when the pager first needs a page; each call overwrites the matching field,
			// so the fields point at the latest instance created. The cloud fragment gets this
			// fragment as parent so its onLoadFinished can call updateMenuItems.
			switch (position) {
				case 0:
					onDeviceFragment = new CloudLibraryFragment();
					onDeviceFragment.setListener(owner);
					return onDeviceFragment;
				case 1:
					inCloudFragment = new MyBooksInCloudFragment();
					inCloudFragment.setParentFragment(this.owner);
					return inCloudFragment;
				case 2:
					subscriptionsFragment = new SubscriptionLibraryFragment();
					subscriptionsFragment.setListener(this.owner);
					return subscriptionsFragment;
			}
			return null;
		}
	}

	private MyBooksPagerAdapter pagerAdapter;
	private ViewPager viewPager;

	/**
	 * Starts at 0 to match the pager's first page.
	 */
	private int currentTab = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		applyToolbarConfig(new MenuConfig(
				R.menu.my_books, -1, getString(R.string.my_books_title), true));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_books, container, false);

		viewPager = view.findViewById(R.id.viewPager);
		FragmentManager fragmentManager = getChildFragmentManager();
		// The child fragment manager makes the tab fragments belong to this fragment's lifecycle.
		pagerAdapter = new MyBooksPagerAdapter(fragmentManager, this);
		viewPager.setAdapter(pagerAdapter);
		
		PagerSlidingTabStrip tabs = view.findViewById(R.id.tabs);
		tabs.setViewPager(viewPager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any scroll closes the sort panels of both the device and cloud tabs, so a panel
				// opened on one tab does not stay open while moving to another.
				if (pagerAdapter != null) {
					if (pagerAdapter.inCloudFragment != null) {
						pagerAdapter.inCloudFragment.setSortOptionsVisible(false);
					}

					if (pagerAdapter.onDeviceFragment != null) {
						pagerAdapter.onDeviceFragment.setSortOptionsVisible(false);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			// Selecting tab 1 reloads the cloud list; each tab logs its own event. currentTab is updated
			// for every index, including ones not handled.
			@Override
			public void onPageSelected(int position) {
				switch (position) {
					case 1:
						if (pagerAdapter != null) {
							if (pagerAdapter.inCloudFragment != null) {
								pagerAdapter.inCloudFragment.refresh();
								EventTracker.getInstance().trackMyBooksInCloud();
							}
						}
						break;
					case 0:
						EventTracker.getInstance().trackMyBooksOnDevice();
						break;
					case 2:
						EventTracker.getInstance().trackMyBooksSubscription();
						break;
				}
				currentTab = position;
			}
		});

		// The first page is shown without a selection change, so the on-device event is logged
		// here.
		EventTracker.getInstance().trackMyBooksOnDevice();

		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Menu items are updated before the superclass prepares the menu.
		updateMenuItems();
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Paired with the unregister in onStop, so reloads on reconnect happen only while the
		// fragment is started.
		requireContext().registerReceiver(connectivityReceiver, connectivityFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		requireContext().unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = getArguments();
		if (null != bundle) {
			// The "extra_start_tab" argument picks the opening tab, default 0; for example 1 opens
			// on the in-cloud tab.
			int startTab = bundle.getInt("extra_start_tab", 0);
			viewPager.setCurrentItem(startTab);
		}
	}

	/**
	 * Returns early until the adapter, the stored menu and the edit item all exist, and changes
	 * nothing until the on-device fragment and its adapter exist, whatever tab is current. Then
	 * the current tab sets edit and sort visibility from its own item count.
	 */
	public void updateMenuItems() {
		if (pagerAdapter == null) {
			return;
		}

		Menu menu = menuHelper.menu;
		if (menu == null) {
			return;
		}

		MenuItem editMenuItem = menu.findItem(R.id.action_edit);
		MenuItem sortMenuItem = menu.findItem(R.id.action_sort);

		if (null == editMenuItem) {
			return;
		}

		CloudLibraryFragment onDeviceFragment = pagerAdapter.onDeviceFragment;
		if (onDeviceFragment != null && onDeviceFragment.adapter != null) {
			editMenuItem.setTitle(R.string.action_edit);
			switch (currentTab) {
				case 0:
					// With zero on-device items, edit and sort are hidden and disabled and the
					// device fragment's toolbar is hidden too.
					boolean visible = onDeviceFragment.adapter.getCount() > 0;

					// toggle edit menu item
					editMenuItem.setEnabled(visible);
					editMenuItem.setVisible(visible);

					if (!visible) {
						onDeviceFragment.setToolbarVisible(false);
					}

					sortMenuItem.setEnabled(visible);
					sortMenuItem.setVisible(visible);
					break;
				case 1:
					// hide edit menu item
					editMenuItem.setVisible(false);
					editMenuItem.setEnabled(false);
					// Sort is offered on the cloud tab only when its list has at least one row.
					sortMenuItem.setEnabled(pagerAdapter.inCloudFragment.getListAdapter().getCount() > 0);
					sortMenuItem.setVisible(pagerAdapter.inCloudFragment.getListAdapter().getCount() > 0);
					break;
				case 2:
					// The subscriptions tab follows the same rules as tab 0, using its own adapter
					// count and toolbar.
					boolean subsVisible = pagerAdapter.subscriptionsFragment.adapter.getCount() > 0;

					// toggle edit menu item
					editMenuItem.setEnabled(subsVisible);
					editMenuItem.setVisible(subsVisible);

					if (!subsVisible) {
						pagerAdapter.subscriptionsFragment.setToolbarVisible(false);
					}

					sortMenuItem.setEnabled(subsVisible);
					sortMenuItem.setVisible(subsVisible);
					break;
			}
		}
	}
}
