/*
 * Caches the last delivered result, so onStartLoading starts a new background load only when
 * nothing is cached or a content change was flagged. busy covers the time from forceLoad until
 * delivery or cancellation. A reset clears both the cached result and busy.
 */
package com.cyrelor.base.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A Loader that runs loadInBackground off the main thread and delivers its result on the main
 * thread. A finished result is kept, so a restart loads again only after a content change.
 */
public abstract class AbstractPageLoader<T> extends AsyncTaskLoader<T> {

    private T result;
    private volatile boolean busy;

    public AbstractPageLoader(Context context) {
        super(context);
    }

    public Context getAppContext() {
        return getContext();
    }

    /**
     * True while a load is queued or running.
     */
    public boolean isBusy() {
        return busy;
    }

    @Override
    protected void onStartLoading() {
        // takeContentChanged also clears the flag, so one content change causes exactly one
        // reload.
        if (result == null || takeContentChanged()) {
            busy = true;
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(T data) {
        busy = false;
        result = data;
        // The result is kept even while the loader is stopped, so the next start delivers it
        // without loading again.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onCanceled(T data) {
        busy = false;
    }

    @Override
    protected void onReset() {
        onStopLoading();
        busy = false;
        result = null;
    }
}
