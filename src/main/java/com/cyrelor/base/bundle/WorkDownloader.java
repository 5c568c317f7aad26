package com.cyrelor.base.bundle;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrelor.base.Application;
import com.cyrelor.base.bundle.BundleSource.LoadStatus;
import com.cyrelor.base.core.util.ClosestSizeFinder;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.SubscriptionItem;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.SubscriptionStore;

import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Downloads one work into a private cache directory: the work file, then the encrypted index, then
 * every page script, then every asset the pages name. Progress and per-page readiness are reported
 * through LoadStatus. When all downloads finish, the host moves the files to their final place.
 */
public final class WorkDownloader {

    private static final int MAX_DOWNLOAD_TASKS = 4;

    /**
     * The phase weights add up to 1.0. WORK_PROGRESS_MAX is counted twice (once for STARTED and
     * once for WORK): 0.025 + 0.025 + 0.1 + 0.15 + 0.7 = 1.0.
     */
    private static final double WORK_PROGRESS_MAX = 0.025;
    private static final double SCRIPT_PROGRESS_MAX = 0.1;
    private static final double PAGES_PROGRESS_MAX = 0.15;
    private static final double ASSETS_PROGRESS_MAX = 0.7;

    /**
     * listener interface for notifying host about work delivery events
     */
    public interface WorkListener {
        /**
         * allows host to move local files in working directory
         *
         * @param workingDir working cache directory used during download
         * @return final destination directory for the work files
         */
        File moveToFinal(File workingDir) throws IOException;

        /**
         * callback for when delivery of work has ended
         */
        void onStopped();
    }

    /**
     * android context
     */
    private final Context context;

    /**
     * id of the work being downloaded
     */
    final String workId;

    /**
     * url for work index script
     */
    public final String workUrl;

    public final String baseUrl;

    /**
     * reference to host callback handler
     */
    final WorkListener listener;

    /**
     * pojo representing the downloaded work file
     */
    public Work work = null;

    /**
     * progress, and its flags
     */
    public final LoadStatus progress;
    private boolean started = false;
    /**
     * Once set, cancelled is never cleared, so a cancelled or failed downloader cannot be reused.
     */
    private volatile boolean cancelled = false;

    /**
     * threading
     */
    private final AtomicInteger pendingCount;
    private Thread thread;
    private final LinkedBlockingQueue<Runnable> taskQueue;
    private final ThreadPoolExecutor executor;

    /**
     * working directory, used during download
     */
    private final File workingDirectory;
    private final File assetDirectory;

    /**
     * final directory that was committed by host, and so is ultimately where work files live
     */
    private File finalDirectory;

    /**
     * http to download files from
     */
    private OkHttpClient httpClient;

    /**
     * work elements
     */
    private String firstPage;
    /**
     * Keyed by the page id from the index. The map is filled before any task is queued; after
     * that, workers only change the sets inside each entry.
     */
    private final HashMap<String, PageEntry> pages;

    /**
     * stats to figure out progress
     */
    private int totalAssets;

    private static final class PageEntry {
        String pageId;
        String pageName;
        String nextPage = null;
        String src = null;
        /**
         * These are concurrent sets because worker threads remove finished paths while
         * updateProgress iterates them. A set keeps each path once and iterates it in sorted
         * order.
         */
        final ConcurrentSkipListSet<String> previewImages = new ConcurrentSkipListSet<>();
        final ConcurrentSkipListSet<String> elements = new ConcurrentSkipListSet<>();
    }

