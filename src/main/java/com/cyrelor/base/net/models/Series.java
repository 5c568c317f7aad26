/*
 * Model of a series. Besides Gson filling it, it can be built from a single work by copying that
 * work's embedded series fields.
 */
package com.cyrelor.base.net.models;

import java.util.ArrayList;
import java.util.List;

/** A series of works. */
public class Series extends Item {
    public List<Work> works = new ArrayList<>();

    public Series() {
    }

    /** The series that the given work belongs to, holding that work. */
    public Series(Work work) {
        // Requires work.series to be set; a work without one throws NullPointerException here.
        id = work.series.id;
        type = "series";
        name = work.series.name;
        fullName = work.series.fullName;
        sortableName = work.series.sortableName;
        cover = work.series.cover;
        works.add(work);
    }
}
