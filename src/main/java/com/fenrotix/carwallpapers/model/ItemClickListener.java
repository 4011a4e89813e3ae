package com.fenrotix.carwallpapers.model;

/**
 * Called with the clicked item's position, an apiUrl and a key.
 */
public interface ItemClickListener {
    void onItemClick(int position, String apiUrl, String key);
}
