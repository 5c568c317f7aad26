package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.common.BaseLoader;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;

import java.util.LinkedList;

/**
 * Loader that delivers a {@link Collection} laid out into portrait and landscape rows.
 */
public class CollectionLoader extends BaseLoader<CollectionLayouts.CollectionResult> {

    /**
     * Marks an item that can be put into an adapter.
     */
    public static interface ItemViewType {
        /**
         * Returns the layout id for this item view type.
         */
        int getLayoutId();
    }

    /**
     * A list of {@link AbstractSlot}s that goes into one row of a section component.
     */
    public static final class SlotRow extends LinkedList<AbstractSlot> implements ItemViewType {
        /**
         * A row is a mutable list, so layoutRows can append slots and later change the overlay of
         * the last one.
         */
        @Override
        public int getLayoutId() {
            return R.layout.view_grouping;
        }
    }

    /**
     * The section header that starts a new section.
     */
    public static final class SectionHeader implements ItemViewType {
        public final String name;
        public final int count;
        public final boolean compact;

        public SectionHeader(Category category, boolean compact) {
            this.name = category.name;
            // The count is taken once at construction and does not follow later changes to the
            // category. category.objects must not be null.
            this.count = category.objects.size();
            this.compact = compact;
        }

        @Override
        public int getLayoutId() {
            return R.layout.view_section_header;
        }
    }

    public CollectionLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReset() { }

    /**
     * Delivers the laid-out rows of a loaded collection.
     */
    protected void deliverCollection(Collection collection, boolean compact) {
        // Portrait and landscape rows are both built before the result is delivered.
        deliverResult(CollectionLayouts.createCollectionResult(collection, compact));
    }

    /**
     * Delivers an error.
     */
    protected void deliverError(Throwable error) {
        // An error result carries null rows and a null collection, so readers must check error
        // first.
        deliverResult(new CollectionLayouts.CollectionResult(error));
    }
}
