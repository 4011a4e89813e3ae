package com.fenrotix.carwallpapers.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrotix.carwallpapers.util.PrefHelper;

import stubs.billing.BillingStandIn;

/**
 * Starts from the stored premium state and asks the store whether the premium purchase is owned.
 * onQueryPremiumFinished is called only when the answer differs from the stored one.
 */
public class BillingActivity extends AppCompatActivity {
    boolean mIsPremium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsPremium = PrefHelper.getSharedPreferenceBoolean(this, PrefHelper.PREF_PREMIUM, false);
        BillingStandIn.queryPremiumOwned(this, premiumOwned -> {
            if (premiumOwned != mIsPremium) {
                mIsPremium = premiumOwned;
                PrefHelper.setSharedPreferenceBoolean(this, PrefHelper.PREF_PREMIUM, premiumOwned);
                onQueryPremiumFinished(premiumOwned);
            }
        });
    }

    void onQueryPremiumFinished(boolean isPremium) {
    }
}
