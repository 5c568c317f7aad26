/*
 * Tab that opens an item list at the root id and type from the app properties. The list is titled
 * with the store drawer string, read through the given context.
 */
package com.cyrelor.reader.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.base.Application;
import com.cyrelor.reader.R;
import com.cyrelor.reader.ItemListFragment;

public final class StoreTab extends FragmentTab {
    
    @Override
    public Fragment createFragment(Context context) {
        return ItemListFragment.newInstance(Application.appProperties.getRootId(), Application.appProperties.getRootType(), context.getString(R.string.drawer_store), true);
    }

}
