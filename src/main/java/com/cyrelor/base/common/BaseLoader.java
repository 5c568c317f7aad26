/*
 * Caches the last delivered result so that a restart reuses it, and clears the cache on reset so
 * the next start loads fresh.
 */
package com.cyrelor.base.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

/**
 * A Loader that loads once per start: onStartLoading delivers the last result, or calls doLoad
 * when there is none yet (or the content changed). By default doLoad calls fetchCollection, so a
 * subclass overrides the one that fits. Results handed to deliverResult from another thread are
 * passed on on the main thread.
 */
public abstract class BaseLoader<T> extends Loader<T> {

    /** Runs on the main thread. */
    protected Handler handler = new Handler(Looper.getMainLooper());

    private T result;

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // A cached result is shown immediately, even when a reload follows.
        if (result != null) {
            deliverResult(result);
        }
        // takeContentChanged also clears the flag, so one change triggers one reload.
        if (result == null || takeContentChanged()) {
            doLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        doLoad();
    }

    @Override
    public void deliverResult(final T data) {
        // A call from another thread is reposted, so the cache and the superclass are touched only
        // on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> deliverResult(data));
            return;
        }
        if (isReset()) {
            return;
        }
        // The result is kept even while the loader is stopped; onStartLoading hands it over on the
        // next start.
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        result = null;
    }

    /** Starts the load; its outcome goes to deliverResult. */
    protected void doLoad() {
        fetchCollection();
    }

    /** Starts the load of a collection, for loaders that do not override doLoad. */
    protected void fetchCollection() {
    }
}
