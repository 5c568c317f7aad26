/*
 * The width and overlay shared by Slot and CarouselSlot. Each copy keeps these two but leaves out
 * the content.
 */
package com.cyrelor.base.net.models;

/** A place in a row. Its width is a fraction of the row's width. */
public abstract class AbstractSlot {
    public String overlay;
    public float width;

    /** An empty slot of the same shape and overlay. */
    public abstract AbstractSlot copy();
}
