/*
 * Turns the CollectionLoader rows given to setItems into list views: headers become TextViews, and
 * slot rows become GroupingViews rebuilt on every getView with fresh GroupingItemView children.
 * Each child passes its row and column to the Listener's onItemSelected, and in editing mode it
 * shows whether its item id is in selectedItems. The caller changes the selection with
 * toggleSelection or removeSelection and reads it with isSelected or getSelectedItems; leaving
 * editing mode through toggleEditing clears it and redraws. As the list's RecyclerListener, the
 * adapter releases item views before their row is recycled.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a browse or library list: section headers (view_section_header) and rows of slots
 * (view_grouping), one GroupingItemView a slot; a carousel slot scrolls through its items. A tap
 * goes to the listener with the item's row and column. In editing mode taps select items instead,
 * kept by item id, for the listener to toggle.
 */
public class ItemAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    /** Carousel items are drawn in this shape (height / width). */
    private static final float CAROUSEL_RATIO = 0.5625f;

    public interface Listener {
        void onItemSelected(Item item, int row, int column);
    }

    private final Context context;
    private final boolean showNames;
    private final Listener listener;
    private final List<CollectionLoader.ItemViewType> rows = new ArrayList<>();
    /**
     * Keyed by item id, so an item that appears in several slots is selected once.
     */
    private final Map<String, Item> selectedItems = new HashMap<>();
    private boolean editing;

    public ItemAdapter(Context context, boolean editing, boolean showNames, Listener listener) {
        this.context = context;
        this.editing = editing;
        this.showNames = showNames;
        this.listener = listener;
    }

    /** Shows these rows; null shows none. */
    public void setItems(List<CollectionLoader.ItemViewType> items) {
        rows.clear();
        if (items != null) {
            rows.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds, header and slot row, so the list hands getView a recycled view of the same
        // kind as the row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof CollectionLoader.SectionHeader ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows never take list clicks; each item view has its own click listener.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionLoader.ItemViewType row = rows.get(position);
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(row.getLayoutId(), parent, false);
        if (row instanceof CollectionLoader.SectionHeader) {
            CollectionLoader.SectionHeader header = (CollectionLoader.SectionHeader) row;
            ((TextView) view).setText(header.compact ? header.name + " (" + header.count + ")" : header.name);
            return view;
        }
        GroupingView group = (GroupingView) view;
        // A recycled group still holds the previous row's item views, so they are released and
        // then removed before the row is rebuilt.
        onMovedToScrapHeap(group);
        group.removeAllViews();
        // column counts every slot, empty ones too, so it equals the slot's index in the row,
        // which is what isSelected looks up.
        int column = 0;
        for (AbstractSlot slot : (CollectionLoader.SlotRow) row) {
            if (slot instanceof CarouselSlot) {
                HorizontalScrollView scroller = new HorizontalScrollView(context);
                LinearLayout strip = new LinearLayout(context);
                // Carousel items are sized in pixels from the slot's share of the list width: a
                // 0.5 slot in a 1080-pixel list gives items 540 by 304.
                int width = Math.round(slot.width * parent.getWidth());
                for (Item item : ((CarouselSlot) slot).items) {
                    // All items of one carousel report the same row and column.
                    strip.addView(itemView(item, slot.overlay, CAROUSEL_RATIO, position, column),
                            new LinearLayout.LayoutParams(width, Math.round(width * CAROUSEL_RATIO)));
                }
                scroller.addView(strip);
                group.addView(scroller, new GroupingView.LayoutParams(slot.width, CAROUSEL_RATIO));
            } else if (slot instanceof Slot && ((Slot) slot).item != null) {
                Slot itemSlot = (Slot) slot;
                group.addView(itemView(itemSlot.item, slot.overlay, itemSlot.ratio, position, column),
                        new GroupingView.LayoutParams(slot.width, itemSlot.ratio));
            }
            column++;
        }
        return view;
    }

    private GroupingItemView itemView(Item item, String overlay, float ratio, int row, int column) {
        GroupingItemView view = new GroupingItemView(context);
        view.bind(item, overlay, ratio, showNames);
        view.setEditing(editing);
        // The editing look and selection are fixed when the view is made, so a change shows only
        // after the adapter redraws.
        view.setEditingModeSelected(editing && selectedItems.containsKey(item.id));
        // The listener gets the item whether or not editing is on, and it decides between opening
        // the item and toggleSelection.
        view.setOnClickListener(v -> listener.onItemSelected(item, row, column));
        return view;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof GroupingView) {
            GroupingView group = (GroupingView) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof GroupingItemView) {
                    ((GroupingItemView) group.getChildAt(i)).release();
                }
            }
        }
    }

    public Map<String, Item> getSelectedItems() {
        // The live map, not a copy: changes made through it change the selection.
        return selectedItems;
    }

    public void removeSelection(String id) {
        selectedItems.remove(id);
    }

    public boolean isSelectionMode() {
        return editing;
    }

    public void toggleSelection(Item item, int row, int column) {
        // remove returns null when the id was absent, so one lookup both unselects and decides to
        // select. Row and column are not read, and no redraw follows.
        if (selectedItems.remove(item.id) == null) {
            selectedItems.put(item.id, item);
        }
    }

    /** Whether the item in this row and column is selected. */
    public boolean isSelected(int row, int column) {
        CollectionLoader.ItemViewType itemRow = rows.get(row);
        // Headers, columns past the row's end, empty slots and carousels count as not selected; a
        // row outside the list throws from rows.get.
        if (!(itemRow instanceof CollectionLoader.SlotRow) || column >= ((CollectionLoader.SlotRow) itemRow).size()) {
            return false;
        }
        AbstractSlot slot = ((CollectionLoader.SlotRow) itemRow).get(column);
        return slot instanceof Slot && ((Slot) slot).item != null
                && selectedItems.containsKey(((Slot) slot).item.id);
    }

    /** Switches editing mode; leaving it drops the selection. */
    public void toggleEditing() {
        editing = !editing;
        if (!editing) {
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }
}
