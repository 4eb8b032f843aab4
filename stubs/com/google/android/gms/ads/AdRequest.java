/** Stand-in for the Google Mobile Ads AdRequest (the ads SDK is not served as a jar): a plain request
 *  with no targeting. */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