    public WorkDownloader(
            final Context context,
            final String workId,
            final String workUrl,
            final File assetDirectory,
            final WorkListener listener)
    {
        this.context = context.getApplicationContext();
        this.workId = workId;
        this.workUrl = workUrl;
        // Keeps everything up to and including the last '/'. For example, "a/b/index.json" becomes
        // "a/b/". A URL with no '/' gives an empty baseUrl.
        this.baseUrl = workUrl.substring(0, workUrl.lastIndexOf('/') + 1);  // trim filename from URL
        this.listener = listener;
        progress = new LoadStatus(0, false);
        // A random UUID name keeps two downloads of the same work from sharing files.
        workingDirectory = new File(context.getCacheDir(), UUID.randomUUID().toString());
        this.assetDirectory = assetDirectory;
        finalDirectory = null;
        // start() runs on this thread. A Thread can be started only once, so launch() must be
        // called at most once.
        thread = new Thread(this::start);
        thread.setName(String.format(Locale.US, "manager-%s", workId));
        pendingCount = new AtomicInteger(0);
        taskQueue = new LinkedBlockingQueue<>();
        // Tasks are put straight into taskQueue, not passed to execute(), so nothing runs until
        // prestartAllCoreThreads(). Core threads ignore the one-second keep-alive and live until
        // shutdown().
        executor = new ThreadPoolExecutor(MAX_DOWNLOAD_TASKS, MAX_DOWNLOAD_TASKS, 1, TimeUnit.SECONDS, taskQueue);
        ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        executor.setThreadFactory(r -> {
            Thread t = defaultFactory.newThread(r);
            // The suffix is a random number from 0 to 999, so worker names are not guaranteed to
            // be unique.
            t.setName(String.format(Locale.US, "worker-%s-%04d", workId, (int) (Math.random() * 1000.0)));
            return t;
        });
        firstPage = null;
        pages = new HashMap<>();
        EventTracker.getInstance().trackWorkDownloadQueued(workId);
    }

    /**
     * Called twice per page: once with the entry from the index and once with the page's own
     * script. The scalar fields are overwritten, and the asset sets accumulate.
     */
    private void parsePage(PageEntry page, JsonNode node) throws IOException {
        page.pageId = node.path("id").asText();
        page.pageName = node.path("name").asText();
        page.nextPage = node.hasNonNull("next") ? node.path("next").asText() : null;
        page.src = node.hasNonNull("src") ? node.path("src").asText() : null;
        for (JsonNode previewImage : node.path("previewImages")) {
            page.previewImages.add(previewImage.path("src").asText());
        }
        for (JsonNode element : node.path("elements")) {
            collectAssets(page.elements, element);
        }
    }

    private void collectAssets(ConcurrentSkipListSet<String> pageElements, JsonNode element) throws IOException {
        String src = null;
        final String alphaMask;
        final String src2x;
        String alphaMask2x = null;
        if (element.hasNonNull("src")) {
            JsonNode srcNode = element.path("src");
            // skybox cubes have dict for src, all other elements have string value
            if (!srcNode.isObject()) {
                src = srcNode.asText();
            } else {
                // For a skybox, src stays null, so only its six faces are collected, with no plain
                // or @2x image.
                collectSkyboxFaces(pageElements, srcNode);
            }
        }
        if (element.hasNonNull("alphaMask")) {
            alphaMask = element.path("alphaMask").asText();
        } else {
            alphaMask = null;
        }
        if (element.hasNonNull("src2x")) {
            src2x = element.path("src2x").asText();
        } else {
            src2x = null;
        }
        if (element.hasNonNull("alphaMask2x")) {
            alphaMask2x = element.path("alphaMask2x").asText();
        }

        // recursively process children and add elements in bottom-to-top order
        if (element.hasNonNull("children")) {
            for (JsonNode child : element.path("children")) {
                collectAssets(pageElements, child);
            }
        }

        // prefer the @2x version over standard srcs
        if (src2x != null) {
            // When src2x is present, the plain src and alphaMask are never downloaded. alphaMask2x
            // is only taken together with src2x.
            pageElements.add(src2x);
            if (alphaMask2x != null) {
                pageElements.add(alphaMask2x);
            }
        } else if (src != null) {
            pageElements.add(src);
            if (alphaMask != null) {
                pageElements.add(alphaMask);
            }
        }

        // handle animated spritesheets
        if (element.hasNonNull("sprite")) {
            collectSpriteFrames(pageElements, element);
        }
    }

    private void collectSkyboxFaces(ConcurrentSkipListSet<String> pageElements, JsonNode srcNode) {
        // Only these six face keys are read; any other key in the dict is ignored.
        final String[] facesArray = {"up", "left", "front", "right", "back", "down"};
        for (String face : facesArray) {
            if (srcNode.hasNonNull(face)) {
                pageElements.add(srcNode.path(face).asText());
            }
        }
    }

    private void parsePages(JsonNode index) throws IOException {
        updateProgress(LoadStatus.LoadPhase.SCRIPT);
        firstPage = index.path("firstPage").asText();
        Iterator<Map.Entry<String, JsonNode>> pagesNode = index.path("pages").fields();
        while (pagesNode.hasNext()) {
            Map.Entry<String, JsonNode> pageEntry = pagesNode.next();
            String pageId = pageEntry.getKey();
            JsonNode read = pageEntry.getValue();
            PageEntry pageRead = new PageEntry();
            // The entry is stored before parsing, so a parse failure still leaves a partly filled
            // entry in the map.
            pages.put(pageId, pageRead);
            parsePage(pageRead, read);
        }
        // Flags are registered only after every page id is known.
        progress.registerFlags(pages.keySet());
    }

