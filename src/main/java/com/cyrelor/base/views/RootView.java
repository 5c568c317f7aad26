/*
 * Places a single PageLayer child at the page's own size and fits it to the view only through that
 * layer's scale and translation, which applyTransform recomputes from the page size, zoom, pan and
 * current panel. Content loads in a fixed order: setPageSize resets the view state, addContainers
 * moves containers into the layer, and finishLayout detects panels and starts layout. Every touch
 * is intercepted and sorted in onTouchEvent by a small state machine, and the release then decides
 * between a swipe, a link and a tap.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.scene.Container;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Shows one page: its containers are laid out at the page's own size and the page is scaled to
 * fit the view (to fill it for motion books). Touches become taps (a container with a click url
 * is a link), horizontal swipes, and for scalable pages pinch zoom and pan. In panel mode the view
 * zooms to one panel (a top-level container smaller than the page) at a time. Each draw while a
 * listener is set and the controller is enabled asks the listener to advance the page's sequence.
 */
public class RootView extends ViewGroup {

    /**
     * Receives every touch together with the gesture state through onGesture, swipes past the
     * threshold through the swipe methods, and taps that hit no link through onTap, whose return
     * value is ignored here.
     */
    public interface InteractionListener {
        void onSwipeLeft();

        boolean onTap(View zone, MotionEvent event);

        void onSwipeRight();

        void onGesture(View zone, MotionEvent event, GestureState state);
    }

    public enum GestureState { IDLE, SWIPE_ACTIVE, SCALE_ACTIVE, PAN_ACTIVE }

    public interface EventsListener {
        void onAdvance();

        void onLink(String link);
    }

    public interface ControllerSettings {
        boolean isEnabled();

        void setEnabled(boolean enabled);
    }

    /**
     * Upper bound on pinch zoom, as a factor applied to the base fit or fill scale; the lower
     * bound is 1.
     */
    private static final float MAX_ZOOM = 3f;

    public boolean panelModeEnabled;

    private final PageLayer page;
    private final int touchSlop;
    private final ScaleGestureDetector scaleDetector;
    private InteractionListener interactionListener;
    private EventsListener eventsListener;
    private ControllerSettings controllerSettings;

    private int pageWidth;
    private int pageHeight;
    private boolean fill;
    private boolean locked;
    private boolean scalable;
    private boolean loading;
    private boolean paused;

