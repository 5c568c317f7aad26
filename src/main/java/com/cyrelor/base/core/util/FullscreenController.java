package com.cyrelor.base.core.util;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Enumerate all APIs/features used for immersive mode and toggling fullscreen.
 */
public abstract class FullscreenController {

  /**
   * Always returns a FullscreenControllerImpl. rootViews must not be null; contentView may be
   * null.
   */
  public static FullscreenController create(
      AppCompatActivity activity, View[] rootViews, View contentView) {
    return new FullscreenControllerImpl(activity, rootViews, contentView);
  }

  /**
   * Exit fullscreen mode. The system UI will become visible.
   *
   * @return true if fullscreen mode was disabled
   */
  public abstract boolean show();

  /**
   * Enter fullscreen mode.
   *
   * @return true if fullscreen mode was enabled
   */
  public abstract boolean hide();

  /**
   * Suspend auto toggling until {@link #resumeAutoToggle()} is called.
   */
  public abstract void suspendAutoToggle();

  /**
   * Resume auto toggling; if it was suspended, the current state is applied again.
   */
  public abstract void resumeAutoToggle();

  /**
   * Check current visibility.
   * @return whether the system UI is visible, false indicates in fullscreen
   */
  public abstract boolean isUiVisible();

  // Protected Methods

  protected FullscreenController(AppCompatActivity activity, View[] rootViews, View contentView) {
    // The array is kept by reference, so later changes to it by the caller change which views are
    // toggled.
    this.activity = activity;
    this.views = rootViews;
    this.contentView = contentView;
  }

  // Protected Attributes

  protected final AppCompatActivity activity;
  protected final View[] views;
  protected final View contentView;
}
