/*
 * Gson maps page and limit from JSON; toString is their only reader and formats them in Locale.US.
 */
package com.fenrotix.carwallpapers.model.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class Paging implements Serializable {
    @SerializedName("page")
    private int page;
    @SerializedName("limit")
    private int limit;

    @Override
    public String toString() {
        return String.format(Locale.US, "Paging{page=%d, limit=%d}", page, limit);
    }
}
