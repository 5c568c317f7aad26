/*
 * Builds one Item TextView per page watcher in a horizontal strip, and each Item observes its
 * watcher and repaints its dimming and current-page mark when notified. setScrubberItems rebuilds
 * the strip. setNeighbors must follow it to store the work id and scenes and to label and centre
 * the items, and only after that does setContentManager load preview thumbnails.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.bundle.BundleInfo;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.scene.Scene;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * A strip of the work's pages in reading order (mirrored for right-to-left works). A page not yet
 * downloaded is dimmed, the page shown is marked, and a click hands the page's watcher to the
 * listener. Preview images are read from the content manager once the strip is shown.
 */
public class ScrubberView extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(BundleInfo.LoadWatcher item);
    }

    private final LinearLayout strip;
    private final ArrayList<Item> items = new ArrayList<>();
    private OnItemClickListener listener;
    private String workId;
    private HashMap<String, Scene> pages;

    public ScrubberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setScrubberItems(HashMap<String, BundleInfo.LoadWatcher> watchers,
                                 ArrayList<String> order, boolean rightToLeft) {
        // Old watchers drop their items, so they stop notifying views that are no longer shown.
        for (Item item : items) {
            item.watcher.deleteObserver(item);
        }
        items.clear();
        strip.removeAllViews();
        // The list is copied so that reversing it leaves the caller's list alone. Numbers still
        // come from the original order: for the order a, b, c shown right to left, the strip reads
        // c, b, a, labelled 3, 2, 1.
        final ArrayList<String> ids = new ArrayList<>(order);
        if (rightToLeft) {
            Collections.reverse(ids);
        }
        for (String id : ids) {
            final BundleInfo.LoadWatcher watcher = watchers.get(id);
            // A page without a watcher gets no item, but the other pages keep the numbers of their
            // reading positions.
            if (watcher == null) {
                continue;
            }
            final Item item = new Item(getContext(), watcher, order.indexOf(id) + 1);
            items.add(item);
            strip.addView(item, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            watcher.addObserver(item);
        }
    }

    /** Called for each page shown: labels the items with their page names. */
    public void setNeighbors(String workId, HashMap<String, Scene> pages, LinkedList<String> history,
                             LinkedList<String> names) {
        this.workId = workId;
        this.pages = pages;
        for (Item item : items) {
            final Scene scene = pages.get(item.watcher.name);
            // A scene with an empty name keeps its page number as its label.
            if (scene != null && !scene.name.isEmpty()) {
                item.setText(scene.name);
            }
            if (item.watcher.isCurrent()) {
                // Posted so that the scroll runs after layout. Example: in a strip 1080 px wide,
                // an item 120 px wide at left 2000 scrolls to 2000 - 480 = 1520, which centres it.
                post(() -> smoothScrollTo(item.getLeft() - (getWidth() - item.getWidth()) / 2, 0));
            }
        }
    }

    /** Loads the preview images of the downloaded pages that have none yet. */
    public void setContentManager(BundleSource contentManager) {
        // Nothing loads until setNeighbors has stored the work id and the scenes.
        if (workId == null || pages == null) {
            return;
        }
        for (Item item : items) {
            // Items that already have a preview, are not downloaded yet, or have no params are
            // skipped, so repeated calls only fill in what is missing.
            if (item.hasPreview || !item.watcher.isDownloaded() || item.watcher.params.isEmpty()) {
                continue;
            }
            // The image source is the first value the params map yields.
            final String src = item.watcher.params.values().iterator().next();
            // The file is read and decoded on the calling thread, and try-with-resources closes
            // the stream even when decoding fails.
            try (InputStream in = contentManager.openFile(workId, src)) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    // The thumbnail is half the scroller's height, with its width kept in
                    // proportion: an 800 x 1200 image in a view 200 px tall becomes 66 x 100.
                    // Math.max keeps both sizes at least 1 before layout.
                    final int height = Math.max(1, getHeight() / 2);
                    final Bitmap thumb = Bitmap.createScaledBitmap(bitmap,
                            Math.max(1, bitmap.getWidth() * height / bitmap.getHeight()), height, true);
                    item.setCompoundDrawablesWithIntrinsicBounds(null,
                            new BitmapDrawable(getResources(), thumb), null, null);
                    item.hasPreview = true;
                }
            } catch (IOException e) {
                // A failed read is logged and leaves hasPreview false, so the next call tries
                // again.
                timber.log.Timber.w(e, "preview load failed: %s", src);
            }
        }
    }

    /** One page. */
    private final class Item extends TextView implements Observer {
        final BundleInfo.LoadWatcher watcher;
        boolean hasPreview;

        Item(Context context, BundleInfo.LoadWatcher watcher, int number) {
            super(context);
            this.watcher = watcher;
            setText(String.valueOf(number));
            setGravity(Gravity.CENTER);
            setTextColor(0xFFFFFFFF);
            final int pad = (int) (8 * getResources().getDisplayMetrics().density);
            setPadding(pad, pad / 2, pad, pad / 2);
            setOnClickListener(v -> {
                // The listener is read at click time, so a listener set later still receives
                // clicks.
                if (listener != null) listener.onItemClick(watcher);
            });
            show();
        }

        private void show() {
            setAlpha(watcher.isDownloaded() ? 1f : 0.4f);
            setBackgroundColor(watcher.isCurrent() ? 0xFFFF6F00 : 0);
        }

        @Override
        public void update(Observable o, Object arg) {
            // Watchers may notify from any thread, and posting moves the repaint onto the UI
            // thread.
            post(this::show);
        }
    }
}
