/*
 * Each getInstance call builds a new helper around FirebaseAnalytics for the given context.
 * sendEvent logs the named event with an optional bundle of parameters, and the one-argument form
 * sends none.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the SDK's analytics events.
 */
public class FirebaseAnalyticsHelper {

    private final FirebaseAnalytics analytics;

    private FirebaseAnalyticsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static FirebaseAnalyticsHelper getInstance(Context context) {
        return new FirebaseAnalyticsHelper(context);
    }

    public void sendEvent(String name) {
        sendEvent(name, null);
    }

    public void sendEvent(String name, Bundle params) {
        analytics.logEvent(name, params);
    }
}
