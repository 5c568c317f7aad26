/*
 * Draws one translucent triangle on the forward edge, centred vertically, and redraws it when the
 * direction changes.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Marks the tap zones over the page: a small arrow on the forward edge, which is the left edge
 * for right-to-left works. It takes no touches.
 */
public class ReaderHud extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private boolean rightToLeft;

    public ReaderHud(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x60FFFFFF);
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With density 3 the size is 36 px. On a 1080 px wide view read left to right, the tip is
        // at x 1044 and the base at 1008, giving a triangle 36 px wide and 72 px tall that points
        // right. Right to left mirrors it, with the tip at 36 and the base at 72.
        final float size = 12 * getResources().getDisplayMetrics().density;
        final float y = getHeight() / 2f;
        final float tip = rightToLeft ? size : getWidth() - size;
        final float base = rightToLeft ? 2 * size : getWidth() - 2 * size;
        arrow.reset();
        arrow.moveTo(base, y - size);
        arrow.lineTo(tip, y);
        arrow.lineTo(base, y + size);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }
}
