/*
 * Base for tabs, each of which builds its own fragment when asked, given a context.
 */
package com.cyrelor.reader.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;

public abstract class FragmentTab {

    public abstract Fragment createFragment(Context context);

}
