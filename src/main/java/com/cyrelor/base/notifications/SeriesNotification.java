/*
 * Fetches a series from the API by its id and passes it into ItemNotification's shared flow. A
 * successful body goes to onLoadSuccess on a new thread, since that method blocks while
 * downloading the picture. An error status, an empty body or a network failure goes to
 * onItemFailure. Tapping the notification opens the series screen through the scheduler's static
 * intent factory, which has to be set beforehand.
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
 * SeriesNotification is an implementation of an ItemNotification for Series.
 */
public class SeriesNotification extends ItemNotification {
    public SeriesNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected void fetch(Context context) {
        // The request is queued asynchronously, so fetch returns at once, and one of the two
        // callbacks below finishes the work.
        ApiClientFactory.getApi(context).series(itemId).enqueue(new Callback<com.cyrelor.base.net.models.Series>() {
            @Override
            public void onResponse(@NonNull Call<com.cyrelor.base.net.models.Series> call,
                                   @NonNull Response<com.cyrelor.base.net.models.Series> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    // An unsuccessful response or an empty body reaches onItemFailure, as a
                    // transport failure does.
                    onItemFailure(new IOException("failed to get series, status=" + response.code()));
                    return;
                }
                // Runs onLoadSuccess on a separate thread so the blocking image download stays off
                // the Retrofit callback thread.
                new Thread(() -> onLoadSuccess(response.body())).start();
            }

            @Override
            public void onFailure(@NonNull Call<com.cyrelor.base.net.models.Series> call,
                                  @NonNull Throwable throwable) {
                onItemFailure(throwable);
            }
        });

    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // The series intent uses the requested itemId, the same id the API call fetched.
        return NotificationScheduler.intentFactory.seriesIntent(context, itemId);
    }

    @Override
    protected String getType() {
        // Reported with the posted-notification event. It equals the key ItemNotification.create
        // maps to this class.
        return "series";
    }
}
