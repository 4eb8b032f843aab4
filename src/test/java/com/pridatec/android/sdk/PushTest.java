/*
 * Runs the messaging service on Firebase-style intents and checks what each kind of push becomes.
 * With the configured sender, a push naming a bot and message id fetches the conversation unless
 * the id is already stored, then saves it. It posts a notification on a channel named after the
 * bot, grouped under the bot token with a summary; while an SDK activity is shown it sends a local
 * broadcast instead. Sender actions only broadcast, pushes from other senders do nothing, a failed
 * fetch or deleted_messages starts a sync, and a new token is posted to the server. Setup
 * initializes the SDK, sets user-1, stores bot-1 named Helper and serves its images.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.app;
import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.services.PridatecMessagingService;

import java.time.Duration;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Robolectric shadow of the NotificationManager, used to count posted notifications and look
     * them up by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.initSdk();
        Pridatec.setUserId("user-1");
        TestSupport.storeBot("bot-1", "Helper", 1);
        TestSupport.image("bot-1");
        TestSupport.image("picture");
        notifications = shadowOf(app().getSystemService(NotificationManager.class));
    }

    /** Delivers a data message to the messaging service as Android does. */
    private void push(String from, String... keyValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", from);
        // keyValues holds key and value in turn; an odd count would read past the end of the
        // array.
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(PridatecMessagingService.class, intent).create().startCommand(0, 1);
    }

    private String fcmSender() {
        // The project's sender id; a push with any other from value is ignored, as
        // aMessageFromAnotherSenderIsIgnored shows.
        return app().getString(R.string.gcm_defaultSenderId);
    }

    private void serveMessage(String id, String content) throws Exception {
        TestSupport.route("GET", "conversations/" + id, 200,
                TestSupport.conversationJson(Pridatec.getSenderId(), "bot-1", content));
    }

    @Test
    public void pushFetchesTheMessageStoresItAndPostsANotification() throws Exception {
        serveMessage("m-1", new JSONObject().put("text", "Hello there")
                .put("image_url", TestSupport.url("images/picture.png")).toString());

        push(fcmSender(), "token", "bot-1", "id", "m-1", "title", "Helper", "body", "Hello there");

        // Two notifications: the message itself, posted under the hash of its id, and the bot's
        // group summary, posted under the hash of the lower-cased bot name, here "helper".
        waitFor("the notification and its summary", () -> notifications.size() == 2);
        // The fetched content was stored under the message id given in the push.
        Message stored = Pridatec.getMessageRepository(app()).find(ObjectFilters.eq("id", "m-1")).firstOrDefault();
        assertEquals("Hello there", stored.getText());
        assertEquals("Helper", app().getSystemService(NotificationManager.class).getNotificationChannel("bot-1").getName().toString());
        Notification notification = notifications.getNotification("m-1".hashCode());
        assertEquals("Helper\nHello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("bot-1", notification.getGroup());
        assertNotNull(notification.getLargeIcon());
        // Either extra is accepted for the big picture, which is loaded from the image_url in the
        // served content.
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE)
                || notification.extras.containsKey(Notification.EXTRA_PICTURE_ICON));
        assertTrue(notifications.getNotification("helper".hashCode()).flags != 0);

        // the user swipes it away: the dismiss intent reaches NotificationDismissReceiver
        notification.deleteIntent.send();
        // The dismiss broadcast is handled on the main looper, so the looper must be idled before
        // the events are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> dismissed = TestSupport.events("notification_dismissed");
        assertEquals(1, dismissed.size());
        assertTrue(dismissed.get(0).contains("userId=user-1") && dismissed.get(0).contains("id=m-1"));
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() throws Exception {
        serveMessage("m-6", "{\"text\":\"One\"}");
        serveMessage("m-7", "{\"text\":\"Two\"}");

        push(fcmSender(), "token", "bot-1", "id", "m-6", "title", "Helper", "body", "One");
        waitFor("the first notification", () -> notifications.getNotification("m-6".hashCode()) != null);
        push(fcmSender(), "token", "bot-1", "id", "m-7", "title", "Helper", "body", "Two");
        waitFor("the second notification", () -> notifications.getNotification("m-7".hashCode()) != null);

        // Each content intent keeps its own id extra; if both pending intents matched, the second
        // post could replace the first one's extras.
        assertEquals("m-6", shadowOf(notifications.getNotification("m-6".hashCode()).contentIntent).getSavedIntent().getStringExtra("id"));
        assertEquals("m-7", shadowOf(notifications.getNotification("m-7".hashCode()).contentIntent).getSavedIntent().getStringExtra("id"));
    }

    @Test
    public void withoutTheBotsImageTheNotificationStillShows() throws Exception {
        TestSupport.storeBot("bot-3", "Other", 1); // its image is not served

        // With no id there is no fetch; only the summary, looked up by the hash of "other", has to
        // appear even though no image is served for bot-3.
        push(fcmSender(), "token", "bot-3", "title", "Hello");

        waitFor("the notification", () -> notifications.getNotification("other".hashCode()) != null);
    }

    @Test
    public void whileTheSdkActivityShowsTheMessageIsBroadcastInstead() throws Exception {
        serveMessage("m-2", "{\"text\":\"Hi\"}");
        // Registering an activity makes the service treat the SDK screen as shown.
        Pridatec.activityInitialized(Robolectric.buildActivity(Activity.class).get());
        List<Intent> received = TestSupport.localBroadcasts("com.pridatec.message.received");

        push(fcmSender(), "token", "bot-1", "id", "m-2", "title", "Helper", "body", "Hi");

        waitFor("the broadcast", () -> !received.isEmpty());
        assertEquals("{\"text\":\"Hi\"}", received.get(0).getStringExtra("message"));
        assertEquals("notification", received.get(0).getStringExtra("source"));
        // Waits so that a late notification would still be caught by the size check.
        TestSupport.settle(300);
        assertEquals(0, notifications.size());
    }

    @Test
    public void senderActionIsBroadcastWithoutNotification() throws Exception {
        List<Intent> received = TestSupport.localBroadcasts("com.pridatec.message.received");

        // A sender_action push is passed on as a broadcast with the bot token and posts nothing.
        push(fcmSender(), "token", "bot-1", "sender_action", "typing_on");

        waitFor("the action broadcast", () -> !received.isEmpty());
        assertEquals("typing_on", received.get(0).getStringExtra("sender_action"));
        assertEquals("bot-1", received.get(0).getStringExtra("bot_token"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void aTitleAloneStillGivesANotification() throws Exception {
        push(fcmSender(), "token", "bot-1", "title", "Good morning");

        // without a message id the group summary takes the bot's slot and shows the title
        waitFor("the notification", () -> notifications.getNotification("helper".hashCode()) != null);
        Notification notification = notifications.getNotification("helper".hashCode());
        assertEquals("Good morning", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aMessageFromAnotherSenderIsIgnored() throws Exception {
        serveMessage("m-3", "{\"text\":\"Hi\"}");

        push("999", "token", "bot-1", "id", "m-3", "title", "Helper", "body", "Hi");

        // A from value other than the configured sender must lead to no notification and no
        // conversation fetch.
        TestSupport.settle(500);
        assertEquals(0, notifications.size());
        assertNull(TestSupport.requestTo("GET", "conversations/m-3"));
    }

    @Test
    public void aStoredMessageIsNotFetchedAgain() throws Exception {
        Message message = new Message();
        message.setId("m-4");
        message.setCategory("promo");
        Pridatec.getMessageRepository(app()).insert(message);

        push(fcmSender(), "token", "bot-1", "id", "m-4", "title", "Helper", "body", "Again");

        waitFor("the notification", () -> notifications.getNotification("m-4".hashCode()) != null);
        TestSupport.settle(500);
        // With no fetch, the opened intent's botToken and category come from the push token and
        // the stored record.
        Intent opened = shadowOf(notifications.getNotification("m-4".hashCode()).contentIntent).getSavedIntent();
        assertEquals("m-4", opened.getStringExtra("id"));
        assertEquals("bot-1", opened.getStringExtra("botToken"));
        assertEquals("promo", opened.getStringExtra("category"));
        // Exactly one notification_shown event after settling: the stored message is shown once.
        assertEquals(1, TestSupport.events("notification_shown").size());
        assertNull(TestSupport.requestTo("GET", "conversations/m-4"));
    }

    @Test
    public void aRenamedBotGetsItsChannelCreatedAgain() throws Exception {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // Pre-creates the bot's channel under an old name; the service must replace it so the
        // channel reads Helper.
        manager.createNotificationChannel(new NotificationChannel("bot-1", "Old name", NotificationManager.IMPORTANCE_LOW));

        push(fcmSender(), "token", "bot-1", "title", "Renamed");

        // A title-only push gives a single notification, the summary.
        waitFor("the notification", () -> notifications.size() == 1);
        NotificationChannel channel = manager.getNotificationChannel("bot-1");
        assertEquals("Helper", channel.getName().toString());
    }

    @Test
    public void aFailedFetchStartsASync() throws Exception {
        TestSupport.route("GET", "conversations/m-5", 500, "");
        List<Intent> syncs = TestSupport.localBroadcasts("message.sync");

        push(fcmSender(), "token", "bot-1", "id", "m-5", "title", "Helper", "body", "Hi");

        // The 500 answer to the conversation fetch must lead to a message.sync broadcast.
        waitFor("the sync", () -> !syncs.isEmpty());
    }

    @Test
    public void aNewTokenIsKeptAndSentToTheServer() throws Exception {
        // Route for the user's token upload; the recorded request is checked below.
        TestSupport.route("POST", "users/token//user-1", 200, "{}");
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1");

        Robolectric.buildService(PridatecMessagingService.class, intent).create().startCommand(0, 1);

        RecordedRequest request = TestSupport.requestTo("POST", "users/token//user-1");
        assertNotNull(request);
        // The api_token header carries the same bot token the SDK was initialized with.
        assertEquals("pridatec-assistant", request.getHeader("api_token"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("fcm-token-1", body.getString("token"));
        assertEquals("firebase", body.getString("source"));
    }

    @Test
    public void deletedMessagesStartASyncOneSecondLater() throws Exception {
        List<Intent> syncs = TestSupport.localBroadcasts("message.sync");
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages");

        Robolectric.buildService(PridatecMessagingService.class, intent).create().startCommand(0, 1);

        // No sync at 900 ms and exactly one by 1100 ms puts the delay above 900 ms and at most
        // 1100 ms, about one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(syncs.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, syncs.size());
    }
}
