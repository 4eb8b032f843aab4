/*
 * Shows a loading screen and, when the user qualifies, prefetches an app-open ad and shows it
 * before closing. onCreate decides whether to load an ad: ads must be enabled, an ad unit id must
 * be set, the minimum interval must have passed, and the user must not be premium. If it
 * qualifies, onCreate starts the ad SDK when needed and then prefetches, and either prefetch
 * callback leads to showGGAppOpenAd, which finishes the activity. Otherwise the screen closes
 * after a fixed delay once the SDK is initialized, or it waits for onInitialized. The
 * adOpenRequested flag stops onInitialized from closing the screen while an ad is pending.
 */
package com.pridatec.android.sdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.models.general.PrefetchUnit;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.AdUtils;
import com.pridatec.android.sdk.helpers.LogUtils;

import appopen.AdHelper;

import prefetch.AdListener;

import org.joda.time.DateTime;

public class LoadingActivity extends BaseActivity {

	private static final String TAG = "LoadingActivity";
	/**
	 * Time in milliseconds the screen stays up when no ad is loaded and initialization has already
	 * finished.
	 */
	private static final int MIN_DELAY_MS = 1500;

	public TextView statusText;
	/**
	 * Becomes true once a prefetch is issued, and onInitialized reads it to leave finishing to the
	 * ad callbacks.
	 */
	public boolean adOpenRequested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_screen_activity);

		statusText = findViewById(R.id.statusText);

		final String ggAppOpenId = getResources().getString(R.string.greedygame_app_open_id);
		final boolean ggAppOpenEnable = Pridatec.enabledAds(this)
				&& getResources().getBoolean(R.bool.greedygame_app_open_enable);
		final int openMinInterval = getResources().getInteger(R.integer.APP_OPEN_MIN_INTERVAL);

		// The null and empty checks come before shouldShowAd, so that call only ever receives a
		// non-empty id.
		final boolean shouldLoadAd = ggAppOpenEnable && ggAppOpenId != null && !ggAppOpenId.isEmpty()
				&& AdUtils.shouldShowAd(ggAppOpenId, openMinInterval)
				&& !Pridatec.isPremium(this);

		if (shouldLoadAd) {
			statusText.setText(R.string.pre_loading);
			setupGGAds();
			prefetch(ggAppOpenId);
		} else {
			LogUtils.d(TAG, "non qualified ad request, skipping ad load for user: " + Pridatec.getUserId());
			// Only an initialized SDK lets the screen close on a timer; otherwise it stays open
			// until onInitialized finishes it.
			if (Pridatec.isInitialized() && !Pridatec.isInitializing()) {
				statusText.setText(R.string.loading);
				// The update check runs only when the user id is non-empty.
				if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
					Pridatec.checkForUpdate(this);
				}

				// even if there is no ad load wait for min delay default
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, MIN_DELAY_MS);
			} else {
				statusText.setText(R.string.initializing);
			}
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		LogUtils.d(TAG, "cleaning up gg open ads listener");
		listener = null;
		adOpenRequested = false;
	}

	@Override
	public void onInitialized(boolean isNewUser) {

		LogUtils.d(TAG, "pridatec_sdk_initialized received, status: " + isNewUser);
		super.onInitialized(isNewUser);
		// While an ad prefetch is pending, the initialization event does not close the screen.
		if (!adOpenRequested) {
			LogUtils.d(TAG, "initialized event - finishing activity");
			finish();
		}
	}

	private void showGGAppOpenAd(final String adUnitId, final Activity context) {

		try {
			if (AdHelper.isAdAvailable()) {
				LogUtils.d(TAG, "showing ad with unit id: " + adUnitId);
				AdHelper.showAd(this);
			}
			// Finishing happens whether or not an ad was available, so a failed prefetch still
			// closes the screen.
			finish();
		} catch (Exception e) {
			LogUtils.e(context, TAG, e.getMessage(), "error_in_gg_init");
			// On any exception the pending flag is cleared and the screen still closes.
			adOpenRequested = false;
			finish();
		}
	}

	public AdListener listener = new AdListener() {

		@Override
		public void onAdPrefetchFailed(@NonNull String unitID, AdErrors errors) {
			LogUtils.d(TAG, "pre fail fetched with " + unitID + ", cause: " + errors.toString());
			// A failed prefetch also goes to showGGAppOpenAd, which shows an ad only if one is
			// already available.
			showGGAppOpenAd(unitID, LoadingActivity.this);
		}

		@Override
		public void onAdPrefetched(@NonNull String unitID) {
			LogUtils.d(TAG, "prefetched ad with unit id: " + unitID);
			// The unit id is stored in the helper before the ad is shown.
			AdHelper.setUnitId(unitID);
			showGGAppOpenAd(unitID, LoadingActivity.this);
		}

		@Override
		public void onPrefetchComplete() {
		}
	};

	private void prefetch(final String adUnitId) {

		PrefetchUnit[] unitList = new PrefetchUnit[] {
				new PrefetchUnit(adUnitId, PrefetchUnit.UnitType.APP_OPEN)
		};

		GreedyGameAds.prefetchAds(listener, unitList);
		// The request time is recorded when the request is issued, not when an ad arrives.
		Pridatec.setLastAdRequestDate(new DateTime(), adUnitId);
		adOpenRequested = true;
	}

	private void setupGGAds() {

		// The ad SDK is initialized here only when it reports that it is not initialized yet.
		if (!GreedyGameAds.isSdkInitialized()) {
			LogUtils.d(TAG, "initializing greedy game sdk");
			Pridatec.initializeGreedyGameAds(this, true);
		}
	}
}
