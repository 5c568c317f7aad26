/*
 * A zero-length command that, each time it is entered, looks up its target in the controller's
 * params and calls start on it.
 */
package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

public class StartCommand extends Element {
    public final String targetId;

    public interface Startable {
        void start();
    }

    public StartCommand(String id, JsonNode json) {
        super(id, json);
        // The target id comes from the nested "target"."id" field.
        targetId = json.path("target").path("id").asText();
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    protected void rewind(PageController controller, boolean forward) {
        // A missing id or a param that is not Startable throws here.
        Startable s = (Startable)(controller.params.get(targetId));
        s.start();
    }

    @Override
    protected void complete(PageController controller, boolean forward) { }

    @Override
    public long advance(PageController controller, long dt, boolean forward) {
        // Ends at once and passes all of dt on to the next command.
        return dt;
    }

}
