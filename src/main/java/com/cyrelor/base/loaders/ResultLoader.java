/*
 * Keeps the latest posted result and a flag that records whether the connection was opened.
 * onStartLoading redelivers the kept result and opens the connection at most once, until
 * onLoadFailed or a reset clears the flag. postResult routes through the main-thread handler, so
 * result and delivery are touched on one thread whatever thread the callback came from.
 */
package com.cyrelor.base.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

/**
 * A Loader whose work is driven by callbacks (a store connection, server replies). The first start
 * calls onStartConnection; results come back through postResult, which may be called from any
 * thread and more than once. The latest result is kept and delivered again on a restart. A reset
 * calls onRelease.
 */
public abstract class ResultLoader<T> extends Loader<T> {

    /** Runs on the main thread; results are delivered through it. */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    private T result;
    private boolean connectionStarted;

    public ResultLoader(Context context) {
        super(context);
    }

    /** The application context (a Loader keeps no other). */
    public Context getAppContext() {
        return getContext();
    }

    /** Keeps the result and delivers it on the main thread while the loader is started. */
    protected void postResult(final T data) {
        handler.post(() -> {
            // A result that arrives after a reset is dropped, so a released loader neither keeps
            // nor delivers it.
            if (isReset()) {
                return;
            }
            result = data;
            if (isStarted()) {
                deliverResult(data);
            }
        });
    }

    /** The load failed: the next start opens the connection again. */
    protected void onLoadFailed() {
        // Only clears the flag and does not retry. The next onStartLoading calls onStartConnection
        // again.
        connectionStarted = false;
    }

    @Override
    protected void onStartLoading() {
        // The kept result is delivered before the connection check, so a restarted loader shows
        // its data at once.
        if (result != null) {
            deliverResult(result);
        }
        if (!connectionStarted) {
            connectionStarted = true;
            onStartConnection();
        }
    }

    @Override
    protected void onReset() {
        // connectionStarted is cleared along with the result, so the first start after a reset
        // opens a new connection.
        onRelease();
        result = null;
        connectionStarted = false;
    }

    /** Starts the work whose outcome is posted with postResult. */
    protected abstract void onStartConnection();

    /** Frees what onStartConnection took; called when the loader is reset. */
    protected void onRelease() {
    }
}
