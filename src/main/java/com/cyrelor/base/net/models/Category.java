/*
 * Gson model: the category's items in objects and the Layout that arranges them. Collection can
 * wrap one as a section.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/** A named group of items, laid out by its layout. It is also one section of a collection. */
public class Category extends Item {
    public List<Item> objects;
    public Layout layout;

    public Category() {
    }
}
