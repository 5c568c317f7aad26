/*
 * Applies a one-off highlight color to a target view as a zero-length sequence element. The color
 * is parsed once from JSON and sent to the target from rewind, which GroupElement calls when a
 * chain steps forward onto this element.
 */
package com.cyrelor.base.sequence;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.elements.ContainerView;

public final class HighlightElement extends Element {

    // the id of the target
    public final String targetId;
    // the highlight color
    public int color;

    public HighlightElement(String id, JsonNode root) {
        super(id, root);
        targetId = root.path("target").path("id").asText();
        if (root.hasNonNull("color")) {
            // Example: "0xFF00FF00" loses its prefix, parses as the long 4278255360 and narrows to
            // the int -16711936, so eight-digit ARGB values beyond int range still fit.
            color = (int) Long.parseLong(root.path("color").asText().replaceFirst("0x", "").trim(), 16);
        } else {
            color = Color.WHITE;
        }
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long advance(final PageController controller, final long delta, boolean wasAdvanced) {
        // Returning the whole delta as overlap, never MAX_VALUE, makes a group move straight past
        // this element and carry all the time onward.
        return delta;
    }

    @Override
    protected void complete(final PageController controller, boolean wasAdvanced) {
    }

    @Override
    protected void rewind(final PageController controller, boolean wasAdvanced) {
        ((ContainerView) controller.params.get(targetId)).highlight(color);
    }
}
