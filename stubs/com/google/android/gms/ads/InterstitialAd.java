// Stand-in for Google Mobile Ads' old InterstitialAd: it never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.noFill();
        });
    }

    /**
     * Always false, and show does nothing, whereas the SDK's ad can load and display.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
