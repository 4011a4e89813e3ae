/*
 * Holds one Volley RequestQueue built on the application context and created on the first
 * getInstance call. Requests, cache access and cancellation pass through to that queue. The URL
 * constants derive every endpoint from SERVER_URL.
 */
package com.fenrotix.carwallpapers.model;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One request queue for the whole app, and the wallpaper server's addresses.
 */
public class VolleySingleton {
    /**
     * The wallpaper server: the one setting that points the app at its server.
     */
    public static final String SERVER_URL = "http://localhost:8089";
    public static final String CATEGORIES_API_URL = SERVER_URL + "/api/categories";
    public static final String WALLPAPERS_API_URL = SERVER_URL + "/api/wallpapers";
    public static final String PAGES_URL = SERVER_URL + "/pages";

    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // Using the application context keeps the queue from holding on to whichever activity
        // asked first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so that two threads calling it first at the same time cannot build two queues.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void cancelAll(RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }
}
