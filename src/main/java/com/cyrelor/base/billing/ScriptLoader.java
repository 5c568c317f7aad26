/*
 * Reads and parses a work's index in the background and wraps it in a BundleScript. The work id
 * doubles as the bundle path that the pages are later read from.
 */
package com.cyrelor.base.billing;

import android.content.Context;

import com.cyrelor.base.bundle.BundleScript;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.loaders.AbstractPageLoader;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

/**
 * Reads a work's index.json from its BundleSource into a BundleScript. A failure is delivered as a
 * BundleScript holding the error.
 */
public final class ScriptLoader extends AbstractPageLoader<BundleScript> {
    private final String workId;
    private final BundleSource source;

    public ScriptLoader(Context context, String workId, BundleSource source) {
        super(context);
        this.workId = workId;
        this.source = source;
    }

    @Override
    public BundleScript loadInBackground() {
        try (InputStream in = source.openIndex(workId)) {
            return new BundleScript(workId, new ObjectMapper().readTree(in));
        } catch (Throwable e) {
            timber.log.Timber.e(e, "script load failed: workId=%s", workId);
            return new BundleScript(e);
        }
    }
}
