/*
 * Turns an incoming push payload, passed as WorkManager input data, into a local broadcast, a
 * stored message or a system notification. doWork creates a Retrofit BotService once per worker
 * instance, then runs process on a network executor and returns success at once, so the result of
 * process never reaches WorkManager. process filters by sender, sends sender actions to
 * handleAction, and otherwise calls handle, which fetches unknown messages remotely or notifies
 * from the local store; if handle declines, a plain title and body notification is posted.
 * sendNotification checks the bot and its channel, builds the tap intent and hands off to
 * fetchImageAndShowNotification, which downloads an optional picture before
 * finishProcessingNotification posts the message and its group summary.
 */
package com.pridatec.android.sdk.workers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.services.NotificationDismissReceiver;

import executors.AppExecutors;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Holds only the lazily created Retrofit client and BotService as state. Everything else travels
 * through method arguments and the static Pridatec accessors, so each push is handled
 * independently.
 */
public class NotificationWorker extends Worker {

    private final static int DEFAULT_NOTIFICATION_ID = 1;
    private final static long DELAY_IN_MS = 1000;
    private final static String TAG = "NotificationWorker";

    /**
     * Stays null until doWork creates it. handle reads a null value as "no remote fetch possible"
     * and falls back to local data or to the title-only path.
     */
    private BotService botService;
    private Retrofit retrofit;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds the broadcast fired when the user swipes a notification away, carrying the
     * notification id and message id to NotificationDismissReceiver. The request code is the
     * notification id, so notifications with different ids get separate PendingIntents, while a
     * repeat of the same id reuses one.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private PendingIntent createOnDismissedIntent(Context context, int notificationId, String id) {
        Intent intent = new Intent(context, NotificationDismissReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("id", id);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23. Below that the flags are 0, so an existing
        // PendingIntent with the same request code is returned with its earlier extras rather than
        // the new ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent =
                    PendingIntent.getBroadcast(context.getApplicationContext(),
                            notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent =
                    PendingIntent.getBroadcast(context.getApplicationContext(),
                            notificationId, intent, 0);
        }
        return pendingIntent;
    }

    /**
     * Makes sure an API 26+ channel exists whose id is the bot token and whose name is the bot
     * display name. Returns true only when a channel was created here, or on older releases where
     * channels do not exist. Any exception gives false, and the caller only logs the result.
     */
    private boolean createOrUpdateBotNotificationChannel(String botToken,
                                                         String botName,
                                                         Bundle bundle) {
        boolean didNotificationChannelChange = false;
        try {
            // URI of a raw sound resource named notification in the host app's own package, used
            // as the channel sound.
            Uri defaultSound = Uri.parse("android.resource://"
                    + getApplicationContext().getPackageName() + "/raw/notification");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
                // Starts as true so that, when no channel with this id exists, the loop leaves it
                // set and a new channel is created below.
                didNotificationChannelChange = true;

                List<NotificationChannel> channelList = manager.getNotificationChannels();
                for (NotificationChannel channel : channelList) {
                    // Ids and names are compared case-insensitively. A channel with the same id
                    // but another name is deleted and rebuilt below with the current name; for
                    // example, a bot renamed from Help to Support gets its channel recreated.
                    if (channel.getId().equalsIgnoreCase(botToken) && !channel.getName().toString().equalsIgnoreCase(botName)) {
                        LogUtils.d(TAG, "notification channel already exists");
                        manager.deleteNotificationChannel(channel.getId());
                        didNotificationChannelChange = true;
                        break;
                    } else if (channel.getId().equalsIgnoreCase(botToken) &&
                            channel.getName().toString().equalsIgnoreCase(botName)) {
                        // Same id and same name means nothing changed. The false value makes the
                        // check below return early, so no channel is created and no channel event
                        // is sent.
                        LogUtils.d(TAG, "notification channel found, skip update...");
                        didNotificationChannelChange = false;
                        break;
                    }
                }


                if (!didNotificationChannelChange) return didNotificationChannelChange;

                // Importance and sound are fixed by the system once a channel exists. They
                // therefore take effect only on channels created here: first sight of a bot, or a
                // rename.
                NotificationChannel mChannel = new NotificationChannel(
                        botToken,
                        botName,
                        NotificationManager.IMPORTANCE_HIGH);

                mChannel.setShowBadge(true);
                mChannel.setDescription(botName);
                // The communication-instant usage tells the audio system that this is
                // instant-message traffic.
                mChannel.setSound(defaultSound, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                        .build());
                mChannel.enableLights(true);
                manager.createNotificationChannel(mChannel);

                // This writes into the caller's bundle. The same bundle is later passed on to
                // the image-fetch and notification_shown events, so those events also carry
                // channel_name.
                if (bundle != null) {
                    bundle.putString("channel_name", botToken);
                }
                // Sent only when a channel was actually created, since the unchanged case returned
                // before this point.
                FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent("notification_channel_created", bundle);
            } else {
                // Before API 26 there is nothing to create. Returning true makes the caller log
                // success.
                didNotificationChannelChange = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            didNotificationChannelChange = false;
        }
        return didNotificationChannelChange;
    }

    /**
     * True when the local message repository holds a message with this id. process uses the answer
     * to choose between a remote fetch and a notification built from stored data.
     */
    private boolean exists(String id) {
        ObjectRepository<Message> messageRepository = Pridatec.getMessageRepository(getApplicationContext());
        Message message = messageRepository.find(ObjectFilters.eq("id", id)).firstOrDefault();
        return message != null;
    }

    /**
     * Last stage, run after any picture download has finished. It loads the bot image with Glide
     * and posts two notifications from the callback: one for the message and one group summary.
     * imageBitmap may be null, in which case both are posted without BigPictureStyle. The method
     * returns before Glide delivers anything.
     */
    private void finishProcessingNotification(Context context,
                                              Bot bot,
                                              String messageId,
                                              int notificationId,
                                              int summaryNotificationId,
                                              String title,
                                              String body,
                                              String botToken,
                                              int defaultIconId,
                                              PendingIntent contentIntent,
                                              boolean hasSound,
                                              Bitmap imageBitmap,
                                              Bundle bundle) {
        // The notification is posted from onResourceReady. If the bot image cannot be loaded,
        // onLoadFailed posts it with the app launcher icon instead.
        GlideApp.with(context).asBitmap()
                .load(bot.getImageUrl())
                .timeout(30)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomTarget<Bitmap>() {
                    // Builds and posts both notifications with the loaded bitmap as the large
                    // icon. onLoadFailed also calls it directly, passing the decoded launcher icon
                    // instead.
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        try {
                            LogUtils.d(TAG, "displaying notification with id: " + notificationId);
                            // With a body, the text is the title, a line break, then the body; for
                            // example, title "Hi" and body "See you" give "Hi\nSee you". A null or
                            // empty body leaves just the title.
                            String notificationBody = !StringUtils.isEmpty(body) ? title + "\n" + body : title;

                            Drawable drawableImageResource = ContextCompat.getDrawable(context,
                                    R.mipmap.ic_launcher);
                            if (drawableImageResource != null) {
                                // In single-bot mode the bot image loaded above is replaced by the
                                // app launcher icon, drawn into a bitmap as it may be adaptive. Any
                                // exception in this block skips posting both notifications.
                                if (!Pridatec.getMulti()) {
                                    resource = Bitmap.createBitmap(drawableImageResource.getIntrinsicWidth(),
                                            drawableImageResource.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(resource);
                                    drawableImageResource.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                    drawableImageResource.draw(canvas);
                                }
                            }
                            // The channel id and the group key are both the bot token, so all
                            // messages from one bot share a channel and collapse under one
                            // summary. The delete intent reports dismissals with this notification
                            // id and the message id.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, botToken)
                                    .setLargeIcon(resource)
                                    .setSmallIcon(defaultIconId)
                                    .setTicker(bot.getDisplayName())
                                    .setContentText(notificationBody)
                                    .setGroup(botToken)
                                    .setNumber(1)
                                    .setChannelId(botToken)
                                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                                    .setContentIntent(contentIntent)
                                    .setWhen(System.currentTimeMillis()).setSilent(!hasSound)
                                    .setDeleteIntent(createOnDismissedIntent(context, notificationId, messageId))
                                    .setPriority(NotificationCompat.PRIORITY_MAX);

                            // create a summary notification for a group
                            LogUtils.d(TAG, "creating a summary notification for token: " + botToken);
                            // The summary shares the group key and channel, and setGroupSummary
                            // makes it the collapsed header. It is reposted under the same
                            // summaryNotificationId for each message from a bot, so it is replaced
                            // rather than duplicated and shows the latest title and body.
                            NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, botToken)
                                    .setContentTitle(title)
                                    .setContentText(body)
                                    .setChannelId(botToken)
                                    .setSmallIcon(defaultIconId)
                                    .setGroup(botToken)
                                    .setGroupSummary(true)
                                    .setContentIntent(contentIntent);

                            // When a picture was downloaded, both notifications expand to show it,
                            // and the large icon is reused as the expanded icon.
                            if (imageBitmap != null) {
                                builder.setStyle(new NotificationCompat.BigPictureStyle()
                                        .bigLargeIcon(resource)
                                        .bigPicture(imageBitmap));
                                summaryBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                                        .bigLargeIcon(resource)
                                        .bigPicture(imageBitmap));
                            }

                            // setSilent above already covers the no-sound case, so the default
                            // sound is requested only when the payload asked for one. On API 26
                            // and later the channel's own sound setting applies instead.
                            if (hasSound) {
                                builder.setDefaults(Notification.DEFAULT_SOUND);
                            }

                            // In multi-bot mode the bot name becomes the title so users can tell
                            // bots apart. In single-bot mode there is no content title, since the
                            // title is already folded into the content text.
                            if (Pridatec.getMulti()) {
                                builder.setContentTitle(bot.getDisplayName());
                            }

                            final Notification notification = builder.build();
                            // Posting again with the same id replaces the earlier notification.
                            // sendNotification derives the id from the message id's hashCode, so a
                            // repeated push for one message updates its notification instead of
                            // adding a new one.
                            NotificationManagerCompat.from(context.getApplicationContext()).notify(notificationId, notification);

                            final Notification summaryNotification = summaryBuilder.build();
                            NotificationManagerCompat.from(context.getApplicationContext())
                                    .notify(summaryNotificationId, summaryNotification);

                            // The analytics call has its own catch so that a logging error is not
                            // reported as a posting error. Both notifications are already posted
                            // by this point.
                            try {
                                FirebaseAnalyticsHelper.getInstance(context).sendEvent("notification_shown", bundle);
                            } catch (Exception ex) {
                                LogUtils.e(context, TAG,
                                        "error occurred while logging a push notification, message: " + ex.getMessage());
                            }
                        } catch (Exception e) {
                            // Any failure while building or posting is only logged. Nothing is
                            // retried, and the summary may be missing if the first notify threw.
                            LogUtils.e(getApplicationContext(), TAG, e.getMessage(), "notification_error");
                        }
                    }

                    // Left empty because the bitmap is used only inside onResourceReady and no
                    // view keeps a reference to it.
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // If the bot image cannot be loaded, the launcher icon is decoded from
                        // resources, so a broken bot image URL still produces a notification,
                        // marked by the notification_show_failed log.
                        super.onLoadFailed(errorDrawable);
                        LogUtils.e(context, TAG, "bot notification image load failed", "notification_show_failed", true);
                        onResourceReady(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher), null);
                    }
                });
    }

    /**
     * Category of the stored message with this id, or an empty string when none is stored. It is
     * passed to the tap intent as an extra.
     */
    private String getCategory(String id) {
        ObjectRepository<Message> messageRepository = Pridatec.getMessageRepository(getApplicationContext());
        Message message = messageRepository.find(ObjectFilters.eq("id", id)).firstOrDefault();
        return message != null ? message.getCategory() : "";
    }

    /**
     * Finds the big-picture URL from the stored message: its own image URL, or, when that is null
     * or empty, the first element's URL. Returns an empty string when no message matches or the
     * lookup throws. It can still return null when the stored URL is null and there are no
     * elements, which the caller checks for.
     */
    private String getImageUrlFromId(Context context, String id) {
        try {
            LogUtils.d(TAG, "getting image from message with id: " + id);
            ObjectRepository<Message> messageRepository = Pridatec.getMessageRepository(getApplicationContext());
            Message message = messageRepository.find(ObjectFilters.eq("id", id)).firstOrDefault();
            if (message != null) {
                String imgUrl = message.getImageUrl();
                if ((imgUrl == null || imgUrl.isEmpty()) && message.getElements() != null && !message.getElements().isEmpty()) {
                    return message.getElements().get(0).getImageUrl();
                }
                return imgUrl;
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "error_notification_image_url_via_id");
        }
        return "";
    }

    /**
     * Reads the URL from the raw message JSON. A top-level image_url wins. Otherwise attachment
     * and then payload are each parsed again from their string values, and image_url is taken from
     * elements[0]. Any missing key or parse error is logged and gives an empty string, which the
     * caller treats as no image.
     */
    private String getImageUrlFromMessageBody(Context context, String body) {
        try {
            LogUtils.d(TAG, "getting image from message with body: " + body);
            JSONObject message = new JSONObject(body);
            if (message.has("image_url")) {
                return message.getString("image_url");
            } else {
                JSONObject attachment = new JSONObject(message.getString("attachment"));
                JSONObject payload = new JSONObject(attachment.getString("payload"));
                return payload.getJSONArray("elements").getJSONObject(0).getString("image_url");
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "error_notification_image_url_via_body");
        }
        return "";
    }


    /**
     * Returns true when it took charge of the message. That happens either when a remote fetch was
     * enqueued, in which case true comes back before any response arrives, or when a stored
     * message was notified while the activity is not initialized. False tells process to try its
     * title-based fallback.
     */
    private boolean handle(String id, String title, String subtitle, String botToken, String messageBody, boolean exists, boolean hasSound) {
        final Context context = getApplicationContext();
        final Intent intent = new Intent("com.pridatec.message.received");
        // Fetches remotely only when the message is not stored locally and doWork has already
        // created botService.
        boolean fetchFromRemote = this.botService != null && !exists;
        if (fetchFromRemote) {
            // The callback runs later, after handle has returned, so its outcome cannot change the
            // value process receives.
            this.botService.getMessage(id).enqueue(new CallbackWithRetry<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> callMessage,
                                       Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                // The response JSON must have a message field holding JSON text
                                // and a clientId; to and bot_token are optional and default to
                                // empty. A missing message or clientId throws and ends in the
                                // outer catch, with no sync.
                                String responseData = response.body().string();
                                LogUtils.d(TAG, "message from remote - received with id: " + id);
                                JSONObject responseObj = new JSONObject(responseData);
                                JSONObject messageObj = new JSONObject(responseObj.getString("message"));
                                String clientId = responseObj.getString("clientId");

                                String to = responseObj.has("to") ? responseObj.getString("to") : "";
                                String messageBotToken = responseObj.has("bot_token") ? responseObj.getString("bot_token") : "";
                                String category = "";
                                // Defaults to the message text from the push payload, and is
                                // replaced when the remote copy carries its own.
                                String messageContent = messageBody;

                                try {
                                    // Follows message.message.data, where data is JSON text whose
                                    // message field is JSON text again; the category is read from
                                    // that inner object's data.category. A parse error here only
                                    // loses the category or the content, and the flow continues
                                    // below.
                                    JSONObject contentObj = messageObj.getJSONObject("message");
                                    if (contentObj.has("data")) {
                                        JSONObject data = new JSONObject(contentObj.getString("data"));
                                        if (data.has("message")) {
                                            messageContent = data.getString("message");
                                        }

                                        if (!StringUtils.isEmpty(messageContent)) {
                                            JSONObject msgObj = new JSONObject(messageContent);
                                            if (msgObj.has("data")) {
                                                JSONObject dataObj = msgObj.getJSONObject("data");
                                                if (dataObj.has("category")) {
                                                    category = dataObj.getString("category");
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtils.e(context, TAG, e.getMessage(), "error_notification_worker_parse");
                                }

                                // The message is forwarded only when id, content and clientId are
                                // all present and clientId equals the configured sender id,
                                // ignoring case. Anything else is counted as notification_ignored.
                                if (!id.isEmpty() && !StringUtils.isEmpty(messageContent) && !clientId.isEmpty() && clientId.equalsIgnoreCase(Pridatec.getSenderId())) {
                                    intent.putExtra("message", messageContent);
                                    intent.putExtra("id", id);
                                    intent.putExtra("bot_token", messageBotToken);
                                    intent.putExtra("unread", true);
                                    intent.putExtra("category", category);
                                    intent.putExtra("source", "notification");
                                    intent.putExtra("userId", to);
                                    // createdAt is the time the device received the message, not a
                                    // server timestamp.
                                    intent.putExtra("createdAt", new Date().getTime());
                                    try {
                                        LogUtils.d(TAG, "sending intent for " + id + ", intent: " + intent.toString() + ", category: " + category);

                                        // When the activity is initialized, in-app listeners
                                        // receive the broadcast. Otherwise MessageHelpers handles
                                        // the intent directly for the recipient id read from to.
                                        if (Pridatec.isActivityInitialized()) {
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                        } else {
                                            MessageHelpers.handleIncomingMessage(intent, context, to);
                                        }

                                        // A notification follows only when the push carried both a
                                        // title and a subtitle. messageContent is passed so that
                                        // the picture URL is read from the body rather than from
                                        // the store. sendNotification itself posts nothing while
                                        // the activity is initialized.
                                        if (title != null && subtitle != null) {
                                            sendNotification(getApplicationContext(), title, subtitle, botToken, id, false, category, hasSound, messageContent);
                                        }
                                    } catch (Exception e) {
                                        LogUtils.e(context,TAG,
                                                "issue with processing a notification intent from remote, exception: " + e.getMessage());
                                    }
                                } else {
                                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("notification_ignored");
                                }
                            } else {
                                LogUtils.e(context, TAG, "error while processing the message");
                                // A successful response with an empty body falls back to a full
                                // sync.
                                performSync(context);
                            }
                        } else {
                            LogUtils.e(context, TAG, response.message(), "error_response_messaging_api_failure", true);
                            // After an HTTP error, a sync is run only when the device is online.
                            if (Pridatec.isOnline()) performSync(context);
                        }
                    } catch (Exception e) {
                        LogUtils.e(context,TAG, e.getMessage(), "exception_message_processing_failure");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call,
                                      @NonNull Throwable t) {
                    LogUtils.e(context, TAG,  t.getMessage(), "error_message_api_failure_notification", true);
                    // A transport failure also falls back to a sync, whether or not the device is
                    // online.
                    performSync(context);
                }
            });
            return true;
        } else if (exists && !Pridatec.isActivityInitialized()) {
            // The message is stored and the activity is not initialized, so the notification is
            // built from local data. The 8-argument overload passes an empty body, which makes the
            // picture URL come from the stored message.
            LogUtils.d(TAG, "processing message as it exists and app is in background");
            String category = getCategory(id);
            sendNotification(getApplicationContext(), title, subtitle, botToken, id, true, category, hasSound);
            return true;
        } else {
            // Reached in two cases: botService is null and the message is not stored, or the
            // message is stored while the activity is initialized. In both cases false lets
            // process try the title fallback.
            LogUtils.w(TAG, "ignoring message, bot service not initialized");
            return false;
        }
    }

    /**
     * Broadcasts a sender action to in-app listeners, using the same action string as messages and
     * marked unread. An empty action sends nothing, and the bot token extra is added only when
     * present. No notification is shown.
     */
    private void handleAction(String action, String botToken) {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.pridatec.message.received");
        if (!StringUtils.isEmpty(action)) {
            intent.putExtra("sender_action", action);
            if (!StringUtils.isEmpty(botToken)) {
                intent.putExtra("bot_token", botToken);
            }
            intent.putExtra("unread", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Runs on the network executor because the URL download blocks. The picture URL comes from the
     * stored message when messageBody is empty, and from the body JSON otherwise.
     */
    private void fetchImageAndShowNotification(String messageBody,
                                               Context context,
                                               String id,
                                               Bundle bundle,
                                               Bot bot,
                                               int notificationId,
                                               int summaryNotificationId,
                                               String title,
                                               String body,
                                               String botToken,
                                               int defaultIconId,
                                               PendingIntent contentIntent,
                                               boolean hasSound) {
        // download image from url and set to bigpicture
        String imgUrl;
        // An empty body comes from the 8-argument sendNotification, which always passes "".
        if (messageBody.isEmpty()) {
            imgUrl = getImageUrlFromId(context, id);
        } else {
            imgUrl = getImageUrlFromMessageBody(context, messageBody);
        }

        Bitmap bitmap = null;
        // If the download or decode fails, bitmap stays null and the notification is still posted
        // without a picture. decodeStream also returns null for data that is not an image.
        if (imgUrl != null && !imgUrl.isEmpty()) {
            try {
                URL url = new URL(imgUrl);
                // FirebasePerfUrlConnection wraps the connection so the download is recorded as a
                // Firebase Performance network trace.
                URLConnection connection = (URLConnection)
                        FirebasePerfUrlConnection.instrument(url.openConnection());
                try (InputStream input = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                }
                // Sent once the stream is read without an exception, even when decoding gave a
                // null bitmap.
                FirebaseAnalyticsHelper.getInstance(context).sendEvent("notification_image_fetched", bundle);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(context, TAG, e.getMessage(), "error_in_network_fetch");
            }
        }

        finishProcessingNotification(context, bot, id, notificationId,
                summaryNotificationId,
                title,
                body,
                botToken,
                defaultIconId,
                contentIntent,
                hasSound,
                bitmap,
                bundle);
    }

    /**
     * Asks for a sync only when a sender id is configured; otherwise it logs and does nothing.
     */
    private void performSync(Context context) {
        final String senderId = Pridatec.getSenderId();
        if (senderId != null && !senderId.isEmpty()) {
            LogUtils.d(TAG, "sending sync intent");
            Pridatec.performSync(context);
        } else {
            LogUtils.d(TAG, "no senderid, invalid sync attempt");
        }
    }

    /**
     * Routes one push, running on the executor thread that doWork hands it to. The return value
     * says whether the push was handled, but it is only logged.
     */
    private boolean process() {
        Data data = getInputData();

        String from = data.getString("from");

        // A null or empty from is accepted. Only a non-empty value that differs from the
        // configured sender id is dropped.
        if (from != null && !from.isEmpty() && !from.equalsIgnoreCase(Pridatec.getFirebaseSenderId())) {
            LogUtils.d(TAG, "not for me, ignoring...");
            return false;
        }

        String url = data.getString("url");
        String botToken = data.getString("token");

        LogUtils.d(TAG, "incoming from firebase - token: " + botToken +
                ", from: " + from + ", data: " + data);

        String action = data.getString("sender_action");
        if (action != null && !action.isEmpty()) {
            // Sender actions stop processing here. They produce no notification and no processed
            // or ignored analytics event.
            handleAction(action, botToken);
            return false;
        }

        boolean processed;

        String title = data.getString("title");
        String body = data.getString("body");

        // Any non-empty sound value turns sound on; the value itself is not used further.
        boolean hasSound = false;
        String sound = data.getString("sound");
        if (sound != null && !sound.isEmpty()) {
            hasSound = true;
        }

        String id = data.getString("id");
        String messageBody = data.getString("message");
        boolean exists = false;
        processed = false;

        // Without an id there is nothing to look up or fetch, so only the title fallback below can
        // apply.
        if (id != null && !id.isEmpty()) {
            LogUtils.d(TAG, "processing for bot token: " + botToken + ", id: " + id);

            exists = this.exists(id);
            LogUtils.d(TAG, "processing message with id: " + id + ", exists: " + exists);

            processed = this.handle(id, title, body, botToken, messageBody, exists, hasSound);
        }

        // This fallback runs when handle declined or there was no id, and posts from the payload
        // title and body. For example, with no id and title "Hi", exists stays false,
        // sendNotification is called with an empty category, and processed becomes true.
        if (!StringUtils.isEmpty(title) && !processed) {
            this.sendNotification(getApplicationContext(), title, body, botToken, id, exists, "", hasSound);
            processed = true;
        } else {
            LogUtils.d(TAG, "ignoring - exists: " + exists + ", processed: " + processed);
        }

        // Summary event for analytics. id may be null when the push had none.
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putBoolean("exists", exists);
        b.putBoolean("processed", processed);
        if (processed) {
            FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent("notification_processed", b);
        } else {
            FirebaseAnalyticsHelper.getInstance(getApplicationContext()).sendEvent("notification_ignored", b);
        }

        return processed;
    }

    /**
     * Overload without a message body. The empty string sends the picture lookup through the
     * stored message for this id.
     */
    private void sendNotification(Context context,
                                  String title,
                                  String subtitle,
                                  String botToken,
                                  String id,
                                  boolean exists,
                                  String category,
                                  boolean hasSound) {
        this.sendNotification(context, title, subtitle, botToken, id, exists, category, hasSound, "");
    }

    /**
     * Creates the Retrofit client and BotService the first time, then queues process on the
     * network executor and returns success at once. WorkManager therefore never sees whether the
     * push was handled and never retries it. Only an exception while building or queueing gives
     * failure.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            if (retrofit == null) {
                Retrofit.Builder builder = new Retrofit.Builder()
                        .client(Pridatec.getOkHttpMinClient())
                        .baseUrl(BuildConfig.API_BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create());

                retrofit = builder.build();
            }

            if (botService == null) {
                botService = retrofit.create(BotService.class);
            }

            // process runs on the shared network executor, not on the worker's own thread, so it
            // may still be running after doWork has returned.
            AppExecutors.getInstance().networkIO().execute(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d(TAG, "processed: " + process());
                }
            });
            return Result.success();
        } catch (Exception e) {
            LogUtils.e(getApplicationContext(), TAG, "error in processing notification - " + e.getMessage(), "notification_process_error");
            return Result.failure();
        }
    }

    /**
     * Checks that the bot is known and allowed, then makes sure its channel exists. When the
     * activity is not initialized, it builds the ids and tap intent and hands off to the picture
     * fetch. When the activity is initialized, it records notification_ignored_visible and runs a
     * sync instead of showing anything.
     */
    private void sendNotification(Context context,
                                  String title,
                                  String subtitle,
                                  String botToken,
                                  String id,
                                  boolean exists,
                                  String category,
                                  boolean hasSound,
                                  String messageBody) {
        ObjectRepository<Bot> botRepository = Pridatec.getBotRepository(getApplicationContext());
        int summaryId = 0;

        if (botRepository == null) {
            LogUtils.e(context, TAG, "error in getting db", "notification_db_load_error");
            return;
        }
        final Bot bot = botRepository.find(ObjectFilters.eq("token", botToken)).firstOrDefault();

        // Unknown tokens are dropped. A known bot with status 0 or below passes only if its token
        // equals the configured API token; for example, status 0 with any other token is dropped.
        if (bot == null) {
            LogUtils.d(TAG, "ignoring message from non authorized bot with token:" + botToken);
            return;
        } else if (bot.getStatus() <= 0 && !bot.getToken().equalsIgnoreCase(Pridatec.getApiToken())) {
            LogUtils.d(TAG, "invalid config, ignoring message from non authorized - single bot with token:" + botToken);
            return;
        }

        // The analytics bundle is shared by the channel, picture-fetch and notification_shown
        // events. id is added only together with a user id.
        Bundle bundle = new Bundle();
        if (Pridatec.getUserId() != null && !Pridatec.getUserId().isEmpty()) {
            bundle.putString("userId", Pridatec.getUserId());
            bundle.putString("id", id);
        }
        if (botToken != null && !botToken.isEmpty()) {
            bundle.putString("token", botToken);
        }

        try {
            boolean channelCreated = createOrUpdateBotNotificationChannel(botToken, bot.getDisplayName(), bundle);
            if (channelCreated) {
                LogUtils.d(TAG, "created / updated notification channels");
            } else {
                LogUtils.d(TAG, "not able to create or existing notification channels");
            }
        } catch (Exception e) {
            LogUtils.e(context, TAG, "error while trying to create a channel, message: " + e.getMessage(), "error_notification_channel_creation");
        }

        if (!Pridatec.isActivityInitialized()) {
            try {
                // One summary id per bot name, so all messages from a bot share a single summary.
                // If getName() throws, for instance on a null name, a random id below 60000 is
                // used instead, and later messages get a different summary id.
                summaryId = bot.getName().hashCode();
            } catch (Exception e) {
                summaryId = new Random().nextInt(60000);
            }

            // the message id identifies the notification; the bot name hash identifies the group summary
            final int notificationId = id != null && !id.isEmpty() ? id.hashCode() : summaryId;

            // Reads the activity class name from the app's manifest meta-data. If the key is
            // missing or names no class, Class.forName throws, and the catch below records
            // notification_exception without posting anything.
            try {
                PackageManager packageManager = context.getApplicationContext().getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

                Bundle bundleData = applicationInfo.metaData;

                String defaultActivity = bundleData.getString("com.pridatec.android.sdk.single.activity.registered");
                final Intent notificationIntent = new Intent(context.getApplicationContext(),
                        Class.forName(defaultActivity));

                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // These extras tell the opened activity which bot and message the tap came from;
                // notification=true marks a notification as the source.
                notificationIntent.putExtra("botToken", botToken);
                notificationIntent.putExtra("category", category);
                notificationIntent.putExtra("id", id);
                notificationIntent.putExtra("notification", true);

                LogUtils.d(TAG, "sending notification with id: " +
                        id + ", token: " + botToken + ", category: " + category);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context.getApplicationContext());
                // TaskStackBuilder adds the activity's declared parent activities under it, so
                // Back leads through the parent stack rather than out of the app.
                stackBuilder.addNextIntentWithParentStack(notificationIntent);

                PendingIntent contentIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE exists only from API 23, which is why older releases get
                    // FLAG_UPDATE_CURRENT alone. The request code is the notification id, so each
                    // notification opens its own message.
                    contentIntent =
                            stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent =
                            stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                int defaultIconId = R.drawable.ic_notification;
                // A positive icon id from the Firebase messaging default_notification_icon
                // meta-data replaces the SDK's own small icon. getInt returns 0 when the key is
                // absent, and the default is kept.
                int metaIconId = bundleData.getInt("com.google.firebase.messaging.default_notification_icon");

                // A copy is needed because summaryId is reassigned above and the lambda may only
                // capture effectively final locals.
                final int summaryNotificationId = summaryId;
                final int iconId = metaIconId > 0 ? metaIconId : defaultIconId;
                // Hands off to the network executor because the picture download blocks. This
                // method returns before the notification is posted.
                AppExecutors.getInstance().networkIO().execute(() -> fetchImageAndShowNotification(
                        messageBody,
                        context,
                        id,
                        bundle, bot, notificationId, summaryNotificationId, title, subtitle,
                        botToken, iconId, contentIntent,
                        hasSound));
            } catch (Exception e) {
                // Failures such as missing meta-data or an unknown activity class are reported
                // with the exception message added to the shared bundle.
                bundle.putString("message", e.getMessage());
                FirebaseAnalyticsHelper.getInstance(context).sendEvent("notification_exception", bundle);
                e.printStackTrace();
            }
        } else {
            // While the activity is initialized no system notification is shown. A sync lets the
            // app pick up the new message itself.
            FirebaseAnalyticsHelper.getInstance(context).sendEvent("notification_ignored_visible", bundle);
             LogUtils.d(TAG, "activity visible, ignoring notification -- performing sync");
             Pridatec.performSync(getApplicationContext());
        }
    }
}
