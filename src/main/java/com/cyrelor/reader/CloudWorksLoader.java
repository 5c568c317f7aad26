/*
 * Builds the cloud library's sections in the background from the works ContentManager reports as
 * downloaded. The network state picks the grouping, and the result is wrapped by
 * CollectionLayouts.createCollectionResult.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.loaders.AbstractPageLoader;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Work;

import java.util.LinkedList;

public class CloudWorksLoader extends AbstractPageLoader<CollectionLayouts.CollectionResult> {

  private final int sortType;

  public CloudWorksLoader(Context context, int sortType) {
    super(context);
    this.sortType = sortType;
  }

  @Override public CollectionLayouts.CollectionResult loadInBackground() {
    ConnectivityManager cm = (ConnectivityManager) getContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    boolean isOnline = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    LinkedList<Work> downloadedWorks = ContentManager.getInstance().getDownloadedWorks();

    // When a network is connected or connecting, works are split into a series section and a
    // single-issue section; offline, they are grouped per stored series data. With no works,
    // buildCloudSections gives null but buildSeriesSections gives an empty Collection.
    Collection sections =
        isOnline ? SectionBuilder.buildCloudSections(downloadedWorks, getContext(), sortType)
            : SectionBuilder.buildSeriesSections(downloadedWorks, getContext(), sortType);
    return CollectionLayouts.createCollectionResult(sections, true);
  }
}
