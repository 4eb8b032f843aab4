/*
 * Tests the SDK's bot grid fragment inside a host app's screen: what the grid lists (stored bots,
 * the configured assistant and an add cell, or fetched featured bots), redraws after syncs,
 * opening a bot named by an intent, the add and logo actions, deleting a bot for signed-in users
 * and for guests, and the rules for parsing bot lists received by broadcast. setUp resets the SDK
 * and sets the syncing flag but does not initialise it, so each test can change the token setting
 * before calling initSdk itself.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.app;
import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.fragments.MyBotGridFragment;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.views.BotGrid;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GridTest {

    /** A host app's screen holding the SDK's bot grid. */
    public static class HostActivity extends BaseActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The container's id 1 is the one the fragment is added under; commitNow adds it at
            // once, so the grid exists when onCreate returns.
            FrameLayout container = new FrameLayout(this);
            container.setId(1);
            setContentView(container);
            getFragmentManager().beginTransaction().add(1, new MyBotGridFragment()).commitNow();
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Pridatec.setSyncing(true); // no sanity sync from the host screen
    }

    /**
     * setup() runs create, start and resume before returning the controller.
     */
    private ActivityController<HostActivity> host(Intent intent) {
        return Robolectric.buildActivity(HostActivity.class, intent).setup();
    }

    private BotGrid grid(HostActivity activity) {
        return activity.findViewById(R.id.bot_grid);
    }

    /**
     * The grid's adapter is set only once its data has loaded, so callers wait for it.
     */
    private ListAdapter shownAdapter(HostActivity activity) throws InterruptedException {
        waitFor("the grid", () -> grid(activity).getAdapter() != null);
        return grid(activity).getAdapter();
    }

    /** A sync that brought messages redraws the grid. */
    private static void syncRedraws(ListAdapter adapter) throws InterruptedException {
        // The finished broadcast reports 2 synced messages; the adapter must notify its observers
        // in response, which sets the flag.
        AtomicBoolean redrawn = new AtomicBoolean();
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn.set(true);
            }
        });
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("message.sync.finished").putExtra("number_of_messages_synced", 2));
        waitFor("the redraw", redrawn::get);
    }

    private String title(HostActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void gridShowsStoredBotsNewestFirstWithTheAddCell() throws Exception {
        // Two stored bots plus the assistant from the token setting give three cells: bot-2 first,
        // then the assistant, then the add cell, whose Bot has a null token. The paused bot-0
        // (status 0) is left out.
        TestSupport.initSdk();
        TestSupport.storeBot("bot-0", "Paused", 0);
        TestSupport.storeBot("bot-2", "Helper", 1);

        ActivityController<HostActivity> controller = host(new Intent());
        HostActivity activity = controller.get();

        ListAdapter adapter = shownAdapter(activity);
        assertEquals(3, adapter.getCount());
        assertEquals("bot-2", ((Bot) adapter.getItem(0)).getToken());
        assertEquals("pridatec-assistant", ((Bot) adapter.getItem(1)).getToken());
        assertNull(((Bot) adapter.getItem(2)).getToken());
        assertEquals(app().getString(R.string.mybots), title(activity));

        syncRedraws(adapter);
        // also after the user left the screen and came back to it
        controller.pause().stop().restart().start().resume();
        // After a stop and a restart the grid gets a new adapter, and that one must react to syncs
        // too.
        waitFor("the grid again", () -> grid(activity).getAdapter() != adapter);
        syncRedraws(grid(activity).getAdapter());

        // an incoming message is stored
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.pridatec.message.received")
                .putExtra("id", "m-1").putExtra("bot_token", "bot-2").putExtra("message", "{\"text\":\"Hi\"}"));
        // The grid's screen also stores incoming messages.
        waitFor("the stored message", () -> Pridatec.getMessageRepository(app())
                .find(ObjectFilters.eq("id", "m-1")).firstOrDefault() != null);
    }

    @Test
    public void withNoStoredBotsTheFeaturedListIsFetched() throws Exception {
        // With an empty token setting and no stored bots, the grid fetches user-1's featured bots
        // and takes the featured title; both fetched bots are kept, the status-0 one included,
        // giving two cells and no add cell.
        TestSupport.meta(Pridatec.META_TOKEN, "");
        TestSupport.initSdk();
        Pridatec.setUserId("user-1");
        TestSupport.route("GET", "bots/user-1?featured=true", 200, "[" + TestSupport.botJson("bot-1", "One", 1)
                + "," + TestSupport.botJson("bot-9", "Gone", 0) + "]");

        HostActivity activity = host(new Intent()).get();

        ListAdapter adapter = shownAdapter(activity);
        assertEquals(2, adapter.getCount());
        assertEquals("One", ((Bot) adapter.getItem(0)).getDisplayName());
        assertEquals(app().getString(R.string.featured_bots), title(activity));
    }

    @Test
    public void anErrorAnswerShowsTheInternetErrorToast() throws Exception {
        TestSupport.meta(Pridatec.META_TOKEN, "");
        TestSupport.initSdk();
        // This test sets no user id, so the featured route has no user segment; a 500 answer must
        // show the internet-error toast.
        TestSupport.route("GET", "bots?featured=true", 500, "{\"message\":\"unavailable\"}");

        host(new Intent());

        waitFor("the toast", () -> app().getString(R.string.internet_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anIntentWithATokenOpensThatBotOnce() throws Exception {
        TestSupport.initSdk();

        // The token extra opens that bot's chat, passed on as the botToken extra; a pause and
        // resume must not open it a second time.
        ActivityController<HostActivity> controller = host(new Intent().putExtra("token", "bot-2"));

        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SingleBotActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bot-2", opened.getStringExtra("botToken"));
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void addOpensTheBotListAndTheLogoTheWebsite() throws Exception {
        TestSupport.initSdk();
        HostActivity activity = host(new Intent()).get();

        // The add cell's button opens the bot list, and the logo opens the website string resource
        // in the web view screen.
        activity.findViewById(R.id.add_bot_from_grid).performClick();
        assertEquals(BotTabListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.clickable_logo).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(app().getString(R.string.website), web.getStringExtra("url"));
    }

    @Test
    public void deletingABotRemovesItOnTheServerAndLocally() throws Exception {
        TestSupport.initSdk();
        Pridatec.setUserId("user-1");
        TestSupport.storeBot("bot-2", "Helper", 1);
        Message message = new Message();
        message.setId("m-1");
        message.setBotToken("bot-2");
        Pridatec.getMessageRepository(app()).insert(message);
        // A notification channel named after the bot's token exists before deletion, and deleting
        // must remove it.
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("bot-2", "Helper", NotificationManager.IMPORTANCE_HIGH));
        // For a signed-in user the delete goes to the server; on a true answer, the bot, its
        // messages and its channel are removed locally and the clear-conversation date is set to
        // about now.
        TestSupport.route("DELETE", "bots/user-1/bot-2", 200, "true");
        HostActivity activity = host(new Intent()).get();
        ListAdapter before = shownAdapter(activity);
        assertEquals(3, before.getCount());

        // a long press on the bot's cell asks for its deletion
        before.getView(0, null, grid(activity)).performLongClick();

        // The removal shows as a new adapter with 2 cells: the assistant and the add cell.
        waitFor("the grid without the bot", () -> grid(activity).getAdapter() != before);
        assertEquals(2, grid(activity).getAdapter().getCount());
        assertNotNull(TestSupport.requestTo("DELETE", "bots/user-1/bot-2"));
        assertNull(Pridatec.getBotRepository(app()).find(ObjectFilters.eq("token", "bot-2")).firstOrDefault());
        assertNull(Pridatec.getMessageRepository(app()).find(ObjectFilters.eq("id", "m-1")).firstOrDefault());
        assertNull(manager.getNotificationChannel("bot-2"));
        assertTrue(Pridatec.getClearConvoDate().isAfter(new DateTime().minusMinutes(1)));
    }

    @Test
    public void aGuestsBotIsDeletedLocally() throws Exception {
        // With no user id set, deletion is local only: the bot is removed and no
        // clear-conversation date is recorded.
        TestSupport.initSdk();
        TestSupport.storeBot("bot-2", "Helper", 1);
        HostActivity activity = host(new Intent()).get();
        ListAdapter before = shownAdapter(activity);

        // Deletion can also be asked for by a local bot.delete broadcast carrying the token.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("bot.delete").putExtra("bot_token", "bot-2"));

        waitFor("the grid without the bot", () -> grid(activity).getAdapter() != before);
        assertEquals(2, grid(activity).getAdapter().getCount());
        assertNull(Pridatec.getBotRepository(app()).find(ObjectFilters.eq("token", "bot-2")).firstOrDefault());
        assertNull(Pridatec.getClearConvoDate());
    }

    @Test
    public void aFailedDeleteShowsTheErrorDialog() throws Exception {
        TestSupport.initSdk();
        Pridatec.setUserId("user-1");
        TestSupport.storeBot("bot-2", "Helper", 1);
        // The connection drops while the body is being read, so the delete fails: an error dialog
        // appears, the bot stays stored and no clear date is set.
        TestSupport.route("DELETE", "bots/user-1/bot-2",
                new MockResponse().setBody("true").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        host(new Intent());

        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("bot.delete").putExtra("bot_token", "bot-2"));

        waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNotNull(Pridatec.getBotRepository(app()).find(ObjectFilters.eq("token", "bot-2")).firstOrDefault());
        assertFalse(Pridatec.getClearConvoDate() != null);
    }

    @Test
    public void botListParsingRules() throws Exception {
        TestSupport.meta(Pridatec.META_TOKEN, "");
        TestSupport.initSdk();
        HostActivity activity = host(new Intent()).get();
        // A short pause lets the grid's start-up work finish before the broadcasts below.
        TestSupport.settle(200);

        // a bot without its status drops the whole list
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("bot.list.received").putExtra("bots",
                "[" + TestSupport.botJson("bot-1", "One", 1) + ",{\"token\":\"bot-3\",\"name\":\"x\",\"displayName\":\"X\"}]"));
        shadowOf(Looper.getMainLooper()).idle();
        // The list is all or nothing: one bot lacking a status leaves the grid with no adapter at
        // all.
        assertNull(grid(activity).getAdapter());

        // Duplicate keywords collapse, keeping first-seen order, and menu entries lacking a title
        // or a type are dropped, leaving only Help.
        String full = "{\"token\":\"bot-1\",\"name\":\"one\",\"displayName\":\"One\",\"status\":1,"
                + "\"keywords\":[\"news\",\"daily\",\"news\"],"
                + "\"menu\":[{\"title\":\"Help\",\"type\":\"postback\"},{\"title\":\"No type\"},{\"type\":\"web_url\"}]}";
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("bot.list.received").putExtra("bots",
                "[" + full + "," + TestSupport.botJson("bot-9", "Gone", 0) + "]"));
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter adapter = grid(activity).getAdapter();
        assertEquals(2, adapter.getCount());
        Bot bot = (Bot) adapter.getItem(0);
        assertEquals(java.util.List.of("news", "daily"), bot.getKeywords());
        assertEquals(1, bot.getMenuOptions().size());
        assertEquals("Help", bot.getMenuOptions().get(0).getTitle());
    }
}
