/** Stand-in for the GreedyGame ads SDK's GGAppOpenAds (not served as a jar): no inventory, so no app-open
 *  ad is ever loaded and show does nothing. */
package com.greedygame.core.app_open_ads.general;

import android.app.Activity;

public class GGAppOpenAds {

    private static volatile String adUnit;

    private GGAppOpenAds() {
    }

    public static void setAdUnit(String unitId) {
        adUnit = unitId;
    }

    public static boolean isAdLoaded() {
        return false;
    }

    /** Nothing is ever loaded, so nothing is shown. */
    public static void show(Activity activity) {
    }
}
