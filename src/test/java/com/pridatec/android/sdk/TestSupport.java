package com.pridatec.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.services.BotListService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import executors.AppExecutors;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.dizitart.no2.Nitrite;
import org.eclipse.paho.android.service.MqttService;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Shared set-up of the tests: one local API server for the whole run (the SDK's settings point at
 * it), a clean SDK state per test, and waiting that lets the main looper run.
 */
public final class TestSupport {

    private static MockWebServer server;
    private static Server broker;
    public static final String BROKER_TCP = "tcp://127.0.0.1:18830";
    private static final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /** Robolectric keeps the parsed manifest for the whole run: changed meta-data is put back. */
    private static final Map<String, Object> changedMeta = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the SDK's run state, store and API routes; starts the API server on first use. */
    public static void reset() throws Exception {
        // what an earlier test left on the SDK's threads (a send, a fetch) ends in that test's store
        drain(AppExecutors.getInstance().backgroundExecutor(), 1);
        drain(AppExecutors.getInstance().networkIO(), 3);
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    MockResponse response = routes.get(request.getMethod() + " " + path);
                    if (response == null) {
                        response = routes.get(request.getMethod() + " " + path.split("\\?")[0]);
                    }
                    return response != null ? response : new MockResponse().setResponseCode(404);
                }
            });
            server.start();
        }
        BuildConfig.API_BASE_URL = server.url("/v1/").toString();
        BuildConfig.BOT_LIST_URL = BuildConfig.API_BASE_URL + "bots";
        BuildConfig.UPDATE_USER_TOKEN_URL = BuildConfig.API_BASE_URL + "users/token/";
        routes.clear();
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) {
            // drop what earlier tests left
        }
        // each test has its own application: the local broadcast managers start anew with it
        for (Class<?> manager : new Class<?>[]{LocalBroadcastManager.class,
                android.support.v4.content.LocalBroadcastManager.class}) {
            Field instance = manager.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Nitrite db = (Nitrite) field("db").get(null);
        if (db != null) {
            db.close();
        }
        for (String name : new String[]{"appContext", "db", "mqttHelper", "billingClient"}) {
            field(name).set(null, null);
        }
        for (String name : new String[]{"initialized", "initializing", "syncing", "sending", "connected", "activityShown"}) {
            field(name).set(null, false);
        }
        for (Map.Entry<String, Object> entry : changedMeta.entrySet()) {
            put(metaData(), entry.getKey(), entry.getValue());
        }
        changedMeta.clear();
        BotListService.stop();
        BaseActivity.mInterstitialAd = null;
        ShadowLog.clear();
        // Android's part: binding Paho's MqttService for the SDK's MQTT client
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class),
                service.onBind(new Intent()));
    }

    /** Returns once all of the executor's threads have taken up a task queued after the earlier ones. */
    private static void drain(Executor executor, int threads) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            executor.execute(() -> {
                started.countDown();
                try {
                    started.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // ends the wait
                }
            });
        }
        started.await(10, TimeUnit.SECONDS);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = Pridatec.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Starts the MQTT broker (websocket listener on 8443, where the SDK connects) once. */
    public static void broker() throws IOException {
        if (broker == null) {
            Properties props = new Properties();
            props.setProperty("host", "127.0.0.1");
            props.setProperty("port", "18830");
            props.setProperty("websocket_port", "8443");
            props.setProperty("allow_anonymous", "true");
            props.setProperty("persistence_enabled", "false");
            broker = new Server();
            broker.startServer(new MemoryConfig(props));
        }
    }

    public static void route(String method, String path, int code, String body) {
        routes.put(method + " /v1/" + path, new MockResponse().setResponseCode(code).setBody(body));
    }

    public static void route(String method, String path, MockResponse response) {
        routes.put(method + " /v1/" + path, response);
    }

    public static String url(String path) {
        return server.url("/v1/" + path).toString();
    }

    /** The next request the API received, or null within the time. */
    public static RecordedRequest request() throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        RecordedRequest request = null;
        while (request == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            request = server.takeRequest(50, TimeUnit.MILLISECONDS);
        }
        return request;
    }

    /** The next request to this path (query included), skipping others; null within 5 s. */
    public static RecordedRequest requestTo(String method, String path) throws InterruptedException {
        RecordedRequest request;
        while ((request = request()) != null) {
            if (request.getMethod().equals(method) && request.getPath().equals("/v1/" + path)) {
                return request;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Lets background work settle for the given time while the main looper runs. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Collects the local broadcasts of these actions. */
    public static List<Intent> localBroadcasts(String... actions) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The analytics events of this name, as the analytics stand-in logged them. */
    public static List<String> events(String name) {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("event: " + name + " ")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /** Sets a meta-data value of the app's manifest, until the next reset. */
    public static void meta(String key, Object value) {
        Bundle metaData = metaData();
        if (!changedMeta.containsKey(key)) {
            changedMeta.put(key, metaData.get(key));
        }
        put(metaData, key, value);
    }

    private static Bundle metaData() {
        return shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData;
    }

    private static void put(Bundle metaData, String key, Object value) {
        if (value instanceof Boolean) {
            metaData.putBoolean(key, (Boolean) value);
        } else {
            metaData.putString(key, (String) value);
        }
    }

    /** Starts the SDK as the host app would and waits for its initialisation. */
    public static void initSdk() throws Exception {
        String token = app().getPackageManager().getApplicationInfo(app().getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(Pridatec.META_TOKEN);
        route("GET", "bots/details/" + token, 200, botJson(token, "Assistant", 1));
        List<Intent> done = localBroadcasts("pridatec.sdk.initialization.finished");
        Pridatec.initAsync(app());
        waitFor("initialization", () -> !done.isEmpty());
        assertTrue(done.get(0).getBooleanExtra("status", false));
    }

    /** Serves a small PNG under images/<name>.png. */
    public static void image(String name) throws IOException {
        Buffer png = new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png")));
        route("GET", "images/" + name + ".png", new MockResponse().setBody(png));
    }

    public static String botJson(String token, String name, int status) {
        return "{\"token\":\"" + token + "\",\"name\":\"" + name.toLowerCase() + "\",\"displayName\":\"" + name
                + "\",\"status\":" + status + ",\"image_url\":\"" + url("images/" + token + ".png") + "\"}";
    }

    /** A conversation as the API returns it: JSON strings nested around the content. */
    public static String conversationJson(String clientId, String botToken, String content) throws JSONException {
        JSONObject data = new JSONObject().put("message", content);
        JSONObject chat = new JSONObject().put("message", new JSONObject().put("data", data.toString()));
        return new JSONObject().put("message", chat.toString()).put("clientId", clientId)
                .put("to", "user-1").put("bot_token", botToken).toString();
    }

    public static Bot storeBot(String token, String name, int status) {
        Bot bot = new Bot();
        bot.setToken(token);
        bot.setName(name.toLowerCase());
        bot.setDisplayName(name);
        bot.setStatus(status);
        bot.setImageUrl(url("images/" + token + ".png"));
        bot.setUpdated(System.currentTimeMillis());
        Pridatec.getBotRepository(app()).insert(bot);
        return bot;
    }
}
