/*
 * Builds the sort panel in code, one tappable line for each entry of the sort_options array.
 */
package com.cyrelor.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyrelor.reader.R;
import com.cyrelor.reader.callbacks.SelectionListener;

/**
 * The sort panel of a library list (child fragment "sort_fragment_id"): one line a sort option;
 * a tap hands the option's position to the parent fragment's SelectionListener.
 */
public class SortOptionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        String[] options = getResources().getStringArray(R.array.sort_options);
        for (int i = 0; i < options.length; i++) {
            // A final copy of the index for the click lambda; the value passed on is the option's
            // position in sort_options.
            final int which = i;
            TextView option = new TextView(inflater.getContext());
            option.setText(options[i]);
            option.setPadding(32, 24, 32, 24);
            // The fragment must be the child of a fragment that implements SelectionListener.
            // getParentFragment returns null for a fragment added directly to an activity.
            option.setOnClickListener(v -> ((SelectionListener) getParentFragment()).onSelected(which));
            list.addView(option);
        }
        return list;
    }
}
