/*
 * Toggles immersive fullscreen by writing system UI flags on each root view, hiding or showing the
 * support action bar, and sliding an optional content view off or onto the screen. show and hide
 * act only when the state changes, as judged by isUiVisible, unless resumeAutoToggle sets
 * redelivering to force the current state to be applied again. The content view's slide offset is
 * its own height, measured on first use and cached.
 */
package com.cyrelor.base.core.util;

import android.content.res.Resources;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

public class FullscreenControllerImpl extends FullscreenController {

  protected FullscreenControllerImpl(
      AppCompatActivity activity, View[] rootViews, View contentView) {
    super(activity, rootViews, contentView);

    Resources res = activity.getResources();
    // The platform's short animation time, read once, sets the duration of every content slide.
    animDuration = res.getInteger(android.R.integer.config_shortAnimTime);
  }

  // Public Methods

  @Override
  public final boolean show() {
    // Does nothing and returns false when the UI is already visible, so repeated calls do not
    // replay the animation, unless resumeAutoToggle redelivers the state.
    if (redelivering || !isUiVisible()) {
      for (View view : views) {
        // Without the hide flags the bars reappear, while the layout flags keep content laid out
        // behind them so it does not jump.
        view.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
      }

      ActionBar ab = activity.getSupportActionBar();
      if (ab != null) {
        ab.show();
      }

      if (contentView != null) {
        animateContentVisibility(true);
      }

      return true;
    }

    return false;
  }

  @Override
  public final boolean hide() {
    if (redelivering || isUiVisible()) {
      for (View view : views) {
        view.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
      }

      ActionBar ab = activity.getSupportActionBar();
      if (ab != null) {
        ab.hide();
      }

      if (contentView != null) {
        animateContentVisibility(false);
      }

      return true;
    }

    return false;
  }

  @Override
  public final void suspendAutoToggle() {
    autoToggleEnabled = false;
  }

  @Override
  public final void resumeAutoToggle() {
    // Within this class the flag is read only here. A resume after a suspend reapplies the current
    // state once; a resume without a suspend does nothing.
    if (!autoToggleEnabled) {
      // Redeliver current state
      redelivering = true;
      // show and hide would otherwise return at once because the state already matches.
      // redelivering lets them run, and it is cleared again before returning.
      if (isUiVisible()) {
        show();
      } else {
        hide();
      }
      redelivering = false;
    }

    autoToggleEnabled = true;
  }

  @Override
  public boolean isUiVisible() {
    // Only the first root that is VISIBLE decides; if no root is visible, the UI counts as
    // visible.
    for (View root : views) {
      if (root.getVisibility() == View.VISIBLE) {
        int fullscreenFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The UI counts as hidden only when IMMERSIVE, FULLSCREEN and HIDE_NAVIGATION are all set,
        // as hide sets them. The flags written by show lack all three, so it reads as visible.
        return (root.getSystemUiVisibility() & fullscreenFlags) != fullscreenFlags;
      }
    }

    return true;
  }

  // Private Methods

  private void hideContentView() {
    contentView.setVisibility(View.GONE);
  }

  public final void animateContentVisibility(boolean visible) {
    if (contentView == null) {
      return;
    }

    // A height of 0 means the view has not been laid out yet, so the measurement is retried on the
    // next call.
    if (barHeight == 0) {
      barHeight = contentView.getHeight();
    }

    if (visible) {
      // Showing first places the view one height below its resting spot, then slides it up to 0.
      contentView.setTranslationY(barHeight);
      contentView.setVisibility(View.VISIBLE);
      contentView
          .animate()
          .translationY(0f)
          .setDuration(animDuration);
    } else {
      // Hiding slides the view down by the same height and sets it GONE only when the animation
      // ends.
      contentView
          .animate()
          .translationY(barHeight)
          .setDuration(animDuration)
          .withEndAction(this::hideContentView);
    }
  }

  // Private Attributes

  private int barHeight;
  private boolean autoToggleEnabled = true;
  private boolean redelivering;
  private final long animDuration;
}
