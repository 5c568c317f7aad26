/*
 * Builds an immutable display node from one JSON object: margin, offset, scale, rotation, opacity,
 * optional background and border fills, an optional mask, a click target and a list of child
 * nodes. Children are built recursively through Element.create. Every sound node found anywhere in
 * the subtree is appended to the sounds list passed down by the caller, and does not become a
 * child. After construction the children are ordered by zIndex, the same ordering Scene.parse
 * applies to the top level. Every color string is converted to an ARGB int by Fill.parseColor.
 */
package com.cyrelor.base.scene;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Represents an element that will display its background, border, mask, and children. 
 */
public class Container extends Element {
  
  public final Margin margin;
  public final Point offset;
  public final Point scale;
  public final Rotation rotation;
  /**
   * Package-private because only sortByZIndex reads it; it defaults to 0, and lower values sort
   * first.
   */
  final int zIndex;
  public final float opacity;
  public final Fill background;
  public final Border border;
  public final Mask mask;
  /**
   * Null when the node has no click target, and clickColor is then 0.
   */
  public final String clickUrl;
  public final int clickColor;
  public final LinkedList<Container> children;
  
  Container(String id, String type, JsonNode container, LinkedList<SoundElement> sounds) {
    super(id, type, container);
    margin = new Margin(container.path("margin"));
    offset = new Point(container.path("offset"));
    scale = new Point(container.path("scale"));
    rotation = new Rotation(container.path("rotation"));
    zIndex = container.path("zIndex").asInt(0);
    opacity = (float) container.path("opacity").asDouble(1);
    boolean hidden = container.path("hidden").asBoolean(false);
    
    // Both helpers return null for fills that would draw nothing, so a renderer can test for null
    // instead of inspecting colors.
    background = createBackground(container, "background");
    border = createBorder(container, "border");
    
    if (container.hasNonNull("dropShadow")) {
      // drop shadows are parsed but not kept
      new DropShadow(container.path("dropShadow"));
    }
    
    if (container.hasNonNull("mask")) {
      mask = new Mask(container.path("mask"));
    } else {
      mask = null;
    }
    
    if (container.hasNonNull("clickUrl")) {
      clickUrl = container.path("clickUrl").asText();
      // With a click target but no color, the opaque red Fill.DEFAULT_COLOR is used.
      if (container.hasNonNull("clickColor")) {
        clickColor = Fill.parseColor(container.path("clickColor").asText());
      } else {
        clickColor = Fill.DEFAULT_COLOR;
      }
    } else {
      clickUrl = null;
      clickColor = 0;
    }
    boolean isRotated = container.path("isRotated").asBoolean(false);
    
    children = new LinkedList<>();
    // Walks the fields of the "children" object in document order; when the key is absent there
    // are no fields and children stays empty.
    for (final Iterator<Map.Entry<String, JsonNode>> it = container.path("children").fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> entry = it.next();
      // Sound nodes come back as null after being added to sounds, which is why null results are
      // skipped.
      final Container elem = Element.create(entry.getKey(), entry.getValue(), sounds);
      if (elem != null) children.add(elem);
    }
    sortByZIndex(children);
  }
  
  private static Border createBorder(JsonNode container, String key) {
    if (!container.hasNonNull(key)) {
      return null;
    }
    final Border border = new Border(container.path(key));
    // The border is kept when it has a color, a corner radius or a gradient; a border that sets
    // only a thickness is dropped.
    if (border.color == 0 && border.radius == 0 && border.gradient == null) {
      return null;
    }
    return border;
  }
  
  private static Fill createBackground(JsonNode container, String key) {
    if (!container.hasNonNull(key)) {
      return null;
    }
    final Fill fill = new Fill(container.path(key));
    // A color of 0 covers both fully transparent black and any color string that parseColor
    // rejects by length.
    if (fill.color == 0 &&
        fill.gradient == null) {
      return null;
    }
    return fill;
  }
  
  @Override public String toString() {
    return String.format(Locale.US, "Container<%s, %s, %s, %d>",
                         id, type, name, children.size());
  }
  
  /**
   * Collections.sort is a stable merge sort, so nodes with equal zIndex keep their JSON order; for
   * example, zIndex values 2a, 0, 2b sort to 0, 2a, 2b.
   */
  public static void sortByZIndex(LinkedList<Container> elements) {
    Collections.sort(elements, (Container a, Container b) -> {
      return a.zIndex - b.zIndex;
    });
  }
  
  /**
   * Each side defaults to 0 when absent.
   */
  public static final class Margin {
    public final float top;
    public final float right;
    public final float bottom;
    public final float left;
    
    public Margin(JsonNode margin) {
      top = (float) margin.path("top").asDouble(0);
      right = (float) margin.path("right").asDouble(0);
      bottom = (float) margin.path("bottom").asDouble(0);
      left = (float) margin.path("left").asDouble(0);
    }
    
    @Override public String toString() {
      return String.format(Locale.US, "Rect<%.2f, %.2f, %.2f, %.2f>",
                           top, right, bottom, left);
    }
  }
  
