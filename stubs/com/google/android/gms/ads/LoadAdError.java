/** Stand-in for the Google Mobile Ads LoadAdError (the ads SDK is not served as a jar): an AdError
 *  met while loading. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    LoadAdError(String message) {
        super(message);
    }
}
