package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class b extends RequestHandler {
    // length of the "file:///android_asset/" prefix
    private static final int d = 22;

    private final Context a;
    private final Object b = new Object();
    private AssetManager c;

    b(Context context) {
        a = context;
    }

    static String getFilePath(Request data) {
        return data.uri.toString().substring(d);
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        // Matches only file URIs whose first path segment is android_asset. The isEmpty check
        // keeps get(0) from throwing on an empty path.
        return ("file".equals(uri.getScheme()) &&
                !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        // The AssetManager is fetched lazily on the first request and reused for later ones.
        if (c == null) {
            synchronized (b) {
                if (c == null) {
                    c = a.getAssets();
                }
            }
        }
        okio.Source source = okio.Okio.source(c.open(getFilePath(data)));
        return new Result(source, Picasso.LoadedFrom.DISK);
    }
}
