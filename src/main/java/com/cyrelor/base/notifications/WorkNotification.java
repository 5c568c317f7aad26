/*
 * Builds a notification for a work, preferring locally loaded content over the network. The
 * content load status is read once at construction. That status decides where the work and its
 * cover come from, and whether tapping opens the reader or the work page. When the content is
 * loaded, an extra back-stack entry of the series or work page is also added. shouldNotify adds
 * reading-progress rules on top of the scheduler's pending-id check, and both load and
 * onLoadSuccess use those rules before a notification posts.
 */
package com.cyrelor.base.notifications;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyrelor.base.bundle.BundleSource.LoadStatus;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.ReaderStore;

import java.io.IOException;
import java.io.InputStream;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * WorkNotification is an implementation of an ItemNotification for Works.
 */
public final class WorkNotification extends ItemNotification {
    /**
     * Captured once in the constructor. A status that changes later is not seen by fetch, the
     * intents or the cover choice.
     */
    final LoadStatus scriptState;

    public WorkNotification(Context context, String source, String workId, String message) {
        super(context, source, workId, message);

        scriptState = ContentManager.getInstance().getStatus(workId);
    }

    /**
     * True only when a stored read position exists and is marked complete. No position counts as
     * not complete.
     */
    private boolean isReadComplete() {
        ReaderStore readerStore = ReaderStore.getInstance(context);
        ReaderStore.ReadPosition readPosition = readerStore.getLastReadPage(itemId);
        return readPosition != null && readPosition.complete;
    }

    private boolean hasReadPosition() {
        ReaderStore readerStore = ReaderStore.getInstance(context);
        ReaderStore.ReadPosition readPosition = readerStore.getLastReadPage(itemId);
        return readPosition != null;
    }

    @Override
    protected Bitmap downloadBigImage(Item item) throws IOException {
        Bitmap bigImage = null;
        // A local cover is tried only for loaded content, which avoids a network download when the
        // image is on the device.
        if (scriptState != null && scriptState.isLoaded()) {
            try (InputStream cover = ContentManager.getInstance().openCoverImage(itemId)) {
                bigImage = BitmapFactory.decodeStream(cover);
            } catch (OutOfMemoryError e) {
                // Out of memory is logged and leaves bigImage null, so the network fallback below
                // still runs.
                timber.log.Timber.w("downloadBigImage: out of memory error, fallback to item");
            }
        }
        if (bigImage == null) {
            // Also reached when content is not loaded or the local stream decodes to null. The
            // superclass may then download by URL, or return null when no cover value is picked.
            bigImage = super.downloadBigImage(item);
        }
        return bigImage;
    }

    @Override
    protected void fetch(Context context) {
        // If this script is loaded use it and skip the api call.
        if (scriptState != null && scriptState.isLoaded()) {
            // A null work or an IOException from the local load falls through to the API call
            // below, so a broken local copy still gets a notification.
            try {
                final Work work = ContentManager.getInstance().loadWork(itemId);
                if (work != null) {
                    // Simulate an async load to match the Api.
                    new Thread() {
                        @Override
                        public void run() {
                            onLoadSuccess(work);
                        }
                    }.start();
                    return;
                }
            } catch (IOException e) {
                timber.log.Timber.w(e, "getItem: script provider load failed");
            }
        }

        ApiClientFactory.getApi(context).work(itemId).enqueue(new Callback<com.cyrelor.base.net.models.Work>() {
            @Override
            public void onResponse(@NonNull Call<com.cyrelor.base.net.models.Work> call, @NonNull Response<com.cyrelor.base.net.models.Work> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    onItemFailure(new IOException("failed to get work, status=" + response.code()));
                    return;
                }
                // The API result also goes to onLoadSuccess on its own thread, keeping the
                // blocking download off the callback thread.
                new Thread(() -> onLoadSuccess(response.body())).start();
            }

            @Override
            public void onFailure(@NonNull Call<com.cyrelor.base.net.models.Work> call, @NonNull Throwable throwable) {
                onItemFailure(throwable);
            }
        });
    }

    @Override
    @Nullable
    protected Intent getExtraIntent(Item item) {
        if (item == null) {
            return null;
        }
        Work work = (Work) item;
        // No extra intent is added when content is not loaded, so the stack is the work page
        // alone.
        if (scriptState != null && scriptState.isLoaded()) {
            // There is a series, add it as the back stack.
            String seriesId = null;
            if (work.series != null) {
                seriesId = work.series.id;
            }
            // A missing series or an empty series id puts the work page under the reader;
            // otherwise the series page goes there.
            if (seriesId == null || seriesId.isEmpty()) {
                return NotificationScheduler.intentFactory.workIntent(context, itemId);
            } else {
                return NotificationScheduler.intentFactory.seriesIntent(context, seriesId);
            }
        }
        return null;
    }

    @Override
    protected Intent getTargetIntent(Item item) {
        if (item == null) {
            return null;
        }
        Work work = (Work) item;
        // Loaded content opens straight into the reader, with the work's reading direction.
        // Otherwise the work page opens, where the content can be fetched.
        if (scriptState != null && scriptState.isLoaded()) {
            return NotificationScheduler.intentFactory.readerIntent(context, itemId, work.rightToLeft);
        } else {
            return NotificationScheduler.intentFactory.workIntent(context, itemId);
        }
    }

    @Override
    protected String getType() {
        return "work";
    }

    @Override
    protected boolean shouldNotify() {
        if (!super.shouldNotify()) {
            return false;
        }
        // Works already read to the end are not notified.
        return "finish".equals(source) && !isReadComplete() || !hasReadPosition();
    }
}
