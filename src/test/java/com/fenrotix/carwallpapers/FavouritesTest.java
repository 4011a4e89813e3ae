/*
 * Likes wallpapers in the viewer, then checks the Favourites screen reached from the drawer
 * against the app's database through dao(). It covers the screen's order, removal on unlike, and
 * the empty message. favouritesGrid() waits until that screen's list holds a given number of items
 * with the last one laid out, so any position can be opened. Home is resumed through its
 * controller after the viewer closes or the database changes, which is when the tests expect the
 * list to be read again.
 */
package com.fenrotix.carwallpapers;

import static com.fenrotix.carwallpapers.AppRule.recentGrid;
import static com.fenrotix.carwallpapers.AppRule.waitUntil;
import static com.fenrotix.carwallpapers.PictureViewerTest.controller;
import static com.fenrotix.carwallpapers.PictureViewerTest.dao;
import static com.fenrotix.carwallpapers.PictureViewerTest.item;
import static com.fenrotix.carwallpapers.PictureViewerTest.launchHome;
import static com.fenrotix.carwallpapers.PictureViewerTest.open;
import static com.fenrotix.carwallpapers.PictureViewerTest.swipe;
import static com.fenrotix.carwallpapers.PictureViewerTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.activities.PictureActivity;
import com.fenrotix.carwallpapers.database.Favourite;
import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.fenrotix.carwallpapers.model.entities.Preview;
import com.like.LikeButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void likesAreListedNewestFirstAndUnlikeInViewerRemovesOne() throws Exception {
        HomeActivity home = launchHome();
        PictureActivity pic = open(home, recentGrid(), 0);
        LikeButton like = pic.findViewById(R.id.likeButtonFav);
        Preview older = item(pic, 0), newer = item(pic, 1);
        like.performClick();
        waitUntil(() -> dao().checkFavourite(older.getId()) == 1);
        swipe(pic, 1);
        // The button must first reset for the second picture before it can be tapped again.
        waitUntil(() -> !like.isLiked());
        like.performClick();
        waitUntil(() -> dao().checkFavourite(newer.getId()) == 1);
        // Newest first: the last like is at index 0, stored with the preview's URL and tags.
        Favourite stored = dao().getFavouriteList().get(0);
        assertEquals(newer.getUrl(), stored.getUrl());
        assertEquals(newer.getTags(), stored.getTags());
        pic.findViewById(R.id.close_button).performClick();
        controller(home).resume();

        home.findViewById(R.id.navFav).performClick();
        RecyclerView favs = favouritesGrid(home, 2);
        assertEquals("Favourites", home.getSupportActionBar().getTitle().toString());
        // Index 1 holds the older like.
        pic = open(home, favs, 1);
        assertEquals(older.getTags(), text(pic, R.id.tvTags));
        LikeButton shownLike = pic.findViewById(R.id.likeButtonFav);
        waitUntil(shownLike::isLiked);
        // Unliking in the viewer removes the row; after Back and a resume, the list holds only the
        // newer like.
        shownLike.performClick();
        waitUntil(() -> dao().checkFavourite(older.getId()) == 0);
        pic.onBackPressed();
        controller(home).resume();
        favs = favouritesGrid(home, 1);
        pic = open(home, favs, 0);
        assertEquals(newer.getTags(), text(pic, R.id.tvTags));
    }

    @Test
    public void emptyMessageAndIconShowOnlyWhileThereAreNoFavourites() throws Exception {
        HomeActivity home = launchHome();
        home.findViewById(R.id.navFav).performClick();
        favouritesGrid(home, 0);
        assertEquals(home.getString(R.string.message_favourites_empty), text(home, R.id.message));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivFav).getVisibility());

        // Inserted straight into the database; pausing and resuming home makes the screen read it
        // again.
        dao().insertFavourite(new Favourite(1041, VolleySingleton.PAGES_URL + "/ico_v/1041", "tags", 1)); // liked elsewhere
        controller(home).pause().resume();
        favouritesGrid(home, 1);
        assertEquals("", text(home, R.id.message));
        assertEquals(View.GONE, home.findViewById(R.id.ivFav).getVisibility());
    }

    private static RecyclerView favouritesGrid(HomeActivity home, int count) {
        // Choosing Favourites swaps the screen's content, so the list view may not exist yet.
        waitUntil(() -> home.findViewById(R.id.recycler_view) != null);
        RecyclerView grid = home.findViewById(R.id.recycler_view);
        // A non-empty list must also have a view holder at its last position, so a tap at any
        // index lands.
        waitUntil(() -> grid.getAdapter().getItemCount() == count
                && (count == 0 || grid.findViewHolderForAdapterPosition(count - 1) != null));
        return grid;
    }
}
