/*
 * Fixes its arguments in the constructor to the feed collection opened from the drawer, and adds
 * the localized title once a context exists.
 */
package com.cyrelor.reader;

import android.os.Bundle;

import com.cyrelor.base.Application;

/** The Feed tab: the server's feed collection (FEED_ID in FlavorConfig), shown as a store list. */
public class FeedFragment extends ItemListFragment {

    public FeedFragment() {
        Bundle args = new Bundle();
        args.putString("id", Application.appProperties.getProperty("FEED_ID"));
        args.putString("type", "collection");
        args.putBoolean("isFromDrawer", true);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Put in before super so the title is in the arguments when ItemListFragment's setup runs;
        // getString needs the attached context that the constructor lacks.
        getArguments().putString("title", getString(R.string.drawer_feed));
        super.onActivityCreated(savedInstanceState);
    }
}
