package com.pridatec.android.sdk.services;

import android.content.Context;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Message;

import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Sends one outgoing message: stores it as pending (status 0), publishes it on the bot's MQTT
 * topic, then marks it sent (1) or failed (-1). Runs on the caller's thread.
 */
public class PridatecSendService {

    private static final String TAG = "PridatecSendService";

    private final String messageId;

    public PridatecSendService(String messageId) {
        this.messageId = messageId;
    }

    /**
     * params: payload, whether to keep the message in the local store, bot token, action type and
     * the text the user sees. Returns true when the message was published.
     */
    public boolean execute(String[] params, Context context) {
        String payload = params[0];
        boolean store = Boolean.parseBoolean(params[1]);
        String botToken = params[2];
        String actionType = params[3];
        String text = params[4];

        ObjectRepository<Message> repository = Pridatec.getMessageRepository(context);
        Message message = repository.find(ObjectFilters.eq("id", messageId)).firstOrDefault();
        if (message == null) {
            message = new Message();
            message.setId(messageId);
            message.setText(text);
            message.setPayload(payload);
            message.setBotToken(botToken);
            message.setAuthor(new Author(Pridatec.getSenderId(), null, null));
            message.setCreated(System.currentTimeMillis());
            if (store) {
                repository.insert(message);
            }
        }

        Pridatec.setSending(true);
        Pridatec.setLastSentDate(new DateTime());
        boolean sent = false;
        try {
            JSONObject json = new JSONObject();
            json.put("id", messageId);
            json.put("text", text);
            json.put("payload", payload);
            json.put("action_type", actionType);
            json.put("bot_token", botToken);
            json.put("clientId", Pridatec.getSenderId());
            json.put("to", Pridatec.getUserId());
            sent = Pridatec.getMqttHelper(context).sendMessage(botToken, json.toString(), botToken);
        } catch (Exception e) {
            LogUtils.e(context, TAG, e.getMessage(), "error_sending_message");
        } finally {
            Pridatec.setSending(false);
        }

        message.setStatus(sent ? 1 : -1);
        if (store) {
            repository.update(ObjectFilters.eq("id", messageId), message);
        }
        LogUtils.d(TAG, "message " + messageId + " sent: " + sent);
        return sent;
    }
}
