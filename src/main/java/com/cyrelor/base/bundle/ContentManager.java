/*
 * Keeps downloaded works on disk in the files directory's "content" folder, one subfolder per work
 * id, and tracks in-progress downloads in a map of WorkDownloader entries keyed by work id. Reads
 * go first to a work's active downloader and fall back to its folder. openFile and openIndex pass
 * the bytes through StreamDecryptor, while the cover and work.json are read as stored.
 * startDownload adds entries, pruneDownloaders starts waiting ones, and the listener callbacks
 * remove entries when a download stops or finishes. The map is guarded by the instance lock.
 */
package com.cyrelor.base.bundle;

import android.content.Context;

import com.google.gson.Gson;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.storage.SubscriptionStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class ContentManager implements BundleSource
{
    private static ContentManager instance;

    /**
     * Holds one downloader per work id, started or waiting; entries are removed only by the
     * listener callbacks created in startDownload.
     */
    private final HashMap<String, WorkDownloader> downloaders = new HashMap<>();

    private ContentManager() { }

    /**
     * Treats unstarted entries as queued and the rest as running, then launches queued ones until
     * two are started. Example: five entries with three unstarted means two running, so available
     * is 0 and nothing launches; three entries with two unstarted leaves one slot, so one
     * launches. Queue order follows HashMap iteration, not the order downloads were requested.
     */
    private synchronized void pruneDownloaders() {
        int activeDownloads = downloaders.size();
        if (activeDownloads == 0) {
            return;
        }

        LinkedList<WorkDownloader> queuedDownloaders = new LinkedList<>();
        for (Map.Entry<String, WorkDownloader> entry : downloaders.entrySet())
        {
            WorkDownloader downloader = entry.getValue();
            if (!downloader.isStarted()) {
                queuedDownloaders.add(downloader);
            }
        }

        // at most two downloads run at the same time
        int available = 2 - (activeDownloads - queuedDownloaders.size());
        while (available > 0 && queuedDownloaders.size() > 0) {
            available--;
            queuedDownloaders.pop().launch();
        }
    }

    /**
     * Resolves files/content and creates it on first use; an IOException here means mkdirs failed,
     * and getWorkDirectory passes it on to its callers.
     */
    private File getContentDirectory() throws IOException {
        File directory = new File(Application.getAppContext().getFilesDir(), "content");
        if (!directory.exists()) {
            timber.log.Timber.i("getContentDirectory: creating=%s", directory);
            if (!directory.mkdirs()) {
                timber.log.Timber.e("getContentDirectory: failed to create=%s", directory);
                throw new IOException("failed to create content directory");
            }
        }

        return directory;
    }

    public static synchronized ContentManager getInstance()
    {
        if (instance == null) {
            instance = new ContentManager();
        }
        return instance;
    }

    /**
     * Same lookup as openFile but returns raw bytes without StreamDecryptor. The map is read under
     * the lock while getAsset runs outside it, so a slow read does not block other callers; if the
     * downloader cannot supply the asset, the finished folder is tried and FileInputStream throws
     * when the file is absent.
     */
    private InputStream openPlainAsset(String workId, String name) throws IOException {
        WorkDownloader downloader;
        synchronized (this) {
            downloader = downloaders.get(workId);
        }
        if (downloader != null) {
            try {
                return downloader.getAsset(name);
            } catch (IOException e) {
                timber.log.Timber.i(e, "getPlainAsset: have downloader, get from it failed");
            }
        }

        File workDir = getWorkDirectory(workId);
        File assetFile = new File(workDir, name);
        return new FileInputStream(assetFile);
    }

    private File getWorkDirectory(String workId) throws IOException {
        File contentDir = getContentDirectory();
        return new File(contentDir, workId);
    }

    /**
     * Parses work.json with Gson and returns null when the file cannot be opened or read. Closing
     * the reader also closes the wrapped stream; if opening fails, the reader is still null and
     * nothing is closed.
     */
    public static Work readWorkFile(File workFile) {
        InputStreamReader reader = null;
        try {
            FileInputStream stream = new FileInputStream(workFile);
            reader = new InputStreamReader(stream);

            Gson gson = new Gson();
            return gson.fromJson(reader, Work.class);
        } catch (IOException e) {
            timber.log.Timber.e(e, "failed to load work data");
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException er) {
                    /* ignored */
                }
            }
        }
    }

    /**
     * Called from the listener's moveToFinal. The old work folder is deleted first so the rename
     * does not meet a previous copy; if renameTo fails, an IOException is thrown and no completion
     * notification is sent.
     */
    private void completeDownload(String workId, String workUrl, final File downloadDirectory)
            throws IOException {
        timber.log.Timber.d("onDownloadComplete: workId=%s", workId);

        File workDirectory;
        workDirectory = getWorkDirectory(workId);
        FileUtils.deleteRecursively(workDirectory);

        if (!downloadDirectory.renameTo(workDirectory)) {
            throw new IOException("failed to rename downloadDirectory to workDirectory");
        }

        Context context = Application.getAppContext();
        NotificationScheduler scheduler = NotificationScheduler.getInstance();
        scheduler.notifyDownloadComplete(context, workId);
    }

    @Override
    public InputStream openIndex(String workId) throws IOException {
        return openFile(workId, "index.json");
    }

    /**
     * An active downloader's progress takes precedence over the disk; otherwise an existing work
     * folder means COMPLETE, and null means neither exists or the content folder could not be
     * created.
     */
    @Override
    public synchronized LoadStatus getStatus(String workId) {
        WorkDownloader downloader = downloaders.get(workId);
        if (downloader != null) {
            return downloader.progress;
        }

        try {
            File workDirectory = getWorkDirectory(workId);
            if (workDirectory.exists()) {
                return LoadStatus.COMPLETE;
            }
        } catch (IOException e) {
            timber.log.Timber.e(e, "getStatus: failed");
        }
        return null;
    }

    /**
     * Tries the active downloader, then the finished folder, and wraps both streams with
     * StreamDecryptor.decrypt; an IOException from the downloader is only logged so that the disk
     * copy can be tried.
     */
    @Override
    public InputStream openFile(String workId, String name) throws IOException
    {
        WorkDownloader downloader;
        synchronized (this) {
            downloader = downloaders.get(workId);
        }
        if (downloader != null)
        {
            try
            {
                return StreamDecryptor.decrypt(downloader.getAsset(name));
            }
            catch (IOException e)
            {
                timber.log.Timber.i(e, "getAsset: have downloader, get from it failed");
            }
        }

        File workDir = getWorkDirectory(workId);
        File contentFile = new File(workDir, name);
        return StreamDecryptor.decrypt(new FileInputStream(contentFile));
    }

    /**
     * Asks the downloader to cancel but leaves its map entry for the listener to remove; an
     * unknown id does nothing.
     */
    public synchronized void cancelDownload(String workId)
    {
        WorkDownloader downloader = downloaders.get(workId);
        if (downloader != null) {
            downloader.cancel();
        }
    }

    public void deleteWorks(Series series) {
        Iterable<Work> iterable = CollectionUtils.toIterable(series.works);
        for (Work work : iterable) {
            deleteWork(work.id);
        }
    }

    /**
     * Notification cancelling and event tracking run before the delete, so they happen even when
     * it fails. Returns false only when an IOException is raised; the subscription is removed only
     * when subscriptions are enabled and a store exists.
     */
    public boolean deleteWork(String workId) {
        Context context = Application.getAppContext();
        NotificationScheduler.getInstance().cancel(context, workId);

        EventTracker.getInstance().trackWorkDeleted(workId);

        try
        {
            File workDirectory = getWorkDirectory(workId);
            FileUtils.deleteRecursively(workDirectory);

            if (Application.appProperties.isSubscriptionEnabled())
            {
                // The cast requires Application.getAppContext() to return the Application instance
                // itself.
                SubscriptionStore store = ((Application) (context)).getSubscriptionStore();
                if (store != null) {
                    store.removeSubscription(workId);
                }
            }

            return true;
        } catch (IOException e) {
            timber.log.Timber.e("deleteWork: failed to delete workId=%s", workId);
        }
        return false;
    }

    /**
     * A request with the same URL as the current downloader returns its progress without
     * restarting it, while a different URL cancels the old downloader and replaces its entry. The
     * new downloader is stored and then pruned, so it launches at once if fewer than two are
     * started and otherwise waits.
     */
    public synchronized LoadStatus startDownload(final String workId, final String workUrl)
    {
        WorkDownloader downloader = downloaders.get(workId);
        if (downloader != null)
        {
            String oldUrl = downloader.workUrl;
            if (workUrl.equals(oldUrl))
            {
                return downloader.progress;
            }

            downloader.cancel();
        }

        File workDirectory = null;
        try {
            workDirectory = getWorkDirectory(workId);
        }
        catch (IOException e)
        {
            /* ignored */
        }

        downloader = new WorkDownloader(Application.getAppContext(), workId, workUrl, workDirectory, new WorkDownloader.WorkListener()
        {
            @Override
            public void onStopped() {
                // The entry is removed under the lock and pruning happens after it.
                // pruneDownloaders takes the same lock itself. A replaced downloader that stops
                // late leaves the entry of the downloader that replaced it.
                synchronized (ContentManager.this) {
                    WorkDownloader current = downloaders.get(workId);
                    if (current != null && current.listener == this) {
                        downloaders.remove(workId);
                    }
                }
                pruneDownloaders();
            }

            // Moves the finished download into place, drops the map entry, and prunes so a waiting
            // download can start; it then returns the final folder.
            @Override
            public File moveToFinal(final File workDirectory) throws IOException
            {
                timber.log.Timber.i("onComplete: workId=%s", workId);

                completeDownload(workId, workUrl, workDirectory);
                synchronized (ContentManager.this) {
                    downloaders.remove(workId);
                }

                pruneDownloaders();

                return getWorkDirectory(workId);
            }
        });
        // Replacing the entry here is what makes a cancelled predecessor's late onStopped find a
        // different listener and leave this entry alone.
        downloaders.put(workId, downloader);
        pruneDownloaders();

        // Reached only for new or replaced downloads, because the same-URL early return skips it.
        ReaderStore.getInstance(Application.getAppContext()).markWorkOpened(workId);

        return downloader.progress;
    }

    /**
     * Looks only on disk, ignoring active downloaders, and returns null when the file is missing
     * or the content folder fails.
     */
    public File getAssetFile(String workId, String name) {
        try {
            File workDirectory = getWorkDirectory(workId);
            File assetFile = new File(workDirectory, name);
            if (assetFile.exists()) {
                return assetFile;
            }
        }
        catch (IOException e)
        {
            timber.log.Timber.e(e, "getAssetUri: failed");
        }
        return null;
    }

    /**
     * The cover goes through openPlainAsset, so it is not decrypted and can come from an active
     * download.
     */
    public InputStream openCoverImage(String workId) throws IOException {
        return openPlainAsset(workId, "cover_landscape.jpg");
    }

    /**
     * Unlike readWorkFile, I/O failures propagate here; reading through openPlainAsset lets
     * metadata come from an active download before the work folder exists.
     */
    public Work loadWork(String workId) throws IOException {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(openPlainAsset(workId, "work.json"));

            Gson gson = new Gson();
            return gson.fromJson(reader, Work.class);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException er) {
                    /* ignored */
                }
            }
        }
    }

    /**
     * Scans subfolders whose names start with "w-" and skips any whose work.json fails to load,
     * then adds works of active downloads whose progress reports loaded. Returns null if the
     * content folder cannot be created.
     */
    public LinkedList<Work> getDownloadedWorks() {
        LinkedList<Work> works = new LinkedList<>();

        try {
            File contentDir = getContentDirectory();

            File[] files = contentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith("w-") && file.isDirectory()) {
                        File workJson = new File(file, "work.json");
                        Work work = readWorkFile(workJson);
                        if (work != null) {
                            works.add(work);
                        }
                    }
                }
            }

            synchronized (this) {
                for (Map.Entry<String, WorkDownloader> entry : downloaders.entrySet()) {
                    WorkDownloader downloader = entry.getValue();
                    if (downloader.progress.isLoaded()) {
                        works.add(downloader.work);
                    }
                }
            }

            return works;
        } catch (IOException e) {
            timber.log.Timber.e(e, "getWorksOnDevice: failed");
            return null;
        }
    }
    /**
     * Runs the same scan but keeps disk works only when their subscriptions are non-empty; works
     * from active downloads are added on loaded progress alone. On a content-folder failure it
     * returns the list built so far instead of null.
     */
    public LinkedList<Work> getSubscribedItems() {
        LinkedList<Work> items = new LinkedList<>();

        try {
            File contentDir = getContentDirectory();

            File[] files = contentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().startsWith("w-") && file.isDirectory()) {
                        File workJson = new File(file, "work.json");
                        Work work = readWorkFile(workJson);
                        if ((work != null) && (!work.subscriptions.isEmpty())) {
                            items.add(work);
                        }
                    }
                }
            }

            synchronized (this) {
                for (Map.Entry<String, WorkDownloader> entry : downloaders.entrySet()) {
                    WorkDownloader downloader = entry.getValue();
                    if (downloader.progress.isLoaded()) {
                        items.add(downloader.work);
                    }
                }
            }

            return items;
        } catch (IOException e) {
            timber.log.Timber.e(e, "getWorksOnDevice: failed");
            return items;
        }
    }
}
