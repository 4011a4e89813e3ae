/*
 * Application subclass whose static getPrefHelper passes a context to PrefHelper.getInstance, as
 * AdActivity does for its download counter.
 */
package com.fenrotix.carwallpapers;

import android.app.Application;
import android.content.Context;

import com.fenrotix.carwallpapers.util.PrefHelper;

public class AppController extends Application {

    public static PrefHelper getPrefHelper(Context context) {
        return PrefHelper.getInstance(context);
    }
}
