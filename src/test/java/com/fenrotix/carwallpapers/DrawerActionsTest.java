/*
 * Checks the home drawer's Rate, Feedback and Share entries and how Back behaves while the drawer
 * is open. It taps views and reads the dialogs, toasts and started intents that Robolectric
 * records. openRating() is the shared way into the rating dialog, and settle() steps the drawer's
 * slide by hand.
 */
package com.fenrotix.carwallpapers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.util.PrefHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerActionsTest {
    @Rule
    public AppRule app = new AppRule();

    /** Gives the home window focus, as on a device, and taps Rate in the drawer. */
    private static Dialog openRating(ActivityController<HomeActivity> home) {
        home.windowFocusChanged(true);
        home.get().findViewById(R.id.navRate).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        return rating;
    }

    @Test
    public void rateFromDrawerLabelsTheStarsAndThanksForFewStars() throws Exception {
        Dialog rating = openRating(AppRule.<HomeActivity>launchController());
        RatingBar stars = rating.findViewById(R.id.ratingBar);
        String[] labels = {"Very bad", "Poor", "Just okay", "Good", "Excellent"};
        // Each star count from 1 to 5 must show its own label as soon as the rating changes.
        for (int i = 1; i <= 5; i++) {
            stars.setRating(i);
            assertEquals(labels[i - 1], ((TextView) rating.findViewById(R.id.tvRating)).getText().toString());
        }
        // With four stars, submitting closes the rating dialog and shows a thank-you dialog with
        // an OK button.
        stars.setRating(4);
        rating.findViewById(R.id.tvSubmit).performClick();
        assertFalse(rating.isShowing());
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing() && thanks.findViewById(R.id.tvOK) != null);
    }

    @Test
    public void rateWithoutStarsAsksForThemAndFiveStarsOpensTheStore() throws Exception {
        ActivityController<HomeActivity> home = AppRule.<HomeActivity>launchController();
        Dialog rating = openRating(home);
        // Submitting with no stars only shows a toast and keeps the dialog open.
        rating.findViewById(R.id.tvSubmit).performClick();
        assertEquals("Please select Stars", ShadowToast.getTextOfLatestToast());
        assertTrue(rating.isShowing());

        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(5);
        rating.findViewById(R.id.tvSubmit).performClick();
        // Five stars leads to a second dialog. Its Rate Now button sets neverKey to true and opens
        // the app's market URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRateNow).performClick();
        assertTrue(PrefHelper.getSharedPreferenceBoolean(home.get(), "neverKey", false));
        Intent market = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.fenrotix.carwallpapers", market.getDataString());
    }

    @Test
    public void feedbackOpensMailAndShareUsesAChooser() throws Exception {
        HomeActivity home = AppRule.launch();
        // Feedback opens a mailto VIEW intent; only its scheme and address prefix are checked.
        home.findViewById(R.id.navFeedback).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:feedback@mail.example?"));

        // Share puts the app's store link into SEND text inside a chooser.
        home.findViewById(R.id.navShare).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.fenrotix.carwallpapers"));
    }

    /** Steps the drawer's slide (no frames are drawn here) until it is open or closed. */
    private static void settle(DrawerLayout drawer, boolean open) {
        AppRule.waitUntil(() -> {
            // computeScroll advances the drawer's drag helper one step, so polling it stands in
            // for the animation frames.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    @Test
    public void backClosesAnOpenDrawerThenToastsThenExits() throws Exception {
        HomeActivity home = AppRule.launch();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // Tapping each ImageButton child of the toolbar reaches the navigation toggle, which opens
        // the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawer, true);

        // The first Back only closes the drawer and shows no toast.
        home.onBackPressed();
        settle(drawer, false);
        assertNull(ShadowToast.getTextOfLatestToast());
        // With the drawer closed, one Back shows a warning and the next one finishes the activity.
        home.onBackPressed();
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
