/*
 * Checks the home screen right after launch. The launched activity must be HomeActivity with four
 * tabs, where the second tab (index 1) is selected and titled Recent. The Recent grid must hold 24
 * items from the server, and selecting tab index 2 must change the toolbar title to Popular.
 */
package com.fenrotix.carwallpapers;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void startShowsRecentTabFilledFromServer() throws Exception {
        AppCompatActivity activity = AppRule.launch();
        assertEquals(HomeActivity.class, activity.getClass());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("Recent", activity.getSupportActionBar().getTitle().toString());

        // The test does not wait before this count, so the 24 items must already be in the adapter
        // when AppRule.launch returns.
        assertEquals(24, AppRule.recentGrid().getAdapter().getItemCount());

        tabs.getTabAt(2).select();
        assertEquals("Popular", activity.getSupportActionBar().getTitle().toString());
    }
}
