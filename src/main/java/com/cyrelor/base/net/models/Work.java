/*
 * Extends Item with the fields of a readable work, including its series, next work and related
 * works. availability combines the release time, compared with the device clock through
 * preRelease, with the server's status. Parceling writes the whole object as a single Gson JSON
 * string and reads it back the same way. Every field, nested works included, therefore travels
 * only as far as JSON can hold it.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A readable work (issue). The server sends it, and its JSON is kept as work.json beside the
 * downloaded bundle. As a Parcelable it travels as that same JSON.
 */
public class Work extends Item implements Parcelable {

    public enum Availability {
        AVAILABLE,
        NOT_AVAILABLE,
        NOT_AVAILABLE_REGION
    }

    public String slug;
    /** Release time in milliseconds since the epoch. */
    public long released;
    public String badge;
    public Features features;
    public Series series;
    public boolean rightToLeft;
    public String latestVersion;
    /** Preview images, each a map of URLs keyed by size, "WxH". */
    public List<Map<String, String>> previewImages;
    public Work nextWork;
    public List<Work> related;
    /** The name of an Availability constant; absent when the work is available. */
    public String status;

    public Work() {
    }

    /** A work released later than now is not available yet. */
    public Availability availability() {
        if (preRelease()) {
            return Availability.NOT_AVAILABLE;
        }
        // A release time in the future wins over any status; a work released one hour from now is
        // NOT_AVAILABLE even when status is absent. valueOf throws IllegalArgumentException when
        // status names no constant.
        return status == null ? Availability.AVAILABLE : Availability.valueOf(status);
    }

    public boolean preRelease() {
        return released > System.currentTimeMillis();
    }

    public boolean hasNextWork() {
        return nextWork != null;
    }

    public boolean hasRelatedWork() {
        return related != null && !related.isEmpty();
    }

    public ImageMapList getPreviewImagesAsImageMapList() {
        ImageMapList list = new ImageMapList();
        if (previewImages != null) {
            for (Map<String, String> image : previewImages) {
                // Each map is copied into a HashMap, so the list stays Serializable whatever Map
                // type Gson produced.
                list.add(new HashMap<>(image));
            }
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags are ignored and one string is the only thing written, so createFromParcel reads
        // exactly one string back.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<Work> CREATOR = new Creator<Work>() {
        @Override
        public Work createFromParcel(Parcel source) {
            return new Gson().fromJson(source.readString(), Work.class);
        }

        @Override
        public Work[] newArray(int size) {
            return new Work[size];
        }
    };
}
