/*
 * Draws a ring whose look comes from a progress fraction and three flags set from outside, and
 * each setter invalidates so that onDraw repaints. The hold disc can show together with either the
 * spinning arc or the progress arc.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing the progress of the page's sequence: grey while idle, orange while playing fast,
 * a turning quarter while a page loads, and a filled disc while the user holds the forward zone.
 */
public class ProgressIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;
    private boolean fast;
    private boolean loading;
    private boolean holding;
    private float spin;

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A stroke of 4 dp, which onDraw also uses as the inset.
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(float progress, boolean fast) {
        this.progress = progress;
        this.fast = fast;
        // A progress update always ends loading, so the spinner stops as soon as progress is
        // reported.
        loading = false;
        invalidate();
    }

    public void startLoading() {
        loading = true;
        invalidate();
    }

    public void startHold() {
        holding = true;
        invalidate();
    }

    public void cancelHold() {
        holding = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the stroke, which is drawn centred on the oval,
        // inside the view.
        final float inset = paint.getStrokeWidth();
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (holding) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x80FFFFFF);
            canvas.drawOval(rect, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x40FFFFFF);
        canvas.drawOval(rect, paint);
        paint.setColor(fast ? 0xFFFF6F00 : 0xFFFFFFFF);
        if (loading) {
            canvas.drawArc(rect, spin, 90, false, paint);
            // The spin advances 10 degrees per frame, so a full turn takes 36 frames, and the view
            // keeps asking for frames until setProgress clears loading.
            spin = (spin + 10) % 360;
            postInvalidateOnAnimation();
        } else {
            // The arc starts at the top (-90) and runs clockwise: a progress of 0.25 sweeps 90
            // degrees, ending at the right-hand side.
            canvas.drawArc(rect, -90, 360 * progress, false, paint);
        }
    }
}
