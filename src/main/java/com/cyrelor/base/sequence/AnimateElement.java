/*
 * Animates numeric properties of one target object over a timed span, as one kind of sequence
 * element. The constructor reads a target id, an easing type and the "start" and "end" value maps
 * from JSON. It picks one shared, stateless Easing and turns each recognized start key into a
 * Property holding its start value and span. While the element is mid-span, each advance looks the
 * target up in the controller's params, eases elapsed/duration and has every Property write start
 * + span * eased to the target. complete and rewind force the end state (1) and the start state
 * (0) before TimedElement resets elapsed.
 */
package com.cyrelor.base.sequence;

import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.elements.AudioElement;
import com.cyrelor.base.elements.ContainerView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class AnimateElement extends TimedElement {
    /**
     * Key into controller.params, looked up again on every apply; a missing "target" node yields
     * the empty string.
     */
    public final String targetId;
    /**
     * Set once in the constructor and never null, since unknown or missing types fall back to
     * linear.
     */
    public final Easing easing;
    /**
     * Holds only recognized properties, in HashMap iteration order rather than JSON order; when it
     * is empty, advance, complete and rewind only update timing.
     */
    public final Property[] properties;

    /**
     * Maps linear progress to eased progress. Here ease is only called from advance, with a value
     * strictly between 0 and 1; complete and rewind pass 1 and 0 to the properties directly.
     */
    private interface Easing {
        float ease(final float delta);
    }

    private static final class LinearEasing implements Easing {
        /**
         * Each implementation holds no state, so one INSTANCE per curve is shared by every
         * AnimateElement.
         */
        static final AnimateElement.LinearEasing INSTANCE = new AnimateElement.LinearEasing();

        @Override
        public float ease(float delta) {
            return delta;
        }
    }

    private static final class QuinticOutEasing implements Easing {
        static final AnimateElement.QuinticOutEasing INSTANCE = new AnimateElement.QuinticOutEasing();

        @Override
        public float ease(float delta) {
            // Example: at 0.5, f = -0.5 and f^5 = -0.03125, giving 0.96875, so most of the change
            // happens early.
            float f = delta - 1;
            return 1 + f * f * f * f * f;
        }
    }

    private static final class QuinticInEasing implements Easing {
        static final AnimateElement.QuinticInEasing INSTANCE = new AnimateElement.QuinticInEasing();

        @Override
        public float ease(float t) {
            // Example: 0.5 gives 0.03125, so most of the change happens late.
            return t * t * t * t * t;
        }
    }

    public static final class QuinticInOutEasing implements Easing {
        public static final AnimateElement.QuinticInOutEasing INSTANCE = new AnimateElement.QuinticInOutEasing();

        @Override
        public float ease(float delta) {
            float t = delta;
            // The first half is 16t^5, so 0.25 gives 0.015625. The second half reassigns t to 2t-2
            // inside the expression before the powers are taken: 0.75 gives t = -0.5 and 1 + 0.5 *
            // -0.03125 = 0.984375.
            return t < 0.5f
                    ? 16f * t * t * t * t * t
                    : 1f + 0.5f * (t = (2f * t) - 2f) * t * t * t * t;
        }
    }

    private static final class QuadraticInEasing implements Easing {
        static final AnimateElement.QuadraticInEasing INSTANCE = new AnimateElement.QuadraticInEasing();

        @Override
        public float ease(float t) {
            // Example: 0.5 gives 0.25.
            return t * t;
        }
    }

    private static final class QuadraticOutEasing implements Easing {
        static final AnimateElement.QuadraticOutEasing INSTANCE = new AnimateElement.QuadraticOutEasing();

        @Override
        public float ease(float delta) {
            // Equal to 1-(1-t)^2, so 0.5 gives 0.75.
            return -delta * (delta - 2);
        }
    }

    private static final class QuadraticInOutEasing implements Easing {
        static final AnimateElement.QuadraticInOutEasing INSTANCE = new AnimateElement.QuadraticInOutEasing();

        @Override
        public float ease(float delta) {
            // Both halves give 0.5 at 0.5; at 0.75 the second half gives -1.125 + 3 - 1 = 0.875.
            return delta < 0.5f ? 2 * delta * delta : -2 * delta * delta + 4 * delta - 1f;
        }
    }

    private static final class BackInOutEasing implements Easing {
        static final AnimateElement.BackInOutEasing INSTANCE = new AnimateElement.BackInOutEasing();

        @Override
        public float ease(float delta) {
            // Progress is doubled so each half runs its own curve over t in 0..2. Example: delta
            // 0.25 gives t = 0.5 and 0.25 * (1.7974547 - 2.5949094) * 0.5 ≈ -0.0997, so the value
            // briefly goes below 0.
            float t = delta * 2;
            if (t < 1) {
                return t * t * (t * 3.5949094f - 2.5949094f) * 0.5f;
            }
            // Shifting t into -1..0 makes the second half mirror the first; at delta 0.5, t = -1
            // and the result is (-1 + 2) * 0.5 = 0.5.
            t -= 2;
            return (t * t * (t * 3.5949094f + 2.5949094f) + 2) * 0.5f;
        }
    }

    private static final class BackInEasing implements Easing {
        static final AnimateElement.BackInEasing INSTANCE = new AnimateElement.BackInEasing();

        @Override
        public float ease(float delta) {
            // Example: 0.5 gives 0.25 * (1.35079 - 1.70158) ≈ -0.0877, below 0, so a property
            // briefly moves past its start value; 1 gives exactly 1.
            return delta * delta * (delta * 2.70158f - 1.70158f);
        }
    }

    private static final class BackOutEasing implements Easing {
        static final AnimateElement.BackOutEasing INSTANCE = new AnimateElement.BackOutEasing();

        @Override
        public float ease(float delta) {
            float t = delta - 1;
            // Example: 0.5 gives t = -0.5 and 0.25 * (-1.35079 + 1.70158) + 1 ≈ 1.0877, so a
            // property briefly passes its end value.
            return t * t * (t * 2.70158f + 1.70158f) + 1;
        }
    }

    /**
     * Extends BounceOutEasing only to reuse its curve through super.ease.
     */
    private static final class BounceInEasing extends BounceOutEasing {
        static final AnimateElement.BounceInEasing INSTANCE = new AnimateElement.BounceInEasing();

        private BounceInEasing() {
            super();
        }

        @Override
        public float ease(float delta) {
            // Mirrors the out curve in time and value. Example: out(0.5) = 0.71875, so in(0.5) =
            // 0.28125.
            return 1 - super.ease(1 - delta);
        }
    }

    /**
     * Left non-final so the in and in-out variants can call its ease through super.
     */
    private static class BounceOutEasing implements Easing {
        static final AnimateElement.BounceOutEasing INSTANCE = new AnimateElement.BounceOutEasing();

        @Override
        public float ease(float delta) {
            float t = delta;
            // Four quadratic pieces: the first rises from 0 to about 1 at the first threshold, and
            // each later piece dips and comes back up. Example: 0.5 falls in the second piece,
            // 2.26875 - 4.95 + 3.4 = 0.71875; 1 gives 10.8 - 20.52 + 10.72 = 1.0.
            if (t < 0.36363637f) {
                return 121f * t * t / 16f;
            } else if (t < 0.72727275f) {
                return 9.075f * t * t - t * 9.9f + 3.4f;
            } else if (t < 0.9) {
                return 12.066482f * t * t - t * 19.635458f + 8.898061f;
            }
            return 10.8f * t * t - t * 20.52f + 10.72f;
        }
    }

    private static final class BounceInOutEasing extends BounceOutEasing {
        static final AnimateElement.BounceInOutEasing INSTANCE = new AnimateElement.BounceInOutEasing();

        private BounceInOutEasing() {
            super();
        }

        @Override
        public float ease(float delta) {
            // The first half runs the mirrored out curve over doubled progress, scaled into
            // 0..0.5. The second half runs the out curve scaled into 0.5..1. Both give 0.5 at the
            // midpoint, because out(0) = 0.
            if (delta < 0.5f) {
                return (1 - super.ease(1 - delta * 2)) * .5f;
            }
            return super.ease(delta * 2 - 1) * .5f + .5f;
        }
    }

    private static final class ElasticInEasing implements Easing {
        static final AnimateElement.ElasticInEasing INSTANCE = new AnimateElement.ElasticInEasing();

        @Override
        public float ease(float delta) {
            float t = delta;
            // The exact endpoints are returned as they are; in between, a 2^(10(t-1)) envelope
            // scales an oscillation, so early values swing slightly around 0. Example: 0.5 gives t
            // = -0.5, 0.03125 * sin(-12.04) ≈ 0.03125 * 0.5, negated to -0.015625.
            if (t == 0f || t == 1f) {
                return t;
            }
            final double p = 0.3;
            final double s = 0.075;
            t -= 1;
            return (float) -(Math.pow(2, 10 * t) * Math.sin((t - s) * (2 * Math.PI) / p));
        }
    }

    private static final class ElasticOutEasing implements Easing {
        static final AnimateElement.ElasticOutEasing INSTANCE = new AnimateElement.ElasticOutEasing();

        @Override
        public float ease(float delta) {
            float t = delta;
            if (t == 0f || t == 1f) {
                return t;
            }
            final double p = 0.3;
            final double s = 0.075;
            // Example: 0.5 gives 0.03125 * sin(8.90) ≈ 0.03125 * 0.5, plus 1, which is 1.015625,
            // so the value overshoots the end and settles back.
            return (float) (Math.pow(2, -10 * t) * Math.sin((t - s) * (2 * Math.PI) / p) + 1);
        }
    }

    private static final class ElasticInOutEasing implements Easing {
        static final AnimateElement.ElasticInOutEasing INSTANCE = new AnimateElement.ElasticInOutEasing();

        @Override
        public float ease(float delta) {
            float t = delta;
            if (t == 0f || t == 1f) {
                return t;
            }
            final double p = 0.44999999999999996;
            final double s = 0.11249999999999999;
            // The assignment inside the condition doubles t for both halves. The first half is the
            // in curve scaled by -0.5; the second is the out curve scaled by 0.5 and lifted by 1.
            if ((t *= 2) < 1) {
                t -= 1;
                return (float) (Math.pow(2, 10 * t) * Math.sin((t - s) * (2 * Math.PI) / p) * -0.5);
            }
            t -= 1;
            return (float) (Math.pow(2, -10 * t) * Math.sin((t - s) * (2 * Math.PI) / p) * 0.5 + 1);
        }
    }

    public AnimateElement(String id, JsonNode root) {
        super(id, root);
        targetId = root.path("target").path("id").asText();
        final String easingType = root.path("easing").path("type").asText();
        switch (easingType) {
            case "linear":
            // A missing "easing" node reads as the empty string, so an element without easing runs
            // linearly.
            case "":
                easing = AnimateElement.LinearEasing.INSTANCE;
                break;
            case "quintic-in":
                easing = AnimateElement.QuinticInEasing.INSTANCE;
                break;
            case "quintic-out":
                easing = AnimateElement.QuinticOutEasing.INSTANCE;
                break;
            case "quintic-in-out":
                easing = AnimateElement.QuinticInOutEasing.INSTANCE;
                break;
            case "quadratic-in":
                easing = AnimateElement.QuadraticInEasing.INSTANCE;
                break;
            case "quadratic-in-out":
                easing = AnimateElement.QuadraticInOutEasing.INSTANCE;
                break;
            case "quadratic-out":
                easing = AnimateElement.QuadraticOutEasing.INSTANCE;
                break;
            case "back-in":
                easing = AnimateElement.BackInEasing.INSTANCE;
                break;
            case "back-out":
                easing = AnimateElement.BackOutEasing.INSTANCE;
                break;
            case "back-in-out":
                easing = AnimateElement.BackInOutEasing.INSTANCE;
                break;
            case "bounce-in":
                easing = AnimateElement.BounceInEasing.INSTANCE;
                break;
            case "bounce-out":
                easing = AnimateElement.BounceOutEasing.INSTANCE;
                break;
            case "bounce-in-out":
                easing = AnimateElement.BounceInOutEasing.INSTANCE;
                break;
            case "elastic-in":
                easing = AnimateElement.ElasticInEasing.INSTANCE;
                break;
            case "elastic-out":
                easing = AnimateElement.ElasticOutEasing.INSTANCE;
                break;
            case "elastic-in-out":
                easing = AnimateElement.ElasticInOutEasing.INSTANCE;
                break;
            default:
                // Unknown names are logged and fall back to linear instead of failing
                // construction.
                timber.log.Timber.w("unrecognized easing=%s", easingType);
                easing = AnimateElement.LinearEasing.INSTANCE;
                break;
        }

        // transform "start" and "end" node into property-specific transitions
        final HashMap<String, Float> start = new HashMap<>();
        // A missing or non-object "start" node yields no fields, which leaves the map and
        // therefore the properties empty.
        final Iterator<Map.Entry<String, JsonNode>> startProps = root.path("start").fields();
        while (startProps.hasNext()) {
            final Map.Entry<String, JsonNode> prop = startProps.next();
            final JsonNode value = prop.getValue();
            // Only scalar values are kept; objects and arrays are skipped. asDouble(0.0) turns
            // non-numeric text into 0.0 and booleans into 1.0 or 0.0, so "hidden": true becomes 1.
            if (value.isValueNode()) {
                start.put(prop.getKey(), (float) value.asDouble(0.0));
            }
        }
        final HashMap<String, Float> end = new HashMap<>();
        final Iterator<Map.Entry<String, JsonNode>> endProps = root.path("end").fields();
        while (endProps.hasNext()) {
            final Map.Entry<String, JsonNode> prop = endProps.next();
            final JsonNode value = prop.getValue();
            if (value.isValueNode()) {
                end.put(prop.getKey(), (float) value.asDouble(0.0));
            }
        }

        // build the list of used properties by looking at the values in the start
        final LinkedList<Property> props = new LinkedList<>();
        // Properties are driven by the keys of start. A key that appears only in end is ignored,
        // and each end value is fetched under the same name as its start key.
        for (final Map.Entry<String, Float> prop : start.entrySet()) {
            final String propertyName = prop.getKey();
            final float propertyStart = prop.getValue();
            final float propertyEnd = end.get(propertyName);
            switch (propertyName) {
                case "volume":
                    props.add(new AnimateElement.VolumeProperty(propertyStart, propertyEnd));
                    break;
                case "scale.x":
                    props.add(new AnimateElement.ScaleXProperty(propertyStart, propertyEnd));
                    break;
                case "scale.y":
                    props.add(new AnimateElement.ScaleYProperty(propertyStart, propertyEnd));
                    break;
                case "offset.x":
                    props.add(new AnimateElement.TranslationXProperty(propertyStart, propertyEnd));
                    break;
                case "offset.y":
                    props.add(new AnimateElement.TranslationYProperty(propertyStart, propertyEnd));
                    break;
                case "opacity":
                    props.add(new AnimateElement.AlphaProperty(propertyStart, propertyEnd));
                    break;
                case "hidden":
                    props.add(new AnimateElement.VisibilityProperty(propertyStart, propertyEnd));
                    break;
                case "rotation.z":
                    props.add(new AnimateElement.RotationProperty(propertyStart, propertyEnd));
                    break;
                default:
                    // Unknown property names are logged and dropped, so they never reach the
                    // properties array.
                    timber.log.Timber.w("unrecognized property=%s", propertyName);
                    break;
            }
        }

        // copy the list to an array
        properties = new Property[props.size()];
        props.toArray(properties);
    }

    @Override
    public long advance(PageController controller, long delta, boolean wasAdvanced) {
        // TimedElement returns MAX_VALUE only while elapsed lies strictly between 0 and duration,
        // so the span is still running. A zero duration always completes or rewinds instead, so
        // the division below never sees zero. Example: elapsed 250 of 1000 gives 0.25;
        // quadratic-in eases it to 0.0625, and opacity 0→1 is then set to 0.0625.
        long overlap = super.advance(controller, delta, wasAdvanced);
        if (overlap == Long.MAX_VALUE) {
            // The target is looked up on each call, so it must be in params when the element runs;
            // the Property casts it to the type it drives.
            final Object target = controller.params.get(targetId);
            final float easedDelta = easing.ease(((float) elapsed) / duration);
            for (final Property property : properties) {
                property.apply(target, easedDelta);
            }
        }
        return overlap;
    }

    /**
     * Applies 1 directly instead of easing it, so the end values land exactly even for curves that
     * overshoot. TimedElement.super then sets elapsed to duration. TimedElement.advance calls this
     * when time passes the end, and GroupElement calls it when stepping backward onto this
     * element.
     */
    @Override
    protected void complete(final PageController controller, boolean wasAdvanced) {
        final Object target = controller.params.get(targetId);
        for (final Property property : properties) {
            property.apply(target, 1f);
        }
        super.complete(controller, wasAdvanced);
    }

    /**
     * Applies 0 so the start values are written as soon as the element becomes current.
     * GroupElement calls this when a chain steps forward onto it, and when a group rewinds its
     * chains.
     */
    @Override
    protected void rewind(final PageController controller, boolean wasAdvanced) {
        final Object target = controller.params.get(targetId);
        for (final Property property : properties) {
            property.apply(target, 0f);
        }
        super.rewind(controller, wasAdvanced);
    }

    // Sets the alpha of a ContainerView element to between a start and an end value, based on the delta.
    private static final class AlphaProperty extends Property {
        protected AlphaProperty(float start, float end) {
            super(start, end);
        }

        /**
         * A target of another type makes the cast throw ClassCastException; a null target passes
         * the cast and the call then throws NullPointerException.
         */
        @Override
        public void apply(final Object target, final float easedDelta) {
            ((ContainerView)target).setAlpha(start + delta * easedDelta);
        }

    }

    // Sets the x-translation of a ContainerView element to between a start and an end value,
    // based on the delta.
    private static final class TranslationXProperty extends Property {
        TranslationXProperty(float start, float end) {
            super(start, end);
        }

        @Override
        public void apply(final Object target, final float easedDelta) {
            ((ContainerView)target).setTranslationX(start + delta * easedDelta);
        }
    }

    // Sets the y-translation of a ContainerView element to between a start and an end value,
    // based on the delta.
    private static final class TranslationYProperty extends Property {
        TranslationYProperty(float start, float end) {
            super(start, end);
        }

        @Override
        public void apply(final Object target, final float easedDelta) {
            ((ContainerView)target).setTranslationY(start + delta * easedDelta);
        }
    }

    // Sets the x-scale of a ContainerView element to between a start and an end value,
    // based on the delta.
    private static final class ScaleXProperty extends Property {
        protected ScaleXProperty(float start, float end) {
            super(start, end);
        }

        @Override
        public void apply(final Object target, final float easedDelta) {
            ((ContainerView)target).setScaleX(start + delta * easedDelta);
        }
    }

    // Sets the y-scale of a ContainerView element to between a start and an end value,
    // based on the delta.
    private static final class ScaleYProperty extends Property {
        protected ScaleYProperty(float start, float end) {
            super(start, end);
        }

        @Override
        public void apply(final Object target, final float easedDelta) {
            ((ContainerView)target).setScaleY(start + delta * easedDelta);
        }
    }

    // Sets the rotation of a ContainerView element to between a start and an end value,
    // based on the delta.
    private static final class RotationProperty extends Property {
        protected RotationProperty(float start, float end) {
            super(start, end);
        }

        @Override
        public void apply(final Object target, final float easedDelta) {
            ((ContainerView)target).setRotation(start + delta * easedDelta);
        }
    }

    // Sets the visibility of a ContainerView element (takes either 0 or 1)
    private static final class VisibilityProperty extends Property {

        protected VisibilityProperty(float start, float end) {
            super(start, end);
        }

        /**
         * hidden 1 is INVISIBLE and 0 VISIBLE. advance passes progress strictly between 0 and 1, so
         * with linear easing only rewind (0f) and complete (1f) change visibility.
         */
        @Override
        public void apply(final Object target, final float easedDelta) {
            // the start value at zero, the end value at one, unchanged in between
            if (easedDelta == 0 || easedDelta == 1) {
                // Example: start 1, end 0 gives delta -1, so rewind sets hidden 1 (INVISIBLE) and
                // complete sets hidden 0 (VISIBLE). Any nonzero result counts as INVISIBLE.
                float hidden = start + delta * easedDelta;
                ((ContainerView)target).setVisibility(hidden == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    // Sets the volume of an audio element to between a start and an end value,
    // based on the delta.
    private static final class VolumeProperty extends Property {
        protected VolumeProperty(float start, float end) {
            super(start, end);
        }

        /**
         * The target must be an AudioElement here, unlike every other property, which casts to
         * ContainerView.
         */
        @Override
        public void apply(final Object target, final float easedDelta) {
            ((AudioElement)target).setVolume(start + delta * easedDelta);
        }
    }

    /**
     * Stores the span rather than the end value, so each apply computes start + delta * easedDelta
     * with one multiply.
     */
    public static abstract class Property {
        final protected float start;
        final protected float delta;

        protected Property(float start, float end) {
            this.start = start;
            // Example: start 0.2 and end 1.0 give delta 0.8, so an eased value of 0.5 applies 0.6.
            this.delta = end - start;
        }

        /**
         * easedDelta is usually between 0 and 1, but back and elastic curves pass values outside
         * it, which drives the property past its start or end value; for example, back-out's
         * 1.0877 on opacity 0→1 sets alpha 1.0877.
         */
        public abstract void apply(final Object target, final float easedDelta);
    }
}
