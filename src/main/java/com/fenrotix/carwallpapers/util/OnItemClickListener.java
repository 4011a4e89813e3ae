/*
 * Callback that receives a single string action when an item is clicked.
 */
package com.fenrotix.carwallpapers.util;

public interface OnItemClickListener {
    void onItemClick(String action);
}
