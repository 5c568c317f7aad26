/*
 * Stores per-work reading state in the "ReaderData" shared preferences and saves JPEG snapshots
 * under files/snapshots. Each record type (ReadPosition, LinkedPages, SeriesData) builds its own
 * prefixed key from an id and encodes its fields as one delimited string. The store's methods
 * create the record, call load or save with the preferences or an editor, and apply the edit. The
 * notification checks keep one-shot boolean flags per work and consult the last read position.
 */
package com.cyrelor.base.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.cyrelor.base.core.util.HashUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;

public class ReaderStore {
    private final static String PREF_NAME = "ReaderData";
    private static ReaderStore instance;
    private final SharedPreferences preferences;

    private ReaderStore(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context fixes which preferences object is used; contexts passed later are
     * ignored.
     */
    public static synchronized ReaderStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReaderStore(context);
        }
        return instance;
    }

    /**
     * Builds the path files/snapshots/<workId>.jpg, creating the folder on first use; an
     * IOException means mkdirs failed.
     */
    private File getSnapshotFile(Context context, String workId) throws IOException {
        File snapshotDir = new File(context.getFilesDir(), "snapshots");
        if (!snapshotDir.exists()) {
            timber.log.Timber.i("getSnapshotFile: creating=%s", snapshotDir);
            if (!snapshotDir.mkdirs()) {
                timber.log.Timber.e("getContentDirectory: failed to create=%s", snapshotDir);
                throw new IOException("failed to create snapshots directory");
            }
        }

        return new File(snapshotDir, String.format("%s.jpg", workId));
    }

    @SuppressLint("CommitPrefEdits")
    public synchronized void markWorkOpened(String workId) {
        String openedWorks = preferences.getString("p", "");
        workId = HashUtils.unscramble(workId);
        if (!(";" + openedWorks).contains(";" + workId + ";")) {
            preferences.edit().putString("p", String.format("%s;%s", workId, openedWorks)).apply();
        }
    }

    public ReadPosition getLastReadPage(String workId) {
        return loadLastReadPage(workId, false);
    }

    @SuppressLint("CommitPrefEdits")
    public ReadPosition loadLastReadPage(String workId, boolean clear) {
        ReadPosition readPosition = new ReadPosition(workId);
        if (readPosition.load(preferences)) {
            if (clear) {
                SharedPreferences.Editor editor = preferences.edit();
                editor = readPosition.clear(editor);
                editor.apply();
            }

            return readPosition;
        }
        return null;
    }

    public LinkedPages getLinkedPages(String workId) {
        LinkedPages linkedPages = new LinkedPages(workId);
        if (linkedPages.load(preferences)) {
            return linkedPages;
        }
        return null;
    }

    public synchronized boolean isWorkOpened(String workId) {
        workId = HashUtils.unscramble(workId);
        String openedWorks = preferences.getString("p", "");
        return (";" + openedWorks).contains(";" + workId + ";");
    }

    public SeriesData getSeriesData(String seriesId) {
        SeriesData seriesData = new SeriesData(seriesId);
        if (seriesData.load(preferences)) {
            return seriesData;
        }
        return null;
    }

    @SuppressLint("CommitPrefEdits")
    public void saveLastReadPage(String workId, String pageId, String chapterId, boolean complete) {
        ReadPosition readPosition = new ReadPosition(workId, pageId, chapterId, complete, System.currentTimeMillis());
        readPosition.save(preferences.edit()).apply();
    }

    @SuppressLint("CommitPrefEdits")
    public void saveLinkedPages(String workId, LinkedList<String> linkedFromPages) {
        LinkedPages linkedPages = new LinkedPages(workId, linkedFromPages);
        SharedPreferences.Editor editor = preferences.edit();
        linkedPages.save(editor);
        editor.apply();
    }

    /**
     * Writes the bitmap as JPEG at quality 75, and a null bitmap does nothing. On an IOException,
     * any partly written file is deleted. Closing the buffered stream also closes the file stream,
     * so the second close finds it already closed.
     */
    public void saveSnapshot(Context context, String workId, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        FileOutputStream fileStream = null;
        BufferedOutputStream bufferedStream = null;

        File snapshotFile = null;
        try {
            snapshotFile = getSnapshotFile(context, workId);
            fileStream = new FileOutputStream(snapshotFile);
            bufferedStream = new BufferedOutputStream(fileStream);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bufferedStream);
            bufferedStream.flush();
        } catch (IOException e) {
            timber.log.Timber.e(e, "setSnapshot: failed");
            if (snapshotFile != null) {
                snapshotFile.delete();
            }
        } finally {
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (IOException e) {
                    /* ignored */
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    /* ignored */
                }
            }
        }
    }

    /**
     * Returns true when this work's flag is still set or absent, its last position is complete,
     * and the next work has no stored position. clear resets the flag only on a true result, so
     * the prompt fires at most once.
     */
    public boolean shouldNotifyContinueSeries(String workId, String nextWorkId, boolean clear) {
        String key = "continue_series_notify:" + workId;
        ReadPosition lastPosition = getLastReadPage(workId);
        if (preferences.getBoolean(key, true) && lastPosition != null && lastPosition.complete &&
                getLastReadPage(nextWorkId) == null) {
            if (clear) {
                preferences.edit().putBoolean(key, false).apply();
            }
            return true;
        }
        return false;
    }

    /**
     * When clear is given, the flag is cleared as soon as it is found set, before the position is
     * checked; the result is true only when a position exists and is not complete.
     */
    public boolean shouldNotifyFinish(String workId, boolean clear) {
        String key = "finish_notify:" + workId;

        boolean result = preferences.getBoolean(key, true);
        if (result) {
            if (clear) {
                preferences.edit().putBoolean(key, false).apply();
            }
            ReadPosition lastPosition = getLastReadPage(workId);
            return lastPosition != null && !lastPosition.complete;
        }

        return false;
    }

    /**
     * Saved under "last_read_page:<workId>" as pageId:chapterId:complete:timestamp, for example
     * "p3:c1:1:42" for a finished read. A null chapterId is written as the text "null" and read
     * back as null.
     */
    public static final class ReadPosition implements Comparable<ReadPosition> {
        public final String workId;
        public String pageId;
        public String chapterId;
        public long timestamp;
        public boolean complete;

        private ReadPosition(String workId) {
            this.workId = workId;
        }

        private ReadPosition(String workId, String pageId, String chapterId, boolean complete, long timestamp) {
            this.workId = workId;
            this.pageId = pageId;
            this.chapterId = chapterId;
            this.timestamp = timestamp;
            this.complete = complete;
        }

        private String preferenceKey() {
            return "last_read_page:" + workId;
        }

        private boolean load(SharedPreferences preferences) {
            String data = preferences.getString(preferenceKey(), null);
            if (data == null) {
                return false;
            }

            // Because the value is split on ":", an id containing a colon yields more than four
            // fields, and load reports nothing stored.
            String[] splitData = data.split(":");
            if (splitData.length != 4) {
                return false;
            }

            pageId = "null".equals(splitData[0]) ? null : splitData[0];
            chapterId = "null".equals(splitData[1]) ? null : splitData[1];
            // Numbers that do not parse throw NumberFormatException instead of making load return
            // false.
            complete = Integer.parseInt(splitData[2]) == 1;
            timestamp = Long.parseLong(splitData[3]);

            return true;
        }

        private SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            if (pageId == null) {
                return editor;
            }

            String data = String.format(Locale.US, "%s:%s:%d:%d", pageId, chapterId, complete ? 1 : 0, timestamp);
            return editor.putString(preferenceKey(), data);
        }

        public SharedPreferences.Editor clear(SharedPreferences.Editor editor) {
            return editor.remove(preferenceKey());
        }

        /**
         * Orders newest first.
         */
        @Override
        public int compareTo(ReadPosition o) {
            return Long.compare(o.timestamp, timestamp);
        }
    }

    /**
     * Stores page ids under "linked_from_pages:<key>", joined by ";" through HashUtils.join.
     */
    public static final class LinkedPages {
        private final String key;
        public LinkedList<String> pageIds;

        public LinkedPages(String key) {
            this.key = key;
            pageIds = new LinkedList<>();
        }
        public LinkedPages(String key, LinkedList<String> pageIds) {
            this.key = key;
            this.pageIds = pageIds;
        }

        private String preferenceKey() {
            return "linked_from_pages:" + key;
        }

        public boolean load(SharedPreferences preferences) {
            String data = preferences.getString(preferenceKey(), null);
            if (data == null) {
                return false;
            }

            // An empty stored string splits into one empty id, and split drops trailing empty
            // pieces.
            String[] splitData = data.split(";");
            pageIds.clear();
            //noinspection ManualArrayToCollectionCopy
            for (String pageId : splitData) {
                pageIds.add(pageId);
            }
            return true;
        }

        /**
         * A null list leaves the stored value alone, while a null result from HashUtils.join
         * removes the key.
         */
        public SharedPreferences.Editor save(SharedPreferences.Editor editor) {
            if (pageIds == null) {
                return editor;
            }

            String value = HashUtils.join(pageIds, ';');
            if (value != null) {
                editor.putString(preferenceKey(), value);
            }
            else {
                editor.remove(preferenceKey());
            }
            return editor;
        }
    }

    /**
     * Only loaded here: load expects a ";"-separated value of exactly six fields, fills the first
     * five, and turns the text "null" into null.
     */
    public static final class SeriesData {
        public String seriesId;
        public String name;
        public String coverUrl;
        public String thumbnailUrl;
        public String lastPageId;

        public SeriesData(String seriesId) {
            this.seriesId = seriesId;
        }

        private String seriesKey() {
            return "series_data:" + seriesId;
        }

        public boolean load(SharedPreferences preferences) {
            String data = preferences.getString(seriesKey(), null);
            if (data == null) {
                return false;
            }

            String[] splitData = data.split(";");
            if (splitData.length != 6) {
                return false;
            }

            seriesId = "null".equals(splitData[0]) ? null : splitData[0];
            name = "null".equals(splitData[1]) ? null : splitData[1];
            coverUrl = "null".equals(splitData[2]) ? null : splitData[2];
            thumbnailUrl = "null".equals(splitData[3]) ? null : splitData[3];
            lastPageId = "null".equals(splitData[4]) ? null : splitData[4];

            return true;
        }
    }
}
