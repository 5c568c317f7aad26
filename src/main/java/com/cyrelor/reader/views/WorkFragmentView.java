/*
 * Builds a work's detail page in code: a progress bar, an error text and a scrolling column
 * stacked in one frame, of which setViewState shows exactly one. bind fills the column from a
 * Work, hands the WorkDownloader to the read button and observes it so the button redraws on each
 * change. clear undoes all of this, and bind calls it first, so the view can be bound again.
 * isLoaded reports whether a bind is in effect.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.core.util.ClosestSizeFinder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.R;
import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The detail of one work: its cover, name, series link, preview images, read button and related
 * works, or the loading or error state in its place.
 */
public class WorkFragmentView extends FrameLayout implements Observer {

    /**
     * Which of the three stacked children is visible; LIST shows the work's content.
     */
    public enum ViewState { LOADING, LIST, ERROR }

    private final ProgressBar loadingView;
    private final TextView errorView;
    private final ScrollView contentView;
    private final ImageView coverView;
    private final TextView titleView;
    private final TextView seriesView;
    private final ReadButton readButton;
    private final LinearLayout previewsView;
    private final WorkRelatedView relatedView;
    /**
     * The downloader of the bound work, or null before bind and after clear; isLoaded tests it.
     */
    private WorkDownloader downloader;

    public WorkFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingView = new ProgressBar(context);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        errorView = new TextView(context);
        errorView.setText(R.string.error);
        addView(errorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        contentView = new ScrollView(context);
        addView(contentView);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(column);
        coverView = new ImageView(context);
        coverView.setAdjustViewBounds(true);
        column.addView(coverView);
        titleView = new TextView(context);
        column.addView(titleView);
        seriesView = new TextView(context);
        column.addView(seriesView);
        readButton = new ReadButton(context, null);
        column.addView(readButton);
        HorizontalScrollView previewScroll = new HorizontalScrollView(context);
        previewsView = new LinearLayout(context);
        previewScroll.addView(previewsView);
        column.addView(previewScroll);
        relatedView = new WorkRelatedView(context);
        column.addView(relatedView);
        // Nothing is bound yet, so only the progress bar shows until the owner changes the state.
        setViewState(ViewState.LOADING);
    }

    public void bind(Work work, WorkDownloader downloader, OnClickListener coverListener,
                     HorizontalImageViewer.PreviewListener previewListener,
                     OnClickListener seriesListener, WorkRelatedView.RelatedListener relatedListener) {
        // Drops the last work's observer, previews and related works, so rebinding neither stacks
        // a second set nor keeps following the old downloader.
        clear();
        this.downloader = downloader;
        downloader.addObserver(this);
        readButton.setController(downloader);

        titleView.setText(work.fullName);
        WorkViewHolder.loadCover(coverView, work);
        coverView.setOnClickListener(coverListener);
        // Without a series, the line stays empty and without a click listener, as clear left it.
        if (work.series != null) {
            seriesView.setText(getContext().getString(R.string.work_section_series) + ": " + work.series.name);
            seriesView.setOnClickListener(seriesListener);
        }
        if (work.previewImages != null) {
            for (int i = 0; i < work.previewImages.size(); i++) {
                // Each preview reports its own position to previewListener, matching its index in
                // previewImages.
                final int index = i;
                ImageView preview = new ImageView(getContext());
                preview.setOnClickListener(v -> previewListener.onPreviewClicked(index));
                // Previews are 240 by 240 pixels, and the image url is picked for that 240 size.
                previewsView.addView(preview, new LinearLayout.LayoutParams(240, 240));
                Map<String, String> image = work.previewImages.get(i);
                String url = ClosestSizeFinder.pickClosestValue(image, 1, 240);
                // A map with no url chosen leaves its preview blank but still clickable.
                if (url != null) Picasso.get().load(url).into(preview);
            }
        }
        relatedView.bind(work.related, relatedListener);
    }

    /** Drops what bind showed and stops following the downloader. */
    public void clear() {
        // Must run before downloader is set to null, or the observer could no longer be removed.
        if (downloader != null) downloader.deleteObserver(this);
        downloader = null;
        titleView.setText(null);
        seriesView.setText(null);
        seriesView.setOnClickListener(null);
        coverView.setImageDrawable(null);
        previewsView.removeAllViews();
        // clear leaves the view state alone, so the owner still decides which child shows.
        relatedView.removeAllViews();
    }

    /** Frees the view for good: the images stop loading. */
    public void release() {
        // Cancels the cover's pending Picasso request before clear drops everything else.
        Picasso.get().cancelRequest(coverView);
        clear();
    }

    public boolean isLoaded() {
        return downloader != null;
    }

    /**
     * For any state, exactly one of the three children is visible.
     */
    public void setViewState(ViewState state) {
        loadingView.setVisibility(state == ViewState.LOADING ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == ViewState.ERROR ? View.VISIBLE : View.GONE);
        contentView.setVisibility(state == ViewState.LIST ? View.VISIBLE : View.GONE);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Forwards every change of the observed downloader to the read button.
        readButton.update();
    }
}
