/*
 * Application subclass whose startup only runs the platform's default onCreate behavior.
 */
package com.pridatec.android.sdk;

import android.app.Application;

public class PridatecApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
