/*
 * Shows the pages of one work in two swappable page views, one on screen and one being filled for
 * the next transition. bindViews sets up the views, handlers, system UI controls and touch
 * listeners that input, loading and lifecycle code rely on, so it must run before them.
 * onActivityCreated restores the work, page and reading direction and starts the script loader (id
 * 0). onScriptLoaded picks a start page and restarts the page loader (id 1), and onPageLoaded
 * fills the hidden view, installs that page's controller and elements, and animates the swap,
 * which ends by exchanging the view references and saving the reading position. Taps, swipes and
 * keys reach goForward and goBack, which let the page controller play its frames before loadPage
 * moves to a neighbouring page, waiting for the download first when needed.
 */
package com.cyrelor.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.billing.PageLoader;
import com.cyrelor.base.billing.ScriptLoader;
import com.cyrelor.base.bundle.BundleScript;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.Page;
import com.cyrelor.base.core.util.EventTracker;
import com.cyrelor.base.core.util.FullscreenController;
import com.cyrelor.base.elements.Element;
import com.cyrelor.base.scene.Scene;
import com.cyrelor.base.loaders.AbstractPageLoader;
import com.cyrelor.base.notifications.NotificationScheduler;
import com.cyrelor.base.sequence.PageController;
import com.cyrelor.base.storage.ReaderStore;
import com.cyrelor.base.views.ProgressIndicator;
import com.cyrelor.base.views.ReaderHud;
import com.cyrelor.base.views.RootView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Base Fragment for displaying a reader. There are 2 FrameLayout "pages" in the layout. One is
 * the currently displayed page, the other is a pre-loading page during transitions.
 */
@SuppressLint("RtlHardcoded")
public abstract class ReaderFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<Page> {

    /**
     * onPageLoaded picks the animation from this: FROM_RIGHT slides the new page in from the right
     * edge, FROM_LEFT from the left, and CROSSFADE or any other value fades.
     */
    protected enum PageTransition { CROSSFADE, FROM_RIGHT, FROM_LEFT }

    /**
     * Result of zoneAt: the touched view's width is cut into thirds, and NONE covers a null view
     * or an x beyond the width.
     */
    private enum TapZone {NONE, LEFT, MIDDLE, RIGHT }

    /**
     * Key for the script loader, the download status, every ReaderStore entry and the tracked
     * events.
     */
    protected String workId;

    protected BundleScript script = null;

    /**
     * Page being loaded or shown. doLoadPage sets it before restarting the loader because
     * onCreateLoader reads it.
     */
    protected String pageId;
    /**
     * Page that was shown before the current load; handed to saveLastReadPage when the swap ends.
     */
    private String formerPageId = null;

    /**
     * Neighbours taken from the page chain in onPageLoaded; null at either end of the chain.
     */
    private String previousPageId = null;
    private String nextPageId = null;
    /**
     * Stack of pages left by following links. handleLink pushes the current page, doLoadPage cuts
     * it back, and goBack falls back to its last entry when there is no previous page.
     */
    protected LinkedList<String> pageHistory = new LinkedList<String>();

    protected Page pageData = null;
    /**
     * The one page whose download wait may still trigger a load. loadPage, dismissOverlay and the
     * observer reset it.
     */
    private String pendingPageId = null;

    /**
     * Transition for the load in progress; its initial CROSSFADE is used for the first page after
     * onScriptLoaded.
     */
    private PageTransition transition = PageTransition.CROSSFADE;

    /**
     * pageContainer and pageView are on screen, while nextContainer and nextPageView receive the
     * next page. The two pairs trade places at the end of every swap animation.
     */
    private FrameLayout pageContainer;
    private RootView pageView;
    private FrameLayout nextContainer;
    private RootView nextPageView;
    private ProgressIndicator progressIndicator;
    private View loadingView;
    private View tipView;
    private View alternateView;


    /**
     * Counts finished page loads in this fragment instance; the hint is scheduled when it reaches
     * 3, which is the fourth load.
     */
    private int loadCount = 0;

    /**
     * hideHandler runs hideRunnable, which is dismissOverlay, after a volume key. delayHandler
     * schedules showing and hiding the hint.
     */
    private Handler hideHandler;
    private Handler delayHandler;
    private Runnable hideRunnable;

    /**
     * Backing value for the ControllerSettings given to each page view, so the setting carries
     * over from page to page.
     */
    private boolean controllerEnabled = true;

    private PageController pageController;

    /**
     * Elements of the page on screen. They are paused and resumed with the overlay and the
     * fragment, and released when replaced or destroyed.
     */
    private LinkedList<Element> lifecycleListeners;

    protected BundleSource downloadManager;


    /**
     * True from the start to the end of the show animation. While it is set and the system UI is
     * hidden, handleKey reports keys as unhandled.
     */
    private boolean transitioning = false;

    /**
     * Mirrors swipes, tap zones, D-pad keys and slide directions for books read right to left.
     */
    protected boolean rightToLeft;

    /**
     * Passed to each PageLoader. It is saved under ARG_MOTION_BOOK together with the other state.
     */
    protected boolean motionBook;

    private View overlay;

    /**
     * Whether the page view's panels are toggled open. D-pad handling and the choice between
     * alternateView and the progress indicator depend on it.
     */
    private boolean panelOpen = false;

