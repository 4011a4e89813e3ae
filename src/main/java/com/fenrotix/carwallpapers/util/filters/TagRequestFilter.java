package com.fenrotix.carwallpapers.util.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Matches the requests whose tag equals the given one.
 */
public class TagRequestFilter implements RequestQueue.RequestFilter {
    private final Object tag;

    public TagRequestFilter(Object tag) {
        this.tag = tag;
    }

    @Override
    public boolean apply(Request<?> request) {
        return tag.equals(request.getTag());
    }
}
