/*
 * Shows the panel at the end of a book, which slides in from the right and lists either the next
 * work or the related works. Each listed work has a WorkDownloader in pageItems and an
 * EndPageItemView in pageItemViews, paired by index. The panel's position is an int state (0
 * hidden, 1 only the arrow edge, 2 fully open) that is saved, applied through handler posts, and
 * toggled between 1 and 2 by clicks. When the next work is paid, a billing loader fetches its SKU
 * details into the downloaders. A download that becomes ready opens ReaderActivity and finishes
 * the current activity.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.PurchaseCallbacks;
import com.cyrelor.base.WorkDownloader;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.bundle.ContentManager;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.VerticalTextView;
import com.cyrelor.reader.views.EndPageItemView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class EndPageFragment extends Fragment
  implements WorkDownloader.WorkDownloadListener, EndPageItemView.Listener {

  private static final String STATE_WORK = "work";
  private static final String STATE_STATE = "state";

  private static final int LOADER_ID = 1;

  private VerticalTextView titleView;
  private ImageView arrowView;
  /**
   * Holds 0, 1 or 2 as handled in animatePanel; a newly created panel starts at 1.
   */
  private int state = 0;


  /**
   * pendingDownloads goes up on each redirect and down on each ready callback. downloadActive is
   * true only while at most one download is pending, and onWorkReady opens the reader only then;
   * for example, two redirects in a row give a count of 2 and false.
   */
  private boolean downloadActive = false;
  private int pendingDownloads = 0;

  /**
   * The two lists are filled together in addPageItem, and onResume relies on index i in one
   * matching index i in the other.
   */
  private LinkedList<WorkDownloader> pageItems;
  private LinkedList<EndPageItemView> pageItemViews;
  private Work work;

  public LinearLayout endPageLayout;

  /**
   * Created in onCreateView on the main thread; it runs the panel animations and is passed to each
   * downloader.
   */
  private Handler handler;

  public static EndPageFragment newInstance(Work work) {
    EndPageFragment f = new EndPageFragment();
    Bundle args = new Bundle();
    args.putParcelable(STATE_WORK, work);
    f.setArguments(args);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_end_page, container, false);

    endPageLayout = view.findViewById(R.id.end_page);
    endPageLayout.setOnClickListener(v -> onEndPageClicked(v));
    arrowView = view.findViewById(R.id.end_page_arrow);
    titleView = view.findViewById(R.id.end_page_title);
    handler = new Handler();

    Bundle args = savedInstanceState;
    if (args == null) {
      args = getArguments();
    }
    if (args != null) {
      work = args.getParcelable(STATE_WORK);
      state = args.getInt(STATE_STATE);
    }

    // A next work takes priority, and related works are shown only when there is none. Billing
    // details are loaded only when the next work is paid.
    if (work.hasNextWork()) {
      showNextWork();
      if (work.nextWork.paid) {
        startIabLoader();
      }
    } else if (work.hasRelatedWork()) {
      showRelatedWorks();
    }

    // A new panel starts from the arrow-edge position; a restored one keeps its saved state.
    if (savedInstanceState == null) {
      state = 1;
    }

    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // pageItems is null when no item was ever added, in which case there is nothing to release.
    if (pageItems != null) {
      clearPageItems();
    }
  }

  private void showNextWork() {
    titleView.setText(R.string.end_page_title_next);

    // the next work is already shown
    if (pageItemViews != null && pageItemViews.size() == 1) {
      return;
    }

    addPageItem(work.nextWork, true);
  }

  private void showRelatedWorks() {
    titleView.setText(R.string.end_page_title_related);
    // Unlike showNextWork, this also makes the panel visible.
    endPageLayout.setVisibility(View.VISIBLE);

    // the related works are already shown
    if (pageItemViews != null && pageItemViews.size() > 0) {
      return;
    }

    // Each related work gets its own downloader and view, marked as not the next work.
    for (Work w : work.related) {
      addPageItem(w, false);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (pageItems != null) {

      // The download records are reloaded because they may have changed while the fragment was
      // paused.
      for (int i = 0; i < pageItems.size(); i++) {
        WorkDownloader downloader = pageItems.get(i);
        downloader.loadDownloadRecord();
        EndPageItemView itemView = pageItemViews.get(i);
        itemView.update(downloader, null);
      }

      // States 1 and 2 are first snapped to hidden and then slide back after one second, while
      // state 0 is applied at once. For example, a saved 2 hides the panel and opens it fully 1000
      // ms later.
      if (state == 2 || state == 1) {
        setPanelState(0, false);
        setPanelStateDelayed(state, true, 1000);
      } else {
        setPanelState(state, false);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(STATE_WORK, work);
    outState.putInt(STATE_STATE, state);
  }

  public void setPanelState(int targetState, boolean animate) {
    setPanelStateDelayed(targetState, animate, 0);
  }

  public void setPanelStateDelayed(final int targetState,
                                   final boolean animate,
                                   long delayMillis) {
    // Requests made before the views exist, or after they are gone, are dropped.
    if (endPageLayout == null) {
      return;
    }

    final View rootView = getView();
    if (rootView == null) {
      return;
    }

    // The change is posted even with a 0 delay, so it runs after the current message and not
    // within the caller.
    handler.postDelayed(
        () -> animatePanel(rootView, targetState, animate),
        delayMillis);
  }

  private void animatePanel(final View parent, final int targetState, final boolean animate) {
    // Starting at the parent's width puts the panel fully off the right edge.
    int translationX = parent.getWidth();
    int visibility = View.VISIBLE;

    int padding = computeSlideDistance();
    // state changes only when the posted runnable runs, so getState and toggleDrawer see the old
    // value until then.
    state = targetState;
    switch (state) {
      // hidden off screen
      case 0:
        rotateArrowDown();
        visibility = View.INVISIBLE;
        break;

      // only the arrow edge shows
      case 1:
        // For example, a width of 1080 and a slide distance of 90 give 990, which leaves 90 px of
        // the panel visible at the edge.
        translationX -= padding;
        rotateArrowDown();
        break;

      // fully open
      case 2:
        rotateArrowUp();
        translationX = 0;
        break;

      default:
        // Any other value shows the panel fully and leaves the arrow as it was.
        translationX = 0;
        break;
    }

    if (animate) {
      endPageLayout
          .animate()
          .setDuration(200)
          .translationX(translationX);
    } else {
      endPageLayout.setTranslationX(translationX);
    }

    // Visibility is set at once even when animating, so state 0 hides the panel before the slide
    // ends.
    endPageLayout.setVisibility(visibility);
  }

  private void onEndPageClicked(View v) {
    toggleDrawer();
  }

  @Override
  public void onWorkReady(Work w) {
    timber.log.Timber.i("onReady");

    pendingDownloads--;

    final FragmentActivity activity = getActivity();
    if (downloadActive) {
      if (activity != null) {
        // The reader is opened only once ContentManager reports a status for this work.
        if (ContentManager.getInstance().getStatus(w.id) != null) {

          Intent intent = ReaderActivity.createIntent(activity, w.id, w.rightToLeft);
          onStartActivity(intent);
        }
      }
    }
  }

  @Override
  public void onWorkUnavailable(final Work work) {
    // The dialog is posted to the main looper so it is built on the UI thread whatever thread
    // calls this.
    new Handler(Looper.getMainLooper())
        .post(() -> showPurchaseError(work));
  }

  private void showPurchaseError(final Work work) {
    // The post may run after the fragment has left its activity.
    if (!isAdded()) { return; }
    new AlertDialog.Builder(requireActivity())
        .setTitle(R.string.error_iab)
        .setMessage(getString(R.string.error_purchase, work.name))
        .setPositiveButton(R.string.ok_label, null)
        .create()
        .show();
  }

  @Override
  public void onScriptRedirect(String workId) {
    timber.log.Timber.i("onDownload");
    pendingDownloads++;
    // For example, the first redirect makes the count 1 and true, and a second one makes it 2 and
    // false.
    downloadActive = pendingDownloads <= 1;
  }

  @Override
  public void onStartActivity(Intent intent) {
    if (intent != null) {
      startActivity(intent);

      Activity activity = getActivity();
      if (activity != null) {
        // The current activity is finished after the new one starts, so the end page is not left
        // behind it.
        activity.finish();
      }
    }
  }

  @Override
  public void onUnlockedBySubscription(final Work work, final int returnCode) {
    if (!isAdded()) { return; }

    final Context context = getActivity();
    if (context != null) {
      final ContextThemeWrapper themeWrapper =
          new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
      final androidx.appcompat.app.AlertDialog.Builder builder =
          new androidx.appcompat.app.AlertDialog.Builder(themeWrapper);
      builder.setTitle(context.getString(R.string.error_download, work.name));
      builder.setMessage(context.getString(R.string.error_subscription, returnCode));
      // Remove opens DrawerActivity on the "my books" drawer entry with start tab 2.
      builder.setPositiveButton(
          context.getString(R.string.remove_button_label),
          (dialog, which) -> onRemoveClicked(context, dialog, which));
      builder.setNegativeButton(
          context.getString(R.string.dismiss_button_label),
          (dialog, which) -> dialog.dismiss());
      builder.create().show();
    }
  }

  private void onRemoveClicked(Context context, DialogInterface dialog, int which) {
    final Intent intent = DrawerActivity.createIntent(context, null, null,
        getString(R.string.drawer_my_books), 12, true);
    intent.putExtra("extra_start_tab", 2);
    context.startActivity(intent);
  }

  public void rotateArrowDown() {
    // 90 degrees points the arrow down (panel closed or at the edge) and 270 points it up (panel
    // open).
    arrowView.setRotation(90);
  }

  public void rotateArrowUp() {
    arrowView.setRotation(270);
  }

  /**
   * The slide distance is the arrow width plus the panel's left padding plus either the first
   * item's left padding or a fixed 30 px when there are no items. For example, an arrow of 48, a
   * panel padding of 12 and an item padding of 20 give 80.
   */
  public int computeSlideDistance() {
    int endPageArrowOffsetPx = 30;
    if (pageItemViews == null) {
      return arrowView.getWidth() + endPageArrowOffsetPx + endPageLayout.getPaddingLeft();
    }

    EndPageItemView view = pageItemViews.get(0);
    return arrowView.getWidth() + view.getPaddingLeft() + endPageLayout.getPaddingLeft();
  }


  public int getState() {
    return state;
  }

  @Override
  public void requestPurchase(WorkDownloader downloader, PurchaseCallbacks.Callback cb) {
    final Item work = downloader.work;
    timber.log.Timber.i("onPurchase: work.id = %s", work.id);

    // The billing loader exists only when startIabLoader ran because the next work is paid;
    // otherwise the callback is cancelled.
    BillingManager billingManager = (BillingManager) LoaderManager.getInstance(this).<BillingManager.BillingResult>getLoader(LOADER_ID);
    if (billingManager == null) {
      cb.cancel();
      return;
    }

    billingManager.purchase(getActivity(), work.id, work.skus, cb, work.isFree());
  }

  private void startIabLoader() {
    LoaderManager.getInstance(this).initLoader(
        LOADER_ID,
        null,
        new LoaderManager.LoaderCallbacks<BillingManager.BillingResult>() {
          @Override
          public Loader<BillingManager.BillingResult> onCreateLoader(int id, Bundle args) {
            return createIabLoader(id, args);
          }

          @Override
          public void onLoadFinished(
              Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult data) {
            EndPageFragment.this.onIabLoadFinished(loader, data);
          }

          @Override
          public void onLoaderReset(Loader<BillingManager.BillingResult> loader) {
            EndPageFragment.this.onIabLoaderReset(loader);
          }
        });
  }

  /**
   * Builds the SKU map for the next work: the resolved SKU maps to a copy of all its SKUs, both
   * kept as given without lowercasing. A free or unpaid next work gives an empty map.
   */
  private Loader<BillingManager.BillingResult> createIabLoader(int id, Bundle args) {
    timber.log.Timber.v("onCreateIabLoader: work.nextWork.id =%s", this.work.nextWork.id);
    HashMap<String, HashSet<String>> skuMap = new HashMap<>();
    final Item nextWork = this.work.nextWork;
    if (nextWork.paid && !nextWork.isFree()) {
      final String sku = BillingManager.resolveSku(nextWork.id, nextWork.skus);
      if (sku != null) {
        skuMap.put(sku, new HashSet<>(nextWork.skus));
      }
    }
    return new BillingManager(getActivity(), skuMap);
  }

  private void onIabLoaderReset(Loader<BillingManager.BillingResult> loader) {
  }

  private void onIabLoadFinished(
      Loader<BillingManager.BillingResult> loader, BillingManager.BillingResult data) {
    timber.log.Timber.v("onIabLoadFinished: work.nextWork.id =%s", this.work.nextWork.id);
    if (data.error == null) {
      // Each downloader's SKUs are lowercased and looked up in skuInfos, and each match is added
      // as a purchase.
      for (WorkDownloader downloader : pageItems) {
        for (String sku : downloader.work.skus) {
          String key = sku.toLowerCase(Locale.US);
          if (data.skuInfos.containsKey(key)) {
            downloader.addPurchase(key, data.skuInfos.get(key));
          }
        }
      }
    } else {
      // On a billing error, every downloader's purchases are cleared.
      for (WorkDownloader downloader : pageItems) {
        downloader.clearPurchases();
        Toast.makeText(requireContext(), R.string.error_iab, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Appends a downloader and its view to the two lists in the same order, keeping them paired by
   * index. The view is inflated against endPageLayout for its layout params and then attached
   * separately.
   */
  private void addPageItem(Work w, boolean isNext) {
    if (pageItems == null) {
      pageItems = new LinkedList<>();
    }

    if (pageItemViews == null) {
      pageItemViews = new LinkedList<>();
    }

    WorkDownloader downloader = new WorkDownloader(getActivity(), handler, 0, w);
    downloader.setListener(this);

    pageItems.add(downloader);

    EndPageItemView itemView = (EndPageItemView) LayoutInflater.from(getActivity())
        .inflate(R.layout.view_end_page_item, endPageLayout, false);
    itemView.bind(downloader, w, isNext, this);
    pageItemViews.add(itemView);

    endPageLayout.addView(itemView);
  }

  /**
   * Clicks move only between 1 and 2, so a hidden panel in state 0 ignores them. Closing to the
   * edge tracks trackEndPageViewShow and opening tracks trackEndPageViewShowTab.
   */
  private void toggleDrawer() {
    if (state == 2) {
      setPanelState(1, true /* animate */);
      if (work != null) {
        EventTracker.getInstance().trackEndPageViewShow(work.id);
      }
    } else if (state == 1) {
      setPanelState(2, true /* animate */);
      if (work != null) {
        EventTracker.getInstance().trackEndPageViewShowTab(work.id);
      }
    }
  }

  /**
   * Releases every item view and detaches every downloader, then resets work to null and state to
   * 0; onDestroy calls this.
   */
  private void clearPageItems() {
    endPageLayout.removeAllViews();

    if (pageItemViews != null) {
      for (EndPageItemView itemView : pageItemViews) {
        itemView.release();
      }
      pageItemViews = null;
    }

    if (pageItems != null) {
      for (WorkDownloader downloader : pageItems) {
        downloader.detach();
      }
    }

    pageItems = null;
    work = null;
    state = 0;
  }
}
