/** Stand-in under the name the code writes (bannerads.AdLoadCallback): GGAdview banner load events. */
package bannerads;

import com.greedygame.core.models.general.AdErrors;

public interface AdLoadCallback {

    void onAdLoaded();

    void onAdLoadFailed(AdErrors adErrors);

    void onUiiClosed();

    void onUiiOpened();

    void onReadyForRefresh();
}
