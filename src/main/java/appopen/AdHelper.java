/*
 * Static wrappers over GreedyGame's app-open ad API: set the ad unit, check that an ad is loaded,
 * and show it on an activity.
 */
package appopen;

import android.app.Activity;

import com.greedygame.core.app_open_ads.general.GGAppOpenAds;

/**
 * The app-open ad of the loading screen.
 */
public class AdHelper {

    public static boolean isAdAvailable() {
        return GGAppOpenAds.isAdLoaded();
    }

    public static void showAd(Activity activity) {
        GGAppOpenAds.show(activity);
    }

    public static void setUnitId(String unitId) {
        GGAppOpenAds.setAdUnit(unitId);
    }
}
