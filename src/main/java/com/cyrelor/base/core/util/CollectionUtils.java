/*
 * Turns null lists from parsed server models into empty ones, and reads a work from JSON.
 */
package com.cyrelor.base.core.util;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Null-safe helpers for the lists the server models carry.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** The list itself, or an empty list for null. */
    public static <T> List<T> orEmpty(List<T> list) {
        // The empty list is immutable, so callers must not add to a result that came from null.
        return list != null ? list : Collections.<T>emptyList();
    }

    /** Iterates a possibly null list; null iterates nothing. */
    public static <T> Iterable<T> toIterable(List<T> list) {
        return orEmpty(list);
    }

    /** The non-null entries of a possibly null list, in order. */
    public static <T> Iterable<T> withoutNulls(List<T> list) {
        // Builds a new list on each call; for example, [a, null, b] gives [a, b], and the input is
        // left unchanged.
        List<T> kept = new ArrayList<>();
        for (T t : orEmpty(list)) {
            if (t != null) {
                kept.add(t);
            }
        }
        return kept;
    }

    /**
     * Reads a work's JSON (UTF-8) with Gson; null for an empty stream. It is read as a Work, so
     * writing it back with Gson keeps the work's own fields.
     */
    public static Item parseItem(InputStream stream) {
        // The stream is neither buffered nor closed here; the caller owns it. Malformed JSON
        // throws Gson's syntax exception.
        return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Work.class);
    }
}
