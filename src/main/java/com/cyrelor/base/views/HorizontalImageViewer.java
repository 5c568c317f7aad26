/*
 * Serves only to hold PreviewListener; the private constructor keeps it from being instantiated.
 */
package com.cyrelor.base.views;

/**
 * Holds the listener for clicks on a work's preview images.
 */
public final class HorizontalImageViewer {

    private HorizontalImageViewer() {
    }

    public interface PreviewListener {
        void onPreviewClicked(int index);
    }
}
