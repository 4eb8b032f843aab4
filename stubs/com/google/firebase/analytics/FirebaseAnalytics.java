/** Stand-in for Firebase's FirebaseAnalytics (the real SDK is not served as a jar): logs each event and
 *  its bundle with Log.i under the tag "FirebaseAnalytics". */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** params may be null. */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event: " + name + " " + params);
    }
}
