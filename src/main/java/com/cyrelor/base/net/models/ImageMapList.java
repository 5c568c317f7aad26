/*
 * Subclasses ArrayList with HashMap elements, which are concrete Serializable classes, where List
 * and Map are only interfaces.
 */
package com.cyrelor.base.net.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A list of images, each a map of URLs keyed by size, "WxH". It is Serializable for Intents. */
public class ImageMapList extends ArrayList<HashMap<String, String>> {

    public ImageMapList() {
    }

    /** A list holding the one given image. */
    public ImageMapList(Map<String, String> image) {
        // A null image gives an empty list rather than a list holding null.
        if (image != null) {
            add(new HashMap<>(image));
        }
    }
}
