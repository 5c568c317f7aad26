/*
 * Data only: how many items the carousel pages through and its width, which defaults to 1, the
 * full row.
 */
package com.cyrelor.base.net.models;

/** A row part that pages through several items. */
public class Carousel {
    public int numberOfItems;
    /** The fraction of the row's width it takes. */
    public float width = 1f;

    public Carousel() {
    }
}
