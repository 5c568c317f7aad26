/*
 * Holds one sound's source, volume (default 1), panning (default 0) and loop count (default 0);
 * Element.create collects these into the scene's flat sound list.
 */
package com.cyrelor.base.scene;

import com.fasterxml.jackson.databind.JsonNode;

public class SoundElement extends Element {
  
  public final String src;
  public final float volume;
  public final float panning;
  public final int loops;
  
  public SoundElement(String id, JsonNode sound) {
    super(id, "sound", sound);
    src = sound.path("src").asText();
    volume = (float) sound.path("volume").asDouble(1);
    panning = (float) sound.path("panning").asDouble(0);
    loops = sound.path("loops").asInt(0);
  }
  
}
