package com.fenrotix.carwallpapers.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the category list; the SerializedName keys give the JSON field names Gson maps.
 */
public class Category {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("url")
    private String url;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
