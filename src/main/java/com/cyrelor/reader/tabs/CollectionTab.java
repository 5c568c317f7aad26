/*
 * Tab that opens an item list of kind "collection" for the given id, always using the
 * "development" source.
 */
package com.cyrelor.reader.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.ItemListFragment;

public final class CollectionTab extends FragmentTab {

    private final String collectionId;

    public CollectionTab(String collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public Fragment createFragment(Context context) {
        return ItemListFragment.newInstance("development", "collection", collectionId, true);
    }

}
