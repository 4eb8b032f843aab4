/*
 * Checks SDK initialization end to end under Robolectric. A successful run records a sender id,
 * initializes Parse, stores the configured bot and reports itself initialized. A second run after
 * TestSupport.reset() keeps that sender id and adds no second bot. A failing run, with no active
 * network and the bot-details request dropped, must send a local broadcast with status false and a
 * non-empty message, and leave the SDK uninitialized. The loading screen must then show the
 * offline toast and finish.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.app;
import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.parse.Parse;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.models.Bot;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void initStoresTheConfiguredBotAndKeepsTheSenderIdAcrossRestarts() throws Exception {
        TestSupport.initSdk();

        String senderId = Pridatec.getSenderId();
        assertNotNull(senderId);
        // Parse.checkInit throws if Parse was not initialized, so reaching the next line proves
        // the init run set Parse up.
        Parse.checkInit();
        Bot bot = Pridatec.getBotRepository(app()).find(ObjectFilters.eq("token", "pridatec-assistant")).firstOrDefault();
        assertEquals("Assistant", bot.getDisplayName());
        assertTrue(Pridatec.isInitialized());

        TestSupport.reset();
        TestSupport.initSdk();
        // After a reset and a second init, the same sender id and exactly one stored bot show that
        // re-initializing reuses the id and does not insert the bot again.
        assertEquals(senderId, Pridatec.getSenderId());
        assertEquals(1, Pridatec.getBotRepository(app()).find(ObjectFilters.eq("token", "pridatec-assistant")).size());
    }

    @Test
    public void failedInitBroadcastsFalseAndTheScreenShowsTheOfflineToast() throws Exception {
        TestSupport.meta(Pridatec.META_ADS, false);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // DISCONNECT_AT_START makes the mock server drop the connection before answering, so the
        // bot-details fetch fails.
        TestSupport.route("GET", "bots/details/pridatec-assistant",
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        List<Intent> done = TestSupport.localBroadcasts("pridatec.sdk.initialization.finished");

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        waitFor("the init broadcast", () -> !done.isEmpty());
        // The default is true, so this assertion fails if the status extra is absent rather than
        // passing by accident.
        assertFalse(done.get(0).getBooleanExtra("status", true));
        assertFalse(done.get(0).getStringExtra("message").isEmpty());
        assertFalse(Pridatec.isInitialized());
        waitFor("the offline toast", () -> "Please check your internet connection and try again..."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
    }
}