    private void collectSpriteFrames(ConcurrentSkipListSet<String> pageElements, JsonNode node) {
        JsonNode sprite = node.get("sprite");
        if (sprite.hasNonNull("frames")) {
            // "frames" must be a JSON array; the cast rejects any other node type.
            final ArrayNode frames = (ArrayNode) sprite.get("frames");
            for (JsonNode f : frames) {
                if (f.hasNonNull("src")) {
                    pageElements.add(f.get("src").asText());
                }
            }
        }
    }

    /**
     * Writes work.json, cover.jpg, cover_landscape.jpg and share.jpg into the working directory.
     * Every file after work.json is optional.
     */
    private void downloadWorkFiles(ResponseBody workRaw) throws IOException {

        // work file
        File tmpWorkFile = new File(workingDirectory, "work.json");
        try {
            InputStream workStream = workRaw.byteStream();
            SubscriptionStore subscriptionStore
                    = (((Application) context.getApplicationContext())).getSubscriptionStore();
            // In this case the work stream is parsed into an Item and written back out with Gson,
            // so work.json holds the Gson form rather than the bytes received.
            if (Application.appProperties.isIasWorkflow() && subscriptionStore.hasActiveSubscription()) {
                // Expand subscriptions list
                Item parsed = CollectionUtils.parseItem(workStream);
                if (parsed != null && parsed.paid) {
                    SubscriptionItem unlockedSubscription =
                            new SubscriptionItem(
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "");
                    parsed.subscriptions.add(unlockedSubscription);
                }
                Gson gson = new GsonBuilder().create();
                workStream = new ByteArrayInputStream(gson.toJson(parsed).getBytes(StandardCharsets.UTF_8));
            }
            writeStreamToFile(workStream, tmpWorkFile);
        } catch (Exception e) {
            throw new IOException("failed to get work data", e);
        }
        work = ContentManager.readWorkFile(tmpWorkFile);

        // check if invalid, then bail
        if (work == null) {
            throw new IOException("failed to load/parse workFile");
        }

        // download the cover
        Map<String, String> covers = work.cover;
        if (covers != null) {
            // regular cover
            String coverUrl = ClosestSizeFinder
                    .pickClosestValue(covers, 0.75, 2048);
            if (coverUrl != null) {
                InputStream in = null;
                try {
                    Request.Builder builder = new Request.Builder().url(coverUrl);
                    in = httpClient.newCall(builder.build()).execute().body().byteStream();
                    File tmpCoverFile = new File(workingDirectory, "cover.jpg");
                    writeStreamToFile(in, tmpCoverFile);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
            // landscape cover
            coverUrl = ClosestSizeFinder
                    .pickClosestValue(work.cover, (16.0/9.0), 2048);
            if (coverUrl != null) {
                InputStream in = null;
                try {
                    Request.Builder builder = new Request.Builder().url(coverUrl);
                    in = httpClient.newCall(builder.build()).execute().body().byteStream();
                    File tmpLandscapeCoverFile = new File(workingDirectory, "cover_landscape.jpg");
                    writeStreamToFile(in, tmpLandscapeCoverFile);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }

        // Download a square preview image if available
        List<Map<String, String>> previewImages = work.previewImages;
        if (previewImages != null && previewImages.size() > 0) {
            // Pick a big one
            String previewUrl = work.previewImages.get(0).get("480x480");
            if (previewUrl != null) {
                InputStream in = null;
                try {
                    Request.Builder builder = new Request.Builder().url(previewUrl);
                    in = httpClient.newCall(builder.build()).execute().body().byteStream();
                    File tmpPreviewFile = new File(workingDirectory, "share.jpg");
                    writeStreamToFile(in, tmpPreviewFile);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        }
    }

    /**
     * Copies the stream into a file that must not exist yet.
     */
    private void writeStreamToFile(InputStream in, File file)
            throws IOException {
        // After cancellation this returns without writing, leaving no file. It checks only on
        // entry, so a copy already running goes on to the end.
        if (cancelled) {
            return;
        }
        // createNewFile fails when the file exists. Each destination path can therefore be written
        // once per working directory, which is why asset paths are de-duplicated before queuing.
        boolean newFile = file.createNewFile();
        if (!newFile) {
            throw new IOException("failed to create destination file");
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A fixed 32 KiB buffer keeps memory use the same whatever the file size.
            byte[] buf = new byte[32768];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
        } catch (OutOfMemoryError e) {
            Timber.e(e, "writeStreamToFile: out of memory. handling, but probably going south");
            throw new IOException("failed to write data to destination file");
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Opens the body of a successful reply. An error status fails the request instead of giving
     * its body as the file.
     */
    private InputStream openBody(Request request) throws IOException {
        okhttp3.Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("request failed, status=" + response.code() + ", url=" + request.url());
        }
        return response.body().byteStream();
    }

    private void stopWork(boolean withAbort) {
        cancelled = true;
        if (taskQueue != null) {
            // Drops tasks that have not started yet; tasks already running are not interrupted.
            taskQueue.clear();
        }
        if (withAbort) {
            abort();
        }
    }

    /**
     * shutdown() lets running tasks finish but accepts no new ones. After onComplete, the working
     * directory may already have been moved by the host.
     */
    private void cleanup() {
        // stop the executor
        executor.shutdown();

        // dump the thread reference
        thread = null;

        // clear the queue
        taskQueue.clear();

        // clean-up working directory
        try {
            FileUtils.deleteRecursively(workingDirectory);
        } catch (IOException err) {
            Timber.e("cleanup: failed, workingDirectory=%s", workingDirectory);
        }
    }

    /**
     * Returns how many pages are still pending, or -1 on failure (onError has then already run).
     */
    private int downloadPage(PageEntry page) {
        File dst;
        InputStream in = null;
        try {
            dst = resolveInside(workingDirectory, page.src);
            // check if page already exists in the asset directory
            File asset = resolveInside(assetDirectory, page.src);
            if (asset.exists()) {
                in = new FileInputStream(asset);
            } else {
                Request.Builder builder = new Request.Builder().url(baseUrl + page.src);
                in = openBody(builder.build());
            }
            // The file on disk keeps the bytes as received; they are decrypted only when read
            // below.
            writeStreamToFile(in, dst);
        } catch (IOException error) {
            onError(error);
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // don't care
                }
            }
        }

        // check if cancelled and stop, otherwise parse downloaded page
        if (cancelled) {
            return -1;
        }

        // decode
        try {
            FileInputStream is = new FileInputStream(dst);
            // keep the file stream so it gets closed if decrypting fails
            in = is;
            in = StreamDecryptor.decrypt(is);

            // parse page script
            ObjectMapper mapper = new ObjectMapper();
            JsonNode pageJson = mapper.readTree(in);

            // populate page element map
            parsePage(page, pageJson);

        } catch (IOException error) {
            onError(error);
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // don't care
                }
            }
        }

        // decrement total page count
        return pendingCount.decrementAndGet();
    }

    /**
     * Invoked once, by whichever caller sees the pending count reach zero.
     */
    private interface NextCallback {
        void next();
    }

    /**
     * Builds a de-duplicated download order: first the preview images of all pages, then the
     * elements of pages in reading order, then pages outside the chain.
     */
    private void queueAssets(final NextCallback onNext) throws IOException {

        HashSet<String> visitedPages = new HashSet<>();
        HashSet<String> queuedAssets = new HashSet<>();
        LinkedList<String> assetList = new LinkedList<>();

        // 1. queue preview images
        for (PageEntry page : pages.values()) {
            for (String asset : page.previewImages) {
                if (!queuedAssets.contains(asset)) {
                    queuedAssets.add(asset);
                    assetList.add(asset);
                }
            }
        }

        // 2. queue elements of pages in the page chain
        String nextPage = firstPage;
        // Follows nextPage from firstPage, so assets are queued in reading order.
        while (nextPage != null) {
            visitedPages.add(nextPage);
            PageEntry page = pages.get(nextPage);
            for (String asset : page.elements) {
                if (!queuedAssets.contains(asset)) {
                    queuedAssets.add(asset);
                    assetList.add(asset);
                }
            }
            nextPage = page.nextPage;
        }

        // 3. queue elements of pages that didn't appear in the page chain
        for (Map.Entry<String, PageEntry> pageEntry : pages.entrySet()) {
            if (pageEntry == null) {
                continue;
            }
            if (!visitedPages.contains(pageEntry.getKey())) {
                for (String asset : pageEntry.getValue().elements) {
                    if (!queuedAssets.contains(asset)) {
                        queuedAssets.add(asset);
                        assetList.add(asset);
                    }
                }
            }
        }

        if (cancelled) {
            return;
        }

        // store how many assets there are (for computing progress)
        totalAssets = assetList.size();
        // The pending count equals the number of unique assets. An asset shared by several pages
        // is counted and downloaded once.
        pendingCount.set(totalAssets);
        // With no assets no task runs, so the next step runs here.
        if (totalAssets == 0) {
            onNext.next();
            return;
        }
        updateProgress(LoadStatus.LoadPhase.ASSETS);

        // then queue tasks for download
        for (final String asset : assetList) {
            taskQueue.add(() -> processAsset(asset, onNext));
        }

        if (cancelled) {
            taskQueue.clear();
            return;
        }

        // begin download
        executor.prestartAllCoreThreads();
    }

    private void queuePages(final NextCallback onNext) throws IOException {

        // Counts every page, including pages with no src, which are decremented inline below.
        pendingCount.set(pages.size());
        updateProgress(LoadStatus.LoadPhase.PAGES);
        for (final PageEntry pageInfo : pages.values()) {

            if (cancelled) {
                return;
            }

            // pages without a src have nothing to download
            if (pageInfo.src == null) {
                // If no page has a src, onNext runs right here, synchronously, before any task is
                // queued.
                if (pendingCount.decrementAndGet() == 0) {
                    onNext.next();
                } else if (!cancelled) {
                    updateProgress(LoadStatus.LoadPhase.PAGES);
                }
                continue;
            }

            // queue page for download
            taskQueue.add(() -> processPage(pageInfo, onNext));
        }

        if (cancelled) {
            taskQueue.clear();
            return;
        }

        // begin download
        executor.prestartAllCoreThreads();
    }

    private JsonNode downloadIndex() throws IOException {

        File tmp = new File(workingDirectory, "index.json");
        InputStream in = null;
        try {
            Request.Builder indexRequestBuilder = new Request.Builder().url(workUrl);
            in = httpClient.newCall(indexRequestBuilder.build()).execute().body().byteStream();
            writeStreamToFile(in, tmp);

        } finally {
            // close out streams
            if (in != null) {
                in.close();
            }
        }

        // decrypt
        in = StreamDecryptor.decrypt(new FileInputStream(tmp));
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(in);
    }

    /**
     * A result of -1 means onError already set cancelled, so neither branch runs.
     */
    private void processAsset(String asset, NextCallback onNext) {
        int pending = downloadAsset(asset);
        if (pending == 0) {
            onNext.next();
        } else if (!cancelled){
            updateProgress(LoadStatus.LoadPhase.ASSETS);
        }
    }

    private void processPage(PageEntry pageInfo, NextCallback onNext) {
        int pending = downloadPage(pageInfo);
        if (pending == 0) {
            onNext.next();
        } else if (!cancelled) {
            updateProgress(LoadStatus.LoadPhase.PAGES);
        }
    }

    /**
     * The order matters: notify the host first, then publish CANCELED, then delete the working
     * directory.
     */
    private void abort() {
        if (listener != null) {
            listener.onStopped();
        }

        // announce to all progress observers that download was cancelled
        updateProgress(LoadStatus.LoadPhase.CANCELED);

        // clean up all dirs and stop all downloads
        cleanup();
    }

    /**
     * Synchronized with getAsset, so a reader never sees finalDirectory half-set while the files
     * are being moved.
     */
    private synchronized void onComplete() {

        if (cancelled) return;

        if (listener != null) {
            try {
                // call back to driver to move files from working dir, then announce
                File orig = workingDirectory;
                // The host may move or rename the working directory. From here on, getAsset falls
                // back to finalDirectory.
                finalDirectory = listener.moveToFinal(workingDirectory);
                Timber.d("moved from orig="+orig+", to="+finalDirectory);
                listener.onStopped();
            } catch (IOException error) {
                Timber.e(error, "onComplete: listener error");
                onError(error);
                return;
            }
        }

        // announce
        updateProgress(LoadStatus.LoadPhase.COMPLETE);

        // clean up
        cleanup();

        // track work downloads success event
        EventTracker.getInstance().trackWorkDownloadCompleted(workId);
    }

    /**
     * A failure stops the download without the CANCELED phase. It is reported through
     * progress.fail instead, once: a download already stopped or cancelled reports nothing more.
     */
    private synchronized void onError(Throwable error) {
        Timber.e(error, "onError:");
        if (cancelled) {
            return;
        }

        stopWork(false);

        // silent callback to host
        if (listener != null) {
            listener.onStopped();
        }

        // fail the progress
        progress.fail(error);
        progress.notifyObservers();

        // clean up
        cleanup();

        // track work downloads failed event
        EventTracker.getInstance().trackWorkDownloadFailed(workId,error);
    }

    /**
     * Progress cascades through a fall-through switch: each phase adds its share and falls into
     * the earlier phases. STARTED gives 0.025, WORK gives 0.05, and SCRIPT gives 0.15.
     */
    protected void updateProgress(LoadStatus.LoadPhase newPhase) {
        progress.setPhase(newPhase);

        // calculate cascading progress
        float progressValue = 1.0F;
        float phaseProgress = 0.0F;
        switch (newPhase) {
            case ASSETS:
                // Example: 100 assets with 40 pending give 0.6 × 0.7 = 0.42. Adding 0.15 + 0.1 +
                // 0.025 + 0.025 gives 0.72.
                phaseProgress = (float) (phaseProgress + (float) (totalAssets - pendingCount.get()) / totalAssets * ASSETS_PROGRESS_MAX);
            case PAGES:
                int totalPageCount = pages.size();
                float pagesProgress = 1.0F;
                if (newPhase == LoadStatus.LoadPhase.PAGES && totalPageCount > 0) {
                    // Example: 4 pages with 1 pending give 0.75 × 0.15 = 0.1125, for a total of
                    // 0.2625. In the ASSETS phase, pagesProgress stays 1.0.
                    pagesProgress = (float) (totalPageCount - pendingCount.get()) / totalPageCount;
                }
                phaseProgress = (float) (phaseProgress + pagesProgress * PAGES_PROGRESS_MAX);
            case SCRIPT:
                phaseProgress = (float) (phaseProgress + SCRIPT_PROGRESS_MAX);
            case WORK:
                phaseProgress = (float) (phaseProgress + WORK_PROGRESS_MAX);
            case STARTED:
                progressValue = (float) (phaseProgress + WORK_PROGRESS_MAX);
                break;
            case COMPLETE:
                progress.setLoaded(true);
                break;
            default:
                // CANCELED and any other phase yield 0, which the clamp below turns back into the
                // last value reported.
                progressValue = 0.0F;
                break;
        }

        // avoid progress being reset because pendingCount changes
        if (progressValue < progress.getProgress()) {
            progressValue = progress.getProgress();
        }

        // update progress; suppress loaded if cancelled, otherwise react
        progress.setProgress(progressValue);
        if (cancelled) {
            // A cancelled download is never reported as loaded, even on COMPLETE.
            progress.setLoaded(false);
        } else {

            // check if readiness flipped, and if so announce
            if (newPhase == LoadStatus.LoadPhase.ASSETS) {

                // check if readiness changed since last update, then update progress
                boolean fullyLoaded = true;
                for (Map.Entry<String, PageEntry> page : pages.entrySet()) {

                    // progress is partially count-based
                    PageEntry entry = page.getValue();
                    boolean hasPreviewImages = entry.previewImages.size() > 0;
                    boolean hasElements = entry.elements.size() > 0;
                    // A page's flag turns true once all of its preview images and elements have
                    // been downloaded and removed from its sets.
                    progress.setFlag(entry.pageId, !(hasPreviewImages || hasElements));

                    // fully-loaded is based on first-page
                    if (hasPreviewImages || (firstPage.equals(page.getKey()) && hasElements)) {
                        fullyLoaded = false;
                    }
                }
                progress.setLoaded(fullyLoaded);
            } else if (newPhase == LoadStatus.LoadPhase.COMPLETE) {
                // finish all page flags
                for (String id : pages.keySet()) {
                    progress.setFlag(id, true);
                }
            }
        }
        Timber.v("onProgress: progress="+progressValue+", ready="+progress.isLoaded());

        // then tell host
        progress.notifyObservers();
    }

    protected void start() {

        // execute on worker thread, notify host
        updateProgress(LoadStatus.LoadPhase.STARTED);

        // initialize OkHttp here rather than on main thread
        httpClient = new OkHttpClient();
        if (cancelled) {
            return;
        }

        // mkdirs also returns false if the directory exists; the UUID name means it should not.
        if (!workingDirectory.mkdirs()) {
            Timber.e("start: failed to create workingDirectory=%s", workingDirectory);
            onError(new IOException("failed to create tmp workingDirectory"));
            return;
        }

        if (cancelled) {
            return;
        }

        ApiClientFactory.getApi(context).workRaw(workId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    onError(new Exception("failed to get work script"));
                    return;
                }
                updateProgress(LoadStatus.LoadPhase.WORK);

                final JsonNode index;
                try {
                    // begin real work
                    if (!cancelled) downloadWorkFiles(response.body());
                    index = !cancelled ? downloadIndex() : null;

                    // parse out the work pages
                    if (!cancelled) parsePages(index);

                    if (!cancelled) {
                        // Assets are queued only after every page script has been parsed, since
                        // parsing fills the element sets.
                        queuePages(() -> {
                            try {
                                if (!cancelled) {
                                    queueAssets(this::completeIfNotCancelled);
                                }
                            } catch (IOException error) {
                                onError(error);
                            }
                        });
                    }

                } catch (IOException error) {
                    onError(error);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                onError(error);
            }

            /**
             * only care if launch was not cancelled since last chance
             */
            private void completeIfNotCancelled() {
                if (!cancelled) {
                    onComplete();
                }
            }
        });
    }

    /**
     * Calling this a second time makes Thread.start throw IllegalThreadStateException.
     */
    public boolean launch() {
        started = true;
        thread.start();
        EventTracker.getInstance().trackWorkDownloadStarted(workId);
        return true;
    }

    public void cancel() {
        stopWork(true);
        EventTracker.getInstance().trackWorkDownloadCanceled(workId);
    }

    /**
     * Returns how many assets are still pending, or -1 on failure (onError has then already run).
     */
    public int downloadAsset(String assetPath) {
        // download files
        InputStream in = null;
        try {
            // output file
            File output = resolveInside(workingDirectory, assetPath);
            // check if asset already exists in the asset directory
            File asset = resolveInside(assetDirectory, assetPath);
            if (asset.exists()) {
                in = new FileInputStream(asset);
            } else {
                Request.Builder assetRequestBuilder = new Request.Builder().url(baseUrl + assetPath);
                in = openBody(assetRequestBuilder.build());
            }
            writeStreamToFile(in, output);
        } catch (IOException error) {
            onError(error);
            return -1;
        } finally {
            // close out streams
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // no-op
                }
            }
        }

