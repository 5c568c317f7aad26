/*
 * A single-item slot. Its copy keeps the width, ratio and overlay but not the item. For example,
 * width 0.5 and ratio 1.5 in a row 1000 px wide give a slot 500 px wide and 750 px high.
 */
package com.cyrelor.base.net.models;

/** A slot for one item; its height is ratio times its width. */
public class Slot extends AbstractSlot {
    public float ratio;
    public Item item;

    public Slot() {
    }

    public Slot(float width, float ratio, String overlay) {
        this.width = width;
        this.ratio = ratio;
        this.overlay = overlay;
    }

    @Override
    public AbstractSlot copy() {
        return new Slot(width, ratio, overlay);
    }
}
