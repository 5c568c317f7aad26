/*
 * Base of every scene node, holding id, type, name and optional alt text. The static create method
 * maps a JSON node's "type" to the matching subclass. Scene.parse uses it for top-level elements
 * and Container uses it for children.
 */
package com.cyrelor.base.scene;

import com.fasterxml.jackson.databind.JsonNode;

import timber.log.Timber;

import java.util.LinkedList;
import java.util.Locale;

public abstract class Element {
  
  public final String id;
  public final String type;
  public final String name;
  public final String altText;
  
  protected Element(String id, String type, JsonNode elem) {
    this.id = id;
    this.type = type;
    this.name = elem.path("name").asText();
    // Null when the key is absent or JSON null, unlike name, which is always read as text.
    this.altText = elem.hasNonNull("altText") ?
            elem.path("altText").asText() : null;
  }
  
  @Override public String toString() {
    return String.format(Locale.US, "Element<%s, %s, %s>",
                         id, type, name);
  }
  
  /** Creates the element for the node's type; sounds are added to the list and yield null. */
  public static Container create(String id, JsonNode elem, LinkedList<SoundElement> sounds) {
    final String type = elem.path("type").asText();
    Container container;
    // Unknown types are logged and built as plain containers, so their children still load.
    // PanoElement records "pano-cube" nodes with type "pano", which is the value Scene.flagTypes
    // tests.
    switch (type) {
      case "image":
        container = new ImageElement(id, elem, sounds);
        break;
      case "parallax":
        container = new ParallaxElement(id, elem, sounds);
        break;
      case "pano-cube":
        container = new PanoElement(id, elem, sounds);
        break;
      case "sound":
        sounds.add(new SoundElement(id, elem));
        container = null;
        break;
      case "container":
        container = new Container(id, "container", elem, sounds);
        break;
      default:
        Timber.i("ignoring unrecognized element type=%s", type);
        container = new Container(id, "container", elem, sounds);
        break;
    }
    return container;
  }

}
