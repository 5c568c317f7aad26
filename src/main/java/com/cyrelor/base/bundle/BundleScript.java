/*
 * Turns a parsed index into page scenes plus the link maps that readers navigate by. Each entry
 * under pages becomes a PageScene and a LoadWatcher keyed by the same id. When the entry names a
 * next page, it also gets a forward link and a backward link. The reading order is then walked
 * from firstPage along the next links, and an empty walk marks the script as failed. The maps and
 * lists are returned as the live fields, not copies.
 */
package com.cyrelor.base.bundle;

import com.cyrelor.base.scene.Scene;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A bundle's script, read from its index.json: {title, firstPage, pages: {id: {name, next, src,
 * previewImages}}}. Each page is a Scene whose script is read from the bundle when it loads. A
 * script that failed to load holds only its error.
 */
public final class BundleScript implements BundleInfo {

    private final String title;
    private final String firstPage;
    private final String lastPage;
    /**
     * Holds every page listed in the index, including any that the chain of next links from the
     * first page never reaches.
     */
    private final HashMap<String, Scene> pages = new HashMap<>();
    private final HashMap<String, String> nextLinks = new HashMap<>();
    private final HashMap<String, String> parentLinks = new HashMap<>();
    private final HashMap<String, LoadWatcher> children = new HashMap<>();
    private final ArrayList<String> order = new ArrayList<>();
    private final Throwable error;

    public BundleScript(Throwable error) {
        this.title = null;
        this.firstPage = null;
        this.lastPage = null;
        this.error = error;
    }

    /**
     * @param path the bundle path its page scripts are read from
     * @param index the parsed index.json
     */
    public BundleScript(String path, JsonNode index) {
        title = index.path("title").asText();
        firstPage = index.path("firstPage").asText();
        for (Iterator<Map.Entry<String, JsonNode>> it = index.path("pages").fields(); it.hasNext();) {
            final Map.Entry<String, JsonNode> entry = it.next();
            final String pageId = entry.getKey();
            final PageScene scene = new PageScene(path, pageId, entry.getValue());
            pages.put(pageId, scene);
            children.put(pageId, new LoadWatcher(pageId, scene.previewImages));
            // A page with no next, or an empty one, ends a chain and gets no links.
            if (scene.next != null && !scene.next.isEmpty()) {
                nextLinks.put(pageId, scene.next);
                // When two pages name the same next page, the one read later owns the backward
                // link.
                parentLinks.put(scene.next, pageId);
            }
        }
        // The reading order follows the next links from the first page.
        String pageId = firstPage;
        // The walk stops at an id that names no page or at a page already taken. A cycle such as
        // a→b→a therefore yields the order [a, b] instead of looping.
        while (pageId != null && pages.containsKey(pageId) && !order.contains(pageId)) {
            order.add(pageId);
            pageId = nextLinks.get(pageId);
        }
        lastPage = order.isEmpty() ? null : order.get(order.size() - 1);
        // A firstPage that names no page leaves order empty, and the script then reports itself as
        // not ready.
        error = order.isEmpty() ? new IOException("bundle has no pages") : null;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    /** Page id to the page before it. */
    @Override
    public HashMap<String, String> getParentLinks() {
        return parentLinks;
    }

    /**
     * The id of the last page in reading order: readers compare it with the shown page to tell
     * that the work was read to the end.
     */
    @Override
    public String getLastPage() {
        return lastPage;
    }

    @Override
    public boolean isReady() {
        return error == null;
    }

    @Override
    public HashMap<String, Scene> getPages() {
        return pages;
    }

    /** Page id to the page after it; the last page has none. */
    @Override
    public HashMap<String, String> getNextLinks() {
        return nextLinks;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** One watcher per page, named by the page id, with the page's preview images as params. */
    @Override
    public HashMap<String, LoadWatcher> getChildren() {
        return children;
    }

    @Override
    public ArrayList<String> getOrder() {
        return order;
    }

    @Override
    public String getFirstPage() {
        return firstPage;
    }

    /**
     * Returns the same list as getOrder.
     */
    public ArrayList<String> getSpreadOrder() {
        return order;
    }

    /** A page whose scene script is the bundle file named by "src". */
    static final class PageScene extends Scene {
        private final String src;

        PageScene(String path, String pageId, JsonNode page) {
            super(path, pageId, page);
            // Without src, the page's script file is its id plus .json; for example, page p3 reads
            // p3.json.
            src = page.path("src").asText(pageId + ".json");
        }

        @Override
        public Result load(String path, BundleSource source) throws IOException {
            // The script is read from the page's path under the src name, and the stream closes
            // even if parsing fails.
            try (InputStream in = source.openFile(path, src)) {
                return parse(new ObjectMapper().readTree(in));
            }
        }
    }
}
