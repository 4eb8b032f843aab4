/*
 * Turns incoming message intents into stored Message objects and refreshes the list that shows
 * them. handleIncomingRemoteMessage runs on the network executor. When the intent lacks a body but
 * has an id, it fetches the conversation and puts the content found by contentOf back into the
 * intent as "message", then calls handleIncomingMessage. That method checks the id and body, skips
 * ids already in the repository, and builds the Message. parseContent, with toElement, reads the
 * text, image, category and cards from the JSON body before the message is inserted. The new
 * message is then posted to the main thread for the adapter.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import executors.AppExecutors;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Turns a "com.pridatec.message.received" intent into a stored Message.
 */
public class MessageHelpers {

    private static final String TAG = "MessageHelpers";

    /**
     * Stores the message off the main thread, fetching its body through the bot service when the
     * intent carries none, then refreshes the adapter that shows it: a chat list gets the message,
     * any other adapter is redrawn.
     */
    @SuppressWarnings("unchecked")
    public static void handleIncomingRemoteMessage(BotService botService, Intent intent, BaseAdapter adapter,
                                                   Context context, String userId) {
        // Blocking network and database work runs on the network executor, so callers can call
        // this from the main thread; any exception in it is only logged.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // Fetched only when the intent has an id but no body and a service is given. A
                // failed or empty response leaves the intent without a body, so
                // handleIncomingMessage then ignores it.
                if (!intent.hasExtra("message") && intent.hasExtra("id") && botService != null) {
                    Response<ResponseBody> response = botService.getMessage(intent.getStringExtra("id")).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        // The intent is changed in place, so the body stored later is the content
                        // unwrapped by contentOf, not the whole conversation JSON; an empty result
                        // counts as no body.
                        intent.putExtra("message", contentOf(response.body().string()));
                    }
                }
                Message message = handleIncomingMessage(intent, context, userId);
                if (message != null && adapter != null) {
                    // Adapters must be touched on the main thread, hence the post; a null message
                    // (ignored or duplicate) changes nothing.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A chat list gets the message at its start, which is its newest end, and
                        // the true flag scrolls to it.
                        if (adapter instanceof MessagesListAdapter) {
                            ((MessagesListAdapter<Message>) adapter).addToStart(message, true);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            } catch (Exception e) {
                // JSON, network and database errors all end here, so nothing is stored and the
                // adapter is not touched.
                LogUtils.e(context, TAG, e.getMessage(), "error_handling_incoming_message");
            }
        });
    }

    /**
     * Stores the intent's message unless it has no id or body, or is stored already. A user id
     * given with the message is kept when none is known yet. Returns the stored message, else null.
     */
    public static Message handleIncomingMessage(Intent intent, Context context, String userId) {
        String id = intent.getStringExtra("id");
        String content = intent.getStringExtra("message");
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(content)) {
            LogUtils.d(TAG, "ignoring message without id or body: " + id);
            return null;
        }
        ObjectRepository<Message> repository = Pridatec.getMessageRepository(context);
        // The id lookup means a message that arrives twice is stored once.
        if (repository.find(ObjectFilters.eq("id", id)).firstOrDefault() != null) {
            LogUtils.d(TAG, "message already stored: " + id);
            return null;
        }
        if (StringUtils.isEmpty(Pridatec.getUserId()) && !StringUtils.isEmpty(userId)) {
            Pridatec.setUserId(userId);
        }

        String botToken = intent.getStringExtra("bot_token");
        Message message = new Message();
        message.setId(id);
        message.setBotToken(botToken);
        // The author id is the bot token; the chat adapter compares author ids with the sender id
        // to place a message.
        message.setAuthor(new Author(botToken, null, null));
        // Stored as sent (1). The raw body is kept as the payload before parseContent fills in the
        // text from it.
        message.setStatus(1);
        message.setPayload(content);
        message.setCategory(intent.getStringExtra("category"));
        // When createdAt is absent, the time of receipt is used, so the created order then follows
        // arrival.
        message.setCreated(intent.getLongExtra("createdAt", System.currentTimeMillis()));
        parseContent(message, content);

        repository.insert(message);
        return message;
    }

    /**
     * The body of a conversation as the API returns it: its "message" is a JSON string whose
     * message.data is another JSON string holding the content under "message".
     */
    public static String contentOf(String conversation) throws JSONException {
        // Example: if the outer "message" holds the string S, S parses to an object whose
        // "message" has a "data" string D, and D parses to {"message":"hi"}, the result is "hi".
        // Missing outer keys throw JSONException; a missing data or data.message gives "".
        JSONObject chatMessage = new JSONObject(new JSONObject(conversation).getString("message"));
        JSONObject message = chatMessage.getJSONObject("message");
        if (message.has("data")) {
            JSONObject data = new JSONObject(message.getString("data"));
            if (data.has("message")) {
                return data.getString("message");
            }
        }
        return "";
    }

    /**
     * Content is either plain text or JSON with text, image_url, data.category and cards under
     * attachment.payload.elements.
     */
    private static void parseContent(Message message, String content) {
        try {
            JSONObject json = new JSONObject(content);
            // A JSON body without text gets ""; the image url stays null when it is absent.
            message.setText(json.optString("text", ""));
            message.setImageUrl(json.optString("image_url", null));
            JSONObject data = json.optJSONObject("data");
            // A category inside data overrides the one set earlier from the intent's "category"
            // extra.
            if (data != null && data.has("category")) {
                message.setCategory(data.getString("category"));
            }
            if (json.has("attachment")) {
                // The attachment and its payload are both JSON strings, so each is parsed again. A
                // missing payload or elements throws and sends the whole body to the plain-text
                // branch.
                JSONObject payload = new JSONObject(new JSONObject(json.getString("attachment")).getString("payload"));
                JSONArray jElements = payload.getJSONArray("elements");
                List<Element> elements = new ArrayList<>();
                for (int i = 0; i < jElements.length(); i++) {
                    elements.add(toElement(jElements.getJSONObject(i)));
                }
                message.setElements(elements);
            }
        } catch (JSONException e) {
            // Any parse failure, including a plain-text body, makes the whole body the text.
            // Fields set before the failure, such as the image url or category, stay as set.
            message.setText(content);
        }
    }

    /**
     * Missing title, subtitle and image url become "", and a missing action url stays null. A
     * missing buttons array gives an empty list, and a button entry that is not an object throws.
     */
    private static Element toElement(JSONObject jElement) throws JSONException {
        Element element = new Element();
        element.setTitle(jElement.optString("title", ""));
        element.setSubtitle(jElement.optString("subtitle", ""));
        element.setImageUrl(jElement.optString("image_url", ""));
        element.setActionUrl(jElement.optString("action_url", null));
        List<Button> buttons = new ArrayList<>();
        JSONArray jButtons = jElement.optJSONArray("buttons");
        // The null check in the loop condition lets a missing buttons array skip the loop.
        for (int i = 0; jButtons != null && i < jButtons.length(); i++) {
            JSONObject jButton = jButtons.getJSONObject(i);
            Button button = new Button();
            button.setType(jButton.optString("type", ""));
            button.setTitle(jButton.optString("title", ""));
            button.setPayload(jButton.optString("payload", ""));
            button.setUrl(jButton.optString("url", ""));
            buttons.add(button);
        }
        element.setButtons(buttons);
        return element;
    }
}
