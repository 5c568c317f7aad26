package com.cyrelor.base.billing;

import android.content.Context;

import com.cyrelor.base.bundle.Bundle2;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.loaders.AbstractPageLoader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

/**
 * Reads a work's index.json from its BundleSource into a Bundle2. A failure is delivered as a
 * Bundle2 holding the error.
 */
public final class ScriptLoader extends AbstractPageLoader<Bundle2> {
    private final String workId;
    private final BundleSource source;

    public ScriptLoader(Context context, String workId, BundleSource source) {
        super(context);
        this.workId = workId;
        this.source = source;
    }

    @Override
    public Bundle2 loadInBackground() {
        try (InputStream in = source.openIndex(workId)) {
            return new Bundle2(workId, new ObjectMapper().readTree(in));
        } catch (Throwable e) {
            timber.log.Timber.e(e, "script load failed: workId=%s", workId);
            return new Bundle2(e);
        }
    }
}
