/*
 * Runs the SDK end to end inside a Robolectric test, with a local API server and an in-process
 * Moquette MQTT broker in place of the network, and plays Android's and the user's part step by
 * step. BuildConfig URLs are pointed at the API server before any screen starts. Each step drives
 * an activity or service through Robolectric controllers, then calls waitFor, which idles the main
 * looper until the SDK's background work shows in its store, adapters or notifications. A
 * LocalBroadcastManager receiver and say() print what happens, so the run is read from standard
 * output. Later steps rely on earlier ones, above all on the sender id made during initialization,
 * which forms the MQTT topic.
 */
package com.pridatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseObject;
import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.services.PridatecMessagingService;

import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubapi.ApiServer;

/**
 * The example host under Robolectric: starts the stand-in API server and an MQTT broker on this
 * machine, then does Android's part (starting screens and services, delivering a push, a token and
 * a sync request) and prints what the SDK shows. The SDK's own code does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Bot token used for the chat intent, the MQTT topic, the store lookups and every conversation
     * registered with the API server.
     */
    private static final String WEATHER = "weather-bot";

    /**
     * Robolectric's application, passed as the context to every SDK call and to
     * LocalBroadcastManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // The URLs must be set before the loading screen starts initialization, because initialize
        // builds Parse's server URL from API_BASE_URL.
        ApiServer api = ApiServer.start();
        BuildConfig.API_BASE_URL = api.baseUrl();
        BuildConfig.BOT_LIST_URL = api.baseUrl() + "bots";
        BuildConfig.UPDATE_USER_TOKEN_URL = api.baseUrl() + "users/token/";
        // Plain TCP on 18831 serves the test's own backend client, the websocket port serves the
        // SDK; no persistence, so each run starts with an empty broker.
        Properties brokerConfig = new Properties();
        brokerConfig.setProperty("host", "127.0.0.1");
        brokerConfig.setProperty("port", "18831");
        brokerConfig.setProperty("websocket_port", "8443");
        brokerConfig.setProperty("allow_anonymous", "true");
        brokerConfig.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(brokerConfig));
        say("API server at " + api.baseUrl() + ", MQTT broker at ws://127.0.0.1:8443");

        // Android's part: binding Paho's MqttService for the SDK's MQTT client
        MqttService mqttService = Robolectric.setupService(MqttService.class);
        // Robolectric does no real service binding, so the binder from this MqttService instance
        // is registered for its component name; bindService calls for MqttService then receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent()));
        // Registered before the loading screen starts, so the initialization-finished broadcast is
        // already printed.
        printBroadcasts();

        say("== the host's launcher starts, with the SDK's bot grid, and opens the SDK's loading screen");
        // setup runs create, start and resume; HostActivity's onCreate starts LoadingActivity,
        // which Robolectric only records, so it is built by hand from the recorded intent below.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        host.pause(); // the loading screen covers the host
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup().get();
        say("loading screen shows: " + loading.statusText.getText());
        // Polls until the loading screen has called finish; only then are the sender id and
        // initialized flag read.
        waitFor(loading::isFinishing);
        say("loading screen finished; SDK initialized: " + Pridatec.isInitialized() + ", sender id: " + Pridatec.getSenderId());

        host.resume(); // back on the host's screen
        // The grid adapter is filled asynchronously, so a count of 0 means it is not there yet.
        waitFor(() -> gridCount(host.get()) > 0);
        printGrid(host.get());

        say("== the grid's add button opens the SDK's bot list; the user picks Weather");
        // The click only records the start intent of the bot list; the host is paused to match the
        // screen covering it.
        host.get().findViewById(R.id.add_bot_from_grid).performClick();
        host.pause();
        BotTabListActivity botList = Robolectric.buildActivity(BotTabListActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup().get();
        ListView list = botList.findViewById(R.id.bot_list);
        // BotTabListActivity sets the adapter only after the explore call answers, in showBots.
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            say("bot list row: " + list.getAdapter().getItem(i));
        }
        // Position 1 is the second row; BotTabListActivity's listener then records an intent to
        // SingleBotActivity carrying that row's Bot as the "bot" extra, captured on the next line.
        shadowOf(list).performItemClick(1);
        Intent openChat = shadowOf(botList).getNextStartedActivity();
        botList.finish();

        say("== the chat screen of Weather opens and connects to MQTT");
        // A random client id keeps this client from colliding with the SDK's session on the
        // broker.
        MqttClient backend = new MqttClient("tcp://127.0.0.1:18831", "bot-backend-" + UUID.randomUUID(), new MemoryPersistence());
        backend.connect();
        // Topic is bots/<bot token>/<sender id>, for example bots/weather-bot/ followed by the
        // UUID made at initialization; subscribing before the chat opens lets the chat's outgoing
        // messages be printed.
        String topic = "bots/" + WEATHER + "/" + Pridatec.getSenderId();
        backend.subscribe(topic, 1, (t, m) -> say("the bot's backend got on " + t + ": " + new String(m.getPayload())));
        ActivityController<SingleBotActivity> chatController = Robolectric.buildActivity(SingleBotActivity.class, openChat).setup();
        SingleBotActivity chat = chatController.get();
        say("chat screen title: " + chat.getTitle() + ", messages: " + chat.messagesAdapter.getCount());
        waitFor(() -> Pridatec.getMqttHelper(app).isConnected());
        Thread.sleep(500); // the broker confirms the chat's subscription
        idle();

        say("== the host asks the chat to send a message");
        // The message is requested by a local broadcast carrying text, payload and action type;
        // the stored Message is later found by its payload "HI".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("send.message")
                .putExtra("text", "Hi").putExtra("payload", "HI").putExtra("action_type", "postback"));
        // sentStatus gives 0 while no message with that payload is stored, so this waits until the
        // row exists with a non-zero status.
        waitFor(() -> sentStatus("HI") != 0);
        say("sent message 'Hi' with status " + sentStatus("HI") + "; Weather is now in the local store: "
                + (Pridatec.getBotRepository(app).find(ObjectFilters.eq("token", WEATHER)).firstOrDefault() != null));

        say("== the bot answers over MQTT");
        // The published MQTT payload carries only the id m-mq, so the message text is registered
        // with the API server first.
        api.addConversation("m-mq", Pridatec.getSenderId(), "user-1", WEATHER, "{\"text\":\"Hello! Ask me about the weather.\"}");
        backend.publish(topic, "{\"message\":{\"data\":{\"id\":\"m-mq\"}}}".getBytes(), 1, false);
        waitFor(() -> chat.messagesAdapter.getCount() == 1);
        printChat(chat);

        say("== a sync finds a conversation row the device missed");
        // Saved synchronously through Parse, which initialize configured against API_BASE_URL plus
        // "parse/"; the row's objectId is then registered with the API server under the same id.
        ParseObject row = new ParseObject("Conversation");
        row.put("clientId", Pridatec.getSenderId());
        row.put("bot_token", WEATHER);
        row.put("to", "user-1");
        row.save();
        api.addConversation(row.getObjectId(), Pridatec.getSenderId(), "user-1", WEATHER, "{\"text\":\"Wind from the west\"}");
        // Called directly rather than through a broadcast; success shows as a second message in
        // the open chat's adapter.
        Pridatec.performSync(app);
        waitFor(() -> chat.messagesAdapter.getCount() == 2);
        printChat(chat);

        say("== the user leaves the chat; a push message arrives while no SDK screen shows");
        // Pausing and stopping the chat means no SDK screen is in the foreground when the push
        // arrives.
        chatController.pause().stop();
        // Card message with an image and one template element whose postback button has payload
        // TOMORROW; that button is clicked near the end.
        String cardMessage = "{\"text\":\"Rain expected today\",\"image_url\":\"" + api.baseUrl() + "images/rain.png\","
                + "\"attachment\":{\"type\":\"template\",\"payload\":{\"elements\":[{\"title\":\"Today\","
                + "\"subtitle\":\"Rain at 5 pm\",\"image_url\":\"" + api.baseUrl() + "images/rain.png\","
                + "\"buttons\":[{\"type\":\"postback\",\"title\":\"And tomorrow?\",\"payload\":\"TOMORROW\"}]}]}}}";
        api.addConversation("m-push", Pridatec.getSenderId(), "user-1", WEATHER, cardMessage);
        // Intent shaped like an FCM delivery; "from" takes the same resource that
        // getFirebaseSenderId reads.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", app.getString(R.string.gcm_defaultSenderId))
                .putExtra("token", WEATHER).putExtra("id", "m-push")
                .putExtra("title", "Weather").putExtra("body", "Rain expected today");
        // Distinct start ids (1 here, 2 for the token refresh) for the two service starts.
        Robolectric.buildService(PridatecMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is looked up under the hash code of the message id "m-push".
        waitFor(() -> shadowOf(notifications).getNotification("m-push".hashCode()) != null);
        Notification notification = shadowOf(notifications).getNotification("m-push".hashCode());
        // A big picture counts as present under either picture extra key; newlines in the text are
        // flattened to keep the output on one line.
        say("notification on channel '" + notifications.getNotificationChannel(notification.getChannelId()).getName()
                + "': " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace('\n', ' ')
                + ", big picture: " + (notification.extras.containsKey(Notification.EXTRA_PICTURE)
                || notification.extras.containsKey(Notification.EXTRA_PICTURE_ICON))
                + ", large icon: " + (notification.getLargeIcon() != null));
        say("the user swipes it away");
        // Fires the delete intent as a swipe would; idle then runs what it posted to the main
        // thread.
        notification.deleteIntent.send();
        idle();

        say("== FCM refreshes the device token");
        Robolectric.buildService(PridatecMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-42")).create().startCommand(0, 2);
        // Done once the API server holds a token for user-1.
        waitFor(() -> api.tokenOf("user-1") != null);
        say("the API server keeps token " + api.tokenOf("user-1") + " for " + Pridatec.getUserId());

        say("== the user opens Weather again and taps the card's button");
        // Opened with only the "botToken" extra, unlike the bot list's path, which passes a whole
        // Bot.
        SingleBotActivity again = Robolectric.buildActivity(SingleBotActivity.class,
                new Intent(app, SingleBotActivity.class).putExtra("botToken", WEATHER)).setup().get();
        printChat(again);
        Thread.sleep(1000); // the SDK sends at most one message a second
        // Builds the last row, the card, with the message list as parent so its button list
        // exists; idle runs pending main-thread work before the first button is clicked.
        View item = again.messagesAdapter.getView(again.messagesAdapter.getCount() - 1, null,
                again.findViewById(R.id.messagesList));
        idle();
        ((ViewGroup) item.findViewById(R.id.buttonList)).getChildAt(0).performClick();
        // Waits for the message with payload TOMORROW to be stored with a non-zero status.
        waitFor(() -> sentStatus("TOMORROW") != 0);
        say("sent message 'And tomorrow?' with status " + sentStatus("TOMORROW"));
        Thread.sleep(300);
        idle();

        say("== back on the host's screen");
        host.resume();
        // The host's grid is reloaded on resume; the run waits for exactly three cells.
        waitFor(() -> gridCount(host.get()) == 3);
        printGrid(host.get());

        // Shut down in reverse order of start: MQTT client, broker, API server.
        backend.disconnect();
        broker.stopServer();
        api.stop();
        say("== done");
    }

    /**
     * Finds the first stored message with this payload; 0 stands for both "not stored" and a
     * stored status of 0.
     */
    private int sentStatus(String payload) {
        Message sent = Pridatec.getMessageRepository(app).find(ObjectFilters.eq("payload", payload)).firstOrDefault();
        return sent == null ? 0 : sent.getStatus();
    }

    /**
     * Prints the four SDK broadcasts of interest with their extras, for the whole run.
     */
    private void printBroadcasts() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"com.pridatec.message.received", "message.sync", "message.sync.finished",
                "pridatec.sdk.initialization.finished"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                say("broadcast " + intent.getAction() + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
            }
        }, filter);
    }

    /**
     * 0 while the grid has no adapter yet, so waitFor can poll before the fragment loads.
     */
    private static int gridCount(HostActivity host) {
        ListAdapter adapter = ((android.widget.GridView) host.findViewById(R.id.bot_grid)).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * A Bot with a null token is the grid's add cell and is printed as [add]; the grid title is
     * read from the host's title view.
     */
    private static void printGrid(HostActivity host) {
        ListAdapter adapter = ((android.widget.GridView) host.findViewById(R.id.bot_grid)).getAdapter();
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Bot bot = (Bot) adapter.getItem(i);
            cells.append(i > 0 ? ", " : "").append(bot.getToken() == null ? "[add]" : bot.getDisplayName());
        }
        say("grid '" + ((TextView) host.findViewById(R.id.title)).getText() + "': " + cells);
    }

    /**
     * Cards print only their first element's title after the message text.
     */
    private static void printChat(SingleBotActivity chat) {
        for (int i = 0; i < chat.messagesAdapter.getCount(); i++) {
            Message message = chat.messagesAdapter.getItem(i);
            say("chat message: " + message.getText()
                    + (message.getElements() != null ? " [card: " + message.getElements().get(0).getTitle() + "]" : ""));
        }
    }

    /**
     * Runs every task queued on the main looper, since in Robolectric posted main-thread work
     * waits until the looper is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 15 seconds; each round idles the main looper and sleeps 20 ms so background
     * threads progress and their posted callbacks run, and the deadline throws an AssertionError.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the SDK did not get there in time");
            }
            idle();
            Thread.sleep(20);
        }
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }
}
