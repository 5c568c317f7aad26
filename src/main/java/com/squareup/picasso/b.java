/*
 * A Picasso RequestHandler that serves images packaged in the app's assets. It accepts file URIs
 * whose first path segment is android_asset, strips that prefix to get the asset path, and opens
 * the asset through the AssetManager. The result is an okio Source reported as loaded from disk.
 * The AssetManager is fetched from the context on the first load, under a lock.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class b extends RequestHandler {
    // length of the "file:///android_asset/" prefix
    private static final int ASSET_PREFIX_LENGTH = 22;

    private final Context context;
    private final Object lock = new Object();
    private AssetManager assetManager;

    b(Context context) {
        this.context = context;
    }

    static String getFilePath(Request data) {
        return data.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        return ("file".equals(uri.getScheme()) &&
                !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        if (assetManager == null) {
            synchronized (lock) {
                if (assetManager == null) {
                    assetManager = context.getAssets();
                }
            }
        }
        okio.Source source = okio.Okio.source(assetManager.open(getFilePath(data)));
        return new Result(source, Picasso.LoadedFrom.DISK);
    }
}
