// Stand-in for the Google Mobile Ads SDK (not served here): banner view that shows a grey "Ad" placeholder after a short delay.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private static final long LOAD_DELAY_MS = 200;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Unlike the real SDK, which requests an ad over the network and can report a failure, this
     * stub ignores the request and the ad unit id and always shows a grey placeholder after 200
     * ms.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showPlaceholder();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        }, LOAD_DELAY_MS);
    }

    private void showPlaceholder() {
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("Ad");
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.parseColor("#9E9E9E"));
        label.setTextColor(Color.parseColor("#212121"));
        int w = LayoutParams.MATCH_PARENT;
        int h = LayoutParams.WRAP_CONTENT;
        if (adSize != null) {
            w = dp(adSize.getWidth());
            h = dp(adSize.getHeight());
        }
        addView(label, new LayoutParams(w, h, Gravity.CENTER));
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
