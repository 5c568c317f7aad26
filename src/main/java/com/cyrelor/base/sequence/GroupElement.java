package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Runs several chains of children side by side for the group's own duration. Each chain moves
 * independently while the group tracks its own elapsed time.
 */
public class GroupElement extends TimedElement {
    public final LinkedList<String> childNames = new LinkedList<>();
    /**
     * This is fixed from "children" at build time, and all three arrays have this length.
     */
    public final int childCount;
    // child references
    public final Element[] startChildren;
    /**
     * A slot holds null once its chain has run off either end. It stays null until complete or
     * rewind resets it.
     */
    public final Element[] currentChildren;
    public final Element[] endChildren;

    protected GroupElement(final String id, final JsonNode node) {
        super(id, node);
        // get names of all children
        for (final JsonNode childNameNode : node.path("children")) {
            childNames.add(childNameNode.asText());
        }
        childCount = childNames.size();
        startChildren = new Element[childCount];
        // the current children are set to the start children when linked
        currentChildren = new Element[childCount];
        // the last element of each chain of children
        endChildren = new Element[childCount];
    }

    @Override
    public final void link(final HashMap<String, Element> elements) {
        // Links the group's own successor before building the child chains.
        super.link(elements);
        // build the chains of children
        for (int i = 0; i < childCount; i++) {
            // traverse the chain of children to get to the last element
            Element firstElement = elements.get(childNames.get(i));
            // The walk below relies on the rest of each chain already being linked.
            firstElement.link(elements);
            Element lastElement = firstElement;
            long duration = 0;
            while (lastElement.next != null) {
                duration += lastElement.getDuration();
                lastElement = lastElement.next;
            }
            // duration now holds the length of the whole chain. For example, 300 + 400 = 700
            // against a group of 1000 adds a 300 padding element. Chains longer than the group are
            // left as they are.
            duration += lastElement.getDuration();
            // chains shorter than the group are padded up to the group duration
            if (duration < this.duration) {
                // add a padding element at the end to increase the duration to the group duration
                Element paddingElement = new TimedElement("padding", this.duration - duration);
                // Both directions are set by hand so the chain can be walked back from the
                // padding.
                lastElement.next = paddingElement;
                paddingElement.previous = lastElement;
                lastElement = paddingElement;
            }
            startChildren[i] = firstElement;
            currentChildren[i] = firstElement;
            endChildren[i] = lastElement;
        }
    }

    @Override
    public LinkedList<Long> getTimes() {
        // Children's times are relative to the group's start. super adds the times after the
        // group, shifted by the group's duration.
        final LinkedList<Long> times = new LinkedList<>();
        // the entire set of times is the union of all the times of its children
        for (int i = 0; i < childCount; i++) {
            for (final long childTime : startChildren[i].getTimes()) {
                times.add(childTime);
            }
        }
        times.addAll(super.getTimes());
        return times;
    }

    /**
     * Feeds delta to the current element of one chain and keeps moving along the chain while that
     * element reports leftover time. translate picks the direction: next when true, previous when
     * false. For example, a current element of length 100 at 80 with delta 50 leaves 30, so the
     * next element is rewound and then given 30.
     */
    private void advanceChild(final PageController controller, final int childIndex, final long delta,
                              final boolean translate) {
        final Element child = currentChildren[childIndex];
        if (child != null) {
            // keep advancing children to account for overlap
            final long adjustedDelta = child.advance(controller, delta, translate);
            // if the adjusted delta is max, then there weren't any leftover times to adjust with
            if (adjustedDelta != Long.MAX_VALUE) {
                // advance to the next element
                if (translate) {
                    // Past the last element the slot becomes null, and later advances skip this
                    // chain.
                    currentChildren[childIndex] = child.next;
                    if (currentChildren[childIndex] == null) {
                        // end of the chain reached
                        return;
                    }
                    // An element entered going forward is reset to its start before it takes the
                    // leftover.
                    currentChildren[childIndex].rewind(controller, true);
                } else {
                    currentChildren[childIndex] = child.previous;
                    if (currentChildren[childIndex] == null) {
                        // start of the chain reached
                        return;
                    }
                    // An element entered going backward is set to its end state before it takes
                    // the leftover.
                    currentChildren[childIndex].complete(controller, false);
                }
                // continue advancing children until leftover overlap is exhausted
                if (adjustedDelta != 0) {
                    // Recurses once per element crossed. A zero leftover stops at the newly
                    // entered element.
                    advanceChild(controller, childIndex, adjustedDelta, translate);
                }
            }
        }
    }

    @Override
    public long advance(PageController controller, long delta, boolean wasAdvanced) {
        // Children move first. If the group itself then crosses its end or start, complete or
        // rewind snaps every chain to its end or start, overriding their positions.
        for (int i = 0; i < childCount; i++) {
            advanceChild(controller, i, delta, wasAdvanced);
        }
        return super.advance(controller, delta, wasAdvanced);
    }

    @Override
    protected void complete(final PageController controller, boolean wasAdvanced) {
        for (int i = 0; i < childCount; i++) {
            // Only the last element of each chain is completed. Earlier elements are not touched.
            currentChildren[i] = endChildren[i];
            currentChildren[i].complete(controller, wasAdvanced);
        }
        super.complete(controller, wasAdvanced);
    }

    @Override
    protected void rewind(final PageController controller, boolean wasAdvanced) {
        for (int i = 0; i < childCount; i++) {
            // Only the first element of each chain is rewound.
            currentChildren[i] = startChildren[i];
            currentChildren[i].rewind(controller, wasAdvanced);
        }
        super.rewind(controller, wasAdvanced);
    }
}
