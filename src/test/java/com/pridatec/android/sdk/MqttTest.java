/*
 * Exercises MqttHelper against a test broker, using a second plain client, peer, to publish into
 * and listen on the topic bots/bot-1/<sender id>. Incoming payloads carry only a message id. The
 * helper fetches that conversation over HTTP and sends a local com.pridatec.message.received
 * broadcast with source mq. It skips ids already stored or owned by another client, and starts a
 * sync when the fetch fails. The tests also check that connecting needs a foreground activity,
 * that unsubscribe and disconnect stop delivery, and that connecting again works; progress is
 * observed through events and MqttHelper log lines.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.app;
import static com.pridatec.android.sdk.TestSupport.events;
import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.models.Message;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MqttTest {

    private MqttClient peer;
    private MqttHelper mqtt;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.broker();
        TestSupport.initSdk();
        // The peer gets a random client id so it cannot take over the helper's own session on the
        // broker; MemoryPersistence keeps its state off disk.
        peer = new MqttClient(TestSupport.BROKER_TCP, "peer-" + UUID.randomUUID(), new MemoryPersistence());
        peer.connect();
        mqtt = Pridatec.getMqttHelper(app());
        received = TestSupport.localBroadcasts("com.pridatec.message.received");
    }

    @After
    public void tearDown() throws Exception {
        peer.disconnect();
        // Guarded because some tests never connect the helper.
        if (mqtt.isConnected()) {
            mqtt.disconnect(app());
        }
    }

    private String topic() {
        return "bots/bot-1/" + Pridatec.getSenderId();
    }

    /** How many MqttHelper log lines start with this text. */
    private static long logged(String start) {
        return ShadowLog.getLogsForTag("MqttHelper").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private void connectInForeground() throws Exception {
        // Registering an activity marks the app as in the foreground; without it
        // connectAndSubscribe does not connect, as
        // noConnectionOutsideTheForegroundAndNoSubscribeWithoutConnection shows.
        Pridatec.activityInitialized(Robolectric.buildActivity(Activity.class).get());
        mqtt.connectAndSubscribe("bot-1");
        waitFor("the subscription", () -> !events("mq_subscribed").isEmpty());
    }

    private void publish(String id) throws Exception {
        // Builds {"message":{"data":{"id":id}}} and publishes it at QoS 1, not retained, so only
        // clients subscribed at that moment receive it.
        String payload = new JSONObject().put("message", new JSONObject().put("data", new JSONObject().put("id", id))).toString();
        peer.publish(topic(), payload.getBytes(), 1, false);
    }

    private void serve(String id, String clientId) throws Exception {
        // The conversation's client id decides ownership: the sender id makes the message this
        // user's, and any other value makes the helper reject it as invalid.
        TestSupport.route("GET", "conversations/" + id, 200,
                TestSupport.conversationJson(clientId, "bot-1", "{\"text\":\"from mq\"}"));
    }

    @Test
    public void aMessageOnTheBotTopicIsFetchedAndBroadcast() throws Exception {
        serve("m-1", Pridatec.getSenderId());
        connectInForeground();

        publish("m-1");

        waitFor("the broadcast", () -> !received.isEmpty());
        Intent intent = received.get(0);
        assertEquals("m-1", intent.getStringExtra("id"));
        assertEquals("{\"text\":\"from mq\"}", intent.getStringExtra("message"));
        assertEquals("bot-1", intent.getStringExtra("bot_token"));
        assertEquals("mq", intent.getStringExtra("source"));
    }

    @Test
    public void sendMessagePublishesOnTheBotTopic() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        peer.subscribe(topic(), 1, (topic, message) -> seen.add(new String(message.getPayload())));
        connectInForeground();

        assertTrue(mqtt.sendMessage("bot-1", "{\"text\":\"hello\"}", "bot-1"));

        waitFor("the published message", () -> seen.contains("{\"text\":\"hello\"}"));
    }

    @Test
    public void messagesForAnotherClientOrAlreadyStoredAreIgnored() throws Exception {
        serve("m-2", "another-client");
        Message stored = new Message();
        stored.setId("m-3");
        Pridatec.getMessageRepository(app()).insert(stored);
        connectInForeground();

        publish("m-2");
        publish("m-3");

        waitFor("both handled", () -> !events("invalid_message_mq").isEmpty()
                && !events("user_received_message_ignored_mq").isEmpty());
        assertTrue(received.isEmpty());
        // No recorded request for m-3 shows an already stored id is skipped before any fetch.
        assertNull(TestSupport.requestTo("GET", "conversations/m-3"));
    }

    @Test
    public void aFailedFetchStartsASync() throws Exception {
        TestSupport.route("GET", "conversations/m-4", 500, "");
        connectInForeground();
        List<Intent> syncs = TestSupport.localBroadcasts("message.sync");
        // Clears the syncing flag before the publish; the test then waits for a message.sync
        // broadcast after the 500 answer.
        Pridatec.setSyncing(false);

        publish("m-4");

        waitFor("the sync", () -> !syncs.isEmpty());
    }

    @Test
    public void noConnectionOutsideTheForegroundAndNoSubscribeWithoutConnection() throws Exception {
        mqtt.connectAndSubscribe("bot-1");

        // A fixed wait, because the check is for something that must not happen.
        TestSupport.settle(500);
        assertFalse(mqtt.isConnected());
        assertTrue(events("mq_subscribed").isEmpty());
    }

    @Test
    public void unsubscribedBotsGetNoMoreMessagesAndDisconnectCloses() throws Exception {
        serve("m-5", Pridatec.getSenderId());
        connectInForeground();

        mqtt.unsubscribeBot("bot-1");
        waitFor("the unsubscription", () -> !events("mq_unsubscribed").isEmpty());
        publish("m-5");
        TestSupport.settle(500);
        assertTrue(received.isEmpty());

        mqtt.connectAndSubscribe("bot-1");
        waitFor("the new subscription", () -> events("mq_subscribed").size() == 2);
        mqtt.disconnect(app());
        waitFor("the disconnect", () -> logged("disconnected from mq") >= 1);

        // connecting again later works
        mqtt.connectAndSubscribe("bot-1");
        // Three User Subscribed lines in all: the first subscription, the one after unsubscribing,
        // and this one after the disconnect.
        waitFor("the subscription after reconnecting", () -> logged("User Subscribed") >= 3);
        // m-5 was never received earlier, so it is not stored and is fetched and broadcast now
        // that the bot is subscribed again.
        publish("m-5");
        waitFor("the broadcast", () -> !received.isEmpty());
    }
}
