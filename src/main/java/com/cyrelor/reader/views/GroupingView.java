/*
 * Lays out one row of item slots using its own LayoutParams. onMeasure sizes every child exactly,
 * works out its position and stores it in the child's params; onLayout only places children at
 * those stored positions. A child starts a new column when it would overrun the tallest column so
 * far, and the row is as tall as that column.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of slots (view_grouping). Each child's width is its slot's fraction of the row's width
 * and its height is its ratio times that width. The first child sets the row's height; the next
 * ones fill the columns beside it, stacked while they fit under that height.
 */
public class GroupingView extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * width is a fraction of the row's width, and ratio is height over width. x and y are
         * written by onMeasure and read by onLayout, so layout depends on a measure pass running
         * first.
         */
        public final float width;
        public final float ratio;
        int x, y;

        public LayoutParams(float width, float ratio) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.width = width;
            this.ratio = ratio;
        }
    }

    public GroupingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rowWidth = MeasureSpec.getSize(widthMeasureSpec);
        int x = 0, y = 0, columnWidth = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = Math.round(lp.width * rowWidth);
            int h = Math.round(lp.ratio * w);
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            // A child that would end more than one pixel below the tallest column so far starts a
            // new column to the right; the one-pixel slack absorbs rounding.
            if (y > 0 && y + h > height + 1) {
                x += columnWidth;
                y = 0;
                columnWidth = 0;
            }
            lp.x = x;
            lp.y = y;
            columnWidth = Math.max(columnWidth, w);
            y += h;
            height = Math.max(height, y);
            // A column that reaches the row's height is full. Example on a 1000-pixel row: a child
            // 0.5 wide with ratio 1.5 is 500 by 750 at (0, 0) and fills its column. Two children
            // 0.5 wide with ratio 0.75 are 500 by 375 each and stack at (500, 0) and (500, 375).
            // The row is 750 high.
            if (y >= height - 1) {
                x += columnWidth;
                y = 0;
                columnWidth = 0;
            }
        }
        // The parent's height spec is not consulted; the row is as tall as its slots.
        setMeasuredDimension(rowWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children have to carry GroupingView.LayoutParams, since both passes cast to it.
        return p instanceof LayoutParams;
    }
}
