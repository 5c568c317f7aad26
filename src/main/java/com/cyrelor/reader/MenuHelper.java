/*
 * Holds the most recent options Menu, which MyBooksFragment reads through the public field to find
 * its edit and sort items, and applies the app font to item titles. inflateMenu and prepareMenu
 * both store the menu they receive.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.FontManager;

public class MenuHelper {
	public Menu menu;
	
	public static void setMenuItemTitle(MenuItem item, CharSequence title) {
		// The displayed title goes through FontManager.normalText, while the condensed title keeps
		// the plain string.
		item.setTitle(FontManager.normalText(title));
		item.setTitleCondensed(title.toString());
	}

	void inflateMenu(Activity activity, Menu menu,
			int regularMenuId, int debugMenuId) {
		// With a null activity nothing is inflated and the stored menu stays as it was.
		if (activity != null) {
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(regularMenuId, menu);

			this.menu = menu;
		}
	}

	boolean onMenuItemSelected(Activity activity, MenuItem item) {
		// The size and line actions report the selection as handled without doing anything;
		// unknown ids return false for other handlers.
		switch (item.getItemId()) {
		case R.id.action_switch_size:
			return true;
		case R.id.action_switch_line:
			return true;
		case R.id.action_search:
			activity.startActivity(SearchActivity.newIntent(activity));
			EventTracker.getInstance().trackSearchButtonClicked();
			return true;
		}

		return false;
	}

	void prepareMenu(Activity activity, Menu menu) {
		this.menu = menu;

		final int num = menu.size();
		for (int i = 0; i < num; ++i) {
			MenuItem item = menu.getItem(i);
			CharSequence title = item.getTitle();
			// Titles already styled as SpannableString are skipped, so font styling is not applied
			// twice on each prepare.
			if (title instanceof SpannableString) continue;
			setMenuItemTitle(item, title);
		}
	}
}
