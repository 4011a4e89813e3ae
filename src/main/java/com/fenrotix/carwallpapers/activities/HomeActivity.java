/*
 * Hosts the app's main screen: a toolbar and navigation drawer around one content frame, with
 * fragment swaps, a star-rating flow and a premium confirmation dialog. onCreate builds the
 * toolbar and then the drawer toggle, which needs the toolbar, and shows TabFragment first. Drawer
 * item clicks arrive in onMenuClick, which either swaps the fragment or opens a dialog or another
 * activity. The rating flow reuses one Dialog created in onCreate and branches on the chosen stars
 * to either a thank-you dialog or a store prompt. Back presses close the drawer first and then
 * require two presses to exit.
 */
package com.fenrotix.carwallpapers.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.fragments.FavouriteFragment;
import com.fenrotix.carwallpapers.fragments.TabFragment;
import com.fenrotix.carwallpapers.util.PrefHelper;
import com.fenrotix.carwallpapers.util.Utils;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

public class HomeActivity extends BillingActivity {

    /**
     * Public static flag that SettingActivity sets to true when the saved resolution changes;
     * nothing in this class reads or clears it.
     */
    public static boolean refreshResolution = false;
    int App_Open;
    DrawerLayout drawer;
    Dialog dialog, dialogMessage;
    /**
     * Counts back presses made while the drawer is closed; an odd value means the exit toast has
     * already been shown.
     */
    int iExit = 0;
    private Toolbar toolbar;

    /**
     * Does nothing when isPremium is false; otherwise shows a dialog that cannot be cancelled, so
     * its button, which dismisses it and calls restart(), is the only way out.
     */
    @Override
    void onQueryPremiumFinished(boolean isPremium) {
        if (isPremium) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_premium);
            AppCompatButton btnOkay = dialog.findViewById(R.id.btnOkay);
            btnOkay.setOnClickListener(view -> {
                dialog.dismiss();
                restart();
            });
            dialog.show();
            // The window size and gravity are applied right after show(), so the dialog spans the
            // full width and stays centered.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initToolbar, whose findViewById needs the layout;
        // initNavigationMenu must follow initToolbar because the drawer toggle reads the toolbar
        // field. The dialog created here is the one ratingPopUp reconfigures on every call.
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.background_color));
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_home);
        FirebaseAnalytics.getInstance(HomeActivity.this);
        initToolbar();
        initNavigationMenu();
        dialog = new Dialog(this);
        MobileAds.initialize(this, initializationStatus -> {

        });
    }


    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initNavigationMenu() {
        drawer = findViewById(R.id.drawer_layout);
        // Ties the toolbar's navigation icon to the drawer; syncState aligns the icon with the
        // drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawer.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        setFragment(new TabFragment());
    }

    /**
     * Click handler for the drawer items: it closes the drawer first, then dispatches on the
     * clicked view's id. An id that matches no branch only closes the drawer.
     */
    public void onMenuClick(View view) {
        drawer.closeDrawer(GravityCompat.START);
        int id = view.getId();
        if (id == R.id.navHome) {
            setFragment(new TabFragment());
        } else if (id == R.id.navFav) {
            setFragment(new FavouriteFragment());
        } else if (id == R.id.navRate) {
            ratingPopUp();
        } else if (id == R.id.navFeedback) {
            Utils.launchEmailApp(this, "feedback@mail.example", mIsPremium);
        } else if (id == R.id.navShare) {
            Utils.shareApp(this, getString(R.string.app_label));
        } else if (id == R.id.navSettings) {
            Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * replace removes the fragment currently in frame_layout, and nothing is added to the back
     * stack, so the back key never returns to an earlier fragment and falls through to
     * onBackPressed's logic.
     */
    public void setFragment(Fragment fragment) {
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_layout, fragment);
        ft.commit();
    }

    /**
     * Each call resets the shared dialog's content and listeners, so a previous rating session
     * leaves no stale views behind.
     */
    private void ratingPopUp() {
        dialog.setOnCancelListener(dialogInterface -> dialog.dismiss());
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_rating);

        TextView tvRating = dialog.findViewById(R.id.tvRating);
        TextView tvLater = dialog.findViewById(R.id.tvLater);
        TextView tvSubmit = dialog.findViewById(R.id.tvSubmit);

        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        // Only whole-star values change the label; a value such as 3.5 leaves the previous text in
        // place.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (rating == 1.0f) {
                tvRating.setText(getResources().getString(R.string.very_bad));
            } else if (rating == 2.0f) {
                tvRating.setText(getResources().getString(R.string.poor));
            } else if (rating == 3.0f) {
                tvRating.setText(getResources().getString(R.string.just_okay));
            } else if (rating == 4.0f) {
                tvRating.setText(getResources().getString(R.string.good));
            } else if (rating == 5.0f) {
                tvRating.setText(getResources().getString(R.string.excellent));
            }
        });

        tvLater.setOnClickListener(view -> {
            dialog.cancel();
        });

        // Routes on the chosen stars: 0 shows a toast and keeps the dialog open; any value above 0
        // and below 5, for example 3 or 4.5, opens the thank-you dialog; so only 5.0 reaches the
        // last branch and the store prompt. Inside the middle branch a local dialog shadows the
        // field, which is why the rating dialog is closed through this.dialog.
        tvSubmit.setOnClickListener(view -> {
            float fRating = ratingBar.getRating();
            if (fRating == 0.0f) {
                Toast.makeText(this, "Please select Stars", Toast.LENGTH_LONG).show();
            } else if (fRating > 0.0f && fRating < 5.0f) {
                this.dialog.cancel();

                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_rating_message);

                TextView tvOK = dialog.findViewById(R.id.tvOK);

                tvOK.setOnClickListener(view1 -> dialog.cancel());

                dialog.show();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setGravity(Gravity.CENTER);

            } else if (fRating > 4.0f) {
                this.dialog.cancel();
                showPopUp();
            }
        });

        // If the activity lacks window focus, the dialog is configured but not shown.
        if (hasWindowFocus()) {
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);

        }
    }

    private void showPopUp() {
        // A new Dialog is built on every call and stored in dialogMessage, so the click handlers
        // below always cancel the instance currently on screen.
        dialogMessage = new Dialog(this);
        dialogMessage.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogMessage.setCancelable(true);
        dialogMessage.setContentView(R.layout.dialog_rating_playstore);

        TextView tvLater = dialogMessage.findViewById(R.id.tvLater);
        TextView tvRateNow = dialogMessage.findViewById(R.id.tvRateNow);
        tvRateNow.setTextColor(getResources().getColor(R.color.loading_animation));
        tvLater.setTextColor(getResources().getColor(R.color.colorRateDialogText));
        tvLater.setOnClickListener(view -> {
            dialogMessage.cancel();
        });

        tvRateNow.setOnClickListener(v -> {
            dialogMessage.cancel();
            // The NEVER preference is set before leaving the app. The market: scheme is tried
            // first, and the https store page opens only when no activity can handle it.
            PrefHelper.setSharedPreferenceBoolean(this, PrefHelper.NEVER, true);
            String packageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        });

        dialogMessage.show();

        dialogMessage.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogMessage.getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (iExit % 2 != 0) {
            super.onBackPressed();
            finish();
        } else {
            ++iExit;
            Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a fresh HomeActivity, then finishAffinity finishes this activity and the others below
     * it in the same task.
     */
    private void restart() {
        startActivity(new Intent(this, HomeActivity.class));
        ActivityCompat.finishAffinity(this);
    }

}
