/*
 * Flags for the kinds of content a work uses, filled from the work's JSON. numberOfFeatures counts
 * them; with motion and sound set, it returns 2.
 */
package com.cyrelor.base.net.models;

/** The kinds of content a work uses. */
public class Features {
    public boolean motion;
    public boolean pano;
    public boolean parallax;
    public boolean sound;
    public boolean spread;

    /** How many of the features are set. */
    public int numberOfFeatures() {
        return (motion ? 1 : 0) + (pano ? 1 : 0) + (parallax ? 1 : 0) + (sound ? 1 : 0)
                + (spread ? 1 : 0);
    }
}
