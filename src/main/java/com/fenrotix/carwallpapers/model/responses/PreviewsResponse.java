/*
 * Carries one response of previews: Gson fills the array, the paging data and the count from the
 * JSON keys of the same names, and the getters return them unchanged.
 */
package com.fenrotix.carwallpapers.model.responses;

import com.fenrotix.carwallpapers.model.entities.Paging;
import com.fenrotix.carwallpapers.model.entities.Preview;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

public class PreviewsResponse implements Serializable {
    private static final String TAG = PreviewsResponse.class.getSimpleName();

    @SerializedName("previews")
    private final Preview[] previews;
    @SerializedName("paging")
    private final Paging paging;
    @SerializedName("count")
    private final int count;

    public PreviewsResponse(Preview[] previews, Paging paging, int count) {
        this.previews = previews;
        this.paging = paging;
        this.count = count;
    }

    public Preview[] getPreviews() {
        return previews;
    }

    public Paging getPaging() {
        return paging;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "PreviewsResponse{" +
                        "previews=%s, paging=%s, count=%d}",
                Arrays.toString(previews), paging, count);
    }
}
