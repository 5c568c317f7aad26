/*
 * Fetches a video from the API by its id and runs ItemNotification's shared flow with it. A
 * successful body reaches onLoadSuccess on a separate thread, because the picture download there
 * blocks. An error status, an empty body or a transport failure reaches onItemFailure. The
 * notification opens a video intent built by the scheduler's static intent factory from the loaded
 * Video object.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Video;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * VideoNotification is an implementation of an ItemNotification for Videos.
 */
public class VideoNotification extends ItemNotification {
    public VideoNotification(Context context, String source, String itemId, String message) {
        super(context, source, itemId, message);
    }

    @Override
    protected void fetch(Context context) {
        // The call is queued, so fetch returns immediately and the callbacks finish the flow.
        ApiClientFactory.getApi(context).video(itemId).enqueue(new Callback<com.cyrelor.base.net.models.Video>() {
            @Override
            public void onResponse(@NonNull Call<com.cyrelor.base.net.models.Video> call,
                                   @NonNull Response<com.cyrelor.base.net.models.Video> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    // An unsuccessful response or an empty body reaches onItemFailure, as a
                    // transport failure does.
                    onItemFailure(new IOException("failed to get video, status=" + response.code()));
                    return;
                }
                // A new thread keeps onLoadSuccess and its blocking picture download off the
                // Retrofit callback thread.
                new Thread(() -> onLoadSuccess(response.body())).start();
            }

            @Override
            public void onFailure(@NonNull Call<com.cyrelor.base.net.models.Video> call,
                                  @NonNull Throwable throwable) {
                onItemFailure(throwable);
            }
        });
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        // The cast holds because fetch passes only the Video body from the video endpoint into
        // onLoadSuccess. Unlike the other types, the whole object is handed to the factory, not
        // just the id.
        Video video = (Video) item;
        return NotificationScheduler.intentFactory.videoIntent(context, video);
    }

    @Override
    protected String getType() {
        // Reported to the event tracker with the posted notification. It matches the key create
        // uses for this class.
        return "video";
    }
}
