/*
 * Callback that takes one image URL; distinct from java.lang.Runnable.
 */
package com.fenrotix.carwallpapers.model;

public interface Runnable {
    void run(String imageUrl);
}
