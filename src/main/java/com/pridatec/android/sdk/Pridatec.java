/*
 * Static entry point shared by the SDK's screens and services: it holds the application context,
 * one lazily opened Nitrite database, two HTTP clients, the MQTT helper, the billing client and
 * volatile run flags. Most calls pass a context to setContext first, because preference and
 * meta-data reads fall back to null, false or empty values until an application context is stored.
 * initAsync runs initialize on an I/O thread and reports the outcome only as a local broadcast.
 * Values that persist are strings, booleans or epoch milliseconds in one private preferences file.
 */
package com.pridatec.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.greedygame.core.GreedyGameAds;
import com.parse.Parse;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MqttHelper;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;
import com.pridatec.android.sdk.services.PridatecPerformSyncReceiver;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import executors.AppExecutors;
import io.reactivex.Single;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;

import retrofit2.Response;

/**
 * The SDK's facade. State that must survive a restart lives in SharedPreferences, run state in
 * fields. Settings come from the host's manifest meta-data and from resources.
 */
public class Pridatec {

    private static final String TAG = "Pridatec";

    /**
     * Media type for JSON request bodies, UTF-8 encoded.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Keys of the host manifest's application meta-data, read through metaData() on every settings
     * call.
     */
    public static final String META_TOKEN = "com.pridatec.android.sdk.token";
    public static final String META_MULTI = "com.pridatec.android.sdk.multi";
    public static final String META_WSS = "com.pridatec.android.sdk.wss";
    public static final String META_ADS = "com.pridatec.android.sdk.ads";
    public static final String META_BILLING = "com.pridatec.android.sdk.billing";

    /**
     * Request code the update flow's result returns under in the activity.
     */
    private static final int UPDATE_REQUEST_CODE = 1002;
    private static final String PREFS = "pridatec_sdk";
    private static final String DB_NAME = "pridatec.db";

    /**
     * The first non-null context's application context; later contexts are ignored.
     */
    private static Context appContext;
    private static Nitrite db;
    private static OkHttpClient okHttpClient;
    private static OkHttpClient okHttpMinClient;
    private static MqttHelper mqttHelper;
    private static BillingClient billingClient;

    /**
     * Volatile because they are written on background threads (the initialization callback, for
     * one) and read elsewhere without a lock.
     */
    private static volatile boolean initialized;
    private static volatile boolean initializing;
    private static volatile boolean syncing;
    private static volatile boolean sending;
    private static volatile boolean connected;
    private static volatile boolean activityShown;

    /**
     * Stores the application context rather than the given one, so an activity passed in is not
     * kept.
     */
    private static void setContext(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null when no context has been stored yet or the key was never written.
     */
    private static String getPref(String key) {
        return appContext == null ? null : prefs().getString(key, null);
    }

    private static void setPref(String key, String value) {
        if (appContext != null) {
            prefs().edit().putString(key, value).apply();
        }
    }

    /**
     * A stored 0 or a missing key both mean unset and give null.
     */
    private static DateTime getDate(String key) {
        long millis = appContext == null ? 0 : prefs().getLong(key, 0);
        return millis > 0 ? new DateTime(millis) : null;
    }

    /**
     * The date must not be null; its milliseconds are dereferenced unconditionally.
     */
    private static void setDate(String key, DateTime date) {
        if (appContext != null) {
            prefs().edit().putLong(key, date.getMillis()).apply();
        }
    }

    /**
     * False without a context or when the key is absent.
     */
    private static boolean getFlag(String key) {
        return appContext != null && prefs().getBoolean(key, false);
    }

    private static void setFlag(String key, boolean value) {
        if (appContext != null) {
            prefs().edit().putBoolean(key, value).apply();
        }
    }

    /**
     * An empty bundle when the manifest declares no meta-data or the lookup throws, including when
     * no context has been stored yet, so getters return null or false instead of failing.
     */
    private static Bundle metaData() {
        try {
            Bundle bundle = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return bundle != null ? bundle : new Bundle();
        } catch (Exception e) {
            return new Bundle();
        }
    }

    /** I N I T I A L I S A T I O N **/

    /**
     * Initialises the SDK off the main thread: the sender id, Parse, the configured bot and the
     * MQTT helper (the chat screen connects it, subscribing its bot).
     * Ends with "pridatec.sdk.initialization.finished" carrying status and message.
     */
    public static synchronized void initAsync(Context context) {
        // Stores the context first, so the guard's early return still leaves preferences readable.
        setContext(context);
        // synchronized together with the initializing flag means a second call while one run is
        // pending returns without starting another.
        if (initialized || initializing) {
            return;
        }
        initializing = true;
        // initialize's return value is ignored; any exception it throws reaches the error handler
        // instead.
        Single.fromCallable(() -> initialize(appContext))
                .subscribeOn(AppExecutors.io())
                .subscribe(status -> finishInit(true, ""), throwable -> {
                    LogUtils.e(appContext, TAG, "initialization failed: " + throwable.getMessage(), "sdk_init_error");
                    // Only I/O failures clear connected; a missing configured bot throws
                    // IllegalStateException and leaves connected as it was.
                    if (throwable instanceof IOException) {
                        setConnected(false);
                    }
                    finishInit(false, throwable.getMessage());
                });
    }

    private static boolean initialize(Context context) throws IOException {
        // The sender id is made only once per install and then reused from preferences.
        if (StringUtils.isEmpty(getSenderId())) {
            setPref("senderId", UUID.randomUUID().toString());
        }

        // The application id is the manifest's API token, and the server is the API base URL plus
        // "parse/".
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(getApiToken())
                .server(BuildConfig.API_BASE_URL + "parse/")
                .build());

        String token = getApiToken();
        if (!StringUtils.isEmpty(token)) {
            // Synchronous call, fine here because initialize runs on the I/O scheduler; a
            // non-success status or empty body aborts initialization.
            Response<Bot> response = RetrofitInstance.getRetrofitInstance().create(BotService.class)
                    .getBot(token).execute();
            Bot bot = response.body();
            if (!response.isSuccessful() || bot == null) {
                throw new IllegalStateException("configured bot not found, status: " + response.code());
            }
            bot.setUpdated(System.currentTimeMillis());
            // Removing by token before inserting keeps at most one stored copy of the configured
            // bot from this path, stamped with the fetch time.
            getBotRepository(context).remove(ObjectFilters.eq("token", bot.getToken()));
            getBotRepository(context).insert(bot);
        }
        // Reached only when the bot fetch succeeded or no token is configured.
        setConnected(true);

        // Only creates the helper; connecting is left to the chat screen.
        getMqttHelper(context);
        return true;
    }

