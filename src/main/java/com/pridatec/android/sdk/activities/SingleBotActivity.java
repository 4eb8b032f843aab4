/*
 * Shows one bot's conversation. onCreate builds a chat list whose adapter draws messages that have
 * elements with a card holder and loads images with Glide, then fills it with the bot's stored
 * messages, oldest first. While the screen is started, two local broadcasts are heard:
 * "send.message" goes to sendSilentMessage, and "message.share" opens a share chooser for the
 * given url. onResume asks the MQTT helper to connect and subscribe for the bot's token. Incoming
 * messages reach onMessageAsyncRequest, which stores them and adds this bot's messages to the
 * list. bot, botToken, botService, parentAdLayout and progressIndicator are inherited from
 * BaseActivity.
 */
package com.pridatec.android.sdk.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.glide.GlideApp;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.holders.NotExpandedAttachmentViewHolder;
import com.pridatec.android.sdk.models.Message;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.objects.filters.ObjectFilters;

/**
 * The chat screen of one bot: its stored messages, with cards for messages that have elements.
 * BaseActivity loads the bot.
 */
public class SingleBotActivity extends BaseActivity {

    /**
     * Content type id under which the card holder is registered in onCreate.
     */
    private static final byte CONTENT_TYPE_ELEMENTS = 1;

    /**
     * Set in onCreate; onMessageAsyncRequest hands it to MessageHelpers, which adds each new
     * message of this bot at the start.
     */
    public MessagesListAdapter<Message> messagesAdapter;

    /**
     * Registered in onStart and removed in onStop, so a "send.message" broadcast reaches this
     * screen only while it is started; the intent is passed on whole to sendSilentMessage.
     */
    private final BroadcastReceiver mSendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendSilentMessage(SingleBotActivity.this, intent);
        }
    };

    /**
     * Wraps the broadcast's "url" extra in a plain-text ACTION_SEND intent and lets the user pick
     * the app that shares it.
     */
    private final BroadcastReceiver mShareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("url"));
            startActivity(Intent.createChooser(share, null));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which fill the inherited ad
        // layout and progress indicator fields.
        setContentView(R.layout.single_bot_activity);
        parentAdLayout = findViewById(R.id.parent_ad_layout);
        progressIndicator = findViewById(R.id.linear_progress_indicator);

        // bot may be null; the title then keeps its default.
        if (bot != null) {
            setTitle(bot.getDisplayName());
        }

        // A message goes to the card holder only when its elements list is non-null and non-empty;
        // text and image messages keep the library's default holders.
        MessageHolders holders = new MessageHolders().registerContentType(CONTENT_TYPE_ELEMENTS,
                NotExpandedAttachmentViewHolder.class, R.layout.item_custom_not_expanded_attachment,
                (MessageHolders.ContentChecker<Message>) (message, type) ->
                        message.getElements() != null && !message.getElements().isEmpty());
        // The sender id lets the adapter tell outgoing messages from incoming ones. Images load as
        // bitmaps into a CustomTarget tied to this activity, and onLoadCleared leaves the view as
        // it is.
        messagesAdapter = new MessagesListAdapter<>(Pridatec.getSenderId(), holders,
                (imageView, url, payload) -> GlideApp.with(this).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        imageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                }));
        MessagesList messagesList = findViewById(R.id.messagesList);
        messagesList.setAdapter(messagesAdapter);

        // Without a token there is nothing to query, so the list stays empty. Messages are
        // filtered on botToken and sorted by created ascending; the true flag reverses that list
        // before adding, since the adapter keeps the newest message first.
        if (!StringUtils.isEmpty(botToken)) {
            messagesAdapter.addToEnd(Pridatec.getMessageRepository(this)
                    .find(ObjectFilters.eq("botToken", botToken), FindOptions.sort("created", SortOrder.Ascending))
                    .toList(), true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers are registered here and unregistered in onStop, so each start and stop
        // pair adds and removes them once.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSendReceiver, new IntentFilter("send.message"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mShareReceiver, new IntentFilter("message.share"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on create, so the call is repeated each time the screen
        // comes back.
        if (!StringUtils.isEmpty(botToken)) {
            Pridatec.getMqttHelper(this).connectAndSubscribe(botToken);
        }
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, the reverse of registering after super.onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSendReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mShareReceiver);
        super.onStop();
    }

    /**
     * Every incoming message is stored; those of this bot also join the list.
     */
    @Override
    public void onMessageAsyncRequest(Context context, Intent intent) {
        // The token match ignores case. When this screen has no token, or the message belongs to
        // another bot, null is passed as the adapter, so the message is stored but the list is
        // left untouched.
        super.onMessageAsyncRequest(context, intent);
        boolean forThisBot = botToken != null && botToken.equalsIgnoreCase(intent.getStringExtra("bot_token"));
        MessageHelpers.handleIncomingRemoteMessage(botService, intent, forThisBot ? messagesAdapter : null,
                this, Pridatec.getUserId());
    }
}
