/*
 * Serves bundle files from the app's packaged assets and decrypts them as they are opened. A
 * single lazily created instance reads its bundle directory name once from the app's settings.
 * findBundleDir checks that this directory is listed under a given path. getStatus reports
 * COMPLETE when the directory is found, and openFile and openIndex stream decrypted files from
 * inside it.
 */
package com.cyrelor.base.bundle;

import android.content.Context;
import android.content.res.AssetManager;

import com.cyrelor.base.Application;
import com.cyrelor.base.StringIds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetBundleSource implements BundleSource {

    private static AssetBundleSource instance = null;
    final private String dirName;

    private AssetBundleSource() {
        final Context context = Application.getAppContext();
        dirName = Application.useAlternateBundleDir()
            ? context.getString(StringIds.alternateBundleDir)
            : context.getString(StringIds.defaultBundleDir);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance, which fixes the
     * directory name used afterwards.
     */
    public static synchronized AssetBundleSource getInstance() {
        if (instance == null) {
            instance = new AssetBundleSource();
        }
        return instance;
    }

    private InputStream openAsset(final String relPath, final String name) throws IOException {
        final String path = findBundleDir(relPath);
        final AssetManager am = Application.getAppContext().getAssets();
        return am.open(path + File.separator + name);
    }

    public InputStream openShareImage(String relPath) throws IOException {
        final AssetManager am = Application.getAppContext().getAssets();
        // Reads directly under relPath rather than the bundle directory, and returns the raw
        // stream without decryption, unlike openFile.
        return am.open(relPath + File.separator + "share.jpg");

    }

    private String findBundleDir(String path) throws IOException {
        AssetManager am = Application.getAppContext().getAssets();
        String[] list = am.list(path);
        boolean found = false;
        for (String name : list) {
            if (name.equals(dirName)) found = true;
        }
        // Returns null when the directory is not listed, which getStatus turns into a null status.
        return found ? path + File.separator + dirName : null;
    }

    @Override
    public InputStream openIndex(String path) throws IOException {
        return openFile(path, "index.json");
    }

    @Override
    public LoadStatus getStatus(String path) {
        String p = null;
        try {
            p = findBundleDir(path);
        } catch (IOException e) {
            timber.log.Timber.e(e, "getStatus: failed");
        }
        return (p != null) ? LoadStatus.COMPLETE : null;
    }

    @Override
    public InputStream openFile(String relPath, String name) throws IOException {
        return StreamDecryptor.decrypt(openAsset(relPath, name));
    }
}
