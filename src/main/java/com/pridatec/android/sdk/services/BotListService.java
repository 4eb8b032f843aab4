/*
 * Fetches the bot list on an RxJava IO thread and hands the body to the main thread, which sends
 * it out as the local broadcast "bot.list.received" with the extra "bots". The URL is the
 * build-time list URL, with the user id appended when one is set and a featured flag when
 * requested. A static counter tracks fetches in progress for isRunning. The OkHttp client and the
 * last response text are static fields that every call shares.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class BotListService {
    /**
     * Holds the text of the most recent fetch and is overwritten by every execute, so concurrent
     * fetches share it.
     */
    private static String stream = null;

    private static String TAG = "BotListService";

    /**
     * Raised once per started fetch and lowered when it ends. isRunning reports true while it is 1
     * or more, and stop resets it to 0.
     */
    private static final AtomicInteger count = new AtomicInteger();

    /**
     * Filled from Pridatec on the first fetch and then reused by every get.
     */
    private static OkHttpClient client = null;

    public static void execute(Context context) {

        execute(context, false);
    }

    /**
     * Makes a blocking GET request and returns the body text, even for non-success statuses. It
     * returns an empty string when there is no body, and on any exception it returns a fixed error
     * JSON instead of throwing.
     */
    private static String get(String urlString) {
        try {
            Request request = new Request.Builder().url(urlString).get().build();
            String responseData = "";
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));


            if (null != response.body()) {
                responseData = response.body().string();
                LogUtils.d(TAG, "ret value:" + responseData);
                response.body().close();

            }

            return responseData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This fallback is not empty, so the subscriber broadcasts it as if it were a bot list.
        return "{\"message\":\"Error occured while connecting to the network...\"}";
    }

    /**
     * Returns the value for the key, or null when the key is absent, so callers need no exception
     * handling.
     */
    private static Object tryToGet(JSONObject json, String key) {
        return json.has(key) ? json.opt(key) : null;
    }

    private static void handleBotListReceived(String data, Context context) {
        Intent intent = new Intent("bot.list.received");
        intent.putExtra("bots", data);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isRunning(){
        return count.get() >= 1;
    }

    /**
     * Only resets the counter. A fetch already in flight keeps running and still delivers its
     * result.
     */
    public static void stop(){
        count.set(0);
    }

    public static void execute(Context context, boolean all) {
        Single
                .fromCallable(() -> {
                    // The counter rises when the callable runs on the IO thread, not when execute
                    // is called.
                    count.incrementAndGet();
                    String url = "";
                    // With user id "u1" the URL becomes BOT_LIST_URL + "/u1". With a null or empty
                    // id, the bare list URL is used.
                    if (StringUtils.isEmpty(Pridatec.getUserId())) {
                        url = BuildConfig.BOT_LIST_URL;
                    } else {
                        url = BuildConfig.BOT_LIST_URL + "/" + Pridatec.getUserId();
                    }

                    if (null == client) {
                        client = Pridatec.getOkHttpClient();
                    }

                    // When all is true this appends "?featured=true". When it is false, nothing is
                    // added.
                    if (all) {
                        url = url + "?featured=" + all;
                    }

                    try {
                        stream = get(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stream = null;
                    }

                    // In RxJava 2, returning null from fromCallable signals a
                    // NullPointerException, so a null stream goes to the error handler below.
                    return stream;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((String data) -> {
                            // An empty result sends no broadcast. An error is only logged.
                            count.decrementAndGet();
                            if (!data.isEmpty()) {
                                handleBotListReceived(data, context);
                            }
                        }
                        , throwable -> {
                            // The error path also lowers the counter, so a failed fetch does not
                            // leave isRunning stuck at true.
                            count.decrementAndGet();
                            LogUtils.d(TAG, "error occurred while receiving bot list...");
                        });
    }
}
