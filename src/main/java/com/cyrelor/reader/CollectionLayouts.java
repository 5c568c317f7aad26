package com.cyrelor.reader;

import android.content.Context;
import android.os.Handler;

import com.cyrelor.base.BundleLoader;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Carousel;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Slot;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A utility class that lays out a collection with multiple sections. To the reader, the
 * whole collection with multiple sections is just a long linked list of rows.
 */
public class CollectionLayouts {

    /** Contains the result of the loading a collection. */
    public static class CollectionResult {
        protected Collection collection;
        protected LinkedList<CollectionLoader.ItemViewType> portraitRows;
        protected LinkedList<CollectionLoader.ItemViewType> landscapeRows;
        protected Throwable error;

        /**
         * The empty result has non-null, empty lists, unlike the error result.
         */
        public CollectionResult() {
            this.collection = new Collection();
            this.collection.sections = new LinkedList<Category>();
            this.portraitRows = new LinkedList<CollectionLoader.ItemViewType>();
            this.landscapeRows = new LinkedList<CollectionLoader.ItemViewType>();
            this.error = null;
        }

        public CollectionResult(Throwable e) {
            this.collection = null;
            this.portraitRows = null;
            this.landscapeRows = null;
            this.error = e;
        }

        public CollectionResult(Collection collection,
                                LinkedList<CollectionLoader.ItemViewType> portraitRows,
                                LinkedList<CollectionLoader.ItemViewType> landscapeRows) {
            this.collection = collection;
            this.portraitRows = portraitRows;
            this.landscapeRows = landscapeRows;
            this.error = null;
        }
    }

    /** Contains the result of loading a bundle. */
    public static class BundleResult extends CollectionResult {
        public BundleLoader loader;
        public ItemBundle bundle;


        public BundleResult(BundleLoader loader, ItemBundle bundle,
                            Collection collection,
                            LinkedList<CollectionLoader.ItemViewType> portraitRows,
                            LinkedList<CollectionLoader.ItemViewType> landscapeRows) {
            // The implicit super() call first builds an empty collection and lists, and these are
            // then overwritten here.
            this.loader = loader;
            this.bundle = bundle;

            this.collection = collection;
            this.portraitRows = portraitRows;
            this.landscapeRows = landscapeRows;
            this.error = null;
        }
    }

    /**
     * Creates a result by laying out both the portrait and the landscape rows of a collection.
     */
    public static CollectionResult createCollectionResult(Collection collection, boolean compact) {
        // The portrait and landscape base slots differ only in their first value, 1/3 versus 1/5.
        LinkedList<CollectionLoader.ItemViewType> portraitRows =
                buildSections(collection, true, new Slot(1f/3, 4f/3, null), compact);
        LinkedList<CollectionLoader.ItemViewType> landscapeRows =
                buildSections(collection, false, new Slot(1f/5, 4f/3, null), compact);

        return new CollectionResult(collection, portraitRows, landscapeRows);
    }

    /**
     * Creates the portrait and landscape rows of a bundle together with a loader for it.
     */
    public static BundleResult createBundleResult(Context context, Handler delivery,
                                                  ItemBundle bundle, boolean compact) {
        Collection collection = new Collection(bundle);
        LinkedList<CollectionLoader.ItemViewType> portraitRows =
                buildSections(collection, true, new Slot(1f/3, 4f/3, null), compact);
        LinkedList<CollectionLoader.ItemViewType> landscapeRows =
                buildSections(collection, false, new Slot(1f/5, 4f/3, null), compact);

        // The loader gets the bundle and the delivery handler but not the laid-out rows.
        BundleLoader loader = new BundleLoader(0, bundle, delivery);

        return new BundleResult(loader, bundle, collection, portraitRows, landscapeRows);
    }

    /**
     * Creates the section headers and rows of all sections.
     */
    private static LinkedList<CollectionLoader.ItemViewType> buildSections(
            Collection collection, boolean isPortrait, Slot base, boolean compact) {
        LinkedList<CollectionLoader.ItemViewType> rows = new LinkedList<CollectionLoader.ItemViewType>();
        // A null collection or section list yields an empty list, not null.
        if (collection == null || collection.sections == null) return rows;

        for (Category section : collection.sections) {
            // Each section gets its own copy, so setting its overlay does not change the shared
            // base.
            Slot slot = (Slot) base.copy(); /* default slot for this section */
            Carousel carousel = null;

            /* Add the header */
            if (section.name != null && section.name.isEmpty() == false) {
                // Sections with a null or empty name get rows but no header.
                rows.add(new CollectionLoader.SectionHeader(section, compact));
            }

            /* Calculating slots and adjusting variables */
            List<Slot> slots = null;
            String overlay = null;
            String lastOverlay = null;

            // Without a layout, slots and carousel stay null and every item goes into a copy of
            // the default slot. The same holds for the plain portrait and landscape lists, which
            // carry no overlays.
            if (section.layout != null) {
                if (isPortrait) {
                    if (section.layout.portraitDetail != null) {
                        LayoutDetail detail = section.layout.portraitDetail;
                        slots = detail.slots;
                        carousel = detail.carousel;
                        overlay = detail.overlay;
                        lastOverlay = detail.lastOverlay;
                        // A detail's defaultSlot is used as is, not copied, and its overlay is
                        // replaced by the detail's overlay, even when that overlay is null.
                        slot = (detail.defaultSlot != null) ? detail.defaultSlot : slot;
                        slot.overlay = overlay;
                    } else {
                        slots = section.layout.portrait;
                    }
                } else {
                    if (section.layout.landscapeDetail != null) {
                        LayoutDetail detail = section.layout.landscapeDetail;
                        slots = detail.slots;
                        carousel = detail.carousel;
                        overlay = detail.overlay;
                        lastOverlay = detail.lastOverlay;
                        slot = (detail.defaultSlot != null) ? detail.defaultSlot : slot;
                        slot.overlay = overlay;
                    } else {
                        slots = section.layout.landscape;
                    }
                }
            }

            // Rows of one section never share a row with the next section.
            rows.addAll(layoutRows(slots, section.objects, slot, carousel, overlay, lastOverlay));
        }

        return rows;
    }

