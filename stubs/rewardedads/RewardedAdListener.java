/** Stand-in under the name the code writes (rewardedads.RewardedAdListener): GGRewardedAd events. */
package rewardedads;

import com.greedygame.core.models.general.AdErrors;

public interface RewardedAdListener {

    void onAdLoaded();

    void onAdLoadFailed(AdErrors adErrors);

    void onAdShowFailed();

    void onReward();

    void onAdClosed();

    void onAdOpened();
}
