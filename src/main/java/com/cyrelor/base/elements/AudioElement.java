/*
 * Lets code set a sound element's volume without knowing the element's class.
 */
package com.cyrelor.base.elements;

/**
 * A sound whose volume a sequence can animate.
 */
public interface AudioElement {
    void setVolume(float volume);
}
