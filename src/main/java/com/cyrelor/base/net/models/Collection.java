/*
 * Model of sectioned content. Gson fills sections directly, and two constructors wrap a single
 * Category or ItemBundle, so either one can be shown as a one-section collection.
 */
package com.cyrelor.base.net.models;

import java.util.LinkedList;
import java.util.List;

/** A collection of sections. */
public class Collection extends Item {
    public List<Category> sections;

    public Collection() {
    }

    /** A collection whose one section is the given category. */
    public Collection(Category category) {
        id = category.id;
        name = category.name;
        sections = new LinkedList<>();
        sections.add(category);
    }

    /** A collection whose one section, without a header, holds the items of the bundle. */
    public Collection(ItemBundle bundle) {
        id = bundle.id;
        name = bundle.name;
        // The section takes only the id and the same objects list, not a copy of it. Its name and
        // layout stay null.
        Category section = new Category();
        section.id = bundle.id;
        section.objects = bundle.objects;
        sections = new LinkedList<>();
        sections.add(section);
    }
}
