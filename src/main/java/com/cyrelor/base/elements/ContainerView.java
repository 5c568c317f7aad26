/*
 * Builds a view tree that mirrors a scene's container tree, one ContainerView per Container,
 * through the recursive create. Layout places each child by fractional margins of its parent.
 * Drawing stacks the fill, image, border and highlight tint in that order. While running, sprites
 * advance frame by frame on the view's message queue. The model's transform values are applied
 * once, at construction.
 */
package com.cyrelor.base.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.ViewGroup;

import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.scene.Container;
import com.cyrelor.base.scene.ImageElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows one scene container: its background, border and image, with its child containers laid out
 * inside it. Margins are fractions of the parent's size; offset, scale, rotation and opacity are
 * the view's translation, scale, rotation and alpha, which sequences animate. Images (and sprite
 * frames) are read, decrypted, from the bundle when the view is created.
 */
public class ContainerView extends ViewGroup {
    /**
     * How long a highlight tint stays before clearHighlight removes it.
     */
    private static final long HIGHLIGHT_MILLIS = 300;

    public final Container model;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Holds one bitmap for a plain image, or one per sprite frame. An entry is null when its file
     * was missing or failed to decode, and onDraw skips it.
     */
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private int frame;
    /**
     * Counts the passes left after the current one: a positive value counts down, a negative one
     * repeats forever, and 0 stops on the last frame.
     */
    private int loopsLeft;
    private boolean running;
    private int highlightColor;
    private final Runnable nextFrame = this::showNextFrame;
    private final Runnable clearHighlight = () -> highlight(0);

    protected ContainerView(Context context, Container model) {
        super(context);
        this.model = model;
        // ViewGroups skip onDraw by default, and this one paints its own background, image and
        // border.
        setWillNotDraw(false);
        setTranslationX(model.offset.x);
        setTranslationY(model.offset.y);
        setScaleX(model.scale.x);
        setScaleY(model.scale.y);
        setRotation(model.rotation.z);
        setAlpha(model.opacity);
    }

    public static ContainerView create(Context context, Container container, BundleSource source,
                                       String sceneId, String pageId) {
        final ContainerView view = new ContainerView(context, container);
        if (container instanceof ImageElement) {
            final ImageElement image = (ImageElement) container;
            // A sprite with frames takes precedence over the image's own src; a sprite with no
            // frames falls back to src.
            if (image.sprite != null && !image.sprite.frames.isEmpty()) {
                for (ImageElement.Frame f : image.sprite.frames) {
                    view.frames.add(decode(source, sceneId, f.src));
                }
                view.loopsLeft = image.sprite.loops;
            } else {
                view.frames.add(decode(source, sceneId, image.src));
            }
        }
        // Children are created depth first with the same source and scene id, so every image in
        // the tree is read from one scene.
        for (Container child : container.children) {
            view.addView(create(context, child, source, sceneId, pageId));
        }
        return view;
    }

