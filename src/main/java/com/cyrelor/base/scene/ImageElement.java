/*
 * Extends a container with image data: normal and 2x source paths, optional alpha masks, a scale
 * mode and value, an offset, an alignment and an optional frame-by-frame sprite. The Container
 * constructor runs first, so children and sounds are collected before any image field is read. A
 * Sprite keeps its Frame list in JSON order along with a loop count.
 */
package com.cyrelor.base.scene;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Use for image backgrounds and sprite animations.
 */
public class ImageElement extends Container {

  public final String src;
  public final String src2x;
  public final String alphaMask;
  public final String alphaMask2x;
  public final ImageScale imageScale;
  public final Point imageOffset;
  public final String alignment;
  public final Sprite sprite;

  public ImageElement(String id, JsonNode image, LinkedList<SoundElement> sounds) {
    super(id, "image", image, sounds);
    // The scale value defaults to 1 when absent, and imageOffset defaults to (0,0).
    imageScale = new ImageScale(image.path("imageScale"));
    imageOffset = new Point(image.path("imageOffset"));
    alignment = image.path("imageAlignment").asText();
    src = image.path("src").asText();
    // Optional sources and masks are null when absent or JSON null, so callers can tell them apart
    // from the required src.
    src2x = image.hasNonNull("src2x") ?
            image.path("src2x").asText() : null;
    alphaMask = image.hasNonNull("alphaMask") ?
            image.path("alphaMask").asText() : null;
    alphaMask2x = image.hasNonNull("alphaMask2x") ?
            image.path("alphaMask2x").asText() : null;
    final String colorMode = image.hasNonNull("src2x") ?
            image.path("colorMode").asText() : null;

    if (image.hasNonNull("sprite")) {
      sprite = new Sprite(image.path("sprite"));
    } else {
      sprite = null;
    }
  }

  @Override public String toString() {
    return String.format(Locale.US, "Image<%s, %s, %s>",
            id, name, src);
  }

  public static final class ImageScale {
    public final String mode;
    public final float value;

    ImageScale(JsonNode scale) {
      mode = scale.path("mode").asText();
      value = (float) scale.path("value").asDouble(1);
    }

    @Override public String toString() {
      return String.format(Locale.US, "ImageScale<%s, %.2f>", mode, value);
    }
  }

  public final class Sprite {

    public final LinkedList<Frame> frames = new LinkedList<>();
    public final int loops;

    public Sprite(JsonNode sprite) {
      // Without "frames" the list stays empty; the frames keep array order.
      if (sprite.hasNonNull("frames")) {
        for (final JsonNode frame : sprite.path("frames")) {
          frames.add(new Frame(frame));
        }
      }
      loops = sprite.path("loops").asInt(0);
    }

  }

  public static final class Frame {
    public final String src;
    public final long duration;

    public Frame(JsonNode frame) {
      src = frame.hasNonNull("src") ? frame.path("src").asText() : null;
      // Defaults to 33 when missing; it is read as an int and widened to long.
      duration = frame.path("duration").asInt(33);
    }

  }

}
