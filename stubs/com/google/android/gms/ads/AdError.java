/** Stand-in for the Google Mobile Ads AdError (the ads SDK is not served as a jar): an error message. */
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{message=" + message + "}";
    }
}
