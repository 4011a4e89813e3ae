/*
 * Runs one scenario through the full-screen viewer and provides static helpers for it. launchHome
 * zeroes the static position fields on PictureActivity and FavouriteFragment, empties the
 * database, then launches. open taps a grid cell and pauses the grid's activity. controller gives
 * the test the lifecycle of activities it did not build. item and text read the pager's adapter
 * and a TextView, and pictureShown and swipe are conditions polled through waitUntil. The scenario
 * opens position 2, swipes to a favourite at 20, toggles the controls, closes the viewer and
 * expects the grid to come back scrolled to 20.
 */
package com.fenrotix.carwallpapers;

import static com.fenrotix.carwallpapers.AppRule.recentGrid;
import static com.fenrotix.carwallpapers.AppRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.activities.PictureActivity;
import com.fenrotix.carwallpapers.adapter.DetailPagerAdapter;
import com.fenrotix.carwallpapers.database.AppDatabase;
import com.fenrotix.carwallpapers.database.Favourite;
import com.fenrotix.carwallpapers.database.FavouriteDao;
import com.fenrotix.carwallpapers.fragments.FavouriteFragment;
import com.fenrotix.carwallpapers.model.entities.Preview;
import com.like.LikeButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PictureViewerTest {
    @Rule
    public AppRule app = new AppRule();

    /** The viewer's buttons, tags and banner (unpaid users see the banner). */
    private static final int[] CONTROLS = {R.id.download_button, R.id.set_button, R.id.close_button,
            R.id.linearLayoutFav, R.id.tvTags, R.id.linearLayout};

    @Test
    public void tapOpensViewerSwipeUpdatesPageAndCloseScrollsGridBack() throws Exception {
        HomeActivity home = launchHome();
        RecyclerView grid = recentGrid();
        // Position 2 is tapped, so the pager must start on item 2 and show that item's tags, which
        // checks that the grid hands its position to the viewer.
        PictureActivity pic = open(home, grid, 2);
        ViewPager pager = pic.findViewById(R.id.view_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(item(pic, 2).getTags(), text(pic, R.id.tvTags));
        // Images arrive asynchronously, so the test polls until every attached page has a
        // drawable.
        waitUntil(() -> pictureShown(pager));

        // The favourite is stored before the swipe, so the like button must turn liked when page
        // 20 becomes current. It is polled because that state is not set at once.
        dao().insertFavourite(new Favourite(item(pic, 20).getId(), item(pic, 20).getUrl(), "", 1));
        swipe(pic, 20);
        waitUntil(((LikeButton) pic.findViewById(R.id.likeButtonFav))::isLiked);

        // This acts on the pager's first attached child. A long press must hide every view in
        // CONTROLS, and a plain click must show them all again.
        pager.getChildAt(0).performLongClick();
        for (int id : CONTROLS) assertEquals(View.INVISIBLE, pic.findViewById(id).getVisibility());
        pager.getChildAt(0).performClick();
        for (int id : CONTROLS) assertEquals(View.VISIBLE, pic.findViewById(id).getVisibility());

        // After the viewer finishes, home is resumed by hand through its controller. Its grid must
        // then scroll so that position 20, the last page viewed, lies between the first and last
        // visible rows.
        pic.findViewById(R.id.close_button).performClick();
        assertTrue(pic.isFinishing());
        controller(home).resume();
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        waitUntil(() -> layout.findFirstVisibleItemPosition() <= 20 && layout.findLastVisibleItemPosition() >= 20);
    }

    // Helpers shared by the viewer's tests.

    /** Starts the app with no favourites and no scroll position left by an earlier test. */
    static HomeActivity launchHome() throws Exception {
        // These static fields keep their values between tests, so they are set to 0 before
        // HomeActivity is launched.
        PictureActivity.gotoPosition = 0;
        PictureActivity.backFrom = 0;
        FavouriteFragment.gotoPosition = 0;
        // Room refuses clearAllTables on the main thread, which is the test's thread here. It runs
        // on its own thread, and join blocks until the tables are empty.
        Thread t = new Thread(() -> AppDatabase.getInstance(AppRule.context()).clearAllTables());
        t.start();
        t.join();
        return AppRule.launch();
    }

    /** Taps the grid's cell at position p; the grid's activity pauses while the viewer runs. */
    static PictureActivity open(Activity from, RecyclerView grid, int p) throws Exception {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so p
        // must be on screen or this line throws.
        grid.findViewHolderForAdapterPosition(p).itemView.performClick();
        // Pausing home matches what happens when the viewer covers it. The scenario resumes it
        // later through the same controller.
        controller(from).pause();
        return AppRule.<PictureActivity>next(from).get();
    }

    static ActivityController<?> controller(Activity activity) {
        // Reads the private field controller from the activity's Robolectric shadow. This lets a
        // test pause or resume an activity that the app started itself.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    static Preview item(PictureActivity pic, int p) {
        // The Preview comes from the pager's adapter rather than from a view, so page p need not
        // be laid out.
        return (Preview) ((DetailPagerAdapter) ((ViewPager) pic.findViewById(R.id.view_pager)).getAdapter()).getItem(p);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean pictureShown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) return false;
        }
        // With no children the loop passes, but the result is still false, so an empty pager never
        // counts as shown.
        return pager.getChildCount() > 0;
    }

    /**
     * Scrolls the viewer to page p as a swipe settles; Robolectric draws no frames, so the test
     * calls computeScroll as each frame would. The tags follow once the pager is idle.
     */
    static void swipe(PictureActivity pic, int p) {
        ViewPager pager = pic.findViewById(R.id.view_pager);
        pager.setCurrentItem(p, true);
        waitUntil(() -> {
            pager.computeScroll();
            // Each poll advances the scroller one step and then compares, so the loop ends as soon
            // as tvTags shows item p's tags.
            return item(pic, p).getTags().equals(text(pic, R.id.tvTags));
        });
    }

    static FavouriteDao dao() {
        // Uses the same getInstance call on the app context as launchHome, so rows inserted here
        // are in the database the viewer reads.
        return AppDatabase.getInstance(AppRule.context()).favouriteDao();
    }
}
