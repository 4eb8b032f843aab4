/** Stand-in for the GreedyGame ads SDK's GGRewardedAd (not served as a jar): loading always succeeds
 *  (posted to the main looper) and showing a loaded ad opens it, rewards and closes it at once. */
package com.greedygame.core.rewarded_ad.general;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import rewardedads.RewardedAdListener;

public class GGRewardedAd {

    private final String unitId;
    private RewardedAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public GGRewardedAd(Activity activity, String unitId) {
        this.unitId = unitId;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    /** Posts: marks the ad loaded, then onAdLoaded() to the listener set at that time. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    /** On the calling thread: if loaded, onAdOpened, onReward, onAdClosed (the ad is used up);
     *  else onAdShowFailed. */
    public void show() {
        RewardedAdListener l = listener;
        if (!loaded) {
            if (l != null) {
                l.onAdShowFailed();
            }
            return;
        }
        loaded = false;
        if (l != null) {
            l.onAdOpened();
            l.onReward();
            l.onAdClosed();
        }
    }

    /** Drops the listener and the loaded ad; later loads deliver nothing. */
    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