  /**
   * Both coordinates default to 0, so a missing point is the origin.
   */
  public static final class Point {
    public final float x;
    public final float y;
    
    Point(JsonNode point) {
      x = (float) point.path("x").asDouble(0);
      y = (float) point.path("y").asDouble(0);
    }
    
    @Override public String toString() {
      return String.format(Locale.US, "XY<%.2f, %.2f>", x, y);
    }
  }
  
  public static final class Rotation {
    public final float z;
    
    Rotation(JsonNode rotation) {
      z = (float) rotation.path("z").asDouble(0);
    }
    
    @Override public String toString() {
      return String.format(Locale.US, "Rotation<%f>", z);
    }
  }
  
  public static class Fill {
    public static final int DEFAULT_COLOR = Color.argb(255, 226, 15, 28);
    public final int color;
    public final Gradient gradient;
    
    Fill(JsonNode fill) {
      color = parseColor(fill.path("color").asText());
      gradient = fill.hasNonNull("gradient") ?
              new Gradient(fill.path("gradient")) : null;
    }
    
    /** Converts a "0xRRGGBBAA" string to an ARGB color int. */
    public static int parseColor(String colorStr) {
      // Any string that is not exactly 10 characters long gives 0. The first two characters are
      // skipped unchecked, and non-hex digits make Long.parseLong throw NumberFormatException.
      if (colorStr.length() != 10) return 0;
      long rgba = Long.parseLong(colorStr.substring(2), 16);
      
      // Moves the trailing alpha byte to the top and shifts RGB down one byte. For example,
      // "0xFF000080" gives rgba 0xFF000080, alpha 0x80000000, rgb 0x00FF0000 and result
      // 0x80FF0000, a half-transparent red.
      long alpha = (rgba & 0x000000FFL) << 24;
      // Working in a long keeps the value unsigned during the shifts; the final int cast turns an
      // alpha of 0x80 or more into a negative int, as Android colors expect.
      long rgbMask = ~0xFFL;
      long rgb = (rgbMask & rgba) >> 8;
      
      rgba = rgb | alpha;
      return (int) rgba;
    }
    
    @Override public String toString() {
      return String.format(Locale.US, "Color<%s, %s>", color, gradient == null ? "none" : "gradient");
    }
  }
  
  static final class DropShadow {
    final float offset;
    final float angle;
    final float radius;
    final float strength;
    final int color;
    
    DropShadow(JsonNode dropShadow) {
      angle = (float) dropShadow.path("angle").asDouble(0);
      color = Fill.parseColor(dropShadow.path("color").asText());
      offset = (float) dropShadow.path("offset").asDouble(0);
      radius = (float) dropShadow.path("radius").asDouble(0);
      strength = (float) dropShadow.path("strength").asDouble(0);
    }
    
    @Override public String toString() {
      return String.format(Locale.US, "DropShadow<%.2f, %d, %.2f, %.2f, %.2f>",
                           angle, color, offset, radius, strength);
    }
  }
  
  /**
   * The type is null when absent, start and end default to (0,0), and stops keep array order,
   * staying empty when "stops" is missing.
   */
  public static final class Gradient {
    public final String type;
    public final Point start;
    public final Point end;
    public final LinkedList<Stop> stops;
    
    Gradient(JsonNode gradient) {
      type = gradient.hasNonNull("type") ?
              gradient.path("type").asText() : null;
      start = new Point(gradient.path("start"));
      end = new Point(gradient.path("end"));
      
      stops = new LinkedList<>();
      for (final JsonNode stop: gradient.path("stops")) {
        stops.add(new Stop(stop));
      }
    }
    
    @Override public String toString() {
      return String.format(Locale.US, "Gradient<%s, (%.2f, %.2f), (%.2f, %.2f), %d>",
                           type, start.x, start.y, end.x, end.y, stops.size());
    }
  }
  
  public static final class Stop {
    public final float position;
    public final int color;
    
    Stop(JsonNode stop) {
      // The position is read from the key "point" and defaults to 0.
      position = (float) stop.path("point").asDouble(0);
      color = Fill.parseColor(stop.path("color").asText());
    }
    
    @Override public String toString() {
      return String.format(Locale.US, "Stop<%.2f, %d>",
                           position, color);
    }
  }
  
  /**
   * Reuses Fill's parsing, so a border node carries its own "color" and "gradient" keys next to
   * thickness and radius.
   */
  public static final class Border extends Fill {
    public final float radius;
    public final float thickness;
    
    Border(JsonNode border) {
      super(border);
      thickness = (float) border.path("thickness").asDouble(0);
      radius = (float) border.path("radius").asDouble(0);
    }
  
    @Override public String toString() {
      return String.format(Locale.US, "Border<%s, %.2f, %.2f>", color, thickness, radius);
    }
  }
  
  public static final class Mask {
    public final String id;
    
    Mask(JsonNode mask) {
      id = mask.path("id").asText();
    }
  
    @Override public String toString() {
      return String.format(Locale.US, "Mask<%s>", id);
    }
  }
}
