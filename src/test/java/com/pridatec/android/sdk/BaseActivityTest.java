/*
 * Tests shared BaseActivity behaviour through SingleBotActivity: resuming starts a sanity sync and
 * logs an impression for the user, the progress indicator follows the sync broadcasts only while
 * the screen is started, and the ad layout is hidden when ads are switched off. Each test resets
 * and initialises the SDK and signs in user-1, whose id ends the impression path.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.app;
import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.activities.SingleBotActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.initSdk();
        Pridatec.setUserId("user-1");
    }

    /**
     * Local broadcasts are delivered through the main looper, so idling it makes the receivers run
     * before the caller's next check.
     */
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void resumeStartsASanitySyncAndLogsTheImpression() throws Exception {
        TestSupport.route("GET", "bots/log/singlebotactivity.impression/user-1", 200, "1");
        // Listening starts before the screen is built, so the message.sync broadcast sent during
        // setup is caught.
        List<Intent> syncs = TestSupport.localBroadcasts("message.sync");

        Robolectric.buildActivity(SingleBotActivity.class).setup();

        waitFor("the sanity sync", () -> !syncs.isEmpty());
        assertNotNull(TestSupport.requestTo("GET", "bots/log/singlebotactivity.impression/user-1"));
    }

    @Test
    public void syncStartAndEndShowAndHideTheProgressIndicatorWhileStarted() {
        Pridatec.setSyncing(true); // no sanity sync racing the broadcasts below
        ActivityController<SingleBotActivity> controller = Robolectric.buildActivity(SingleBotActivity.class).setup();
        View indicator = controller.get().findViewById(R.id.linear_progress_indicator);

        broadcast("message.sync");
        assertEquals(View.VISIBLE, indicator.getVisibility());
        broadcast("message.sync.finished");
        assertEquals(View.GONE, indicator.getVisibility());

        // Once paused and stopped, the screen no longer reacts to the broadcast, so the indicator
        // stays hidden.
        controller.pause().stop();
        broadcast("message.sync");
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void adLayoutIsHiddenOnlyWhenAdsAreDisabled() {
        View shown = Robolectric.buildActivity(SingleBotActivity.class).setup().get().findViewById(R.id.parent_ad_layout);
        assertEquals(View.VISIBLE, shown.getVisibility());

        // A fresh screen is built after the setting changes, and only that one must hide the ad
        // layout.
        TestSupport.meta(Pridatec.META_ADS, false);
        View hidden = Robolectric.buildActivity(SingleBotActivity.class).setup().get().findViewById(R.id.parent_ad_layout);
        assertEquals(View.GONE, hidden.getVisibility());
    }
}
