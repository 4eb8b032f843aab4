/*
 * Receives Firebase Cloud Messaging callbacks for the SDK. A data message is copied field by field
 * into WorkManager input and queued for NotificationWorker, so all further handling happens in
 * that worker. When FCM reports deleted messages, a sync through Pridatec is scheduled one second
 * later if a sender id exists. A refreshed token is stored on Pridatec and pushed to the server
 * only when a sender id is known.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.workers.NotificationWorker;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.filters.ObjectFilters;

import retrofit2.Retrofit;

public class PridatecMessagingService extends FirebaseMessagingService {

    private static final String TAG = "PridatecMessagingService";

    /**
     * The wait before the deferred sync in performSync starts.
     */
    private static final long DELAY_IN_MS = 1000L;

    private static final int DEFAULT_NOTIFICATION_ID = 1;

    private Retrofit retrofit;

    private BotService botService;

    /**
     * Looks up a stored message by its id field, and is true when at least one match is found.
     */
    private boolean exists(final String id) {
        Message message = Pridatec.getMessageRepository(this).find(ObjectFilters.eq("id", id)).firstOrDefault();

        return message != null;
    }

    /**
     * Posts to the looper of the calling thread. The sender id is checked when the task runs, not
     * when it is posted.
     */
    private void performSync(Context context) {

        new Handler(Looper.myLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty sender id skips the sync and only logs it.
                        if (Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty()) {
                            LogUtils.d(TAG, "sending sync intent");
                            Pridatec.performSync(context);
                        } else {
                            LogUtils.d(TAG, "no senderid, invalid sync attempt");
                        }

                    }
                }, DELAY_IN_MS);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.firebase.messaging.FirebaseMessagingService#
     * handleIntent(android.content.Intent)
     */
    @Override
    public void handleIntent(Intent intent) {

        // Only logs the intent. The intent is always passed on to the superclass, so FCM's normal
        // dispatch is unchanged.
        if (intent != null) {
            LogUtils.d(TAG, "incoming intent: " + intent.toString());

            if (intent.getExtras() != null) {
                LogUtils.d(TAG, "intent extras: " + intent.getExtras().toString());
            }
        }

        super.handleIntent(intent);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.firebase.messaging.FirebaseMessagingService#
     * onDeletedMessages()
     */
    @Override
    public void onDeletedMessages() {
        try {
            LogUtils.d(TAG, "onDeletedMessages - called by FCM, initiating sync");

            // Passes the application context, which the delayed runnable captures instead of the
            // service.
            performSync(getApplicationContext());

        } catch (Exception e) {
            LogUtils.w(TAG, "error in sync from onDeletedMessages, " + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.google.firebase.messaging.FirebaseMessagingService#onMessageReceived
     * (com.google.firebase.messaging.RemoteMessage)
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogUtils.d(TAG, "received an incoming notification");

        // The event is sent before any null check, so every callback is counted, including a null
        // message.
        FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent("notification_received");

        try {


            if (remoteMessage != null) {

                // A message without a data map (notification-only) queues no work.
                if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
                    // process data here
                    LogUtils.d(TAG, "found data payload, processing notification if required");

                    Data.Builder dataBuilder = new Data.Builder();

                    // Each missing key is stored as an empty string, so the worker always finds
                    // all nine keys. For example, a payload without "url" gives url = "".
                    dataBuilder.putString("from", remoteMessage.getFrom());
                    dataBuilder.putString("token", remoteMessage.getData().containsKey("token") ? remoteMessage.getData().get("token") : "");
                    dataBuilder.putString("id", remoteMessage.getData().containsKey("id") ? remoteMessage.getData().get("id") : "");
                    dataBuilder.putString("sender_action", remoteMessage.getData().containsKey("sender_action") ? remoteMessage.getData().get("sender_action") : "");
                    dataBuilder.putString("title", remoteMessage.getData().containsKey("title") ? remoteMessage.getData().get("title") : "");
                    dataBuilder.putString("body", remoteMessage.getData().containsKey("body") ? remoteMessage.getData().get("body") : "");
                    dataBuilder.putString("message", remoteMessage.getData().containsKey("message") ? remoteMessage.getData().get("message") : "");
                    dataBuilder.putString("sound", remoteMessage.getData().containsKey("sound") ? remoteMessage.getData().get("sound") : "");
                    dataBuilder.putString("url", remoteMessage.getData().containsKey("url") ? remoteMessage.getData().get("url") : "");

                    //create a work request
                    OneTimeWorkRequest notificationWorkRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                            .setInputData(dataBuilder.build())
                            .build();

                    try {
                        WorkManager.getInstance(getApplicationContext()).enqueue(notificationWorkRequest);

                        LogUtils.d(TAG, "sent for processing via work manager");
                    } catch (IllegalStateException ex) {
                        LogUtils.w(TAG, "illegal state exception in work manager");

                        Configuration config = new Configuration.Builder()
                                .setMinimumLoggingLevel(Log.ERROR)
                                .build();

                        WorkManager.initialize(getApplicationContext(), config);
                        WorkManager.getInstance(getApplicationContext()).enqueue(notificationWorkRequest);

                        LogUtils.d(TAG, "sent for processing via work manager");
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Reports the failure through LogUtils with the event name
            // "exception_messaging_processing".
            LogUtils.e(getApplicationContext(), TAG, e.getMessage(), "exception_messaging_processing");
        } finally {
            // The superclass call sits in finally, so it runs even when building or queuing the
            // work throws.
            super.onMessageReceived(remoteMessage);

        }
    }

    /**
     * Sends the token only when a sender id is set. Otherwise it records an analytics event and
     * does not retry.
     */
    private void sendRegistrationToServer(String token) {

        if (!StringUtils.isEmpty(Pridatec.getSenderId())) {
            LogUtils.d(TAG, "sending a silent message to update ganglia as token was refreshed...");
            new PridatecTokenUpdateService(token).execute();
        } else {
            FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent("token_update_no_sender_id");
            LogUtils.w(TAG, "no sender id found for user");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.google.firebase.messaging.FirebaseMessagingService#onNewToken(
     * java.lang.String)
     */
    @Override
    public void onNewToken(@NonNull String token) {
        // The token is stored on Pridatec before the server update starts.
        super.onNewToken(token);

        // The token is stored whether or not a sender id exists, so it is kept even when the
        // server update is skipped.
        Pridatec.setDeviceToken(token);
        LogUtils.d(TAG, "setting device token");
        //send this to server
        sendRegistrationToServer(token);
    }
}
