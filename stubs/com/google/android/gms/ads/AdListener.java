// Stand-in for Google Mobile Ads' AdListener.
package com.google.android.gms.ads;

/**
 * Adds stub-only noFill, firing both failure overloads.
 */
public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdFailedToLoad(LoadAdError error) {}
    public void onAdOpened() {}
    public void onAdClicked() {}
    public void onAdClosed() {}

    void noFill() {
        onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
    }
}
