/*
 * Tab that opens an item list for a source, kind and name. The kinds "collection" and "category"
 * both build the list fragment with the kind passed through, and any other kind yields no
 * fragment.
 */
package com.cyrelor.reader.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.ItemListFragment;

public final class CategoryTab extends FragmentTab {

    private final String kind;
    private final String name;
    private final String source;

    /**
     * Argument order is kind, source, name, while newInstance takes source, kind, name.
     */
    public CategoryTab(String kind, String source, String name) {
        this.kind = kind;
        this.source = source;
        this.name = name;
    }


    @Override
    public Fragment createFragment(Context context) {
        switch (kind) {
            case "collection":
                return ItemListFragment.newInstance(source, kind, name, true);
            case "category":
                return ItemListFragment.newInstance(source, kind, name, true);
        }
        return null;
    }
}
