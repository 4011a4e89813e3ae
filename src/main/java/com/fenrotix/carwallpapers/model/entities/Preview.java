/*
 * Immutable record of an id, url and tags that Gson maps from JSON keys of the same names; it is
 * Serializable.
 */
package com.fenrotix.carwallpapers.model.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Preview implements Serializable {
    private static final String TAG = "wallapp:Preview";

    @SerializedName("id")
    private final int id;
    @SerializedName("url")
    private final String url;
    @SerializedName("tags")
    private final String tags;

    public Preview(int id, String url, String tags) {
        this.id = id;
        this.url = url;
        this.tags = tags;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }

    @Override
    public String toString() {
        // For example, id 7 with url "a" and tags "b" formats as Preview{id=7, url='a', tags='b'};
        // a null url prints as 'null'.
        return String.format("Preview{id=%d, url='%s', tags='%s'}", id, url, tags);
    }
}
