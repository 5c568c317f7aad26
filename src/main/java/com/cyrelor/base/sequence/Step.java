/*
 * Parses one sequence's chain of commands and tracks how far playback has run through it. The
 * constructor links the commands, sums their durations and takes key times from the first command.
 * moveBy adds time and advanceCommands hands it to the current command, moving to the next or
 * previous command whenever one returns leftover time. limitStep lets the controller stop exactly
 * on key times, and getProgress gives the fraction through the current key-time segment.
 */
package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A Step runs a chain of commands one after another. Its duration is the sum of the
 * durations of its commands.
 *
 * The Step tracks the elapsed time, the current command, and its position in the key times.
 */
public final class Step {
    /**
     * Null when "next" is absent or null, which ends the controller's chain of steps.
     */
    public final String nextId;
    /**
     * True when the first key time was zero; the controller then does not autoplay on start.
     */
    public final boolean startsAtZero;
    /**
     * True when "until"."action" is "advance"; the controller then skips the next listener when
     * this step finishes forward.
     */
    public final boolean untilAdvance;

    private final Element firstCommand;
    private Element currentCommand;
    private final Element lastCommand;

    private final long totalDuration;
    /**
     * Milliseconds into the step, kept within 0..totalDuration by limitStep.
     */
    private long elapsed;

    // Contains the snapshot times in milliseconds from the beginning of the step.
    private final long keyTimes[];

    // Current position in the keyTimes array.
    private int position;

    public Step(String id, JsonNode json) {
        final String name = json.path("name").asText();

        if (json.hasNonNull("next"))
            nextId = json.path("next").asText();
        else
            nextId = null;

        final String firstCommandId = json.path("firstCommand").asText();

        final HashMap<String,Element> parsedCommands = new HashMap<String, Element>();
        for (Iterator<Map.Entry<String,JsonNode>> it = json.path("commands").fields(); it.hasNext();) {
            final Map.Entry<String,JsonNode> node = it.next();
            final String commandId = node.getKey();
            final Element command = Element.create(commandId, node.getValue());
            parsedCommands.put(commandId, command);
        }

        // Linking runs only after every command is parsed so that any id can be resolved.
        for (Element command: parsedCommands.values()) {
            command.link(parsedCommands);
        }

        this.firstCommand = parsedCommands.get(firstCommandId);

        // Walks the next links from the first command, e.g. durations 0, 500 and 1500 give 2000
        // with the third as lastCommand.
        long duration = this.firstCommand.getDuration();
        Element lCommand = firstCommand;
        Element nCommand = lCommand.next;
        while (nCommand != null) {
            duration += nCommand.getDuration();
            lCommand = nCommand;
            nCommand = nCommand.next;
        }
        totalDuration = duration;
        this.lastCommand = lCommand;

        currentCommand = firstCommand;

        // Key times come only from the first command's getTimes.
        final LinkedList<Long> parsedTimes = currentCommand.getTimes();

        int numTimes;
        // A leading zero, such as the one WaitCommand adds, is dropped and recorded as
        // startsAtZero.
        if (parsedTimes.size() > 0 && parsedTimes.get(0) == 0L) {
            parsedTimes.pop();
            numTimes = parsedTimes.size();
            startsAtZero = true;
        } else {
            numTimes = parsedTimes.size();
            startsAtZero = false;
        }

        untilAdvance = "advance".equals(json.path("until").path("action").asText());

        // The last time DEFINES the end of the F, the L, and the E, but it doesn't
        // trigger any updates in the step commands.
        //
        // So let's let's drop the final time. We can assume it as the end-time.

        if ((numTimes>0 && parsedTimes.get(numTimes-1) == this.totalDuration)) {
            // Example: times [500, 2000] with a total of 2000 become [500].
            --numTimes;
        }

        this.keyTimes = new long[numTimes];
        for (int i = 0; i < numTimes; ++i) {
            keyTimes[i] = parsedTimes.get(i);
        }
    }

