/*
 * Tab whose fragment is a new SettingsFragment on every call; the context is not used.
 */
package com.cyrelor.reader.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.SettingsFragment;

public class LibraryTab extends FragmentTab {

    @Override
    public Fragment createFragment(Context context) {
        return new SettingsFragment();
    }
}
