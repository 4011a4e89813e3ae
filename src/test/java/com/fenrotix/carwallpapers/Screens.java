package com.fenrotix.carwallpapers;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.fragments.TabFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers for the settings, drawer and premium tests. */
final class Screens {
    /** Like AppRule.launch(), but keeps the controller to pause, resume or focus the home screen. */
    @SuppressWarnings("unchecked")
    static ActivityController<HomeActivity> launchHome() throws ClassNotFoundException {
        Intent intent = AppRule.context().getPackageManager().getLaunchIntentForPackage(AppRule.context().getPackageName());
        return Robolectric.buildActivity((Class<HomeActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    /** The Recent grid, once its first page is shown. */
    static RecyclerView recentGrid() {
        RecyclerView grid = TabFragment.viewPagerAdapter.getItem(1).requireView().findViewById(R.id.recycler_grid);
        AppRule.waitUntil(() -> grid.findViewHolderForAdapterPosition(0) != null);
        return grid;
    }
}
