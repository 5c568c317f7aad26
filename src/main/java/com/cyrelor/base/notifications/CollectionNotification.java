/*
 * Fetches a collection from the API by its id and feeds it into the shared notification flow of
 * ItemNotification. A successful response body is passed to onLoadSuccess on a fresh thread,
 * because that method blocks on an image download. An error status, an empty body or a transport
 * failure ends in onItemFailure instead. The tapped notification opens an intent from the
 * scheduler's static intent factory with the type "collection", so that factory must be set first.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Item;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * CollectionNotification is an implementation of an ItemNotification for Collections.
 */
public class CollectionNotification extends ItemNotification {
    public CollectionNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected void fetch(Context context) {
        ApiClientFactory.getApi(context).collection(itemId).enqueue(new Callback<com.cyrelor.base.net.models.Collection>() {
            @Override
            public void onResponse(@NonNull Call<com.cyrelor.base.net.models.Collection> call,
                                   @NonNull Response<com.cyrelor.base.net.models.Collection> response) {
                // An unsuccessful response or an empty body reaches onItemFailure, as a
                // transport failure does.
                if (!response.isSuccessful() || response.body() == null) {
                    onItemFailure(new IOException("failed to get collection, status=" + response.code()));
                    return;
                }
                // A new thread keeps the blocking image download in onLoadSuccess off the Retrofit
                // callback thread, which is the main thread on Android.
                new Thread(() -> onLoadSuccess(response.body())).start();
            }

            @Override
            public void onFailure(@NonNull Call<com.cyrelor.base.net.models.Collection> call,
                                  @NonNull Throwable throwable) {
                onItemFailure(throwable);
            }
        });
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // Uses the requested itemId, not a field of the loaded collection, to build the typed
        // intent.
        return NotificationScheduler.intentFactory.typedIntent(context, itemId, "collection");
    }

    @Override
    protected String getType() {
        // Reported to the event tracker when the notification posts, and it matches the type key
        // create uses for this class.
        return "collection";
    }
}
