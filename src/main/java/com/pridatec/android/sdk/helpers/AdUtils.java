package com.pridatec.android.sdk.helpers;

import com.pridatec.android.sdk.Pridatec;

import org.joda.time.DateTime;

/**
 * Spaces out ad requests per ad unit.
 */
public class AdUtils {

    /**
     * True when no request was made for this unit yet, or the last one is more than the given
     * number of minutes ago.
     */
    public static boolean shouldShowAd(String unitId, int minutes) {
        DateTime last = Pridatec.getLastAdRequestDate(unitId);
        return last == null || last.plusMinutes(minutes).isBeforeNow();
    }
}
