/** Stand-in for the Google Mobile Ads AdListener (the ads SDK is not served as a jar): banner ad events,
 *  all empty by default. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
