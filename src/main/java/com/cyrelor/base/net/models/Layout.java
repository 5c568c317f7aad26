/*
 * Gson model that can describe each orientation in two ways: a LayoutDetail with a carousel and
 * overlays, or a bare slot list. The second constructor sets only the details and leaves both
 * lists null.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * How a section lays out its items. A detail, when present, wins over the plain slot list of the
 * same orientation.
 */
public class Layout {
    public LayoutDetail portraitDetail;
    public LayoutDetail landscapeDetail;
    public List<Slot> portrait;
    public List<Slot> landscape;

    public Layout() {
    }

    public Layout(LayoutDetail portraitDetail, LayoutDetail landscapeDetail) {
        this.portraitDetail = portraitDetail;
        this.landscapeDetail = landscapeDetail;
    }
}