    private static Bitmap decode(BundleSource source, String sceneId, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        try (InputStream in = source.openFile(sceneId, name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            timber.log.Timber.w(e, "image load failed: %s", name);
            return null;
        }
    }

    /** Places a container inside a parent of the given size, by the container's margins. */
    public static void layoutIn(ContainerView child, int width, int height) {
        // Example: left 0.1 and right 0.2 in a 1000px parent give l=100 and r=800, so the child is
        // 700px wide.
        final Container.Margin m = child.model.margin;
        final int l = Math.round(m.left * width);
        final int t = Math.round(m.top * height);
        final int r = Math.round((1 - m.right) * width);
        final int b = Math.round((1 - m.bottom) * height);
        // Margins that sum past 1 make r less than l; the clamps then give a zero size instead of
        // a negative one.
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, r - l), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, b - t), MeasureSpec.EXACTLY));
        child.layout(l, t, Math.max(l, r), Math.max(t, b));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            layoutIn((ContainerView) getChildAt(i), r - l, b - t);
        }
    }

    /** Tints the container with the color for a moment; 0 clears the tint. */
    public void highlight(int color) {
        highlightColor = color;
        // Calling again restarts the 300 ms window instead of stacking timers.
        removeCallbacks(clearHighlight);
        if (color != 0) {
            postDelayed(clearHighlight, HIGHLIGHT_MILLIS);
        }
        invalidate();
    }

    /** Starts or stops sprite animation here and in the children. */
    public void setRunning(boolean running) {
        this.running = running;
        removeCallbacks(nextFrame);
        // A single frame needs no timer. A restart resumes at the current frame with the loops
        // that are left, since neither is reset.
        if (running && frames.size() > 1) {
            postDelayed(nextFrame, frameDuration());
        }
        for (int i = 0; i < getChildCount(); i++) {
            ((ContainerView) getChildAt(i)).setRunning(running);
        }
    }

    private long frameDuration() {
        // Called only when there are two or more frames, which only an ImageElement with a sprite
        // produces, so the cast holds.
        return ((ImageElement) model).sprite.frames.get(frame).duration;
    }

    private void showNextFrame() {
        // Example: three frames with loops 1 play 0, 1, 2, wrap once to play 0, 1, 2 again, then
        // stop on frame 2 with no further timer.
        if (frame + 1 < frames.size()) {
            frame++;
        } else if (loopsLeft != 0) {
            if (loopsLeft > 0) loopsLeft--;
            frame = 0;
        } else {
            return;
        }
        invalidate();
        if (running) {
            postDelayed(nextFrame, frameDuration());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        rect.set(0, 0, w, h);
        final Container.Border border = model.border;
        final float radius = border != null ? border.radius : 0;
        // The order matters: background first, then the image, then the border over it, and the
        // highlight tint on top of everything.
        if (model.background != null) {
            setFill(model.background, w, h);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        final Bitmap bitmap = frames.isEmpty() ? null : frames.get(frame);
        if (bitmap != null) {
            drawImage(canvas, (ImageElement) model, bitmap, w, h);
        }
        if (border != null && border.thickness > 0) {
            setFill(border, w, h);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(border.thickness);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (highlightColor != 0) {
            // A gradient left on the paint by setFill would otherwise override the tint color.
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(highlightColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    private void setFill(Container.Fill fill, int w, int h) {
        paint.setColor(fill.color);
        paint.setShader(null);
        final Container.Gradient g = fill.gradient;
        // A gradient needs two or more stops; otherwise the solid color is used. Start and end are
        // fractions of the view size, and colors beyond the ends are clamped.
        if (g != null && g.stops.size() > 1) {
            final int[] colors = new int[g.stops.size()];
            final float[] positions = new float[colors.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = g.stops.get(i).color;
                positions[i] = g.stops.get(i).position;
            }
            paint.setShader(new LinearGradient(g.start.x * w, g.start.y * h, g.end.x * w, g.end.y * h,
                    colors, positions, Shader.TileMode.CLAMP));
        }
    }

    /** "fit" scales the image inside the view, "fill" covers it, otherwise value is the scale. */
    private void drawImage(Canvas canvas, ImageElement image, Bitmap bitmap, int w, int h) {
        // Example: a 400x400 bitmap in a 200x100 view with no offset gives sx 0.5 and sy 0.25.
        // With value 1, fit draws it at 100x100 at (50, 0), and fill draws it at 200x200 at (0,
        // -50).
        final float sx = (float) w / bitmap.getWidth();
        final float sy = (float) h / bitmap.getHeight();
        float scale;
        if ("fit".equals(image.imageScale.mode)) {
            scale = Math.min(sx, sy) * image.imageScale.value;
        } else if ("fill".equals(image.imageScale.mode)) {
            scale = Math.max(sx, sy) * image.imageScale.value;
        } else {
            scale = image.imageScale.value;
        }
        final float dw = bitmap.getWidth() * scale;
        final float dh = bitmap.getHeight() * scale;
        final float left = (w - dw) / 2 + image.imageOffset.x;
        final float top = (h - dh) / 2 + image.imageOffset.y;
        paint.setShader(null);
        // An opaque paint color keeps the paint's alpha from fading the bitmap; the view's own
        // alpha still applies.
        paint.setColor(0xFF000000);
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + dw, top + dh), paint);
    }
}
