package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;

/**
 * WaitCommand takes no time itself and puts a zero time at the front of
 * the key times, passing any advanced time straight through.
 */
public final class WaitCommand extends Element {
	/**
	 * A zero-length command that only marks a pause point at the start of its step.
	 */
	public WaitCommand(String id, JsonNode json) {
        super(id, json);
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public LinkedList<Long> getTimes() {
        // The leading 0 makes Step set startsAtZero, so PageController.start() does not play that
        // step on its own.
        final LinkedList<Long> times = new LinkedList<Long>();
        times.add(0L);
        times.addAll(super.getTimes());
        return times;
    }

    @Override
    protected void rewind(PageController controller, boolean forward) {
    }

    @Override
    protected void complete(PageController controller, boolean forward) {
    }

    @Override
    public long advance(PageController controller, long dt, boolean forward) {
        // Ends at once and passes all of dt on to the neighbouring command.
        return dt;
    }
}
