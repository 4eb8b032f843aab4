/** Stand-in for the GreedyGame ads SDK's banner view GGAdview (not served as a jar): an empty
 *  FrameLayout; with no inventory every load fails with NO_FILL (posted to the main looper). */
package com.greedygame.core.adview.general;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.greedygame.core.models.general.AdErrors;

import bannerads.AdLoadCallback;

public class GGAdview extends FrameLayout {

    private String unitId = "";

    public GGAdview(Context context) {
        super(context);
    }

    public GGAdview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Never null; "" until set. */
    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId != null ? unitId : "";
    }

    public void loadAd(AdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoadFailed(AdErrors.NO_FILL);
            }
        });
    }
}