    /**
     * Advances the current command by dt, moving on to the next (or previous) command
     * when the current one has finished.
     */
    private boolean advanceCommands(PageController controller, long dt, boolean forward) {
        // Moves position at most one key time per call: forward once elapsed has reached it,
        // backward once elapsed is at or below the previous one.
        if (position!=-1) {
            if (forward) {
                if (position < keyTimes.length && keyTimes[position] <= elapsed) {
                    position++;
                }
            } else {
                if (position>0 && elapsed <= keyTimes[position-1]) {
                    position--;
                }
            }
        }

        // Long.MAX_VALUE means the command absorbed dt; any other value is leftover time after the
        // command ended.
        final long advance = currentCommand.advance(controller, dt, forward);

        if (advance != Long.MAX_VALUE) {
            if (forward) {
                // The next command is entered through rewind; past the last one the step is placed
                // at its end and reports no movement.
                this.currentCommand = this.currentCommand.next;
                if (this.currentCommand == null) {
                    seekToEnd(controller);
                    return false;
                }
                this.currentCommand.rewind(controller, true);
            } else {
                // Going backward the previous command is re-entered through complete; before the
                // first one the step returns to its start.
                this.currentCommand = this.currentCommand.previous;
                if (this.currentCommand == null) {
                    seekToStart(controller);
                    return false;
                }
                this.currentCommand.complete(controller, false);
            }
            // Leftover time carries into the newly entered command unless it is zero or the
            // controller has gone idle.
            if (advance != 0L && !controller.isIdle()) {
                return advanceCommands(controller,advance,forward);
            }
        }

        return !isAtEnd(forward);

    }

    public float getProgress() {
        // Without key times this is the fraction of the whole step; otherwise it is the fraction
        // of the current segment, e.g. keyTimes [500, 1200], position 1, elapsed 800 → 300/700 ≈
        // 0.43, and sitting exactly on the earlier key time gives 1.0.
        if (position == -1)
            return (float)elapsed / (float)totalDuration;
        else if (position == keyTimes.length)
            return ( keyTimes[position-1]==elapsed ? 1.0f : (float)(elapsed - keyTimes[position-1]) / (float)(totalDuration - keyTimes[position-1]) );
        else if (position == 0)
            return ( keyTimes[0]==elapsed ? 1.0f : (float)elapsed / (float)(keyTimes[0]));
        else if (keyTimes[position-1] == elapsed)
            return 1.0f;
        else
            return (float)(elapsed - keyTimes[position-1]) / ((float)keyTimes[position] - keyTimes[position-1]);
    }
    
    public boolean isAtEnd(boolean forward) {
        return forward ? totalDuration<=elapsed : 0 >= elapsed;
    }

    /**
     * Returns the distance to the step boundary or nearest key time when step would reach or cross
     * it, else Long.MAX_VALUE. Example: elapsed 900, keyTimes [1000], position 0, step 160 → 100.
     */
    public long limitStep(long step) {
        final long elapsed = this.elapsed;
        final long dest = elapsed + step;
        if (dest > totalDuration) {
            return totalDuration - elapsed;
        } else if (dest < 0) {
            return -elapsed;
        }
        if (step>0) {
            final long to_end = ( (position==-1 || position==keyTimes.length ) ? (totalDuration - elapsed)
                                                                               :  keyTimes[position] - elapsed );
            return to_end <= step ? to_end : Long.MAX_VALUE;
        } else {
            // Sitting exactly on the previous key time is not limited, so backward play can leave
            // the point it paused on.
            if (position!=-1 && position!=0 && keyTimes[position-1]==elapsed) return Long.MAX_VALUE;
            final long to_end = ( (position==-1 || position==0) ? -elapsed
                                                                : keyTimes[position-1] - elapsed );
            return to_end >= step ? to_end : Long.MAX_VALUE;
        }
    }
    
    public void seekToEnd(PageController controller) {
        currentCommand = lastCommand;
        // Completes the last command and places position after every key time.
        currentCommand.complete(controller, false);
        elapsed = totalDuration;
        position = keyTimes.length>0 ? keyTimes.length : -1;
    }

    public void seekToStart(PageController controller) {
        currentCommand = firstCommand;
        // Rewinding the first command fires its entry action, such as a start or stop command's
        // target call.
        currentCommand.rewind(controller, true);
        elapsed = 0;
        position = keyTimes.length>0 ? 0 : -1;
    }
    
    public boolean moveBy(PageController controller, long dt, boolean forward) {
        if (currentCommand == null) return false;
        // elapsed is updated before advancing so the key-time checks in advanceCommands see the
        // new time.
        elapsed += dt;
        return advanceCommands(controller, dt, forward);
    }
}
