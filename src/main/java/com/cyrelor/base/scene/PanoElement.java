/*
 * Parses a panorama cube element: six face image paths plus minimum, maximum and initial values
 * for pan, tilt and field of view. It passes the type "pano" up to Container, and Scene.flagTypes
 * looks for that value to set hasPano.
 */
package com.cyrelor.base.scene;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Contains all the information for viewing the panorama cubemap.
 **/
public class PanoElement extends Container {

  public final String front;
  public final String right;
  public final String back;
  public final String left;
  public final String up;
  public final String down;
  
  public final float minPan;
  public final float maxPan;
  public final float initialPan;
  
  public final float minTilt;
  public final float maxTilt;
  public final float initialTilt;
  
  public final float minFov;
  public final float maxFov;
  public final float initialFov;
  
  public PanoElement(String id, JsonNode panoElem, LinkedList<SoundElement> sounds) {
    super(id, "pano", panoElem, sounds);
    final JsonNode src = panoElem.path("src");
    // Each face is null when its key is missing, so a cube may be incomplete.
    front = src.hasNonNull("front") ? src.path("front").asText() : null;
    right = src.hasNonNull("right") ? src.path("right").asText() : null;
    back = src.hasNonNull("back") ? src.path("back").asText() : null;
    left = src.hasNonNull("left") ? src.path("left").asText() : null;
    up = src.hasNonNull("up") ? src.path("up").asText() : null;
    down = src.hasNonNull("down") ? src.path("down").asText() : null;
    
    final JsonNode tilt = panoElem.path("tilt");
    // Tilt limits are clamped into [-90, 90]. For example, a minimum of -120 becomes -90 and a
    // maximum of 100 becomes 90, while values inside the range pass through.
    float tiltMin = (float) tilt.path("minimum").asDouble(-90);
    minTilt = tiltMin > -90 ? tiltMin : -90;
    float tiltMax = (float) tilt.path("maximum").asDouble(90);
    maxTilt = tiltMax < 90 ? tiltMax : 90;
    // Initial values are not clamped to their limits.
    initialTilt = (float) tilt.path("initial").asDouble(0);
    
    final JsonNode pan = panoElem.path("pan");
    // Pan limits are not clamped and default to -180 and 180.
    minPan = (float) pan.path("minimum").asDouble(-180);
    maxPan = (float) pan.path("maximum").asDouble(180);
    initialPan = (float) pan.path("initial").asDouble(0);
    
    final JsonNode fov = panoElem.path("fieldOfView");
    // Field-of-view limits default to 0.1 and 179.9, with an initial 120, and none of them is
    // clamped.
    minFov = (float) fov.path("minimum").asDouble(0.1);
    maxFov = (float) fov.path("maximum").asDouble(179.9);
    initialFov = (float) fov.path("initial").asDouble(120);
  }
  
  @Override public String toString() {
    return String.format(Locale.US, "Pano<%s, %s>",
            id, name);
  }
}
