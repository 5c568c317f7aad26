/*
 * A button tied to one WorkDownloader, its controller. update turns the controller's download
 * status into the label, and onReadClicked acts on the same status. The button doesn't observe the
 * controller itself; its host calls update when the downloader changes.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.cyrelor.base.PurchaseFlow;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.reader.R;
import com.cyrelor.reader.ReaderActivity;

import java.util.Locale;

/**
 * The read button of a work. It follows the state of its WorkDownloader: "Read" once the work is
 * downloaded, the progress while a download runs, and "Download" before that. A click reads the
 * work, cancels the running download, or asks to confirm a download.
 */
public class ReadButton extends AppCompatButton {

    private WorkDownloader controller;

    public ReadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> onReadClicked());
    }

    /**
     * Redraws at once, so a reused button never keeps the previous work's label.
     */
    public void setController(WorkDownloader controller) {
        this.controller = controller;
        update();
    }

    public WorkDownloader getController() {
        return controller;
    }

    /** Draws the controller's current state. */
    public void update() {
        // With no controller, the label keeps whatever it showed.
        if (controller == null) return;
        final BundleSource.LoadStatus status = controller.downloadStatus;
        if (status == null) {
            setText(R.string.download);
        } else if (status.getPhase() == BundleSource.LoadStatus.LoadPhase.COMPLETE) {
            setText(R.string.read);
        } else {
            // Math.round on the fraction: 0.075 becomes 8, shown as "8%".
            setText(String.format(Locale.getDefault(), "%d%%", Math.round(status.getProgress() * 100)));
        }
    }

    public void onReadClicked() {
        if (controller == null) return;
        // The id is read before the dialog opens, so the confirm callback tracks this work even if
        // setController swaps the controller later.
        final String id = controller.work.id;
        final BundleSource.LoadStatus status = controller.downloadStatus;
        if (status == null) {
            // Confirming only records the event here; cancel and dismiss do nothing.
            controller.showConfirmDialog(getContext(), new PurchaseFlow.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    EventTracker.getInstance().trackBrowseWorkDownload(id);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDismiss() {
                }
            });
        } else if (status.getPhase() == BundleSource.LoadStatus.LoadPhase.COMPLETE) {
            EventTracker.getInstance().trackBrowseWorkRead(id);
            // Opens the reader with the work's id and reading direction, from the button's own
            // context.
            getContext().startActivity(ReaderActivity.createIntent(getContext(), id, controller.work.rightToLeft));
        } else {
            EventTracker.getInstance().trackBrowseWorkCancel(id);
            // Any other phase is a running download, which a click cancels.
            controller.cancelDownload();
        }
    }
}