    /**
     * Lays out the items of one section into rows.
     */
    private static LinkedList<CollectionLoader.ItemViewType> layoutRows(List<Slot> slots, List<Item> items,
                                            Slot default_, Carousel carousel, String overlay,
                                            String lastOverlay) {
        /* Mutable copy of the items. */
        LinkedList<Item> objects = new LinkedList<Item>(items);
        /* Resulting rows. */
        LinkedList<CollectionLoader.ItemViewType> result = new LinkedList<CollectionLoader.ItemViewType>();

        /* Reusable stuff. */
        CollectionLoader.SlotRow row;
        Slot current;
        float width, h1, h2;

        /* 0. Initialize the first row. */
        row = new CollectionLoader.SlotRow();
        width = 0;

        /* 1. Create a carousel row */
        if (carousel != null) {
            CarouselSlot proxy = new CarouselSlot(carousel);
            // The carousel takes at most numberOfItems items. With no items left, it is still
            // added, just empty.
            for (int i = 0; i < carousel.numberOfItems; ++i) {
                if (objects.isEmpty() == true) break;
                proxy.addItem(objects.pop());
            }

            row.add(proxy);
            width += proxy.width;

            // A carousel narrower than the full width leaves its row open, so the following slots
            // continue the same row.
            if (width >= 1.0f) {
                result.add(row);
                row = new CollectionLoader.SlotRow();
                width = 0;
            }
        }

        /* 2. Create slots from the slot list. */
        if (slots != null) {
            Iterator<Slot> iterator = slots.iterator();
            h1 = 0;
            h2 = 0;

            while (iterator.hasNext()) {
                // Slots from the layout list receive their item and overlay in place, not on
                // copies. Leftover slots stay unfilled once items run out.
                Slot slot = iterator.next();
                if (objects.isEmpty() == true) break;

                /* Apply the overlay. */
                if (slot.overlay == null && overlay != null) {
                    slot.overlay = overlay;
                }

                /* 2A. Simply stuff the item. */
                if (objects.isEmpty() == false) {
                    slot.item = objects.pop();
                }

                row.add(slot);
                width += slot.width;

                /* 2B. Handle the row wrapping: the first slot sets the row height,
                 * the following ones have to fill the width and reach that height. */
                boolean wrap;
                // The first slot fixes the row height h1 = ratio * width. Later slots add their
                // heights to h2. With a first slot of width 0.5 and ratio 1, h1 = 0.5. A second
                // slot of width 0.5 and ratio 1 makes width 1.0 and h2 = 0.5, so the row wraps.
                if (h1 == 0) {
                    h1 = slot.ratio * slot.width;
                    wrap = width >= 1.0f;
                } else {
                    h2 += slot.width * slot.ratio;
                    // The threshold sits just under 1.0 so that float sums of fractional widths,
                    // such as five times 0.2f, still close the row.
                    wrap = width >= 0.99989f && h2 >= h1;
                }

                if (wrap) {
                    result.add(row);
                    row = new CollectionLoader.SlotRow();
                    width = 0;
                    h1 = 0;
                    h2 = 0;
                }
            }

            // A partly filled row from the slot list is kept as its own row. Leftover items start
            // a fresh row below.
            if (row.size() > 0) {
                result.add(row);
            }
        }

        /* 3. Put the remaining items into copies of the default slot. Without a slot list they
         * continue the carousel's open row. */
        if (slots != null) {
            row = new CollectionLoader.SlotRow();
            width = 0;
        }

        // Each remaining item gets its own copy of the default slot. A row closes once the summed
        // width reaches about 1.
        outer: while (objects.isEmpty() == false) {
            /* 3A. Create a new slot placeholder. */
            current = (Slot) default_.copy();
            current.item = objects.pop();

            /* 3B. Add slot to row, add up width, append to result. */
            row.add(current);
            width += current.width;

            if (width >= 0.99989f) {
                result.add(row);
                row = new CollectionLoader.SlotRow();
                width = 0;
            }

            if (objects.isEmpty() == true) {
                break outer;
            }
        }
        if (row.size() > 0) {
            result.add(row);
        }

        /* 3C. Apply the lastSlot overlay if set. */
        if (lastOverlay != null && !result.isEmpty()) {
            // A section with no item and no carousel has no row and no slot to mark. The overlay
            // goes on the final slot, which may be the carousel.
            row = (CollectionLoader.SlotRow) result.getLast();
            AbstractSlot last = row.getLast();
            last.overlay = lastOverlay;
        }

        return result;
    }
}
