/*
 * Shows one series work in a grid cell and keeps its read button in step with the work's
 * WorkDownloader. The view observes the downloader and forwards every change to the button.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.net.models.Work;

import java.util.Observable;
import java.util.Observer;

/** One work of a series in a grid: its cover, its sub name and its read button. */
public class SeriesWorkGridView extends LinearLayout implements Observer {
    private final ImageView coverView;
    private final TextView titleView;
    private final ReadButton readButton;

    public SeriesWorkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The cover is 160 density-independent pixels high, for example 320 pixels at density 2.
        addView(coverView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(160 * getResources().getDisplayMetrics().density)));
        titleView = new TextView(context);
        addView(titleView);
        readButton = new ReadButton(context, null);
        addView(readButton);
    }

    public void bind(Work work, WorkDownloader downloader) {
        titleView.setText(work.subName);
        WorkViewHolder.loadCover(coverView, work);
        // A reused view stops observing the downloader of the work it showed before.
        if (readButton.getController() != null) {
            readButton.getController().deleteObserver(this);
        }
        downloader.addObserver(this);
        // Observing before handing over the controller means no change is missed between the two;
        // setController also draws the current state.
        readButton.setController(downloader);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any change of the observed downloader redraws the button.
        readButton.update();
    }
}
