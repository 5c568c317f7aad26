/*
 * Per-orientation layout: an ordered slot list, an optional carousel, overlay defaults and a
 * defaultSlot for items past the list. The two-argument constructor leaves the overlays and
 * defaultSlot null.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/** The layout of a section in one orientation. */
public class LayoutDetail {
    public List<Slot> slots;
    public Carousel carousel;
    /** Overlay of every slot that names none. */
    public String overlay;
    /** Overlay of the section's last slot. */
    public String lastOverlay;
    /** The slot that items beyond the slot list go into. */
    public Slot defaultSlot;

    public LayoutDetail() {
    }

    public LayoutDetail(List<Slot> slots, Carousel carousel) {
        this.slots = slots;
        this.carousel = carousel;
    }
}
