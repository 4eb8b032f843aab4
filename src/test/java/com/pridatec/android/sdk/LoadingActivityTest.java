/*
 * Drives LoadingActivity through its three start states and checks the status text each one shows.
 * The text reads initializing while the SDK is not yet set up, loading once it is, and pre-loading
 * when the ads meta flag is on. In those states the screen finishes on the init broadcast, after a
 * minimum delay, or on the prefetch answer. The ads flag is set false before each test and turned
 * on only where the ad path is wanted.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.app;
import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pridatec.android.sdk.activities.LoadingActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.meta(Pridatec.META_ADS, false);
    }

    @Test
    public void showsInitializingUntilTheSdkIsInitialized() throws Exception {
        String token = "pridatec-assistant";
        // Serves the bot details that the init run fetches, so the screen can move from
        // initializing to finished without a prior initSdk call.
        TestSupport.route("GET", "bots/details/" + token, 200, TestSupport.botJson(token, "Assistant", 1));

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(app().getString(R.string.initializing), activity.statusText.getText().toString());
        waitFor("the init broadcast to finish the screen", activity::isFinishing);
        assertTrue(Pridatec.isInitialized());
    }

    @Test
    public void whenInitializedShowsLoadingAndFinishesAfterTheMinimumDelay() throws Exception {
        TestSupport.initSdk();
        Pridatec.setUserId("user-1");
        List<Intent> syncs = TestSupport.localBroadcasts("message.sync");

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(app().getString(R.string.loading), activity.statusText.getText().toString());
        // The screen must still be up at 1400 ms and be finishing 200 ms later, so the minimum
        // delay lies above 1400 ms and at most 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        // An empty list shows that this path finishes the screen without sending a message.sync
        // broadcast.
        assertTrue("the loading screen never syncs", syncs.isEmpty());
    }

    @Test
    public void withAppOpenAdsThePrefetchAnswerFinishesTheScreen() throws Exception {
        TestSupport.initSdk();
        TestSupport.meta(Pridatec.META_ADS, true);

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertEquals(app().getString(R.string.pre_loading), activity.statusText.getText().toString());
        waitFor("the prefetch answer", activity::isFinishing);
        // A stored request date for the app-open ad id shows the screen went through the ad
        // prefetch.
        assertTrue(Pridatec.getLastAdRequestDate(app().getString(R.string.greedygame_app_open_id)) != null);
    }
}
