package com.fenrotix.carwallpapers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.activities.PictureActivity;
import com.fenrotix.carwallpapers.util.PrefHelper;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.billing.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    @Rule
    public AppRule app = new AppRule();

    @After
    public void unpaid() {
        // The flag is set through a static method, so leaving it true would make later tests run
        // as paid.
        BillingStandIn.setPremiumOwnedForTest(false);
    }

    /** Opens the first Recent wallpaper, lets a banner load if one would, and downloads it. */
    private static PictureActivity viewAndDownload(Activity home) throws Exception {
        AppRule.recentGrid().findViewHolderForAdapterPosition(0).itemView.performClick();
        PictureActivity viewer = AppRule.<PictureActivity>next(home).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        viewer.findViewById(R.id.download_button).performClick();
        return viewer;
    }

    private static boolean bannerShown(PictureActivity viewer) {
        ViewGroup container = viewer.findViewById(R.id.linearLayout);
        // Counts as shown only when the container is visible and its first child, cast to AdView,
        // has content. A hidden container or an empty AdView both give false.
        return container.getVisibility() == View.VISIBLE && ((AdView) container.getChildAt(0)).getChildCount() > 0;
    }

    @Test
    public void unpaidGetsNoPremiumDialogButBannerAndToastAfterDownload() throws Exception {
        HomeActivity home = AppRule.launch();
        // Idling runs everything posted during launch, so a dialog queued at start would already
        // be showing before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(PrefHelper.getSharedPreferenceBoolean(home, PrefHelper.PREF_PREMIUM, false));

        PictureActivity viewer = viewAndDownload(home);
        assertTrue(bannerShown(viewer));
        AppRule.waitUntil(() -> "Downloaded".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void paidShowsPremiumDialogOnceRestartsAndGetsNoBannerButSnackbar() throws Exception {
        BillingStandIn.setPremiumOwnedForTest(true);
        HomeActivity home = AppRule.launch();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog premium = ShadowDialog.getLatestDialog();
        assertTrue(premium.isShowing());
        assertTrue(PrefHelper.getSharedPreferenceBoolean(home, PrefHelper.PREF_PREMIUM, false));

        premium.findViewById(R.id.btnOkay).performClick();
        assertTrue(home.isFinishing());
        HomeActivity restarted = AppRule.<HomeActivity>next(home).get();
        shadowOf(Looper.getMainLooper()).idle();
        // getShownDialogs still lists the first premium dialog, so a size of 1 means the restarted
        // activity showed none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        PictureActivity viewer = viewAndDownload(restarted);
        assertFalse(bannerShown(viewer));
        AppRule.waitUntil(() -> viewer.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        TextView snackbar = viewer.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Downloaded", snackbar.getText().toString());
        // Robolectric clears toast records between tests, so null here means this paid run showed
        // no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
