/*
 * Builds one page of a bundle script off the main thread: loadPage looks up the Scene for pageId,
 * loads it from the source, turns its containers into ContainerViews and its sounds into Elements,
 * indexes both by id and binds the scene's first sequence to that index. It then computes the page
 * chain from the script's next and parent links and sets the interactive and locked flags. Results
 * live in fields read by the Page getters; loadInBackground runs loadPage and returns the loader
 * itself. Any Throwable is caught into loadError rather than thrown, so after a failure the
 * getters return whatever was set before it.
 */
package com.cyrelor.base.billing;

import android.content.Context;
import android.view.View;

import com.cyrelor.base.bundle.BundleScript;
import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.bundle.Page;
import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.Element;
import com.cyrelor.base.loaders.AbstractPageLoader;
import com.cyrelor.base.scene.Container;
import com.cyrelor.base.scene.Scene;
import com.cyrelor.base.scene.SoundElement;
import com.cyrelor.base.sequence.PageController;

import java.util.HashMap;
import java.util.LinkedList;

public final class PageLoader extends AbstractPageLoader implements Page {
    private final String pageId;
    private final BundleSource source;
    private final BundleScript script;
    private final boolean motionBook;

    private PageController controller = null;
    private LinkedList<String> pageChain = null;
    private String pageTitle;
    private boolean interactive;
    private boolean locked;
    private Scene.Info sceneView = null;
    private Throwable loadError = null;

    private LinkedList<ContainerView> containers = null;
    private LinkedList<Element> elements = null;

    public PageLoader(Context context, String pageId, BundleScript script, BundleSource source, boolean motionBook) {
        super(context);
        this.pageId = pageId;
        this.script = script;
        this.source = source;
        this.motionBook = motionBook;
    }

    // Index this container view and its nested container views by id.
    private void indexViews(ContainerView view, HashMap<String, Object> target) {
        target.put(view.model.id, view);
        for (int i = 0, n = view.getChildCount(); i < n; i++) {
            View child = view.getChildAt(i);
            if (child instanceof ContainerView)
                indexViews((ContainerView) child, target);
        }
    }

    @Override
    public Object loadInBackground() {
        loadPage();
        return this;
    }

    @Override
    public Throwable getError() {
        return loadError;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public Page loadPage() {
        // Cleared first so getError reports only the most recent load.
        loadError = null;
        try {
            // A pageId missing from the script gives null here, and the next line's
            // NullPointerException ends up in loadError.
            Scene scene = script.getPages().get(pageId);

            pageTitle = scene.name;
            Scene.Result result = scene.load(scene.id, source);

            // Render all display objects into a view hierarchy
            Context context = getAppContext();
            containers = new LinkedList<>();
            for (Container container : result.elements) {
                ContainerView view = ContainerView.create(context, container, source, scene.id, pageId);
                containers.add(view);
            }

            // Index the views and sounds by id
            HashMap<String, Object> views = new HashMap<>();
            for (ContainerView view : containers) {
                indexViews(view, views);
            }

            // Wrap each sound in an element and index it
            elements = new LinkedList<>();
            for (SoundElement sound : result.sounds) {
                Element element = new Element(scene.id, sound, source);
                elements.add(element);
                // Sounds share one id map with the views, so a sound whose id equals a view id
                // replaces that view.
                views.put(sound.id, element);
            }

            // Reset and bind the first sequence to the views and sounds loaded; they can be looked up by ID
            controller = result.firstSequence;
            // The controller is reset before the new id map is bound to it.
            controller.reset();
            controller.setParams(views);

            // Calculate the page chain for this page
            LinkedList<String> chain = new LinkedList<>();
            chain.add(scene.type);
            String parentId = scene.next;
            HashMap<String, String> links = script.getNextLinks();
            while (parentId != null && !chain.contains(parentId)) { // stop if the loop makes a cycle
                chain.add(parentId);
                parentId = links.get(parentId);
            }
            HashMap<String, String> parents = script.getParentLinks();
            parentId = parents.get(scene.type);
            while (parentId != null && !chain.contains(parentId)) { // stop if the loop makes a cycle
                // Parents are put in front, so with parent links A to P and P to Q the chain above
                // becomes Q, P, A, B, C.
                chain.add(0, parentId);
                parentId = parents.get(parentId);
            }
            pageChain = chain;

            // Only a scene with no sequences, pano or parallax counts as interactive; a pano scene
            // is also locked.
            interactive = !scene.hasSequences && !scene.hasPano && !scene.hasParallax;
            locked = scene.hasPano;
            sceneView = result.view;
        } catch (Throwable e) {
            timber.log.Timber.e(e, "onStartLoading: page load failed");
            loadError = e;
        }
        return this;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public PageController getController() {
        return controller;
    }

    @Override
    public String getName() {
        return pageTitle;
    }

    @Override
    public Scene.Info getInfo() {
        return sceneView;
    }

    @Override
    public boolean isInteractive() {
        return interactive;
    }

    @Override
    public boolean isMotionBook() {
        // Reports motionBook from the constructor.
        return motionBook;
    }

    @Override
    public LinkedList<String> getPageChain() {
        return pageChain;
    }

    @Override
    public LinkedList<ContainerView> getContainers() {
        return containers;
    }

    @Override
    public LinkedList<Element> getElements() {
        return elements;
    }

}