    private View hintView;

    /**
     * Shared by all instances. -1 means not read yet, and bindViews fills both values from
     * resources.
     */
    private static long animDuration = -1;
    private static float tipAlpha = -1;

    protected FullscreenController controls;

    /**
     * The same key is used in the arguments and in the saved instance state.
     */
    protected static final String ARG_MOTION_BOOK = "arg_motion_book";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();

        if (savedInstanceState != null) {
            workId = savedInstanceState.getString("workId");
            pageId = savedInstanceState.getString("pageId");
            rightToLeft = savedInstanceState.getBoolean("rightToLeft", false);
            motionBook = savedInstanceState.getBoolean(ARG_MOTION_BOOK);
        } else if (args != null) {
            workId = args.getString("workId");
            pageId = args.getString("pageId");
            rightToLeft = args.getBoolean("rightToLeft", false);
            motionBook = args.getBoolean(ARG_MOTION_BOOK);
        }

        ((ReaderHud)getView().findViewById(R.id.reader_hud))
                .setRightToLeft(rightToLeft);

        final Activity activity = getActivity();
        // Stops before the script loader is started, so no script or page loads happen without an
        // activity.
        if (activity == null) {
            timber.log.Timber.w("onActivityCreated: no activity, aborting");
            return;
        }
        // Script callbacks use loader id 0, and this fragment's own Page callbacks use id 1.
        final LoaderManager.LoaderCallbacks<BundleScript> scriptListener = new LoaderManager.LoaderCallbacks<BundleScript>() {
            @Override
            public Loader<BundleScript> onCreateLoader(int id, Bundle args) {
                return new ScriptLoader(activity, workId, downloadManager);
            }

            @Override
            public void onLoadFinished(Loader<BundleScript> loader, BundleScript data) {
                onScriptLoaded(data);
            }

            @Override
            public void onLoaderReset(Loader<BundleScript> loader) {
                // nop
            }
        };
        // initLoader reuses an existing loader with the same id, so after a configuration change a
        // finished script is delivered again instead of being reloaded.
        LoaderManager.getInstance(this).initLoader(0, null, scriptListener);
    }

    /**
     * Looks up the views in rootView, reads the shared resources and builds the system UI
     * controller over both page containers. It also wires the same interaction listener to both
     * page views, because their roles swap on every page change.
     */
    public void bindViews(View rootView, View containerView) {
        // Created on the calling thread, so the hint runnables posted from onPageLoaded run on
        // that thread's looper.
        delayHandler = new Handler();

        hintView = rootView.findViewById(R.id.hint);
        hintView.setOnClickListener(v -> handleHintClick(v));


        // animDuration and tipAlpha are static, so -1 marks them as unread and the resources are read
        // once per process.
        if (animDuration == -1) {
            final Resources resources = getResources();
            animDuration = resources.getInteger(android.R.integer.config_mediumAnimTime);
            TypedValue alphaValue = new TypedValue();
            resources.getValue(R.dimen.tip_alpha, alphaValue, true);
            tipAlpha = alphaValue.getFloat();
        }

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The hardware volume keys adjust the media stream while the reader is showing.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // pageController starts as EMPTY and onDestroy resets it to EMPTY, so the field is never null.
        pageController = PageController.EMPTY;

        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Keep references to the two swappable content containers
        pageContainer = (FrameLayout)rootView.findViewById(R.id.page_container);
        pageView = (RootView)rootView.findViewById(R.id.page_view);
        nextContainer = (FrameLayout)rootView.findViewById(R.id.next_page_container);
        nextPageView = (RootView)rootView.findViewById(R.id.next_page_view);
        overlay = rootView.findViewById(R.id.overlay);
        progressIndicator = (ProgressIndicator)rootView.findViewById(R.id.progress_indicator);
        loadingView = rootView.findViewById(R.id.loading);
        tipView = rootView.findViewById(R.id.tip);

        // Alternate UI shown while the panel is open
        alternateView = rootView.findViewById(R.id.alternate);

        // System UI controls
        controls = FullscreenController.create(activity,
                new View[] {pageContainer, nextContainer},
                containerView);
        // The reader starts in fullscreen with the system UI hidden.
        controls.hide();

        hideHandler = new Handler();
        hideRunnable = this::dismissOverlay;

        RootView.InteractionListener interactionListener = new RootView.InteractionListener() {
            @Override
            public void onSwipeLeft() {
                // Swiping left means forward in left-to-right books and back in right-to-left
                // ones; onSwipeRight mirrors this.
                if (rightToLeft) {
                    goBack();
                } else {
                    goForward();
                }
            }

            @Override
            public boolean onTap(View zone, MotionEvent event) {
                return onTouchZone(zone, event);
            }

            @Override
            public void onSwipeRight() {
                if (rightToLeft) {
                    goForward();
                } else {
                    goBack();
                }
            }

            @Override
            public void onGesture(View zone, MotionEvent event, RootView.GestureState state) {
                onZoneProgress(zone, event, state);
            }
        };
        pageView.setInteractionListener(interactionListener);
        nextPageView.setInteractionListener(interactionListener);

        // Taps on the overlay go through the same zone logic. Because the overlay is only shown
        // with the system UI, a tap on it normally dismisses it.
        overlay.setOnTouchListener(this::onTouchZone);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is stored until workId is known, so a fragment destroyed before its arguments
        // were read saves no page.
        super.onSaveInstanceState(outState);
        if (workId != null) {
            outState.putString("workId", workId);
            outState.putString("pageId", pageId);
            outState.putBoolean("rightToLeft", rightToLeft);
            outState.putBoolean(ARG_MOTION_BOOK, motionBook);
        }
    }

    /**
     * The start page is the one whose id equals the script's last page. The same test sets the last flag
     * passed to saveLastReadPage.
     */
    protected boolean isOnStartPage() {
        return pageId != null && script != null && pageId.equals(script.getLastPage());
    }

    /**
     * When the system UI is hidden, any volume key restarts a 4000 ms timer that calls
     * dismissOverlay; removing the earlier callback first means repeated presses extend the delay.
     * It returns false, so the key is still reported as unhandled.
     */
    public boolean onVolumeKey(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
                !controls.isUiVisible()) {
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postDelayed(hideRunnable, 4000);
        }

        return false;
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        // While the system UI is visible, only play/pause, B and X are handled, and they dismiss
        // it; every other key falls through as unhandled.
        if (controls.isUiVisible()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_BUTTON_X:
                    dismissOverlay();
                    return true;
            }
        } else {
            if (transitioning) {
                return false;
            }

            // In panel mode the D-pad moves between panels while a panel is open and between pages
            // while none is. Running off either end of the panels closes them again.
            if (pageView.panelModeEnabled) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (panelOpen) {
                            pageView.scrollUp();
                        } else {
                            showOverlay();
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Down at the last panel in reading order closes the panels; otherwise it
                        // scrolls, and with panels closed it opens them.
                        if (panelOpen) {
                            if (pageView.isAtLastPanel(rightToLeft)) {
                                togglePanel();
                            } else {
                                pageView.scrollDown();
                            }
                        } else {
                            togglePanel();
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // With panels open, left in a right-to-left book moves to the next panel
                        // and closes after the last one. In a left-to-right book it moves to the
                        // previous panel and closes at the first. DPAD_RIGHT below is the mirror
                        // image.
                        if (panelOpen) {
                            if (rightToLeft) {
                                if (pageView.isAtLastPanel(true)) {
                                    togglePanel();
                                } else {
                                    pageView.nextPanel(true);
                                }
                            } else if (!pageView.isAtFirstPanel(false)) {
                                pageView.previousPanel(false);
                            } else {
                                togglePanel();
                            }
                        } else if (rightToLeft) {
                            goForward();
                        } else {
                            goBack();
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (panelOpen) {
                            if (rightToLeft) {
                                if (!pageView.isAtFirstPanel(true)) {
                                    pageView.previousPanel(true);
                                } else {
                                    togglePanel();
                                }
                            } else if (pageView.isAtLastPanel(false)) {
                                togglePanel();
                            } else {
                                pageView.nextPanel(false);
                            }
                        } else if (rightToLeft) {
                            goBack();
                        } else {
                            goForward();
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_BUTTON_A:
                        // Center or A turns the page when the panels are closed, or steps to the
                        // next panel, closing them after the last one.
                        if (!panelOpen) {
                            goForward();
                        } else {
                            if (pageView.isAtLastPanel(rightToLeft)) {
                                togglePanel();
                            } else {
                                pageView.nextPanel(rightToLeft);
                            }
                        }
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_BUTTON_X:
                        showOverlay();
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_Y:
                        togglePanel();
                        return true;

                    default:
                        break;
                }
            } else {
                switch (keyCode) {
                    // Up is consumed even when it does nothing because a panel is open.
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (!panelOpen) {
                            showOverlay();
                        }
                        return true;

                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_BUTTON_X:
                        showOverlay();
                        return true;

                    case KeyEvent.KEYCODE_BUTTON_A:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        goForward();
                        return true;

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (rightToLeft) {
                            goForward();
                        } else {
                            goBack();
                        }
                        return true;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (rightToLeft) {
                            goBack();
                        } else {
                            goForward();
                        }
                        return true;
                }
            }
        }

        // Key was unhandled
        return false;
    }

    public boolean onTouchZone(View zone, MotionEvent event) {
        // Only ACTION_UP acts. Because true is returned for every action, the view keeps receiving
        // the rest of the gesture. Example: an up at x = 100 on a 900-wide zone is LEFT, which is
        // back in a left-to-right book and forward in a right-to-left one.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (controls.isUiVisible()) {
                    dismissOverlay();
                } else {
                    // Any page tap also fades out a showing tip.
                    hideTip();

                    switch (zoneAt(zone, event)) {
                        case NONE:
                            showOverlay();
                            break;

                        case LEFT:
                            if (rightToLeft) {
                                goForward();
                            } else {
                                goBack();
                            }
                            break;

                        case RIGHT:
                            if (rightToLeft) {
                                goBack();
                            } else {
                                goForward();
                            }
                            break;

                        case MIDDLE:
                            showOverlay();
                            break;

                        default:
                            break;
                    }
                }
                break;
        }

        return true;
    }

    /**
     * A press in the right third starts the indicator's hold and lifting there cancels it. Any
     * event outside that third, or in another gesture state, cancels the hold.
     */
    protected void onZoneProgress(View zone, MotionEvent event, RootView.GestureState state) {
        if (zoneAt(zone, event) != TapZone.RIGHT) {
            progressIndicator.cancelHold();
            return;
        }

        // Only idle and swipe gestures drive the indicator
        if (state != RootView.GestureState.IDLE && state != RootView.GestureState.SWIPE_ACTIVE) {
            progressIndicator.cancelHold();
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                progressIndicator.startHold();
                break;

            case MotionEvent.ACTION_UP:
                progressIndicator.cancelHold();
                break;
        }
    }

    /**
     * Worked example for width 900: x below 300 is LEFT, 300 up to but not including 600 is
     * MIDDLE, 600 through 900 is RIGHT, and anything larger is NONE.
     */
    private TapZone zoneAt(View zone, MotionEvent event) {
        if (zone == null) {
            return TapZone.NONE;
        }

        final float x = event.getX();

        if (x < zone.getWidth() / 3f) {
            return TapZone.LEFT;
        }
        else if (x < zone.getWidth() * 2 / 3f) {
            return TapZone.MIDDLE;
        }
        else if (x <= zone.getWidth()) {
            return TapZone.RIGHT;
        }

        return TapZone.NONE;
    }

    /**
     * Hook for subclasses: returning true stops goForward from showing the overlay at the end of
     * the book.
     */
    protected boolean shouldBlockForward() {
        return false;
    }

    /**
     * The page controller gets the first chance, so forward input plays the page's next frame
     * before the page changes. Only when it declines does the next page load. With no next page,
     * the overlay appears unless the script is still not ready while the page is loading content,
     * or a subclass blocks it.
     */
    private void goForward() {
        if (!pageController.playForward()) {
            if (nextPageId != null) {
                loadPage(nextPageId,
                        rightToLeft ? PageTransition.FROM_LEFT : PageTransition.FROM_RIGHT);
            } else {
                if ((script == null || script.isReady() || !pageView.isLoadingContent()) && !shouldBlockForward()) {
                    showOverlay();
                }
            }
        }
    }

    private void goBack() {
        if (!pageController.playBackward()) {
            // Previous-page loads slide in from the opposite side to forward loads.
            if (previousPageId != null) {
                loadPage(previousPageId,
                        rightToLeft ? PageTransition.FROM_RIGHT : PageTransition.FROM_LEFT);
            } else if (pageHistory.size() > 0) {
                // Loading the last history entry also pops it, because doLoadPage finds it with
                // indexOf and cuts the list there. Example: history [a, b], back to b leaves [a].
                loadPage(pageHistory.get(pageHistory.size() - 1),
                        rightToLeft ? PageTransition.FROM_RIGHT : PageTransition.FROM_LEFT);
            } else {
                showOverlay();
            }
        }
    }

    /**
     * Returns what controls.show() reports. Only when that is true is the overlay shown, any
     * pending auto-hide cancelled, and the page controller and elements paused.
     */
    protected boolean showOverlay() {
        hideHint(false);

        boolean fullscreen = controls.show();
        if (fullscreen) {
            overlay.setVisibility(View.VISIBLE);
            hideHandler.removeCallbacks(hideRunnable);
            pageController.pause();
            pauseListeners();
        }
        
        return fullscreen;
    }

    /**
     * Mirror of showOverlay. Only when controls.hide() reports true does it hide the overlay, let
     * the controller update, and resume the elements.
     */
    protected boolean dismissOverlay() {
        boolean handled = controls.hide();
        if (handled) {
            overlay.setVisibility(View.GONE);
            pendingPageId = null;
            pageController.update();
            resumeListeners();
        }
        return handled;
    }
    
    private void togglePanel() {
        // The state from before the flip is passed, then panelOpen is flipped and the overlay
        // views follow the new state.
        pageView.togglePanels(panelOpen, true);
        panelOpen = !panelOpen;
        
        swapOverlayViews(panelOpen);
    }

    /**
     * Closes an open panel view and the hint, so a page picked from the overlay shows whole.
     */
    protected void resetViewState() {
        if (panelOpen) {
            togglePanel();
        }
        hideHint(false);
    }

    /**
     * Starts the share intent that getHintIntent gives, if any.
     */
    protected void shareContent() {
        Intent intent = getHintIntent();
        if (intent != null && isAdded()) {
            startActivity(intent);
        }
    }

    /**
     * Cross-fades between the progress indicator and alternateView: the alternate view is shown
     * while a panel is open, and the indicator while none is.
     */
    private void swapOverlayViews(boolean toAltState) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        if (alternateView == null) {
            return; // fail silently
        }

        if (toAltState) {
            progressIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            progressIndicator.setVisibility(View.GONE);
            
            alternateView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            alternateView.setVisibility(View.VISIBLE);
        } else {
            alternateView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            alternateView.setVisibility(View.GONE);
            
            progressIndicator.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Called for loader id 1 on every restartLoader. The PageLoader captures pageId, script and
     * motionBook as they are at this moment.
     */
    @Override
    public Loader<Page> onCreateLoader(int id, Bundle args) {
        // Fades the loading view in only from INVISIBLE, the state hideLoadingIndicator leaves it
        // in.
        if (loadingView.getVisibility() == View.INVISIBLE) {
            showLoadingIndicator();
        }

        return new PageLoader(getActivity(), pageId, script, downloadManager, motionBook);
    }

    @Override
    public void onLoadFinished(Loader<Page> loader, Page data) {
        onPageLoaded(data);
    }

    @Override
    public void onLoaderReset(Loader<Page> loader) {
        // Drops the fragment's reference to the loader's page.
        pageData = null;
    }

    /**
     * The previous page's elements are released before the new list replaces them, so only the
     * current page's elements stay active.
     */
    private void setLifecycleListeners(LinkedList<Element> listeners) {
        if (lifecycleListeners != null) {
            for (Element each : lifecycleListeners) {
                each.release();
            }
        }

        lifecycleListeners = listeners;
    }

    private void pauseListeners() {
        if (lifecycleListeners != null) {
            for (Element each : lifecycleListeners) {
                each.pause();
            }
        }
    }

    private void resumeListeners() {
        if (lifecycleListeners != null) {
            for (Element each : lifecycleListeners) {
                each.resume();
            }
        }
    }

    private void showLoadingIndicator() {
        loadingView.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(animDuration);
        loadingView.startAnimation(alpha);
        progressIndicator.startLoading();
    }

    /**
     * Fades the loading view out and resets the progress bar to 0 without the fast flag.
     */
    private void hideLoadingIndicator() {
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(animDuration);
        loadingView.startAnimation(alpha);
        loadingView.setVisibility(View.INVISIBLE);
        progressIndicator.setProgress(0.f, false);
    }

    private void setLoadProgress(float progress, boolean fast) {
        progressIndicator.setProgress(progress, fast);
    }

    private void handleLink(String link) {
        // Null and empty links are ignored.
        if (link == null || link.isEmpty()) {
            return;
        }
        Uri uri;

        // A link starting with "//" has no scheme, so the app's link_scheme string is put in front
        // of it before parsing.
        if (link.startsWith("//")) {
            uri = Uri.parse(String.format("%s:%s", getString(R.string.link_scheme), link));
        } else {
            uri = Uri.parse(link);
        }

        Activity activity = getActivity();
        if (activity == null) {
            timber.log.Timber.w("onLink: no activity, aborting");
            return;
        }

        String path = uri.getPath();
        // An opaque link, such as a mail address, has no path and is ignored.
        if (path == null) {
            return;
        }
        // A path containing workId is an internal link. A link to the work itself, with or without
        // a trailing slash, is ignored, and otherwise the last path segment is the page id.
        // Example: "/works/W1/p3" with workId "W1" gives "p3".
        if (path.contains(workId)) {
            if (path.endsWith(workId) || path.endsWith(workId + '/')) {
                return;
            }

            String[] parts = path.split("/");
            if (parts.length == 0) {
                return;
            }
            path = parts[parts.length - 1];

        } else if (path.contains("/")) {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(browseIntent, 0);
            if (activities != null && activities.size() > 0) {
                startActivity(browseIntent);

            } else if ("mf".equals(uri.getScheme())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.reader")));
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.reader")));
                }
            }

            return;
        }

        // A link to the page already on screen does nothing.
        if (path.equals(pageId)) {
            return;
        }

        // Only navigate to assets the script knows about.
        String assetName = path;
        if (!script.getPages().containsKey(assetName)) {
            return;
        }

        // The current page is pushed and saved before the jump, so goBack can return here later,
        // also after a restart.
        pageHistory.add(pageId);
        ReaderStore.getInstance(activity).saveLinkedPages(workId, pageHistory);
        loadPage(assetName, PageTransition.CROSSFADE);
    }

    /**
     * Runs both animations with animDuration. The listener sits only on the show animation, so its
     * end alone completes the swap. At the start the old view loses its events listener and is
     * paused, so it cannot advance or follow links mid-transition.
     */
    private void swapPagesWithAnimation(Animation showAnimation, Animation hideAnimation) {
        hideLoadingIndicator();

        hideAnimation.setDuration(animDuration);
        showAnimation.setDuration(animDuration);

        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                transitioning = true;
                nextContainer.setVisibility(View.VISIBLE);
                pageView.setEventsListener(null);
                pageView.pause();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the old page, then starts the new controller on the view that has just
                // become visible.
                pageContainer.setVisibility(View.GONE);
                pageView.removeAllViews();
                nextPageView.resume();
                pageController.start();
                nextPageView.setEventsListener(new RootView.EventsListener() {
                    @Override
                    public void onAdvance() {
                        pageController.advanceFrame();
                    }

                    @Override
                    public void onLink(String link) {
                        handleLink(link);
                    }
                });

                // After these swaps, pageView is the page just loaded and nextPageView is the
                // empty view that receives the next one.
                RootView tmp = pageView;
                pageView = nextPageView;
                nextPageView = tmp;

                FrameLayout tmp2 = pageContainer;
                pageContainer = nextContainer;
                nextContainer = tmp2;

                overlay.setVisibility(View.GONE);
                transitioning = false;

                // The last flag uses the same test as isOnStartPage.
                String scriptId = script.getLastPage();
                ReaderStore store = ReaderStore.getInstance(getActivity());
                store.saveLastReadPage(workId, pageId, formerPageId,
                        scriptId != null && scriptId.equals(pageId));
            }

        });

        nextContainer.startAnimation(showAnimation);
        pageContainer.startAnimation(hideAnimation);
    }

    private void crossfadeToPage() {
        swapPagesWithAnimation(
                new AlphaAnimation(0, 1),
                new AlphaAnimation(1, 0)
        );
    }

    /**
     * The offset is the parent's width, so the pages move by one full screen. Example with width
     * 1080: the new page moves from -1080 to 0 while the old moves from 0 to 1080; slideFromRight
     * uses the opposite signs.
     */
    private void slideFromLeft() {
        View parent = ((View) pageContainer.getParent());
        int offset = parent.getWidth();
        swapPagesWithAnimation(
                new TranslateAnimation(-offset, 0, 0, 0),
                new TranslateAnimation(0, offset, 0, 0)
        );
    }

    private void slideFromRight() {
        View parent = ((View) pageContainer.getParent());
        int offset = parent.getWidth();
        swapPagesWithAnimation(
                new TranslateAnimation(+offset, 0, 0, 0),
                new TranslateAnimation(0, -offset, 0, 0)
        );
    }

    protected void loadPage(String pageToken, PageTransition transition) {
        // Clearing this first voids any earlier download wait, even when this request is dropped
        // below.
        pendingPageId = null;

        final Activity activity = getActivity();
        if (activity == null) {
            timber.log.Timber.w("loadPage: no activity, aborting");
            return;
        }

        // The page loader exists only after onScriptLoaded restarted it. Until then, and while it
        // is busy with a load, requests are dropped instead of queued.
        AbstractPageLoader loader = (PageLoader)LoaderManager.getInstance(this).getLoader(1);
        if (loader == null || loader.isBusy()) {
            return;
        }

        final BundleSource.LoadStatus status = downloadManager.getStatus(workId);
        if (status == null) {
            Toast.makeText(activity, R.string.error_bad_bundle, Toast.LENGTH_LONG).show();
            EventTracker.getInstance().trackReadingPageLoadFailed("no-download-status", null);
            return;
        }

        // Only show download status overlay if the page isn't already downloaded.
        if (status.isFlagSet(pageToken)) {
            // A page that is already downloaded loads immediately with no overlay.
            doLoadPage(pageToken, transition);
        } else {
            // Don't queue more than one download wait at a time.
            pendingPageId = pageToken;

            // The overlay stays up as the download status display until the flag fires and
            // loadAfterDownload dismisses it.
            showOverlay();
            status.observe(pageToken, new Observer() {
                private void loadAfterDownload(final String pageToken, final PageTransition transition) {
                    dismissOverlay();
                    doLoadPage(pageToken, transition);
                }

                @Override
                public void update(Observable o, Object arg) {
                    // Only a flag turning true for the page still in pendingPageId triggers a
                    // load. A newer loadPage or dismissOverlay replaces or clears pendingPageId,
                    // so an older wait becomes inert; every wait's observer is removed once its
                    // flag turns true.
                    if (((BundleSource.Flag)o).getValue()) {
                        if (pageToken.equals(pendingPageId)) {
                            pendingPageId = null;
                            // View work must run on the UI thread, so the load is handed there.
                            activity.runOnUiThread(() -> loadAfterDownload(pageToken, transition));
                        }
                        o.deleteObserver(this);
                    }
                }
            });
        }
    }

    /**
     * Cuts the history back, marks the current page in the script's watchers, records transition
     * and formerPageId, and restarts loader 1. onCreateLoader and onPageLoaded then continue from
     * those fields.
     */
    private void doLoadPage(String pageToken, PageTransition transition) {
        Activity activity = getActivity();
        if (activity == null) {
            timber.log.Timber.w("doLoadPage: no activity, aborting");
            return;
        }

        // Back up over the page stack if the user jumped to a prior page. If the user jumped to the
        // beginning, clear the page stack.
        int index;
        // Worked example: history [a, b, c] and a jump to b leaves [a], so b and everything after
        // it are dropped. Jumping to the script's first page empties the history.
        if ((index = pageHistory.indexOf(pageToken)) != -1) {
            pageHistory = new LinkedList<String>(pageHistory.subList(0, index));
            ReaderStore.getInstance(activity).saveLinkedPages(workId, pageHistory);
        } else if (pageToken.equals(script.getFirstPage())) {
            pageHistory.clear();
            ReaderStore.getInstance(activity).saveLinkedPages(workId, pageHistory);
        }

        // Flag the current page in the progress display.
        for (BundleScript.LoadWatcher watcher : script.getChildren().values()) {
            // Every other watcher is cleared, so exactly the watchers named pageToken are flagged.
            watcher.setCurrent(pageToken.equals(watcher.name));
        }

        this.transition = transition;

        this.formerPageId = this.pageId;
        // pageId and transition are assigned before this call because onCreateLoader builds the PageLoader
        // from this.pageId and onPageLoaded picks the animation from this.transition. formerPageId
        // must be captured first, or the previous page is lost.
        this.pageId = pageToken;

        // restartLoader drops the previous page loader and calls onCreateLoader again with the new
        // pageId.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    protected void onScriptLoaded(BundleScript data) {
        // The script is stored before any checks, so later code sees it even when it carries an
        // error.
        script = data;

        final Activity activity = getActivity();
        if (activity == null) {
            timber.log.Timber.w("onScriptLoadFinished: no activity, aborting");
            return;
        }
        
        final Throwable err = data.getError();
        if (err != null) {
            Toast.makeText(requireContext(), R.string.error_bad_bundle, Toast.LENGTH_LONG).show();
            EventTracker.getInstance().trackReadingPageLoadFailed("script-load", err);
            return;
        }

        final ReaderStore store = ReaderStore.getInstance(activity);

        // Restores the link history saved by handleLink and doLoadPage, so goBack works after a
        // restart.
        ReaderStore.LinkedPages linkedPages = store.getLinkedPages(workId);
        if (linkedPages != null) {
            pageHistory = linkedPages.pageIds;
        } else {
            pageHistory = new LinkedList<String>();
        }

        // A pageId from saved state or arguments wins. Otherwise the order is: the last read page,
        // then its chapter, then the newest history entry that still exists in the script, then
        // the first page.
        if (pageId == null) {
            final Set<String> assetNames = script.getPages().keySet();

            ReaderStore.ReadPosition position = store.loadLastReadPage(workId, true);
            if (position != null) {
                if (assetNames.contains(position.pageId)) {
                    pageId = position.pageId;
                } else if (assetNames.contains(position.chapterId)) {
                    pageId = position.chapterId;
                }
            }

            if (pageId == null && pageHistory.size() > 0) {
                Iterator<String> i = pageHistory.descendingIterator();
                while (pageId == null && i.hasNext()) {
                    String assetName = i.next();
                    if (assetNames.contains(assetName)) {
                        pageId = assetName;
                    }
                }
            }

            if (pageId == null) {
                pageId = script.getFirstPage();
            } else if (script.isReady() && script.getNextLinks().get(pageId) == null) {
                pageId = script.getFirstPage();
            }
        }
        
        // Loads the chosen page through loader 1 with the default transition.
        LoaderManager.getInstance(this).restartLoader(1, null, this);

        String title = data.getTitle();
        EventTracker.getInstance().trackReadingLoaded(workId, title);
    }

    protected void onPageLoaded(Page data) {
        pageData = data;

        final Activity activity = getActivity();
        if (activity == null) {
            timber.log.Timber.w("onPageLoadFinished: no activity, aborting");
            return;
        }

        // On an error nothing is swapped, so the old page stays on screen.
        Throwable error = pageData.getError();
        if (error != null) {
            Toast.makeText(activity, R.string.error_bad_bundle, Toast.LENGTH_LONG).show();
            EventTracker.getInstance().trackReadingPageLoadFailed("page-load", error);
            return;
        }

        // Set next/previous from the flat page list.
        LinkedList<String> flatList = pageData.getPageChain();
        String name = pageData.getPageId();
        // Example chain [a, b, c]: for b, previous is a and next is c; for a, previous is null and
        // next is b. If the id is missing, indexOf gives -1, so previous is null and next is the
        // first entry.
        int flatListIndex = flatList.indexOf(name);
        previousPageId = (flatListIndex > 0) ? flatList.get(flatListIndex - 1) : null;
        nextPageId = (flatListIndex + 1 < flatList.size()) ? flatList.get(flatListIndex + 1) : null;

        // Flag the current page in the progress display.
        script.getChildren().get(name).setCurrent(true);

        // Settings are set on nextPageView because it is the view that becomes visible once the
        // swap ends.
        nextPageView.setControllerSettings(new RootView.ControllerSettings() {
            @Override
            public boolean isEnabled() {
                return controllerEnabled;
            }

            @Override
            public void setEnabled(boolean enabled) {
                controllerEnabled = enabled;
            }
        });

        nextPageView.setScalable(data.isInteractive());
        Scene.Info info = data.getInfo();
        // If the page size is rejected, the load stops before any elements or controller are
        // installed.
        if (!nextPageView.setPageSize(info.width,
                info.height,
                pageData.isMotionBook(),
                pageData.isLocked())) {
            Toast.makeText(activity, R.string.error_bad_bundle, Toast.LENGTH_LONG).show();
            EventTracker.getInstance().trackReadingPageLoadFailed("view-size", null);
            return;
        }

        nextPageView.addContainers(data.getContainers());
        nextPageView.finishLayout();

        setLifecycleListeners(data.getElements());

        // Clear the old listeners before switching controller.
        pageController.setListeners(null, null);
        pageController = data.getController();
        // The new controller drives nextPageView, which is the visible view after the swap. When
        // it runs out of frames it calls goForward, and it reports load progress to the indicator.
        pageController.setView(nextPageView);
        pageController.setListeners(
                () -> goForward(),
                (progress, fast) -> setLoadProgress(progress, fast));

        switch (transition) {
            case FROM_RIGHT:
                slideFromRight();
                break;
            case FROM_LEFT:
                slideFromLeft();
                break;
            default:
                crossfadeToPage();
                break;
        }

        progressIndicator.cancelHold();
    
        // Show the hint on the fourth page load.
        if (loadCount == 3) {
            // The hint appears after 1 s and hides itself after 7 s.
            delayHandler.postDelayed(() -> showHint(), 1000);
            delayHandler.postDelayed(() -> hideHintAnimated(), 7000);
        }
        loadCount++;

        // When the script is ready, tracking uses the page's position in the reading order;
        // otherwise it uses the page id.
        if (script.isReady()) {
            int page = script.getOrder().indexOf(pageId);
            EventTracker.getInstance().trackReadingPage(workId, page);
        } else {
            EventTracker.getInstance().trackReadingPageById(workId, pageId);
        }
    }

    @Override
    public void onPause() {
        // Saves a snapshot of the visible page, then pauses elements, the controller, both page
        // views and the scheduled notifications.
        if (pageView != null) {
            final Activity activity = getActivity();
            final ReaderStore store = ReaderStore.getInstance(activity);
            store.saveSnapshot(activity, workId, pageView.getSnapshot());
        }
        pauseListeners();

        controls.suspendAutoToggle();
        pageController.onStop();

        nextPageView.pause();
        pageView.pause();

        NotificationScheduler.getInstance().reset();

        super.onPause();
    }

    @Override
    public void onResume() {
        // Reverses onPause, schedules a single notification for this work, and resumes the page's
        // elements last.
        super.onResume();

        pageController.onStart();

        controls.resumeAutoToggle();

        pageView.resume();
        nextPageView.resume();

        NotificationScheduler.getInstance().setSingle(getActivity(), workId);
        resumeListeners();
    }

    @Override
    public void onDestroy() {
        // Releases the current elements, empties both views, and detaches and resets the
        // controller to EMPTY so later calls on it are harmless.
        if (lifecycleListeners != null) {
            for (Element each : lifecycleListeners) {
                each.release();
            }
        }
        nextPageView.removeAllViews();
        pageView.removeAllViews();

        pageController.setView(null);
        pageController.setParams(null);
        pageController = PageController.EMPTY;

        script = null;
        pageData = null;

        super.onDestroy();
    }

    /**
     * Subclasses supply the share intent. Returning null keeps the hint from showing and makes the
     * share a no-op.
     */
    protected abstract Intent getHintIntent();

    private void handleHintClick(View view) {
        launchHint();
    }

    /**
     * Does nothing once detached. The hint is hidden whether or not an intent was started.
     */
    protected void launchHint() {
        if (isAdded()) {
            Intent hintIntent = getHintIntent();
            if (hintIntent != null) {
                shareContent();
            }

            hideHint(false);
        }
    }

    private void showHint() {
        if (getHintIntent() == null) {
            return;
        }

        hintView.setVisibility(View.VISIBLE);

        // Measuring with 0, which is MeasureSpec.UNSPECIFIED, gives a height before layout.
        // Example: a height of 90 gives -60, so the hint slides diagonally from (-60, -60) to its
        // place over 750 ms.
        hintView.measure(0, 0);
        float translation = - hintView.getMeasuredHeight() / 1.5f;

        Animation show = new TranslateAnimation(translation, 0, translation, 0);
        show.setDuration(750);

        hintView.startAnimation(show);
    }

    private void hideHintAnimated() {
        hideHint(true);
    }

    private void hideHint(boolean animated) {
        // Does nothing unless the hint is visible and no animation is attached. When animated, it
        // fades and slides back by the same two-thirds-height offset used by showHint.
        if (hintView.getVisibility() == View.VISIBLE && hintView.getAnimation() == null) {
            if (animated) {
                AnimationSet animation = new AnimationSet(false);

                final Animation fadeOut = new AlphaAnimation(1, 0);
                animation.addAnimation(fadeOut);

                final float translationOffset = -(hintView.getMeasuredHeight() / 1.5f);
                final Animation slideUp = new TranslateAnimation(0, translationOffset, 0, translationOffset);
                animation.addAnimation(slideUp);

                animation.setDuration(750);
                hintView.startAnimation(animation);
            }
            hintView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the tip is already showing. Otherwise it starts transparent and 500 px to
     * the right, waits 4 s, slides in to tipAlpha, and hides itself 7 s after it arrives.
     */
    protected void showTip() {
        if (tipView.getVisibility() == View.VISIBLE) {
            return;
        }
        tipView.setVisibility(View.VISIBLE);
        tipView.setAlpha(0);
        tipView.setTranslationX(500);

        tipView.animate()
                .alpha(tipAlpha)
                .translationX(0)
                .setStartDelay(4000)
                .setDuration(animDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        new Handler().postDelayed(() -> hideTipLater(), 7000);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    private void hideTipLater() {
                        hideTip();
                    }
                });
    }

    /**
     * Does nothing unless the tip is visible. It fades the tip out from its current state, and the
     * tip becomes GONE whether the fade ends or is cancelled.
     */
    protected void hideTip() {
        if (tipView.getVisibility() != View.VISIBLE) {
            return;
        }

        tipView.clearAnimation();
        tipView.animate()
                .alpha(0)
                .setStartDelay(0)
                .setDuration(animDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        tipView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        tipView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
    }
}
