// Stand-in for the Google Mobile Ads SDK (not served here): interstitial that shows a plain dark placeholder dialog.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

public abstract class InterstitialAd {
    private static final long LOAD_DELAY_MS = 200;

    /**
     * Unlike the real SDK, which fetches an ad and can report a load failure, this stub ignores
     * the unit id and the request and always delivers a placeholder after 200 ms. Its show opens a
     * plain dialog.
     */
    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new PlaceholderInterstitialAd());
            }
        }, LOAD_DELAY_MS);
    }

    public abstract void show(Activity activity);

    private static final class PlaceholderInterstitialAd extends InterstitialAd {
        @Override
        public void show(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            TextView label = new TextView(activity);
            label.setText("Interstitial ad");
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(Color.parseColor("#212121"));
            label.setTextColor(Color.parseColor("#EEEEEE"));
            label.setPadding(32, 160, 32, 160);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(label);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
}
