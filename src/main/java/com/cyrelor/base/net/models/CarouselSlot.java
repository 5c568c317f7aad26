/*
 * Wraps a Carousel and collects items through addItem. Its width is taken from the carousel when
 * the slot is built.
 */
package com.cyrelor.base.net.models;

import java.util.ArrayList;
import java.util.List;

/** The slot that shows a carousel and its items. */
public class CarouselSlot extends AbstractSlot {
    public final Carousel carousel;
    public final List<Item> items = new ArrayList<>();

    public CarouselSlot(Carousel carousel) {
        this.carousel = carousel;
        this.width = carousel.width;
    }

    public void addItem(Item item) {
        items.add(item);
    }

    @Override
    public AbstractSlot copy() {
        // The copy shares the same Carousel object and overlay but starts with an empty items
        // list.
        CarouselSlot slot = new CarouselSlot(carousel);
        slot.overlay = overlay;
        return slot;
    }
}
