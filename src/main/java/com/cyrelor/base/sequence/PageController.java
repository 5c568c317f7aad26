/*
 * Builds an ordered array of steps from JSON and drives their playback from play, pause and
 * per-frame calls. The constructor follows each step's next id from firstSequence to fill the
 * array. playForward and playBackward choose the step and set the play state. advanceFrame turns
 * the wall-clock time since lastTime into step time (ten times faster in the fast states, negative
 * when going backward), moves the current step and reports progress to the listener. Play calls do
 * nothing until setView has supplied a view, and params must hold the objects that start and stop
 * commands look up by id.
 */
package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.views.RootView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The interactive page-controller. The page controller binds all of the {@link Element}s together.
 */
public class PageController {
    /**
     * Steps in play order; null only for EMPTY.
     */
    private final Step[] steps;
    /**
     * -1 until a step is entered; playForward increments it, and advanceFrame decrements it when
     * backward play runs off a step's start.
     */
    private int stepIndex;
    private enum PlayState { IDLE, FORWARD, FAST_FORWARD, BACKWARD, FAST_BACKWARD };
    private PlayState state;
    /**
     * Last play direction, kept so update can resume the same way.
     */
    private boolean forward;
    /**
     * Set when playback was halted by pause() or by advanceFrame stopping on a key time.
     */
    private boolean paused;
    private RootView view;
    private ProgressListener progressListener;
    private NextListener finishListener;
    /**
     * Wall-clock milliseconds of the last play call or frame; advanceFrame measures dt from it.
     */
    private long lastTime;

    /**
     * Maps ids to objects that StartCommand and StopCommand cast to Startable or Stoppable.
     */
    HashMap</*id*/String, Object> params;

    public interface NextListener {
        void next();
    }
    
    public interface ProgressListener {
        void onProgress(float progressTime, boolean fast);
    }

    /**
     * Has no steps, so playForward only reports progress 1.0 and returns false.
     */
    public static final PageController EMPTY = new PageController();

    private PageController() {
        this.steps = null;
        reset();
    }

	public PageController(JsonNode json) {
        final String initialName = json.path("firstSequence").asText();
        final HashMap<String,Step> parsed_map = new HashMap<String, Step>();
        // Each entry under "sequences" becomes a Step keyed by its id.
        for (Iterator<Map.Entry<String,JsonNode>> steps = json.path("sequences").fields(); steps.hasNext();) {
            final Map.Entry<String,JsonNode> sequence = steps.next();
            final String id = sequence.getKey();
            final Step step = new Step(id, sequence.getValue());
            parsed_map.put(id, step);
        }

        this.steps = new Step[parsed_map.size()];
        int idx = 0;
        String name = initialName;
        // Chains through nextId until a step has none; sequences never reached leave null slots at
        // the end, e.g. a→b with an unreached c gives [a, b, null]. A next id naming no sequence
        // makes s null and s.nextId throws NullPointerException.
        while (name != null) {
            Step s = parsed_map.get(name);
            steps[idx] = s;
            name = s.nextId;
            ++idx;
        }

        reset();
    }

    /**
     * Start rewinding the steps.
     *
     * If there's a current step, then rewind it.
     *
     * TODO: if the play progress=0.0f, rewind the previous-step.
     */
    public boolean playBackward() {
        if (view == null) return false;
        if (steps == null) return false;

        // Restarting the clock keeps the first frame from replaying time that passed while idle.
        lastTime = System.currentTimeMillis();
        switch (state) {
            // If we aren't playing a step, then:
            case IDLE:
                // If there is a valid step, then play backwards
                if (0 <= this.stepIndex && this.stepIndex < this.steps.length && !this.steps[this.stepIndex].isAtEnd(false)) {
                    state = PlayState.BACKWARD;
                    forward = false;
                    view.invalidate();
                    return true;
                }
                // If there isn't a valid step, then seek to the end of the previous step (if there is one).
                if (this.stepIndex < 0) return false;
                // Otherwise the step at stepIndex is put at its end and execution falls through to
                // start BACKWARD.
                this.steps[this.stepIndex].seekToEnd(this);
                break;
            case FAST_BACKWARD: return true;
            case BACKWARD:
                // A second backward call while playing backward switches to fast.
                state = PlayState.FAST_BACKWARD;
                view.invalidate();
                return true;
            // FORWARD and FAST_FORWARD reverse directly to BACKWARD.
            default:
        }
        state = PlayState.BACKWARD;
        forward = false;
        view.invalidate();
        return true;
    }

    public void onStart() { }

    public void start() {
        reset();
        // A first step whose key times begin at zero waits at its start, so only full progress is
        // reported instead of playing.
        if(steps != null && !steps[0].startsAtZero) {
            playForward();
        } else if(progressListener != null) {
            progressListener.onProgress(1.0f, false);
        }
    }