        // mark this asset as done
        for (PageEntry page : pages.values()) {
            page.previewImages.remove(assetPath);
            page.elements.remove(assetPath);
        }

        // when queue hits zero, call the next-step callback
        return pendingCount.decrementAndGet();
    }

    /**
     * Reads the whole file into memory. The length is cast to int, so files must stay under 2 GiB.
     */
    public synchronized InputStream getAsset(String assetPath) throws IOException {
        try {
            File src = resolveInside(workingDirectory, assetPath);
            try (RandomAccessFile reader = new RandomAccessFile(src, "r")) {
                byte[] data = new byte[(int) src.length()];
                reader.readFully(data);
                return new ByteArrayInputStream(data);
            }

        } catch (FileNotFoundException e) {

            // the files may already have been moved to the final directory
            if (finalDirectory != null) {
                // retry with the final directory
                Timber.d("getAsset: file not found in workingDirectory=" + workingDirectory + ", trying with finalDirectory=" + finalDirectory);
                File src = resolveInside(finalDirectory, assetPath);
                try (RandomAccessFile reader = new RandomAccessFile(src, "r")) {
                    byte[] data = new byte[(int) src.length()];
                    reader.readFully(data);
                    return new ByteArrayInputStream(data);
                }
            }

            // there is no final directory, so propagate FileNotFound exception
            throw e;
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Rejects child paths that escape base through "..", absolute paths or links. For example,
     * base "/x" with child "../y" fails.
     */
    private static File resolveInside(File base, String child) throws IOException {
        File file = new File(base, child);
        File root = base != null ? base : new File("");
        String rootPath = root.getCanonicalPath();
        // The trailing separator makes a sibling such as "/xy" fail the prefix test against "/x/".
        if (!rootPath.endsWith(File.separator)) {
            rootPath = rootPath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("path outside of directory: " + child);
        }
        return file;
    }
}
