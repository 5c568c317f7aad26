/*
 * Draws one work on the end page and keeps its button in step with the work's WorkDownloader,
 * which the view observes after bind. The label shows "read" both before any download and once one
 * completes, and a disabled progress percentage in between. A click on a completed work asks the
 * listener to start the reader; before any download, a click starts the downloader's entitlement
 * check. release stops observing.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.R;
import com.cyrelor.reader.ReaderActivity;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * One work on the end page: its name and a button that opens a downloaded work in the reader,
 * shows the progress of a running download, or else starts the work's entitlement check and
 * download. It follows its WorkDownloader.
 */
public class EndPageItemView extends LinearLayout implements Observer {

    /**
     * Lets the host start the reader, so the view itself starts no activity.
     */
    public interface Listener {
        void onStartActivity(Intent intent);
    }

    private final TextView titleView;
    private final Button button;
    private WorkDownloader downloader;
    private Work work;
    private Listener listener;

    public EndPageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        titleView = new TextView(context);
        titleView.setTextColor(0xFF212121);
        addView(titleView);
        button = new Button(context);
        button.setOnClickListener(v -> onButtonClicked());
        addView(button);
    }

    /**
     * Call release before binding the view to another downloader: bind only adds itself as an
     * observer and never removes an earlier one. The name falls back to work.name when fullName is
     * null.
     */
    public void bind(WorkDownloader downloader, Work work, boolean isNext, Listener listener) {
        this.downloader = downloader;
        this.work = work;
        this.listener = listener;
        titleView.setText(work.fullName != null ? work.fullName : work.name);
        downloader.addObserver(this);
        // Draws the current state at once instead of waiting for the downloader's next change.
        update(downloader, null);
    }

    @Override
    public void update(Observable observable, Object data) {
        final BundleSource.LoadStatus status = downloader.downloadStatus;
        if (status == null || status.getPhase() == BundleSource.LoadStatus.LoadPhase.COMPLETE) {
            button.setText(R.string.read);
            button.setEnabled(true);
        } else {
            // A progress of 0.42 shows "42%"; the button stays disabled until the phase is
            // COMPLETE.
            button.setText(String.format(Locale.getDefault(), "%d%%", Math.round(status.getProgress() * 100)));
            button.setEnabled(false);
        }
    }

    private void onButtonClicked() {
        final BundleSource.LoadStatus status = downloader.downloadStatus;
        if (status != null && status.getPhase() == BundleSource.LoadStatus.LoadPhase.COMPLETE) {
            if (listener != null) {
                listener.onStartActivity(ReaderActivity.createIntent(getContext(), work.id, work.rightToLeft));
            }
        } else if (status == null) {
            downloader.checkEntitlements();
        }
    }

    public void release() {
        if (downloader != null) {
            downloader.deleteObserver(this);
        }
        // With the listener dropped, a later click starts no activity.
        listener = null;
    }
}
