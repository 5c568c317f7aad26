/*
 * Tab that creates a new FeedFragment each time a fragment is requested; the context is not used.
 */
package com.cyrelor.reader.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.FeedFragment;

public class FeedTab extends FragmentTab {

    @Override
    public Fragment createFragment(Context context) {
        return new FeedFragment();
    }
}
