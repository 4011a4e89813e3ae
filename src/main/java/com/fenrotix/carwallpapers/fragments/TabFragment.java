/*
 * Builds a four-page tabbed screen. onCreateView inflates the layout and calls initComponent,
 * which fills a ViewPager with category, recent, popular and random child fragments through a
 * TabAdapter, links the TabLayout to it, and sets tab icons and tints. A selection listener then
 * sets the host activity's action bar title from the adapter's titles. It also swaps or retints
 * the icons, so tab 1 shows its dark icon variant unless it is the selected tab. Setup ends by
 * selecting tab 1, which runs that listener once.
 */
package com.fenrotix.carwallpapers.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.adapter.TabAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

/**
 * Host activity must be a HomeActivity, because the tab listener casts requireActivity() to it.
 */
public class TabFragment extends Fragment {
    /**
     * Set in onCreateView before initComponent runs; read again by the tab listener.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Replaced on every onCreateView. onTabSelected reads titles from whichever adapter was created
     * last.
     */
    public TabAdapter viewPagerAdapter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public TabFragment() {
    }

    /**
     * Both views are looked up before initComponent, which dereferences them immediately.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
        viewPager = rootView.findViewById(R.id.view_pager);
        tabLayout = rootView.findViewById(R.id.tab_layout);
        initComponent();
        return rootView;
    }

    /**
     * Tab indices 0 to 3 below assume exactly the four pages added in setupViewPager, in that
     * order; any missing tab makes requireNonNull throw.
     */
    private void initComponent() {
        // Must run before setupWithViewPager, since the TabLayout builds its tabs from the
        // adapter's pages; without the adapter, getTabAt would return null.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(R.drawable.ic_category);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new);
        Objects.requireNonNull(tabLayout.getTabAt(2)).setIcon(R.drawable.ic_trending);
        Objects.requireNonNull(tabLayout.getTabAt(3)).setIcon(R.drawable.ic_shuffle);
        // Context.getColor exists only from API 23, so older versions use Resources.getColor. Tab
        // 1 is not tinted here; its look comes from switching between two drawables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
            Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
            Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
        } else {
            Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
            Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
            Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
        }
        // Registered after setupWithViewPager has already selected tab 0, so that first selection
        // does not reach this listener.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The title comes from the current viewPagerAdapter field. A null action bar, or a
                // host that is not a HomeActivity, throws here.
                Objects.requireNonNull(((HomeActivity) requireActivity()).getSupportActionBar()).setTitle(viewPagerAdapter.getTitle(tab.getPosition()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // For position 0, tab 1 gets the dark variant, tabs 2 and 3 are retinted, and
                    // tab 0's icon is set again last, with no tint call in this branch.
                    if (tab.getPosition() == 0) {
                        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new_black);
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(R.drawable.ic_category);
                    } else if (tab.getPosition() == 1) {
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new);
                    } else if (tab.getPosition() == 2) {
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new_black);
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(2)).setIcon(R.drawable.ic_trending);
                    } else if (tab.getPosition() == 3) {
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new_black);
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setTint(requireActivity().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(3)).setIcon(R.drawable.ic_shuffle);
                    }
                } else {
                    // Mirrors the API 23+ branch case by case, only reading the color through
                    // Resources.getColor.
                    if (tab.getPosition() == 0) {
                        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new_black);
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(R.drawable.ic_category);
                    } else if (tab.getPosition() == 1) {
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new);
                    } else if (tab.getPosition() == 2) {
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new_black);
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(2)).setIcon(R.drawable.ic_trending);
                    } else if (tab.getPosition() == 3) {
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_resource_new_black);
                        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setTint(getResources().getColor(R.color.tabIconColor));
                        Objects.requireNonNull(tabLayout.getTabAt(3)).setIcon(R.drawable.ic_shuffle);
                    }
                }
            }

            // Leaving a tab needs no action, because the next onTabSelected resets all four icons.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselecting the current tab leaves the title and icons as they are.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        //trigger recent-fragment
        Objects.requireNonNull(tabLayout.getTabAt(1)).select();
    }

    /**
     * Builds a new adapter on each call and stores it in viewPagerAdapter. The order of
     * addFragment calls fixes the tab positions 0 to 3. The child fragment manager makes this
     * fragment the owner of the pages.
     */
    private void setupViewPager(ViewPager viewPager) {
        viewPagerAdapter = new TabAdapter(getChildFragmentManager());
        viewPagerAdapter.addFragment(CategoryFragment.newInstance(), getString(R.string.tab1));
        viewPagerAdapter.addFragment(RecentFragment.newInstance(), getString(R.string.tab2));
        viewPagerAdapter.addFragment(PopularFragment.newInstance(), getString(R.string.tab3));
        viewPagerAdapter.addFragment(RandomFragment.newInstance(), getString(R.string.tab4));
        viewPager.setAdapter(viewPagerAdapter);
    }
}
