package com.cyrelor.base.bundle;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.Element;
import com.cyrelor.base.sequence.PageController;
import com.cyrelor.base.scene.Scene;

import java.util.LinkedList;

/**
 * A page of a bundle, exposing its path, name, layout, error and the containers and elements it
 * holds.
 */
public interface Page {

    Throwable getError();

    String getPath();

    boolean isDone();

    PageController getLayout();

    String getName();

    Scene.Info getInfo();

    boolean isCached();

    boolean isPrepared();

    LinkedList<String> getNames();

    LinkedList<ContainerView> getContainers();

    LinkedList<Element> getElements();
}
