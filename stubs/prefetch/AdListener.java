/** Stand-in under the name the code writes (prefetch.AdListener): GreedyGameAds.prefetchAds outcomes. */
package prefetch;

import androidx.annotation.NonNull;

import com.greedygame.core.models.general.AdErrors;

public interface AdListener {

    void onAdPrefetchFailed(@NonNull String unitID, AdErrors errors);

    void onAdPrefetched(@NonNull String unitID);

    void onPrefetchComplete();
}
