/*
 * Adds a parallax movement range per axis, each defaulting to 0, and one depth per entry of the
 * "depths" array, on top of the usual container children.
 */
package com.cyrelor.base.scene;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Represents multiple children layered together, each with its own depth.
 */
public class ParallaxElement extends Container {

  public final float rangeX;
  public final float rangeY;
  public final float[] depths;

  public ParallaxElement(String id, JsonNode elem, LinkedList<SoundElement> sounds) {
    super(id, "parallax", elem, sounds);
    final JsonNode range = elem.path("range");
    rangeX = (float) range.path("x").asDouble(0);
    rangeY = (float) range.path("y").asDouble(0);
    final JsonNode depths = elem.path("depths");
    // A missing "depths" key has size 0 and gives an empty array; any entry that cannot be read as
    // a number becomes 0.
    final int numDepths = depths.size();
    this.depths = new float[numDepths];
    for (int index = 0; index < numDepths; index++) {
      this.depths[index] = (float) depths.get(index).asDouble(0);
    }
  }

  @Override public String toString() {
    return String.format(Locale.US, "Parallax<%s, %s>",
            id, name);
  }
}
