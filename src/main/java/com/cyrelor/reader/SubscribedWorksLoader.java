/*
 * Loads the subscribed works in the background and groups them into series sections for the
 * subscription library. It needs an active subscription in the application's SubscriptionStore and
 * a non-empty list of subscribed ids. Otherwise it returns a result with null sections. Matching
 * works go to SectionBuilder.buildSeriesSections with the requested sort.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.Application;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.core.util.HashUtils;
import com.cyrelor.base.loaders.AbstractPageLoader;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.AccountStore;
import com.cyrelor.base.storage.SubscriptionStore;

import java.util.LinkedList;
import java.util.List;

public class SubscribedWorksLoader extends AbstractPageLoader<CollectionLayouts.CollectionResult> {

  private final int sortType;

  public SubscribedWorksLoader(Context context, int sortType) {
    super(context);
    this.sortType = sortType;
  }

  @Override public CollectionLayouts.CollectionResult loadInBackground() {
    Context ctx = getContext();
    // The application context must be the Application subclass for this cast to succeed.
    SubscriptionStore sStore =
        ((Application) ctx.getApplicationContext()).getSubscriptionStore();
    AccountStore.getInstance(ctx);
    LinkedList<Work> subscribedWorks = new LinkedList<>();
    boolean isSubscribed = sStore != null && sStore.hasActiveSubscription();
    if (isSubscribed) {
      LinkedList<Work> cloudWorks = ContentManager.getInstance().getSubscribedItems();
      List<String> subWorkIds = sStore.getSubscribedWorkIds();
      if (!subWorkIds.isEmpty()) {
        // Each subscribed id is compared with every cloud work's id after HashUtils.unscramble, so
        // the cost is ids times works. Results follow the order of subWorkIds, and a work that
        // matches several ids is added once per match.
        for (String subItem : subWorkIds) {
          for (Work w : cloudWorks) {
            if (HashUtils.unscramble(w.id).equals(subItem)) {
              subscribedWorks.add(w);
            }
          }
        }
      } else {
        // An empty id list and a missing subscription both give null sections, not an empty
        // Collection.
        return CollectionLayouts.createCollectionResult(null, true);
      }
    } else {
      return CollectionLayouts.createCollectionResult(null, true);
    }

    Collection sections =
        SectionBuilder.buildSeriesSections(subscribedWorks, getContext(), sortType);
    return CollectionLayouts.createCollectionResult(sections, true);
  }
}
