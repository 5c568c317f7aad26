/*
 * Loads a collection of search results for a query and hands it to the CollectionLoader base.
 * fetchCollection queues one asynchronous search call. A usable body goes to deliverCollection.
 * Any other outcome is routed through the single failure path, which delivers the error and tracks
 * the failed search.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Collection;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchCollectionLoader extends CollectionLoader {

    private String query;

    public SearchCollectionLoader(Context context, String query) {
        super(context);
        this.query = query;
    }

    @Override
    protected void fetchCollection() {
        // The query is read when the call is built, so a later setQuery has no effect on a search
        // already in flight.
        ApiClientFactory.getApi(getContext()).search(query).enqueue(new Callback<Collection>() {
            @Override
            public void onResponse(Call<Collection> call, Response<Collection> response) {
                if (response.isSuccessful() && response.body() != null) {
                    deliverCollection(response.body(), false);
                    EventTracker.getInstance().onItemSearch(query);
                } else {
                    // An error status or an empty body becomes an IOException such as "HTTP 503".
                    // This gives it the same error delivery and tracking as a network failure.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<Collection> call, Throwable t) {
                deliverError(t);
                EventTracker.getInstance().trackSearchFailed(query, t.getLocalizedMessage());
            }
        });
    }

    /**
     * Only replaces the stored query; the next fetchCollection is what uses it.
     */
    public void setQuery(String query) {
        this.query = query;
    }
}
