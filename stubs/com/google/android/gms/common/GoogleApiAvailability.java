/** Stand-in for Play services' GoogleApiAvailability (not served as a jar): answers that Play services
 *  are present on this device. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 is the success result code: services available. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
