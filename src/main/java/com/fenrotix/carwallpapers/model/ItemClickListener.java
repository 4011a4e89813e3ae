package com.fenrotix.carwallpapers.model;

/**
 * Called with the clicked item's position, its url and the shown previews as JSON.
 */
public interface ItemClickListener {
    void onItemClick(int position, String url, String previewsJson);
}
