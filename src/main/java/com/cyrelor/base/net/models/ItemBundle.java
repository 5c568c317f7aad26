/*
 * Model whose objects list starts empty. Collection(ItemBundle) turns it into a single section.
 */
package com.cyrelor.base.net.models;

import java.util.ArrayList;
import java.util.List;

/** A bundle of items sold together. */
public class ItemBundle extends Item {
    public List<Item> objects = new ArrayList<>();

    public ItemBundle() {
    }
}
