package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A base class for elements in a sequence. Elements are built node by node, with
 * each element referencing its next neighbor by id. Elements are then linked
 * together.
 */
public abstract class Element {

    /**
     * Id of the following element in the chain, or null when this element ends the chain. link
     * resolves it into next.
     */
    public final String nextId;
    public Element next;
    public Element previous;

    /**
     * Builds an element with no successor, so it always ends a chain. The padding that
     * GroupElement adds is built this way.
     */
    protected Element(final String id) {
        nextId = null;
        next = null;
        previous = null;
    }

    protected Element(final String id, final JsonNode node) {
        final String name = node.path("name").asText();
        // A missing or null "next" leaves nextId null, which ends the chain at this element.
        nextId = node.hasNonNull("next") ? node.path("next").asText() : null;
        next = null;
        previous = null;
    }

    /**
     * Builds the subclass named by "type". "start-sound" and "stop-sound" are aliases of "start"
     * and "stop". An unknown type still becomes a TimedElement, so it keeps its "duration" and its
     * "next" link.
     */
    public static Element create(final String id, final JsonNode node) {
        Element element;
        final String type = node.path("type").asText();
        switch (type) {
            case "group":
                element = new GroupElement(id, node);
                break;
            case "pause":
                element = new WaitCommand(id, node);
                break;
            case "start":
            case "start-sound":
                element = new StartCommand(id, node);
                break;
            case "stop":
            case "stop-sound":
                element = new StopCommand(id, node);
                break;
            case "animate":
                element = new AnimateElement(id, node);
                break;
            case "highlight":
                element = new HighlightElement(id, node);
                break;
            case "delay":
                element = new TimedElement(id, node);
                break;
            default:
                timber.log.Timber.i("ignoring unrecognized element type=%s", type);
                element = new TimedElement(id, node);
                break;
        }
        return element;
    }

    /**
     * Gets the duration of the element.
     */
    public abstract long getDuration();

    /**
     * Looks up the next element by its id and links it back to this element.
     */
    public void link(final HashMap<String, Element> elements) {
        // Every nextId must be a key in elements. The back link lets a group step backward along a
        // chain.
        if (nextId != null) {
            next = elements.get(nextId);
            next.previous = this;
        }
    }

    /**
     * Returns the times from the rest of the chain, each shifted by this element's duration. An
     * element with no next contributes nothing. For example, duration 200 with next yielding [50]
     * gives [250].
     */
    public LinkedList<Long> getTimes() {
        final LinkedList<Long> times = new LinkedList<>();
        // add the duration of this element to all next elements and recurse
        if (next != null) {
            final long duration = getDuration();
            for (long time : next.getTimes()) {
                times.add(time + duration);
            }
        }
        return times;
    }

    /**
     * Advances or rewinds the element by a given amount of time. The time
     * that is overlapping into the next element (or negative time overlapping into the previous element)
     * is then applied to the next (or previous).
     *
     * @param controller the controller holding the view and params
     * @param delta the time delta.
     * @return the overlapping times (or MAX_VALUE if no overlap occurred)
     */
    public abstract long advance(PageController controller, long delta, boolean wasAdvanced);

    /**
     * Puts the element into its end state. wasAdvanced is true when the move came from going
     * forward.
     */
    protected abstract void complete(final PageController controller, boolean wasAdvanced);

    /**
     * Puts the element into its start state. This happens when a group enters it going forward, or
     * when time runs back past its start.
     */
    protected abstract void rewind(final PageController controller, boolean wasAdvanced);
}