    private GestureState state = GestureState.IDLE;
    private float downX, downY, lastX, lastY;
    private float zoom = 1f, panX, panY;
    /**
     * -1 shows the whole page; 0 or more is an index into panels(panelRtl).
     */
    private int panelIndex = -1;
    private boolean panelRtl;
    /**
     * Vertical offset inside the current panel, which applyTransform keeps between minus the
     * overflow and 0.
     */
    private float panelScroll;

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        page = new PageLayer(context);
        addView(page);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: a zoom of 2.8 and a scale factor of 1.2 give 3.36, which is clamped to
                // 3; pinching in never goes below 1.
                zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                applyTransform(false);
                return true;
            }
        });
    }

    public void setInteractionListener(InteractionListener listener) {
        interactionListener = listener;
    }

    public void setEventsListener(EventsListener listener) {
        eventsListener = listener;
    }

    public void setControllerSettings(ControllerSettings settings) {
        controllerSettings = settings;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    /**
     * Sets the size the page's scene was made for. A size without area is refused.
     *
     * @param fill scale the page to cover the view instead of fitting inside it
     * @param locked swipes do not turn a locked page
     */
    public boolean setPageSize(int width, int height, boolean fill, boolean locked) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        pageWidth = width;
        pageHeight = height;
        this.fill = fill;
        this.locked = locked;
        // loading stays true until finishLayout, which must follow addContainers.
        loading = true;
        zoom = 1f;
        panX = panY = 0;
        panelIndex = -1;
        return true;
    }

    public void addContainers(LinkedList<ContainerView> containers) {
        for (ContainerView view : containers) {
            // A view can have only one parent, so a container still attached elsewhere is detached
            // before it is added.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            page.addView(view);
        }
    }

    public void finishLayout() {
        // The panel direction does not matter here, only whether any panel exists.
        panelModeEnabled = !panels(false).isEmpty();
        loading = false;
        requestLayout();
        invalidate();
    }

    public boolean isLoadingContent() {
        return loading;
    }

    @Override
    public void removeAllViews() {
        // Containers are stopped before they are removed. super is not called, so the page layer
        // itself stays as this view's child.
        setRunning(false);
        page.removeAllViews();
        panelModeEnabled = false;
        panelIndex = -1;
    }

    public void pause() {
        paused = true;
        setRunning(false);
    }

    public void resume() {
        paused = false;
        setRunning(true);
        invalidate();
    }

    private void setRunning(boolean running) {
        // Every child of the layer must be a ContainerView, or the cast fails.
        for (int i = 0; i < page.getChildCount(); i++) {
            ((ContainerView) page.getChildAt(i)).setRunning(running);
        }
    }

    public Bitmap getSnapshot() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // draw also runs dispatchDraw, so taking a snapshot calls onAdvance under the same
        // conditions as an on-screen frame.
        draw(new Canvas(bitmap));
        return bitmap;
    }

    // ---- panels

    /** Top-level containers smaller than the page, top to bottom, then in reading direction. */
    private ArrayList<RectF> panels(boolean rightToLeft) {
        final ArrayList<RectF> result = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            final Container.Margin m = ((ContainerView) page.getChildAt(i)).model.margin;
            // Margins are fractions of the page, and a container with no positive margin covers
            // the page and is not a panel. Example: margins left 0.5, top 0, right 0 and bottom
            // 0.5 on a 1000 x 1600 page give the panel (500, 0, 1000, 800).
            if (m.left > 0 || m.top > 0 || m.right > 0 || m.bottom > 0) {
                result.add(new RectF(m.left * pageWidth, m.top * pageHeight,
                        (1 - m.right) * pageWidth, (1 - m.bottom) * pageHeight));
            }
        }
        // Only panels with exactly the same top share a row. Within a row they run by left edge,
        // or by right edge descending for right to left.
        result.sort((a, b) -> a.top != b.top ? Float.compare(a.top, b.top)
                : rightToLeft ? Float.compare(b.right, a.right) : Float.compare(a.left, b.left));
        return result;
    }

    public void togglePanels(boolean open, boolean animate) {
        // open true shows the whole page; false enters at the first panel, keeping the direction
        // of the last showPanel call.
        panelIndex = open ? -1 : 0;
        panelScroll = 0;
        applyTransform(animate);
    }

    public boolean isAtFirstPanel(boolean rightToLeft) {
        return panelIndex <= 0;
    }

    public boolean isAtLastPanel(boolean rightToLeft) {
        // With no panels this is true in every state, since size - 1 is -1.
        return panelIndex >= panels(rightToLeft).size() - 1;
    }

    public void nextPanel(boolean rightToLeft) {
        showPanel(panelIndex + 1, rightToLeft);
    }

    public void previousPanel(boolean rightToLeft) {
        showPanel(panelIndex - 1, rightToLeft);
    }

    private void showPanel(int index, boolean rightToLeft) {
        // The index is clamped to the list. With no panels it becomes 0, which applyTransform
        // treats as out of range, so the whole page is shown.
        panelIndex = Math.max(0, Math.min(index, panels(rightToLeft).size() - 1));
        panelRtl = rightToLeft;
        panelScroll = 0;
        applyTransform(true);
    }

    /** Moves a quarter of the view up or down within a panel taller than the view. */
    public void scrollUp() {
        // Positive steps move toward the top of the panel; on a view 1600 px tall each step is 400
        // px before clamping.
        panelScroll += getHeight() / 4f;
        applyTransform(true);
    }

    public void scrollDown() {
        panelScroll -= getHeight() / 4f;
        applyTransform(true);
    }

    // ---- layout and drawing

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The layer is always measured and laid out at the page size, whatever the view's size;
        // only its scale fits it to the view.
        page.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
        page.layout(0, 0, pageWidth, pageHeight);
        applyTransform(false);
    }

    private void applyTransform(boolean animate) {
        final int w = getWidth();
        final int h = getHeight();
        // Skipped before the first layout, and before setPageSize has given a page size.
        if (w == 0 || h == 0 || pageWidth == 0) {
            return;
        }
        float scale, tx, ty;
        final ArrayList<RectF> panels = panelIndex >= 0 ? panels(panelRtl) : null;
        if (panels != null && panelIndex < panels.size()) {
            final RectF p = panels.get(panelIndex);
            // Fits the panel inside the view and centres it. Example: a 1080 x 1920 view and the
            // panel (500, 0, 1000, 800) give a scale of min(2.16, 2.4) = 2.16, tx = (1080 - 1080)
            // / 2 - 500 * 2.16 = -1080 and ty = (1920 - 1728) / 2 = 96.
            scale = Math.min(w / p.width(), h / p.height());
            tx = (w - p.width() * scale) / 2 - p.left * scale;
            final float overflow = Math.max(0, p.height() * scale - h);
            panelScroll = Math.max(-overflow, Math.min(0, panelScroll));
            ty = (h - p.height() * scale) / 2 - p.top * scale + (overflow > 0 ? overflow / 2 + panelScroll : 0);
        } else {
            final float sx = (float) w / pageWidth;
            final float sy = (float) h / pageHeight;
            // Example: a 1080 x 1920 view and a 768 x 1024 page give sx 1.406 and sy 1.875. Fit
            // uses 1.406 and fill uses 1.875, and zoom then multiplies the result.
            scale = (fill ? Math.max(sx, sy) : Math.min(sx, sy)) * zoom;
            // On each axis, pan is limited to half of how far the scaled page exceeds the view, so
            // an edge can never be pulled inside the view; when the page fits, pan becomes 0.
            final float maxPanX = Math.max(0, (pageWidth * scale - w) / 2);
            final float maxPanY = Math.max(0, (pageHeight * scale - h) / 2);
            panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
            panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
            tx = (w - pageWidth * scale) / 2 + panX;
            ty = (h - pageHeight * scale) / 2 + panY;
        }
        // A top-left pivot makes the translation the position of the page's origin, which
        // onRelease relies on when it undoes the transform.
        page.setPivotX(0);
        page.setPivotY(0);
        if (animate) {
            page.animate().scaleX(scale).scaleY(scale).translationX(tx).translationY(ty);
        } else {
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setTranslationX(tx);
            page.setTranslationY(ty);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The page advances once per draw, so the sequence keeps pace with how often the view is
        // redrawn; a paused view or a disabled controller stops it.
        if (eventsListener != null && !paused
                && (controllerSettings == null || controllerSettings.isEnabled())) {
            eventsListener.onAdvance();
        }
    }

    // ---- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children never receive touches; links are found by hit testing in onRelease instead.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scalable) {
            scaleDetector.onTouchEvent(event);
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                state = GestureState.IDLE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger marks the gesture as scaling, so its release is neither a tap
                // nor a swipe.
                if (scalable) state = GestureState.SCALE_ACTIVE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the touch passes the slop, the gesture is fixed: a zoomed page pans, a
                // mostly horizontal move on an unlocked page swipes, and anything else becomes a
                // pan that moves nothing at zoom 1 but keeps the release from counting as a tap.
                if (state == GestureState.IDLE && Math.hypot(x - downX, y - downY) > touchSlop) {
                    if (zoom > 1f) {
                        state = GestureState.PAN_ACTIVE;
                    } else if (Math.abs(x - downX) > Math.abs(y - downY) && !locked) {
                        state = GestureState.SWIPE_ACTIVE;
                    } else {
                        state = GestureState.PAN_ACTIVE;
                    }
                }
                if (state == GestureState.PAN_ACTIVE && zoom > 1f) {
                    panX += x - lastX;
                    panY += y - lastY;
                    applyTransform(false);
                }
                break;
        }
        lastX = x;
        lastY = y;
        if (interactionListener != null) {
            // The listener sees the state before an up or cancel resets it to IDLE.
            interactionListener.onGesture(this, event, state);
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            onRelease(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            state = GestureState.IDLE;
        }
        return true;
    }

    /** A swipe past a sixth of the width turns the page; a touch that did not move is a tap. */
    private void onRelease(MotionEvent event) {
        final float dx = event.getX() - downX;
        if (state == GestureState.SWIPE_ACTIVE) {
            // Example: on a 1080 px wide view the finger must travel more than 180 px, and a move
            // to the left gives onSwipeLeft.
            if (interactionListener != null && Math.abs(dx) > getWidth() / 6f) {
                if (dx < 0) {
                    interactionListener.onSwipeLeft();
                } else {
                    interactionListener.onSwipeRight();
                }
            }
        } else if (state == GestureState.IDLE) {
            // The touch point is moved into page coordinates by removing the layer's translation
            // and then its scale.
            final ContainerView link = findLink(page, (event.getX() - page.getTranslationX()) / page.getScaleX(),
                    (event.getY() - page.getTranslationY()) / page.getScaleY());
            if (link != null) {
                link.highlight(link.model.clickColor);
                if (eventsListener != null) {
                    eventsListener.onLink(link.model.clickUrl);
                }
            } else if (interactionListener != null) {
                interactionListener.onTap(this, event);
            }
        }
    }

    /** The topmost container with a click url under the point, in the group's coordinates. */
    private static ContainerView findLink(ViewGroup group, float x, float y) {
        // Children are tried from last to first, so the ones drawn on top come first, and a link
        // nested inside a container wins over the container itself. Every child met, at any depth,
        // must be a ContainerView.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            final ContainerView child = (ContainerView) group.getChildAt(i);
            // The child's translation is removed but not its scale, so the hit test treats
            // containers as unscaled.
            final float cx = x - child.getLeft() - child.getTranslationX();
            final float cy = y - child.getTop() - child.getTranslationY();
            if (child.getVisibility() != VISIBLE || cx < 0 || cy < 0 || cx > child.getWidth() || cy > child.getHeight()) {
                continue;
            }
            final ContainerView inner = findLink(child, cx, cy);
            if (inner != null) {
                return inner;
            }
            if (child.model.clickUrl != null) {
                return child;
            }
        }
        return null;
    }

    /** Holds the containers at the page's size. */
    private static final class PageLayer extends ViewGroup {
        PageLayer(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                // Each container is placed against the layer's own size, which is the page size.
                ContainerView.layoutIn((ContainerView) getChildAt(i), r - l, b - t);
            }
        }
    }
}