    private static void finishInit(boolean status, String message) {
        // After a failure initialized stays false and initializing is cleared, so a later
        // initAsync tries again.
        initialized = status;
        initializing = false;
        Intent intent = new Intent("pridatec.sdk.initialization.finished");
        intent.putExtra("status", status);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isInitializing() {
        return initializing;
    }

    /**
     * Hands the request on to PridatecPerformSyncReceiver.
     */
    public static void performSync(Context context) {
        setContext(context);
        // Calls the receiver's method directly, passing null as the intent.
        new PridatecPerformSyncReceiver().performSync(context, null);
    }

    /** S T O R E **/

    private static synchronized Nitrite getDb(Context context) {
        setContext(context);
        if (db == null) {
            db = Nitrite.builder()
                    .filePath(new File(appContext.getFilesDir(), DB_NAME).getPath())
                    .openOrCreate();
        }
        return db;
    }

    public static ObjectRepository<Bot> getBotRepository(Context context) {
        return getDb(context).getRepository(Bot.class);
    }

    public static ObjectRepository<Message> getMessageRepository(Context context) {
        return getDb(context).getRepository(Message.class);
    }

    /** U S E R **/

    public static String getUserId() {
        return getPref("userId");
    }

    public static void setUserId(String userId) {
        setPref("userId", userId);
    }

    public static String getSenderId() {
        return getPref("senderId");
    }

    public static void setDeviceToken(String deviceToken) {
        setPref("deviceToken", deviceToken);
    }

    /**
     * Defaults to "en" until a language is set.
     */
    public static String getLanguage() {
        String language = getPref("language");
        return language != null ? language : "en";
    }

    public static void setLanguage(String language) {
        setPref("language", language);
    }

    public static DateTime getLastSyncDate() {
        return getDate("lastSyncDate");
    }

    public static void setLastSyncDate(DateTime date) {
        setDate("lastSyncDate", date);
    }

    public static DateTime getClearConvoDate() {
        return getDate("clearConvoDate");
    }

    public static void setClearConvoDate(DateTime date) {
        setDate("clearConvoDate", date);
    }

    public static DateTime getLastSentDate() {
        return getDate("lastSentDate");
    }

    public static void setLastSentDate(DateTime date) {
        setDate("lastSentDate", date);
    }

    public static DateTime getLastAdRequestDate(String unitId) {
        return getDate("lastAdRequest." + unitId);
    }

    public static void setLastAdRequestDate(DateTime date, String unitId) {
        setDate("lastAdRequest." + unitId, date);
    }

    public static boolean showedAutoStartPrompt() {
        return getFlag("autoStartPrompt");
    }

    public static void setAutoStartPrompt(boolean shown) {
        setFlag("autoStartPrompt", shown);
    }

    public static boolean isGooglePlayEnabled() {
        return getFlag("playServices");
    }

    public static void setPlayServices(boolean enabled) {
        setFlag("playServices", enabled);
    }

    /** R U N   S T A T E **/

    public static boolean isSyncing() {
        return syncing;
    }

    public static void setSyncing(boolean value) {
        syncing = value;
    }

    public static boolean isSending() {
        return sending;
    }

    public static void setSending(boolean value) {
        sending = value;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setConnected(boolean value) {
        connected = value;
    }

    public static boolean isOnline() {
        return appContext != null && NetworkCheckHelper.isConnected(appContext);
    }

    /**
     * An SDK activity is shown: the app is in the foreground, where MQTT may connect.
     */
    public static void activityInitialized(Activity activity) {
        setContext(activity);
        activityShown = true;
    }

    public static void activityHidden(Activity activity) {
        activityShown = false;
    }

    public static boolean isActivityInitialized() {
        return activityShown;
    }

    /**
     * The context is not used; the answer is the same activity flag.
     */
    public static boolean isAppInForeground(Context context) {
        return activityShown;
    }

    /**
     * One helper per process, created with the application context.
     */
    public static synchronized MqttHelper getMqttHelper(Context context) {
        setContext(context);
        if (mqttHelper == null) {
            mqttHelper = new MqttHelper(appContext);
        }
        return mqttHelper;
    }

    /** S E T T I N G S **/

    public static String getApiToken() {
        // Null when the host's manifest has no token; initialize then skips fetching the
        // configured bot.
        return metaData().getString(META_TOKEN);
    }

    public static boolean getMulti() {
        return metaData().getBoolean(META_MULTI);
    }

    public static String getWssServer() {
        return metaData().getString(META_WSS);
    }

    public static boolean enabledAds(Context context) {
        setContext(context);
        return metaData().getBoolean(META_ADS);
    }

    public static boolean isBillingEnabled() {
        return metaData().getBoolean(META_BILLING);
    }

    public static String getFirebaseSenderId() {
        return appContext.getString(R.string.gcm_defaultSenderId);
    }

    public static long getSystemAnimationTime(Context context) {
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Built on first use with 30-second connect and read timeouts.
     */
    public static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    public static OkHttpClient getOkHttpMinClient() {
        if (okHttpMinClient == null) {
            // Derived from the main client with newBuilder, so it shares that client's connection
            // pool and dispatcher and only the timeouts drop to 10 seconds.
            okHttpMinClient = getOkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpMinClient;
    }

    /** A D S ,   B I L L I N G ,   U P D A T E S **/

    /**
     * Starts the ad SDK once; with notify, tells the screens through "gg.initialized".
     */
    public static void initializeGreedyGameAds(Context context, boolean notify) {
        // The ad SDK is initialized only once, but with notify the broadcast goes out on every
        // call.
        if (!GreedyGameAds.isSdkInitialized()) {
            GreedyGameAds.initWith(context, context.getString(R.string.greedygame_app_id));
        }
        if (notify) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("gg.initialized"));
        }
    }

    public static synchronized BillingClient getBillingClient() {
        // Null until a context is stored; startConnection is asynchronous, so the client returned
        // right after creation may not be ready yet.
        if (billingClient == null && appContext != null) {
            billingClient = BillingClient.newBuilder(appContext)
                    .setListener((result, purchases) -> LogUtils.d(TAG, "purchases updated: " + result.getResponseCode()))
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    LogUtils.d(TAG, "billing ready: " + result.getResponseCode());
                }

                @Override
                public void onBillingServiceDisconnected() {
                    LogUtils.d(TAG, "billing disconnected");
                }
            });
        }
        return billingClient;
    }

    /**
     * A user with an active subscription.
     */
    public static boolean isPremium(Context context) {
        setContext(context);
        BillingClient client = getBillingClient();
        // False while the client is missing or not yet connected, so calls made before billing
        // setup finishes report no subscription.
        return client != null && client.isReady()
                && !client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().isEmpty();
    }

    public static boolean isRooted() {
        // True as soon as any one of the four paths exists.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts Play's immediate update when one is available; its result comes back to the activity
     * under request code 1002.
     */
    public static void checkForUpdate(Activity activity) {
        AppUpdateManager manager = AppUpdateManagerFactory.create(activity);
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Only immediate updates are started; a flexible-only update is logged as none
            // available.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, UPDATE_REQUEST_CODE);
                } catch (Exception e) {
                    LogUtils.e(activity, TAG, e.getMessage(), "error_in_update_flow");
                }
            } else {
                LogUtils.d(TAG, "no update available");
            }
        });
    }
}
