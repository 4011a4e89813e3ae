/*
 * Base activity on top of BillingActivity: onCreate runs the subclass hook, the billing setup that
 * reads the premium flag, then the layout, and loads an interstitial only for non-premium users.
 * Callers ask shouldShowInterstitialAd before counting a download, call showInterstitialAd when it
 * says yes, then incrementDownloadCount. Showing uses up the ad and starts loading the next one.
 */
package com.fenrotix.carwallpapers.activities;

import android.os.Bundle;

import com.fenrotix.carwallpapers.AppController;
import com.fenrotix.carwallpapers.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * A screen with ads: subclasses give their layout through getContentView. Unpaid users get an
 * interstitial after every third download.
 */
public abstract class AdActivity extends BillingActivity {
    private static final int DOWNLOADS_PER_INTERSTITIAL = 3;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This subclass hook runs before super.onCreate, so it runs before mIsPremium is read from
        // preferences.
        doBeforeOnCreate();
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        // BillingActivity.onCreate has just set mIsPremium. A later store answer does not load or
        // drop an ad here.
        if (!mIsPremium) {
            loadInterstitialAd();
        }
    }

    void doBeforeOnCreate() {
    }

    protected abstract int getContentView();

    private void loadInterstitialAd() {
        InterstitialAd.load(this, getString(R.string.interstitial_ad), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }
                });
    }

    /**
     * Asked before the download is counted, so the third, sixth, ... download shows the ad.
     */
    boolean shouldShowInterstitialAd() {
        int downloads = AppController.getPrefHelper(this).getDownloadCount() + 1;
        return !mIsPremium && mInterstitialAd != null && downloads % DOWNLOADS_PER_INTERSTITIAL == 0;
    }

    void showInterstitialAd() {
        mInterstitialAd.show(this);
        mInterstitialAd = null;
        loadInterstitialAd();
    }

    void incrementDownloadCount(int id) {
        AppController.getPrefHelper(this).incrementDownloadCount();
    }
}
