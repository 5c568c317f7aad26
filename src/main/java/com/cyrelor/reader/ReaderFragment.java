/*
 * Reader screen on top of WorkDetailFragment that adds a share action, debug page-info and FPS
 * toggles, and a tip shown once. It also coordinates with an end panel whose EndPageFragment the
 * host (set by setHost) supplies. onPageLoaded opens or moves that panel, and shouldBlockForward
 * raises it to state 2 before forward navigation is allowed. onTouchZone drops the panel from
 * state 2 back to 1. applyWork builds the share intent once both the work and the menu's
 * ShareActionProvider exist, and shareContent runs the same listener the provider uses.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.cyrelor.base.WorkDetailFragment;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.bundle.Page;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.net.models.Work;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class ReaderFragment extends WorkDetailFragment {
  private final MenuHelper menuHelper = new MenuHelper();

  /**
   * onTouchZone and shouldBlockForward accept a null host, but onPageLoaded needs it set.
   */
  private ReaderHost host;

  private View fpsView;

  /**
   * Stays null until applyWork runs with both a work and a share provider, and getHintIntent
   * returns it as it stands.
   */
  private Intent shareIntent = null;
  private ShareActionProvider shareProvider;
  private ShareActionProvider.OnShareTargetSelectedListener shareSelected;

  /**
   * The values travel in the arguments bundle, so they survive when the fragment is recreated.
   */
  public static ReaderFragment newInstance(String workId, String pageId, boolean rightToLeft) {
    ReaderFragment fragment = new ReaderFragment();
    Bundle args = new Bundle();
    args.putString("workId", workId);
    args.putString("pageId", pageId);
    args.putBoolean("rightToLeft", rightToLeft);
    fragment.setArguments(args);
    return fragment;
  }

  @Override protected Intent getHintIntent() {
    return shareIntent;
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Menu setup is skipped while the fragment is not attached, since there is no activity to
    // inflate the menu for.
    if (isAdded()) {
      super.onCreateOptionsMenu(menu, inflater);
      menuHelper.inflateMenu(getActivity(), menu, R.menu.reader, R.menu.reader_debug);
      MenuItem shareBtn = menu.findItem(R.id.action_share);
      if (shareBtn != null) {
        // applyWork needs this provider to build the share intent; if the work was applied before
        // the menu existed, applyWork returned early.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareBtn);
      }
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    fpsView = view.findViewById(R.id.fps);

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The flag is written before the tip shows, so the tip appears only the first time this view
    // is created.
    if (!pref.getBoolean("seen_hint", false)) {
      pref.edit().putBoolean("seen_hint", true).apply();
      showTip();
    }

    return view;
  }

  @Override protected void onPageLoaded(Page page) {
    super.onPageLoaded(page);

    if (work == null) {
      timber.log.Timber.w("can't display end page with null work");
      return;
    }

    EndPageFragment pageView = host.getPageView();

    // On the script's last page, the end panel is only used
    // when a next or related work exists. With no panel yet the host creates one; an existing
    // panel moves to state 1 after 1000 ms. On any other page an existing panel drops to state 0.
    if (isOnStartPage()) {
      if (work.hasNextWork() || work.hasRelatedWork()) {
        if (pageView == null) {
          host.showEndPage(work);
        } else {
          pageView.setPanelStateDelayed(1, true, 1000L);
        }
      }
    } else {
      if (pageView != null) {
        pageView.setPanelState(0, true);
      }
    }
  }

  @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
    if (menuItem.getItemId() == android.R.id.home) {
      Activity activity = requireActivity();
      activity.onBackPressed();
      return true;
    }

    if (menuItem.getItemId() == R.id.action_show_page_info) {
      String text = String.format(Locale.US, "%s\n%s", pageId, pageData.getName());
      Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show();
      return true;
    }
    if (menuItem.getItemId() == R.id.action_show_fps) {
      // Toggles the FPS overlay between GONE and VISIBLE; an INVISIBLE overlay becomes GONE.
      fpsView.setVisibility(
          fpsView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE
      );
      return true;
    }
    // MenuHelper gets the first chance at any other item, and the base class handles whatever it
    // declines.
    return menuHelper.onMenuItemSelected(requireActivity(), menuItem)
        || super.onOptionsItemSelected(menuItem);
  }

  @Override public boolean onTouchZone(View v, MotionEvent e) {
    if (host != null) {
      EndPageFragment fragment = host.getPageView();
      // A tap while the panel is in state 2 lowers it to 1 and is consumed, so the base touch
      // handling does not run.
      if (fragment != null && fragment.getState() == 2) {
        fragment.setPanelState(1, true);
        EventTracker.getInstance().trackEndPageScreenDismiss(work.id);
        return true;
      }
    }
    return super.onTouchZone(v, e);
  }

  @Override public void onPrepareOptionsMenu(Menu menu) {
    menuHelper.prepareMenu(getActivity(), menu);
    super.onPrepareOptionsMenu(menu);
  }

  @Override protected boolean shouldBlockForward() {
    if (host != null) {
      EndPageFragment fragment = host.getPageView();
      // Forward navigation is blocked once so the panel can be raised to state 2. When the panel
      // is already in state 2, or there is no panel or host, forward proceeds.
      if (fragment != null && fragment.getState() != 2) {
        fragment.setPanelState(2, true);
        EventTracker.getInstance().trackEndPageTappedNextShow(work.id);
        return true;
      }
    }
    return false;
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    EventTracker.getInstance().trackReadingSwitchOrientation(newConfig.orientation);
  }

  @Override protected void applyWork(Work work) {
    super.applyWork(work);

    // Without a work or a provider, no intent is built and shareIntent keeps its previous value.
    if (work == null || shareProvider == null) {
      return;
    }
    Resources res = getResources();
    shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
        String.format(res.getString(R.string.share_subject), work.fullName));

    // The link defaults to the work's slug put into share_href. It is replaced by the app store
    // URL only when the property asks for it and a URL exists.
    String href = String.format(res.getString(R.string.share_href), work.slug);

    if (com.cyrelor.base.Application.appProperties.isShareUsingAppStoreUrl()) {
      String url = com.cyrelor.base.Application.appProperties.getAppStoreUrl();
      if (url != null) {
        href = url;
      }
    }

    shareIntent.putExtra(Intent.EXTRA_TEXT,
        String.format(res.getString(R.string.share_text), work.fullName, href));

    // With this flag, the share target's activity is cleared from the task when the task is reset.
    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

    Activity activity = getActivity();
    // Returning here leaves the intent built but not handed to the provider, and shareSelected
    // keeps its previous value.
    if (activity == null) {
      timber.log.Timber.w("onWorkLoadFinished: no activity, aborting no sharing");
      return;
    }
    // Without share.jpg only text is shared. With it, the intent points at a file in the public
    // Pictures folder. That file is filled by copying share.jpg when the user picks a share target
    // or taps the hint.
    File shareFile = ContentManager.getInstance().getAssetFile(workId, "share.jpg");
    if (shareFile == null) {
      shareIntent.setType("text/plain");
      shareSelected = (provider, intent) -> handleShareSelected(provider, intent);
    } else {
      File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      final File publicFile = new File(picDir,
          String.format(res.getString(R.string.share_filename), work.name));

      // The URI names the public file before it exists; copyAndShareImage creates the file when a
      // target is chosen.
      shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(publicFile))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          .setType("image/*");

      shareSelected = (provider, intent) -> copyAndShareImage(shareFile, publicFile, activity, provider, intent);
    }
    shareProvider.setOnShareTargetSelectedListener(shareSelected);
    shareProvider.setShareIntent(shareIntent);
  }

  /** The hint shares as a picked share target does: share.jpg is copied first and the share tracked. */
  @Override protected void shareContent() {
    shareSelected.onShareTargetSelected(shareProvider, shareIntent);
    super.shareContent();
  }

  /**
   * Returns true only when the copy succeeds. On IOException it logs, shows error_share and
   * returns false, and no share is tracked.
   */
  private boolean copyAndShareImage(File shareFile, File publicFile, Activity activity,
                                    ShareActionProvider shareActionProvider, Intent intent) {
    try {
      FileUtils.copyFile(shareFile, publicFile);
      EventTracker.getInstance().trackReadingShareStarted(workId, pageId, intent);
      return true;
    } catch (IOException e) {
      timber.log.Timber.e(e, "share image copy failed");
      Toast.makeText(activity, R.string.error_share, Toast.LENGTH_LONG).show();
      return false;
    }
  }

  /**
   * A text-only share needs no file, so this only records the share start and reports success.
   */
  private boolean handleShareSelected(ShareActionProvider provider, Intent intent) {
    EventTracker.getInstance().trackReadingShareStarted(workId, pageId, intent);
    return true;
  }

  public void setHost(ReaderHost host) {
    this.host = host;
  }

  /**
   * getPageView returns null while no end panel exists, and onPageLoaded then calls showEndPage to
   * have one created for the work.
   */
  public interface ReaderHost {

    EndPageFragment getPageView();

    void showEndPage(Work work);
  }
}
