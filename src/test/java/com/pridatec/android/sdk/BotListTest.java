/*
 * Checks that the explore tab lists the bots from the explore answer and that tapping a row opens
 * the chat with the chosen bot. setUp sets the syncing flag, so no sanity sync runs beside the
 * explore request.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BotListTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.initSdk();
        Pridatec.setSyncing(true);
    }

    @Test
    public void listsTheExploreResultsAndOpensThePickedBot() throws Exception {
        TestSupport.route("GET", "explore?q=", 200, "[" + TestSupport.botJson("bot-1", "One", 1) + ","
                + TestSupport.botJson("bot-2", "Two", 1) + "]");

        BotTabListActivity activity = Robolectric.buildActivity(BotTabListActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.bot_list);
        // The adapter is attached only once the answer has arrived, hence the wait; its items are
        // display names, so position 1 is "Two".
        waitFor("the list", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Two", list.getAdapter().getItem(1));

        // The chat is started with the whole Bot as a serializable extra, not only its token.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleBotActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bot-2", ((Bot) opened.getSerializableExtra("bot")).getToken());
    }
}
