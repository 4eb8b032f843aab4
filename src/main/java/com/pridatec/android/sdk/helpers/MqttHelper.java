/*
 * Keeps one MQTT connection open to a websocket host and subscribes to one topic per bot,
 * "bots/<botToken>/<senderId>". Incoming MQTT bodies carry only a message id, so the full message
 * is fetched over HTTP and then sent as a local broadcast. connectAndSubscribe creates the client,
 * installs the callback once and connects only while the app is in the foreground. connectComplete
 * then runs a sync and resubscribes, and messageArrived hands each body to handle. The subscribed
 * topics, the remembered bot tokens and the isConnecting and initialized flags are shared between
 * those callbacks. setCallback and unsubscribeBot use the client directly, so connectAndSubscribe
 * must have created it first.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.callbacks.CallbackWithRetry;
import com.pridatec.android.sdk.models.Message;
import com.pridatec.android.sdk.network.BotService;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MqttHelper {

    private final static String TAG = "MqttHelper";

    /**
     * Held weakly and taken from getApplicationContext, so no Activity is kept alive; each use
     * reads it again through get().
     */
    private final WeakReference<Context> context;

    private MqttAndroidClient mqttAndroidClient;

    /**
     * Topics the broker has acknowledged, added only in a subscribe onSuccess. connectionLost
     * clears this list because clean sessions make the broker forget subscriptions when a
     * connection ends.
     */
    private List<String> subscribed = new ArrayList<>();

    /**
     * Bot tokens that were subscribed and not yet unsubscribed. Unlike subscribed, it survives
     * connectionLost, and resubscribe replays it after each connect.
     */
    private List<String> bots = new ArrayList<>();

    /**
     * True only while a connect request is in flight, so that overlapping connectAndSubscribe
     * calls do not start a second connect.
     */
    private boolean isConnecting = false;

    /**
     * Marks that the callback is installed on the client. connectionLost resets it, so the next
     * connectAndSubscribe installs the callback again.
     */
    public boolean initialized = false;

    /**
     * Cached on its first use in sendPendingMessages; that method runs its query only in the call
     * that fills this field.
     */
    private ObjectRepository<Message> messageRepository;

    private Retrofit retrofit;

    private BotService botService;

    private static final long DELAY_IN_MS = 1000;

    /**
     * Builds the HTTP client with the SDK's shared OkHttp instance and a Gson converter against
     * the configured API base URL. handle uses the resulting BotService to fetch full message
     * bodies. No MQTT work happens here.
     */
    public MqttHelper(Context context) {
        this.context = new WeakReference<>(context.getApplicationContext());
        if(retrofit == null){
            retrofit = new Retrofit.Builder()
                    .client(Pridatec.getOkHttpClient())
                    .baseUrl(BuildConfig.API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        if(botService == null)
            botService = retrofit.create(BotService.class);
    }

    /**
     * Connects without subscribing: with an empty token, both the post-connect branch and the
     * already-connected branch skip the subscribe.
     */
    public void connectAndSubscribe(){
        connectAndSubscribe("");
    }

    /**
     * Subscribes at QoS 0 only when a sender id exists and the client is connected. subscribed
     * changes only when the broker acknowledges, so two calls made before the first
     * acknowledgement both send a subscribe request.
     */
    private void _subscribeBot(Context context, String botToken) {
        try {

            if(StringUtils.isEmpty(Pridatec.getSenderId()) || !isConnected()){
                LogUtils.d(TAG, "invalid subscription request for "+ botToken);
                LogUtils.w(TAG, "invalid subscription condition, skipping");
                return;
            }

            // Example: token "abc" and sender "u1" give "bots/abc/u1". sendMessage and
            // unsubscribeBot build the same string, so all three must keep the same format.
            final String topic = "bots/" + botToken+"/"+Pridatec.getSenderId();

            if(!subscribed.contains(topic)){
                LogUtils.d(TAG,"subscribing to bot: " + botToken);

                mqttAndroidClient.subscribe(topic, 0, Pridatec.getSenderId(), new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        LogUtils.d(TAG, "User Subscribed to " + topic);
                        // Recorded only after the broker acknowledges, so a failed subscription
                        // can be tried again later.
                        subscribed.add(topic);
                        // The token is added, and the analytics event sent, only the first time.
                        // Resubscribes after a reconnect find the token already in bots and fire
                        // nothing.
                        if(bots != null && !bots.contains(botToken)){
                            bots.add(botToken);
                            Bundle bundle = new Bundle();
                            bundle.putString("token", botToken);
                            bundle.putString("topic", topic);
                            FirebaseAnalyticsHelper.getInstance(context).sendEvent("mq_subscribed", bundle);
                        }
                        // Messages of this bot still pending or failed are sent again.
                        sendPendingMessages(botToken);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LogUtils.w(TAG,"User Subscription failed - " + botToken);
                    }
                });
            }else {
                LogUtils.d(TAG,"already subscribed to " + topic);
            }

        }catch (MqttException ex){
            LogUtils.e(context, TAG, ex.getMessage());
        }
    }

    /**
     * Expects a body shaped as {"message":{"data":{"id":...}}}, and only the id is read from it. A
     * message whose id is already stored is dropped with an analytics event. Otherwise the full
     * message is fetched asynchronously and broadcast. On each failure after the fetch starts, a
     * sync is run so the sync fills the gap.
     */
    private void handle(final String messageBody){

        // Created here but filled and sent only inside the async response callback below.
        Intent intent = new Intent("com.pridatec.message.received");

        if(botService == null || context == null){
            LogUtils.d(TAG, "ignoring message, bot service not initialized");
            logToFirebase("user_message_ignored_not_init");
            return;
        }

        try{
            JSONObject jsonObject = new JSONObject(messageBody);
            if(jsonObject.has("message")){
                JSONObject messageObj = jsonObject.getJSONObject("message");
                if(messageObj.has("data")){
                    JSONObject dataObj = messageObj.getJSONObject("data");

                    if(dataObj.has("id")){

                        final String id = dataObj.getString("id");

                        // Looking up the stored id stops duplicates: a message that arrives both
                        // by sync and by MQTT is broadcast only once.
                        Message message = Pridatec.getMessageRepository(context.get())
                                .find(ObjectFilters.eq("id", id))
                                .firstOrDefault();

                        if(message == null){
                            LogUtils.d(TAG, "processing new message with id: "+ id);
                            botService.getMessage(id).enqueue(new CallbackWithRetry<ResponseBody>(){

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable err) {
                                    LogUtils.e(MqttHelper.this.context.get(), TAG, "error occurred while calling the conv api, err:"+err.getMessage(), "performed_sync_on_api_failure");
                                    logToFirebase("performed_sync_on_api_failure");
                                    Pridatec.performSync(MqttHelper.this.context.get());
                                }

                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    try {

                                        // A non-success status leads to a sync, not a retry of
                                        // this message.
                                        if(response.isSuccessful()){
                                            if(response.body() != null) {
                                                String bodyStr = response.body().string();
                                                LogUtils.d(TAG, "message from mq received: "+bodyStr);

                                                // The response holds "message" as a JSON string that
                                                // must be parsed again, a required "clientId", and
                                                // optional "to" and "bot_token" fields that default
                                                // to empty.
                                                JSONObject responseJson = new JSONObject(bodyStr);

                                                JSONObject chatMessage = new JSONObject(responseJson.getString("message"));

                                                String clientId = responseJson.getString("clientId");

                                                String userId = "";
                                                if(responseJson.has("to")){
                                                    userId = responseJson.getString("to");
                                                }

                                                String botToken = "";
                                                if(responseJson.has("bot_token"))
                                                    botToken = responseJson.getString("bot_token");


                                                // If the nested data has no "message" field, the raw
                                                // MQTT body is what gets broadcast.
                                                String payload = messageBody;

                                                JSONObject contentObj = chatMessage.getJSONObject("message");

                                                if(contentObj.has("data")){

                                                    // "data" is itself a JSON string, so it is parsed a
                                                    // third time to reach the text.
                                                    String data = contentObj.getString("data");
                                                    JSONObject msgJSON = new JSONObject(data);

                                                    if(msgJSON.has("message")){
                                                        payload = msgJSON.getString("message");
                                                    }

                                                }

                                                // The clientId must equal the sender id, ignoring
                                                // case, so "U1" against "u1" passes. A message for
                                                // any other client is logged as invalid and not
                                                // broadcast.
                                                if(	!id.isEmpty() &&
                                                        !payload.isEmpty() &&
                                                        !clientId.isEmpty() &&
                                                        clientId.equalsIgnoreCase(Pridatec.getSenderId())
                                                ){
                                                    LogUtils.d(TAG, "processed messaged with id: "+id);

                                                    intent.putExtra("message", payload);
                                                    intent.putExtra("id", id);
                                                    // The receipt time on the device, not a time taken
                                                    // from the server response.
                                                    intent.putExtra("createdAt", new Date().getTime());
                                                    intent.putExtra("bot_token", botToken);
                                                    intent.putExtra("unread", true);
                                                    intent.putExtra("source", "mq");
                                                    intent.putExtra("userId", userId);

                                                    // log to firebase
                                                    logToFirebase("user_received_message_mq", botToken, id);

                                                    // Sent through LocalBroadcastManager, so only
                                                    // receivers inside this app process get the message.
                                                    LocalBroadcastManager.getInstance(MqttHelper.this.context.get()).sendBroadcast(intent);
                                                }else {
                                                    logToFirebase("invalid_message_mq", botToken, id);
                                                }

                                            }else {

                                                // A successful status with no body is also handled
                                                // by forcing a sync.
                                                LogUtils.w(TAG, "error while processing the message, trying to sync, body is empty, statusCode: "+response.code());

                                                //force sync
                                                Pridatec.performSync(MqttHelper.this.context.get());
                                                LogUtils.e(MqttHelper.this.context.get(), TAG, "error while processing mq, statusCode: "+response.code(), "performed_sync_on_api_failure_mq");
                                            }
                                        }else {
                                            LogUtils.e(MqttHelper.this.context.get(), TAG, "a known latency error while processing the message, instructed to sync - statusCode: "+response.code(), "error_messaging_api_failure_mq");
                                            Pridatec.performSync(MqttHelper.this.context.get());
                                            logToFirebase("performed_sync_on_db_latency");
                                        }

                                    } catch (Exception e) {
                                        // Catches JSON parse errors and errors while reading the
                                        // body, and falls back to a sync.
                                        LogUtils.w(TAG, "error while processing the message, trying to sync - message: "+e.getMessage());
                                        Pridatec.performSync(MqttHelper.this.context.get());
                                        logToFirebase("performed_sync_on_exception");
                                    }
                                }
                            });

                        }else {
                            // Duplicate path: the id is already stored, so only an analytics event
                            // is sent.
                            Bundle bundle = new Bundle();
                            bundle.putString("id", id);
                            FirebaseAnalyticsHelper.getInstance(context.get()).sendEvent("user_received_message_ignored_mq", bundle);
                        }

                    }else {
                        logToFirebase("ignored_invalid_no_message_id");
                    }

                }else {
                    LogUtils.d(TAG, "ignoring message with empty data payload");
                }
            }else {
                LogUtils.d(TAG, "ignoring empty message");
            }
        }catch (Exception ex){
            // Reached when the MQTT body is not valid JSON or the nested objects have the wrong
            // types.
            LogUtils.e(context.get(), TAG, ex.getMessage());
            logToFirebase("user_message_ignored_exception");
        }

    }

    /**
     * Runs from connectComplete. connectionLost has emptied subscribed, so every remembered bot
     * passes the already-subscribed check and is subscribed again.
     */
    private void resubscribe(){
        if(bots != null && !bots.isEmpty()){
            for (String bot: bots) {
                subscribeBot(context.get(), bot);
            }
        }
    }

    /**
     * Finds stored messages for this bot whose status is 0 or -1 and asks the app, through a
     * "send.message" broadcast, to send each one again. This method does not send anything itself.
     * It skips messages with empty text and messages whose author id is not the current sender id.
     */
    private void sendPendingMessages(final String botToken){

        // Skipped during a send already in progress, and when no SDK user exists yet.
        if(!Pridatec.isInitialized() || Pridatec.getUserId() == null || Pridatec.getUserId().isEmpty() || Pridatec.isSending()){
            LogUtils.d(TAG, "ignoring any pending messages - not initialized or new user or send in progress");
            return;
        }

        // The query runs only in the call that first sets messageRepository. Any later call
        // reaches the final else and only logs.
        if(messageRepository == null){

            if(context != null){

                messageRepository = Pridatec.getMessageRepository(context.get());

                List<Message> messages = messageRepository.find(ObjectFilters.and(
                        ObjectFilters.eq("botToken", botToken),
                        ObjectFilters.or(ObjectFilters.eq("status", 0),
                                ObjectFilters.eq("status", -1)))
                ).toList();

                if(messages != null && !messages.isEmpty()){

                    for (Message message: messages) {

                        if(message.getText() == null || message.getText().isEmpty()){
                            LogUtils.d(TAG,"ignoring message with id: "+message.getId());
                            continue;
                        }

                        // A message is sent again only if a sender id exists and the message's
                        // author id equals it, ignoring case.
                        boolean valid = Pridatec.getSenderId() != null && !Pridatec.getSenderId().isEmpty() && context != null;

                        if(valid)
                            valid = (message.getAuthor() != null
                                    && message.getAuthor().getId() != null
                                    && message.getAuthor().getId().equalsIgnoreCase(Pridatec.getSenderId()));

                        if(valid){
                            LogUtils.d(TAG,"trying to re-send a message with id: "+message.getId() + ", for bot: "+botToken +", text: " + message.getText());
                            Intent intent = new Intent("send.message");
                            intent.putExtra("text", message.getText());

                            // When a message has no stored payload, its text is sent as the
                            // payload.
                            String payload = message.getPayload();
                            if(payload == null || payload.isEmpty())
                                payload = message.getText();

                            intent.putExtra("payload", payload);
                            intent.putExtra("id", message.getId());

                            LocalBroadcastManager.getInstance(context.get()).sendBroadcast(intent);
                        }else {
                            LogUtils.d(TAG,"ignoring received message with id: "+message.getId());
                        }
                    }

                }else {
                    LogUtils.d(TAG,"no pending messages to send");
                }
            }else {
                LogUtils.d(TAG,"invalid attempt to call");
            }
        }else {
            LogUtils.d(TAG,"invalid attempt to call");
        }
    }

    /**
     * Disconnects and then closes the client. Neither the client field nor the flags are reset
     * here. A request made while not connected is only logged.
     */
    public void disconnect(final Context c){
        // Acts only when connected. Otherwise the request is logged and ignored.
        if(mqttAndroidClient != null && mqttAndroidClient.isConnected()){
            try {

                LogUtils.d(TAG, "disconnecting from mq for "+c);

                mqttAndroidClient.disconnect();

                mqttAndroidClient.close();

                FirebaseAnalyticsHelper.getInstance(c).sendEvent("mq_disconnected");

            }catch (Exception e){
                LogUtils.e(c, TAG, e.getMessage(), "error_disconnect_mq");
            }
        }else{
            LogUtils.d(TAG, "ignoring invalid disconnect mq request from "+c);
        }
    }

    /**
     * Returns false when no client exists yet, and also when the client throws while reporting its
     * state.
     */
    public boolean isConnected(){
        if(mqttAndroidClient != null){
            try {
                return mqttAndroidClient.isConnected();
            }catch (Exception e){
                Log.e(TAG, e.getMessage());
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * The message id is stored under the "id" key. Failures while logging are caught so
     * analytics never breaks message handling.
     */
    public void logToFirebase(final String eventName, final String botToken, final String messageId){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("userId", Pridatec.getUserId());
            bundle.putString("token", botToken);
            bundle.putString("id", messageId);

            FirebaseAnalyticsHelper.getInstance(context.get()).sendEvent(eventName, bundle);
        }catch (Exception e){
            LogUtils.e(context.get(), TAG, "error occurred while logging mq received event, message: "+e.getMessage(), "error_mq_sending");
        }
    }

    /**
     * Publishes the JSON, UTF-8 encoded, at QoS 1 to the same per-bot topic used for subscribing.
     * The return is true when publish hands back a delivery token. Any exception, including a
     * missing client, is printed and gives false. The token parameter is not read.
     */
    public boolean sendMessage(final String token, final String messageJSON, final String botToken){

        String baseTopic = "bots/" + botToken+"/"+Pridatec.getSenderId();

        try {
            MqttMessage message = new MqttMessage(messageJSON.getBytes(StandardCharsets.UTF_8));
            message.setQos(1);

            if(mqttAndroidClient.publish(baseTopic, message) != null){
                return true;
            }else {
                return false;
            }
        }catch (Exception e){
            System.err.println("error sending to base topic");
        }

        return false;
    }

    /**
     * Makes sure a client exists and has its callback, then either starts a connect or, if already
     * connected, subscribes the given bot. A null or empty websocket host skips creating the
     * client, but an existing client is still connected.
     */
    public void connectAndSubscribe(String botToken){

        try{

            final Context appContext = context.get();

            //Create a mqtt client
            String wsHost = Pridatec.getWssServer();

            if(wsHost != null && !wsHost.isEmpty()) {
                if (!wsHost.contains(":443"))
                    wsHost = wsHost + ":8443";

                // The sender id is also the MQTT client id. Under MQTT, a second connection with
                // the same client id makes the broker drop the first one.
                final String clientId = Pridatec.getSenderId();
                if(clientId != null && !clientId.isEmpty()) {
                    // Created once per instance. A later change to the host or the sender id does
                    // not rebuild the client.
                    if (mqttAndroidClient == null) {
                        mqttAndroidClient = new MqttAndroidClient(appContext, wsHost, clientId);
                    }

                    if(!initialized){

                        LogUtils.d(TAG, "initializing mq client for "+wsHost +", clientId: "+clientId);

                        LogUtils.d(TAG, "setting callback for mq client");

                        // Installed once per initialized cycle. Calling setCallback afterwards
                        // replaces it, and this handler is then gone.
                        mqttAndroidClient.setCallback(new MqttCallbackExtended() {

                            @Override
                            public void connectComplete(boolean reconnect, String serverURI) {

                                LogUtils.d(TAG, "connected to " + serverURI);

                                // notify app
                                if(!Pridatec.isConnected())
                                    Pridatec.setConnected(true);

                                LogUtils.d(TAG, "performing a sanity sync post mq connect");
                                // connectComplete also clears isConnecting. The sync catches
                                // messages missed while offline, and resubscribe restores the
                                // topics that the clean session dropped.
                                isConnecting = false;
                                Pridatec.performSync(appContext);

                                resubscribe();

                            }

                            @Override
                            public void connectionLost(Throwable cause) {
                                // Automatic reconnect is off, so nothing reconnects until
                                // connectAndSubscribe is called again. The bots list is kept so
                                // those topics can be restored.
                                LogUtils.d(TAG, "disconnected from mq");
                                isConnecting = false;
                                initialized = false;
                                subscribed.clear();
                            }

                            @Override
                            public void messageArrived(String topic, MqttMessage message) {
                                LogUtils.d(TAG, message.toString());
                                // The topic is not used; which bot sent the message is read later
                                // from the fetched response.
                                handle(message.toString());
                            }

                            @Override
                            public void deliveryComplete(IMqttDeliveryToken token) {

                                // Called for QoS 1 publishes once the broker acknowledges them.
                                LogUtils.d(TAG, "delivered with id: " + token.getMessageId());
                            }

                        });

                        // Set only after setCallback succeeds. If setCallback throws, the outer
                        // catch leaves the flag false and the next call tries again.
                        initialized = true;
                    }else {
                        LogUtils.d(TAG, "skipping callback - already initialized");
                    }


                }else {
                    LogUtils.w(TAG, "skipping mq init client, already initialized or invalid clientId: "+clientId);
                }
            }

            if(mqttAndroidClient != null){
                // isConnecting blocks overlapping connect attempts. Every outcome (onSuccess,
                // onFailure, connectComplete, connectionLost, a throwing connect) clears it so a
                // later call can retry.
                if (!isConnected() && !isConnecting) {
                    MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
                    // With a clean session and automatic reconnect off, each connect starts with
                    // no subscriptions, and only this method reconnects.
                    mqttConnectOptions.setCleanSession(true);
                    mqttConnectOptions.setAutomaticReconnect(false);

                    try {
                        final String senderId = Pridatec.getSenderId();

                        // Connects only while the app is in the foreground. In the background the
                        // request is logged and dropped.
                        boolean isInForeground = Pridatec.isAppInForeground(appContext);

                        if(isInForeground && mqttAndroidClient != null && !senderId.isEmpty()){

                            // Set before the async connect so that a call arriving in the meantime
                            // does not start another one. A null senderId makes isEmpty throw, and
                            // the catch below clears the flag.
                            isConnecting = true;

                            LogUtils.d(TAG, "initiating a connect to mq client for sender: " + senderId);

                            mqttAndroidClient.connect(mqttConnectOptions, senderId, new IMqttActionListener() {

                                @Override
                                public void onSuccess(IMqttToken asyncActionToken) {

                                    try {
                                        LogUtils.d(TAG, "connected to mq");

                                        isConnecting = false;

                                        if(asyncActionToken.getClient() != null){
                                            // Holds up to 100 publishes in memory while offline
                                            // and does not persist them. With deleteOldest off,
                                            // Paho refuses new publishes once the buffer is full
                                            // instead of dropping older ones.
                                            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                                            disconnectedBufferOptions.setBufferEnabled(true);
                                            disconnectedBufferOptions.setBufferSize(100);
                                            disconnectedBufferOptions.setPersistBuffer(false);
                                            disconnectedBufferOptions.setDeleteOldestMessages(false);
                                            asyncActionToken.getClient().setBufferOpts(disconnectedBufferOptions);
                                        }

                                        FirebaseAnalyticsHelper.getInstance(appContext).sendEvent("mq_connected");

                                        // Only the token passed to this call is subscribed here.
                                        // Other remembered bots are restored by resubscribe in
                                        // connectComplete.
                                        if(!StringUtils.isEmpty(botToken))
                                            subscribeBot(appContext, botToken);
                                        else
                                            LogUtils.d(TAG, "ignoring subscribe request for empty token");

                                    }catch (Exception ex){
                                        LogUtils.e(appContext, TAG, ex.getMessage(), "error_in_mq_post_connect");
                                    }
                                }

                                @Override
                                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    isConnecting = false;
                                    LogUtils.w(TAG,"Failed to connect to host: "+Pridatec.getWssServer()+", error: " + exception.toString() + ", connected: "+isConnected());
                                }
                            });

                        }else {
                            LogUtils.d(TAG, "skipping mq connect, activity initialized: "+Pridatec.isActivityInitialized()
                                    + ", empty_id: "+senderId.isEmpty()
                                    + ", connected: "+ isConnected()
                                    + ", isInForeground: "+isInForeground);
                        }

                    } catch (Exception e) {
                        isConnecting = false;
                        LogUtils.e(appContext, TAG, e.getMessage(), "mq_connect_error");
                    }

                } else {
                    // Reached when already connected, or when a connect is still running. In the
                    // second case the token is not stored, so a later call has to ask for it
                    // again.
                    if (botToken != null && !botToken.isEmpty() && !isConnecting) {
                        subscribeBot(appContext, botToken);
                    } else {
                        LogUtils.d(TAG, "skipping mq subscribe for now, isConnecting: " + isConnecting);
                    }
                }
            }else {
                LogUtils.w(TAG, "mq android client not initialized yet, skipping connect request");
            }

        }catch (Exception e){
            e.printStackTrace();
            LogUtils.e(context.get(), TAG, e.getMessage(), "mq_connect_sub_error");
        }

    }

    /**
     * Delegates to _subscribeBot; both connectAndSubscribe and resubscribe subscribe through this
     * method.
     */
    private void subscribeBot(final Context context, final String botToken) {
        // subscribe bot token
        _subscribeBot(context, botToken);
    }


    /**
     * Replaces the internal callback, so connectComplete, connectionLost and messageArrived above
     * stop running. initialized stays true, so connectAndSubscribe does not put the internal
     * callback back. The client must already exist.
     */
    public void setCallback(MqttCallbackExtended callback){
        this.mqttAndroidClient.setCallback(callback);
    }

    /**
     * Nothing happens without a sender id. The token leaves bots and subscribed only once the
     * broker confirms the unsubscribe. A failure leaves both lists unchanged.
     */
    public void unsubscribeBot(final String botToken){

        try {

            if (StringUtils.isEmpty(Pridatec.getSenderId())) {
                return;
            }

            final String topic = "bots/" + botToken+"/"+Pridatec.getSenderId();

            // Nothing is sent unless connected and the topic was confirmed as subscribed; the
            // token is still dropped so that resubscribe does not restore this bot.
            if (!isConnected() || !subscribed.contains(topic)) {
                bots.remove(botToken);
                LogUtils.d(TAG, "already unsubscribed: " + topic);
                return;
            }

            // The sender id is passed as the user context, the same as in subscribe and connect.
            mqttAndroidClient.unsubscribe(topic, Pridatec.getSenderId(), new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    if(subscribed != null)
                        subscribed.remove(topic);

                    if(bots != null)
                        bots.remove(botToken);

                    Bundle bundle = new Bundle();
                    bundle.putString("token", botToken);
                    FirebaseAnalyticsHelper.getInstance(context.get()).sendEvent("mq_unsubscribed", bundle);

                    LogUtils.d(TAG, "Unsubscribed from " + topic);

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LogUtils.w(TAG,"Bot UnSubscribed fail!");
                }
            });

        }catch (Exception ex){
            LogUtils.e(context.get(), TAG, ex.getMessage());
        }
    }

    /**
     * Adds "_mq" to the event name, so "performed_sync_on_exception" is sent as
     * "performed_sync_on_exception_mq". The three-argument overload keeps the name unchanged.
     */
    public void logToFirebase(final String eventName){
        try {
            Bundle bundle = new Bundle();
            bundle.putString("userId", Pridatec.getUserId());

            FirebaseAnalyticsHelper.getInstance(context.get()).sendEvent(eventName + "_mq", bundle);
        }catch (Exception e){
            LogUtils.e(context.get(), TAG, "error occurred while logging mq received event, message: "+e.getMessage(), "error_mq_sending");
        }
    }
}
