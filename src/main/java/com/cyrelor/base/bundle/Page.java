package com.cyrelor.base.bundle;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.Element;
import com.cyrelor.base.sequence.PageController;
import com.cyrelor.base.scene.Scene;

import java.util.LinkedList;

/**
 * A page of a bundle, exposing its id, name, controller, error and the containers and elements it
 * holds.
 */
public interface Page {

    Throwable getError();

    String getPageId();

    boolean isLocked();

    PageController getController();

    String getName();

    Scene.Info getInfo();

    boolean isInteractive();

    boolean isMotionBook();

    LinkedList<String> getPageChain();

    LinkedList<ContainerView> getContainers();

    LinkedList<Element> getElements();
}