    /**
     * Start playing the steps.
     *
     * If there isn't a currently playing step, then activate them next step (if there is one).
     *
     * TODO: call onProgress, or invoke hook, if finished.
     */
    public boolean playForward() {
        if (view == null) return false;
        if (steps == null) {
            if (progressListener != null) progressListener.onProgress(1.0f, false);
            return false;
        }

        lastTime = System.currentTimeMillis();

        switch (this.state) {
            // Repeated forward calls escalate FORWARD to FAST_FORWARD and then do nothing more.
            case FAST_FORWARD: return true;
            case FORWARD:
                state = PlayState.FAST_FORWARD;
                view.invalidate();
                return true;
            case IDLE:
            {
                // Resumes the current step if it has time left forward.
                if (-1 < stepIndex && stepIndex < steps.length && !this.steps[this.stepIndex].isAtEnd(true)) {
                    state = PlayState.FORWARD;
                    forward = true;
                    view.invalidate();
                    return true;
                }
                // Otherwise enters the next step from its start, e.g. stepIndex -1 becomes 0 after
                // reset, then falls into default to set FORWARD.
                if (stepIndex+1 < steps.length) {
                    stepIndex++;
                    this.steps[this.stepIndex].seekToStart(this);
                } else {
                    // TODO: call finish
                    return false;
                }
            }
            default:
                state = PlayState.FORWARD;
                forward = true;
                view.invalidate();
        }

        return true;
    }

    public boolean isIdle() {
        return (state == PlayState.IDLE);
    }

    public void onStop() { }

    public boolean pause() {
        if (view == null) return false;
        switch (this.state) {
            // Pausing while idle clears paused so update will not resume playback.
            case IDLE: {
                paused = false;
                return true;
            }
            default: {
                // Keeps stepIndex and forward so update can continue from the same place.
                paused = true;
                this.state = PlayState.IDLE;
                return true;
            }
        }
    }

    public void reset() {
        // Step objects keep their elapsed time; only the controller's cursor and flags are
        // cleared.
        this.state = PlayState.IDLE;
        this.forward = true;
        this.stepIndex = -1;
        this.paused = false;
    }

    public boolean update() {
        // Resumes only after a pause, calling the play method for the remembered direction.
        if(!paused) {
            return false;
        }
        if(forward) {
            return playForward();
        } else {
            return playBackward();
        }
    }

    public void setListeners(NextListener next, ProgressListener listener) {
        this.progressListener = listener;
        if (listener != null) {
            // Reports zero progress as soon as a listener is attached.
            listener.onProgress(0.0f, false);
        }
        finishListener = next;
    }
    
    public void setParams(HashMap</*id*/String, Object> params) {
        this.params = params;
    }
    
    public void setView(RootView view) {
        this.view = view;
    }

    public void advanceFrame() {
        // Nothing moves while idle or before any step has been entered.
        if (state==PlayState.IDLE) return;
        if (stepIndex==-1) return;
        view.invalidate();
        final long now = System.currentTimeMillis();
        long dt = now - lastTime;
        // Leaving lastTime unchanged here lets a zero interval add into the next frame.
        if (dt <= 0) return;
        // Example: a 16 ms frame gives 160 in FAST_FORWARD, -16 in BACKWARD and -160 in
        // FAST_BACKWARD.
        switch (state) {
            case FAST_FORWARD:  dt = +10 * dt; break;
            case BACKWARD:      dt = -1 * dt; break;
            case FAST_BACKWARD: dt = -10 * dt; break;
        }

        final Step s = steps[stepIndex];
        final boolean forward = (dt > 0);
        // limitStep returns Long.MAX_VALUE when no key time or step boundary falls within dt;
        // otherwise dt is clipped to land exactly on it and playback pauses afterwards. Example:
        // elapsed 900, next key time 1000, dt 160 → move by 100, then pause.
        final long lim = s.limitStep(dt);
        final boolean paused = lim != Long.MAX_VALUE;
        if (paused) {
            dt = lim;
        }
        final boolean moved = s.moveBy(this, dt, forward);
        
        // The step reached its end in this direction; going backward moves the cursor to the
        // previous step.
        if (!moved) {
            if (state==PlayState.BACKWARD || state==PlayState.FAST_BACKWARD) {
                --stepIndex;
            }
            state = PlayState.IDLE;

            // Finishing forward notifies the next listener unless the step waits for an "advance"
            // action.
            if (forward && !s.untilAdvance) {
                if (finishListener!=null) finishListener.next();
            }
        }

        lastTime = now;

        if (paused) {
            // If the clipped move also ended the step, state is already IDLE, so pause() clears
            // paused instead of setting it.
            pause();
        }
        
        if (progressListener!=null) {
            // Fast flag is true only in the fast states; at index -1 the edge value for the
            // direction is reported.
            if(stepIndex != -1) {
                progressListener.onProgress(steps[stepIndex].getProgress(), (state==PlayState.FAST_FORWARD || state==PlayState.FAST_BACKWARD));
            } else {
                progressListener.onProgress(forward?1.0f:0.0f, false);
            }
        }
    }
}
