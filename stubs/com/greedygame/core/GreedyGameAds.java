/** Stand-in for the GreedyGame ads SDK entry point (not served as a jar): initialisation is a flag, and
 *  prefetching finds no inventory (failures posted to the main looper). */
package com.greedygame.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.models.general.PrefetchUnit;

import prefetch.AdListener;

public class GreedyGameAds {

    private static volatile boolean initialized;

    private GreedyGameAds() {
    }

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void initWith(Context context, String appId) {
        initialized = true;
    }

    /** Posts onAdPrefetchFailed(unitId, NO_FILL) for each unit, then onPrefetchComplete(). */
    public static void prefetchAds(AdListener listener, PrefetchUnit... units) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (PrefetchUnit unit : units) {
                    listener.onAdPrefetchFailed(unit.getUnitId(), AdErrors.NO_FILL);
                }
                listener.onPrefetchComplete();
            }
        });
    }
}
