/*
 * Tracks elapsed time against a fixed duration, read from JSON or given directly for padding, and
 * reports how much of an advance spills past either end.
 */
package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

public class TimedElement extends Element {

    protected final long duration;
    public long elapsed;

    protected TimedElement(final String id, long duration) {
        super(id);
        this.duration = duration;
    }

    protected TimedElement(final String id, JsonNode node) {
        super(id, node);
        duration = node.path("duration").asLong();
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long advance(final PageController controller, final long delta, boolean wasAdvanced) {
        final long newElapsed = elapsed + delta;
        elapsed = newElapsed;
        // Example: duration 1000, elapsed 900 and delta 300 give 1200, which completes and returns
        // 200. Elapsed 100 with delta -300 gives -200, which rewinds and returns -200. Any result
        // strictly between 0 and duration returns MAX_VALUE.
        if (newElapsed >= duration) {
            complete(controller, true);
            return newElapsed - duration;
        } else if (newElapsed <= 0) {
            rewind(controller, false);
            return newElapsed;
        }
        return Long.MAX_VALUE;
    }

    @Override
    protected void complete(final PageController controller, boolean wasAdvanced) {
        elapsed = duration;
    }

    @Override
    protected void rewind(final PageController controller, boolean wasAdvanced) {
        elapsed = 0;
    }
}
