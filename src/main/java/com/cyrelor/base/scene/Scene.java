/*
 * Base for scene types. The constructor reads the scene's identity, its next-scene link and its
 * preview image sources. parse turns a scene node's "elements" into a zIndex-sorted element tree,
 * a flat sound list, a first-sequence controller and a view size, returned together in a Result.
 * While parsing, flagTypes walks each element tree to set hasPano and hasParallax, and
 * hasSequences is set when "sequences" exists. The flags only ever change from false to true, so a
 * second parse on the same Scene keeps the flags from the first; subclasses supply load.
 */
package com.cyrelor.base.scene;

import com.fasterxml.jackson.databind.JsonNode;

import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.sequence.PageController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class Scene {
  
  public final String id;
  public final String type;
  public final String name;
  public final String next;
  public final HashMap<String, String> previewImages;

  /** Helpers to check if the scene has elements of these types without having to enumerate all
   * elements of the scene again later. */
  public boolean hasSequences;
  public boolean hasPano;
  public boolean hasParallax;

  protected Scene(String id, String type, JsonNode sceneElem) {
    this.id = id;
    this.type = type;
    this.name = sceneElem.path("name").asText();
    // Only an explicit JSON null gives a null next; otherwise the node's text is stored.
    this.next = sceneElem.path("next").isNull() ?
            null : sceneElem.path("next").asText();
    this.hasSequences = false;
    this.hasPano = false;
    this.hasParallax = false;

    previewImages = new HashMap<>();
    final JsonNode previewImages = sceneElem.path("previewImages");
    // Maps each preview key to the "src" text of its object.
    for (final Iterator<Map.Entry<String, JsonNode>> it = previewImages.fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> entry = it.next();
      final JsonNode previewImage = entry.getValue();
      final String src = previewImage.path("src").asText();
      this.previewImages.put(entry.getKey(), src);
    }
  }

  /**
   * Checks the container and all of its descendants for panos and parallaxes.
   */
  private void flagTypes(Container container) {
    // The type strings tested here are the ones set by the PanoElement and ParallaxElement
    // constructors.
    final String type = container.type;

    if ("pano".equals(type)) {
      hasPano = true;
    } else if ("parallax".equals(type)) {
      hasParallax = true;
    }

    for (final Container child: container.children) {
      if (child != null) {
        flagTypes(child);
      }
    }
  }

  protected Result parse(JsonNode node) throws IOException {
    final LinkedList<Container> elements = new LinkedList<>();
    final LinkedList<SoundElement> sounds = new LinkedList<>();

    for (final Iterator<Map.Entry<String, JsonNode>> it = node.path("elements").fields(); it.hasNext();) {
      final Map.Entry<String, JsonNode> entry = it.next();
      // Sound nodes are added to sounds and return null, so only non-sound elements are flagged
      // and kept.
      final Container elem = Element.create(entry.getKey(), entry.getValue(), sounds);
      if (elem != null) {
        flagTypes(elem);
        elements.add(elem);
      }
    }

    // Sorts the top level with the same stable zIndex ordering that each Container applies to its
    // children.
    Container.sortByZIndex(elements);

    // When "firstSequence" is present, the whole scene node, not only that key, is passed to
    // PageController; otherwise the shared EMPTY controller is used.
    final PageController firstSequence = node.hasNonNull("firstSequence") ?
            new PageController(node) : PageController.EMPTY;

    if (node.hasNonNull("sequences")) {
      hasSequences = true;
    }

    final Info view = new Info(node.path("view"));
    return new Result(this, elements, sounds, firstSequence, view);
  }

  public abstract Result load(String scene, BundleSource source) throws IOException;

  /** Represents all the data that was parsed from a scene. */
  public static final class Result {
    public final LinkedList<Container> elements;
    public final LinkedList<SoundElement> sounds;
    public final PageController firstSequence;
    public final Info view;

    public Result(Scene scene, LinkedList<Container> elements, LinkedList<SoundElement> sounds,
                  PageController firstSequence, Info view) {
      this.elements = elements;
      this.sounds = sounds;
      this.firstSequence = firstSequence;
      this.view = view;
    }
  }

  /**
   * Used to retrieve the desired view size for the original scene.
   */
  public static final class Info {
    /** The desired width of the canvas in pixels. */
    public final int width;
    /** The desired height of the canvas in pixels. */
    public final int height;
    /**
     * A missing width or height yields 0.
     */
    Info(JsonNode view) {
      view.path("x").asInt();
      view.path("y").asInt();
      width = view.path("width" ).asInt();
      height = view.path("height").asInt();
    }
  }
}
