/** Stand-in for the Google Mobile Ads FullScreenContentCallback (the ads SDK is not served as a jar):
 *  full-screen ad events, all empty by default. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
