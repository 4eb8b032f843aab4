/** Stand-in for the Google Mobile Ads InterstitialAdLoadCallback (the ads SDK is not served as a jar):
 *  the outcome of InterstitialAd.load, empty by default. */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
