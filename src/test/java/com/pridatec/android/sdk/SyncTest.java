/*
 * Tests the SDK's message sync under Robolectric: each test saves Conversation rows through Parse,
 * sends the sync receiver a broadcast, and reads the local broadcasts that follow. These are one
 * intent per synced message, plus an end signal that sync() waits on. The cases cover which rows
 * qualify, the cap of twenty, the window after a conversation clear, and a request made while a
 * sync runs.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.app;
import static com.pridatec.android.sdk.TestSupport.localBroadcasts;
import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.parse.ParseObject;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.services.PridatecPerformSyncReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private List<Intent> received;
    private List<Intent> finished;

    @Before
    public void setUp() throws Exception {
        // Reset must come before the receivers are registered, because it drops the
        // LocalBroadcastManager instance; receivers registered earlier would sit on a discarded
        // manager.
        TestSupport.reset();
        TestSupport.initSdk();
        received = localBroadcasts("com.pridatec.message.received");
        finished = localBroadcasts("message.sync.finished");
    }

    /**
     * A null createdAt leaves the field unset. An outgoing row gets incoming=true, and the first
     * test expects the sync to skip such a row.
     */
    private ParseObject row(String clientId, Date createdAt, boolean outgoing) throws Exception {
        ParseObject row = new ParseObject("Conversation");
        row.put("clientId", clientId);
        row.put("bot_token", "bot-1");
        row.put("to", "user-1");
        if (createdAt != null) {
            row.put("createdAt", createdAt);
        }
        if (outgoing) {
            row.put("incoming", true);
        }
        row.save();
        return row;
    }

    private void sync() throws InterruptedException {
        // The tag t1 sent here comes back on the received intents.
        app().sendBroadcast(new Intent(app(), PridatecPerformSyncReceiver.class).putExtra("tag", "t1"));
        waitFor("sync finished", () -> !finished.isEmpty());
    }

    private List<String> receivedIds() {
        List<String> ids = new ArrayList<>();
        for (Intent intent : received) {
            ids.add(intent.getStringExtra("id"));
        }
        return ids;
    }

    @Test
    public void syncBroadcastsNewIncomingRowsOfThisSender() throws Exception {
        String sender = Pridatec.getSenderId();
        Date now = new Date();
        ParseObject older = row(sender, new Date(now.getTime() - 2000), false);
        ParseObject newer = row(sender, new Date(now.getTime() - 1000), false);
        // Of the five rows only older and newer qualify: this row is outgoing, the next has
        // another sender, and stored is already in the message repository.
        row(sender, now, true);
        row("another-sender", now, false);
        ParseObject stored = row(sender, now, false);
        Message message = new Message();
        message.setId(stored.getObjectId());
        Pridatec.getMessageRepository(app()).insert(message);

        sync();

        // The expected order is oldest first, following createdAt.
        assertEquals(List.of(older.getObjectId(), newer.getObjectId()), receivedIds());
        Intent first = received.get(0);
        assertEquals("bot-1", first.getStringExtra("bot_token"));
        assertEquals("user-1", first.getStringExtra("userId"));
        assertEquals("t1", first.getStringExtra("tag"));
        assertTrue(first.getBooleanExtra("unread", false));
        assertEquals(2, finished.get(0).getIntExtra("number_of_messages_synced", 0));
        assertEquals("user-1", Pridatec.getUserId());
        assertFalse(Pridatec.isSyncing());
        assertTrue(Pridatec.getLastSyncDate() != null);
    }

    @Test
    public void syncFetchesTheNewestTwentyAtMost() throws Exception {
        String sender = Pridatec.getSenderId();
        long now = System.currentTimeMillis();
        List<String> ids = new ArrayList<>();
        // i runs from 25 down to 1, so rows are saved oldest first, from now-25 s through now-1 s.
        for (int i = 25; i > 0; i--) {
            ids.add(row(sender, new Date(now - i * 1000L), false).getObjectId());
        }

        sync();

        // subList(5, 25) keeps the rows from now-20 s through now-1 s, which are the twenty
        // newest, still oldest first.
        assertEquals(ids.subList(5, 25), receivedIds());
        assertEquals(20, finished.get(0).getIntExtra("number_of_messages_synced", 0));
    }

    @Test
    public void conversationClearedAfterLastSyncStartsTheWindowAtTheClearDate() throws Exception {
        String sender = Pridatec.getSenderId();
        DateTime now = new DateTime();
        // The last sync was an hour ago and the clear ten minutes ago, so the row at -30 min falls
        // after the sync but before the clear; only the -5 min row is expected.
        Pridatec.setLastSyncDate(now.minusHours(1));
        Pridatec.setClearConvoDate(now.minusMinutes(10));
        row(sender, now.minusMinutes(30).toDate(), false);
        ParseObject afterClear = row(sender, now.minusMinutes(5).toDate(), false);

        sync();

        assertEquals(List.of(afterClear.getObjectId()), receivedIds());
    }

    @Test
    public void requestWhileSyncingOnlyFinishes() throws Exception {
        row(Pridatec.getSenderId(), new Date(), false);
        Pridatec.setSyncing(true);

        sync();

        // This gives any late message broadcast 300 ms to arrive before asserting that none came.
        TestSupport.settle(300);
        assertTrue(received.isEmpty());
        assertEquals(1, finished.size());
        // A skipped sync still signals its end, but without a message count.
        assertFalse(finished.get(0).hasExtra("number_of_messages_synced"));
    }
}
