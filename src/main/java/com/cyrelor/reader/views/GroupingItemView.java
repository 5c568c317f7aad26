/*
 * Draws one library item as a cover filling the frame, with three labels over it: the name at the
 * bottom, an overlay at the top end and a selection mark at the top start. bind picks the cover
 * url whose size key best matches the slot's shape and loads it with one Picasso shared by all
 * instances. release cancels that load, and setEditing and setEditingModeSelected drive the mark.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.base.net.models.Item;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * One item in a GroupingView: its cover, its name, the slot's overlay label and, in editing
 * mode, a mark that shows whether it is selected.
 */
public class GroupingItemView extends FrameLayout {

    /**
     * Built lazily from the application context at the first bind and shared by every instance, so
     * it outlives any one view.
     */
    private static Picasso picasso;

    private final ImageView coverView;
    private final TextView nameView;
    private final TextView overlayView;
    private final TextView checkView;

    public GroupingItemView(Context context) {
        super(context);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setBackgroundColor(Color.LTGRAY);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        nameView = label(Gravity.BOTTOM);
        overlayView = label(Gravity.TOP | Gravity.END);
        checkView = label(Gravity.TOP | Gravity.START);
        setPadding(2, 2, 2, 2);
    }

    /**
     * Adds a white label on a translucent dark background at the given corner of the frame and
     * returns it.
     */
    private TextView label(int gravity) {
        TextView view = new TextView(getContext());
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x99000000);
        view.setPadding(6, 2, 6, 2);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    /** Shows the item; ratio (height / width) picks the cover whose shape fits best. */
    public void bind(Item item, String overlay, float ratio, boolean showName) {
        nameView.setText(item.fullName != null ? item.fullName : item.name);
        nameView.setVisibility(showName ? VISIBLE : GONE);
        overlayView.setText(overlay);
        overlayView.setVisibility(overlay != null ? VISIBLE : GONE);
        String url = null;
        float best = Float.MAX_VALUE;
        if (item.cover != null) {
            for (Map.Entry<String, String> entry : item.cover.entrySet()) {
                // Keys are "WIDTHxHEIGHT": "300x450" gives 450/300 = 1.5, so for ratio 1.5 its
                // difference is 0 and it beats "300x300" at 0.5. A key that doesn't split into two
                // parts scores as the current best, so it is taken only as the first entry. Parts
                // that aren't numbers make parseFloat throw NumberFormatException.
                String[] size = entry.getKey().split("x");
                float diff = size.length == 2
                        ? Math.abs(Float.parseFloat(size[1]) / Float.parseFloat(size[0]) - ratio) : best;
                if (url == null || diff < best) {
                    url = entry.getValue();
                    best = diff;
                }
            }
        }
        if (picasso == null) {
            picasso = new Picasso.Builder(getContext().getApplicationContext()).build();
        }
        // Cancelling first keeps a slow load for the item this view showed before from landing on
        // the new one, and clearing the drawable hides the old cover meanwhile. With no cover
        // entries, the view stays empty on its grey background.
        picasso.cancelRequest(coverView);
        coverView.setImageDrawable(null);
        if (url != null) {
            picasso.load(url).fit().centerCrop().into(coverView);
        }
    }

    /** Stops a cover load for a view that leaves the screen. */
    public void release() {
        if (picasso != null) {
            picasso.cancelRequest(coverView);
        }
    }

    public void setEditing(boolean editing) {
        checkView.setVisibility(editing ? VISIBLE : GONE);
        // Leaving editing mode also clears the selection, so no cover stays dimmed.
        if (!editing) {
            setEditingModeSelected(false);
        }
    }

    public void setEditingModeSelected(boolean selected) {
        // Selected shows a check mark over a half-transparent cover; unselected shows an open
        // circle at full opacity.
        checkView.setText(selected ? "\u2713" : "\u25cb");
        coverView.setAlpha(selected ? 0.5f : 1f);
    }
}
