/*
 * Pulls recent Conversation rows for the current sender id from Parse and rebroadcasts each new
 * one locally for the rest of the SDK to handle. execute runs onHandleIntent on the io scheduler,
 * and onHandleIntent works out the start time, builds a query and counts matching rows in the
 * background before scheduling process with that count. process sizes the query from the count,
 * fetches the rows, and skips rows already stored locally, rows that have an "incoming" key and
 * rows no newer than the last conversation clear. It then sends one intent per remaining row.
 * Shared state such as the last sync date, the user id and the syncing flag lives on Pridatec.
 */
package com.pridatec.android.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Message;
import com.parse.CountCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import executors.AppExecutors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.json.JSONObject;

import io.reactivex.Single;

/**
 * Turns Conversation rows for the current sender into local "com.pridatec.message.received"
 * broadcasts. Every path ends by sending "message.sync.finished" and setting syncing to false, so
 * a sync is never left marked as running.
 */
public class PridatecSync {

    /**
     * Extra key telling receivers whether to delay handling; synced messages always set it to
     * false.
     */
    public static final String INTENT_KEY_DELAY = "delay";

    private static final String TAG = PridatecSync.class.getSimpleName();

    /**
     * Upper bound on rows fetched per sync; when the count is this or more, only the newest 20 are
     * fetched.
     */
    private static final int MAX_FETCH_COUNT = 20;

    /**
     * Seconds subtracted from the last sync date so each query window overlaps the previous sync;
     * a last sync at 12:00:00 queries from 11:59:00.
     */
    private static final int LATENCY_CONSIDERATION_SECS = 60;

    /**
     * Runs on an io worker once the count finishes. count and countError come straight from the
     * count callback, and query is the same newest-first query that was counted, so fetching after
     * setLimit yields the newest rows.
     */
    private void process(Context context, ParseQuery query, String tag, DateTime syncDate,
                         String senderId, int count, ParseException countError, String botToken, boolean markUnread) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", Pridatec.getUserId());
        bundle.putString("senderId", senderId);
        bundle.putString("context", context.toString());

        boolean nothingToSync = false;

        // Example: count 5 sets the limit to 5. A count of 0 or less skips the fetch and only
        // moves the last sync date forward. A count of 20 or 35 falls to the else branch and
        // limits the fetch to 20, so older rows in that window are not synced.
        if (count > 0 && count < MAX_FETCH_COUNT) {
            LogUtils.d(TAG, "trying to sync for last " + count + " messages for " + senderId);
            query.setLimit(count);
        } else if (count <= 0) {
            //means no new messages to sync
            LogUtils.d(TAG, "skipping, no new messages to sync for " + senderId);

            nothingToSync = true;

            // Moving the date forward even when nothing is fetched keeps the next sync window
            // short.
            Pridatec.setLastSyncDate(new DateTime());

        } else {
            LogUtils.d(TAG, "too many messages to sync, syncing last " + MAX_FETCH_COUNT + " for " + senderId + ", count: " + count);
            //too many messages to sync, only the latest ones are fetched
            query.setLimit(MAX_FETCH_COUNT);
        }

        //selecting only keys we are interested into
        query.selectKeys(new ArrayList<>(Arrays.asList("bot_token", "to", "createdAt", "clientId", "incoming", "message")));

        // A count error or an empty count skips the fetch and goes to the else branch, which still
        // reports completion.
        if (!nothingToSync && countError == null) {
            try {
                // find runs synchronously, which blocks only the io worker that process already
                // runs on.
                List<Object> messages = query.find();
                int syncedMessages = 0;
                if (messages == null) {
                    LogUtils.d(TAG, "no new messages to sync");
                    LogUtils.w(TAG, countError.getMessage());
                } else {
                    // A successful fetch marks the SDK as connected.
                    Pridatec.setConnected(true);

                    LogUtils.d(TAG, "Retrieved " + messages.size() + " conversations, condition: " + Pridatec.getSenderId() + ", syncDate: " + syncDate.toString());

                    if (messages.size() > 0) {
                        // Rows arrive newest first from the descending query; reversing them makes
                        // the broadcasts go out oldest first.
                        Collections.reverse(messages);
                    }

                    for (Object item : messages) {
                        ParseObject row = (ParseObject) item;

                        String objectId = row.getObjectId();

                        // Looks up the row in the local repository by object id; a non-null result
                        // means it is already stored, and the row will be skipped.
                        Message message = Pridatec.getMessageRepository(context)
                                .find(ObjectFilters.eq("id", objectId))
                                .firstOrDefault();

                        // When no user id is known yet, the row's "to" field is adopted as the
                        // user id; once it is set, later rows no longer change it.
                        if (StringUtils.isEmpty(Pridatec.getUserId())) {
                            String userId = "";

                            if (row.has("to")) {
                                userId = row.getString("to");
                            }

                            //set user id
                            if (!StringUtils.isEmpty(userId)) {
                                LogUtils.d(TAG, "setting userId " + userId + " for sender: " + senderId);
                                Pridatec.setUserId(userId);
                            }
                        }

                        DateTime clearConvo = Pridatec.getClearConvoDate();

                        //determine condition for date
                        boolean dateCondition = true;

                        //if cleared within this sync date then must process the updates
                        if (row.getCreatedAt().getTime() > 0 && clearConvo != null) {
                            DateTime itemDate = new DateTime(row.getCreatedAt().getTime());
                            // Rows created at or before the last clear get false and are skipped.
                            // With a clear at 10:00, a row from 09:59 is dropped and one from
                            // 10:01 is kept. With no clear date, or a createdAt of zero, every row
                            // passes.
                            dateCondition = itemDate.isAfter(clearConvo);
                        }

                        //skipping existing or outgoing messages, dateCondition to verify a message is not older than the last clear
                        if (message == null && dateCondition && !row.has("incoming")) {

                            // Rows without a bot token are logged as invalid and not broadcast.
                            String msgBotToken = row.getString("bot_token");

                            if (msgBotToken != null && !msgBotToken.isEmpty()) {


                                Intent intentToBroadcast = new Intent("com.pridatec.message.received");

                                try {
                                    // The body is nested: the "message" field holds JSON whose
                                    // "message" object has a "data" string, which is itself JSON
                                    // with a "message" field. Any parse failure leaves the body
                                    // empty.
                                    String bodyOfMessage = "";

                                    if (row.has("message")) {
                                        try {
                                            JSONObject messageJson = new JSONObject(row.getString("message"));

                                            JSONObject messageObject = messageJson.getJSONObject("message");

                                            if (messageObject.has("data")) {
                                                String data = messageObject.getString("data");

                                                JSONObject dataObject = new JSONObject(data);
                                                if (dataObject.has("message"))
                                                    bodyOfMessage = dataObject.getString("message");
                                            }
                                        } catch (Exception e) {
                                            LogUtils.e(context, TAG, "error parsing body for message id: " + objectId + ", message: " + e.getMessage());
                                        }
                                    }

                                    intentToBroadcast.putExtra("userId", (row.has("to")) ? row.getString("to") : "");
                                    intentToBroadcast.putExtra("bot_token", msgBotToken);

                                    // With an empty body the intent is sent without a message
                                    // extra, carrying only the id, token and metadata.
                                    if (!bodyOfMessage.isEmpty()) {
                                        LogUtils.d(TAG, "sending incoming message with body from sync for id: " + objectId);
                                        intentToBroadcast.putExtra("message", bodyOfMessage);
                                    } else {
                                        LogUtils.d(TAG, "requesting incoming message fetch from sync for id: " + objectId);
                                    }

                                    if (row.getCreatedAt() != null && row.getCreatedAt().getTime() > 0)
                                        intentToBroadcast.putExtra("createdAt", row.getCreatedAt().getTime());

                                    intentToBroadcast.putExtra("id", row.getObjectId());

                                    //synced messages are processed without delay
                                    intentToBroadcast.putExtra(INTENT_KEY_DELAY, false);

                                    // The requested unread value applies only to rows of the
                                    // requesting bot token. Rows for any other token, or rows seen
                                    // when either token is empty, are always flagged unread.
                                    if (!StringUtils.isEmpty(msgBotToken) && !StringUtils.isEmpty(botToken)
                                            && msgBotToken.equalsIgnoreCase(botToken)) {
                                        intentToBroadcast.putExtra("unread", markUnread);
                                    } else {
                                        //means it is part of another bot token
                                        intentToBroadcast.putExtra("unread", true);
                                    }

                                    if (!StringUtils.isEmpty(tag))
                                        intentToBroadcast.putExtra("tag", tag);

                                    // Sent through the application context's local broadcast
                                    // manager, so it stays inside the app process.
                                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intentToBroadcast);

                                    // Counted only after the broadcast; a row whose handling
                                    // throws is logged and the loop moves on to the next row.
                                    syncedMessages++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtils.e(context, TAG, "error in sync, message: " + e.getMessage(), "sync_error");
                                }

                            } else {
                                LogUtils.w(TAG, "invalid bot token for id: " + objectId);
                            }
                        } else {
                            LogUtils.w(TAG, "ignoring invalid or existing message with " + objectId + ", outgoing: " + row.has("incoming"));
                        }
                    }
                }

                // The completion broadcast carries the request tag so a caller can match it to its
                // own sync.
                Intent intent = new Intent("message.sync.finished");

                if (!StringUtils.isEmpty(tag))
                    intent.putExtra("tag", tag);

                // The count extra and the sync_successful event are added only when at least one
                // row was broadcast.
                if (syncedMessages > 0) {
                    intent.putExtra("number_of_messages_synced", syncedMessages);

                    bundle.putInt("number_of_messages", syncedMessages);

                    FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_successful", bundle);
                }

                Pridatec.setLastSyncDate(new DateTime());

                // Syncing is cleared before the finished broadcast is sent, so listeners see the
                // flag already false.
                Pridatec.setSyncing(false);

                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

                LogUtils.d(TAG, "finishing sync with intent - " + intent.toString());

            } catch (Exception e) {
                // A failure in the fetch or the loop still sends an untagged finished broadcast
                // and clears syncing, but does not advance the last sync date.
                LogUtils.e(context, TAG, "error occurred while syncing for " + Pridatec.getSenderId() + ", message: " + e.getMessage(), "sync_error");

                Intent intent = new Intent("message.sync.finished");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

                Pridatec.setSyncing(false);
            }
        } else {
            Intent intent = new Intent("message.sync.finished");

            // A count error is passed on as an "error" extra and in the analytics bundle. The last
            // sync date is left unchanged, so the next sync covers the same window again.
            if (countError != null) {
                intent.putExtra("error", countError.getMessage());

                bundle.putString("error", countError.getMessage());

            } else if (!nothingToSync && Pridatec.isActivityInitialized()) {
                Pridatec.setLastSyncDate(new DateTime());
            }

            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

            // sync_finished is sent for both the empty outcome and the error outcome of this
            // branch.
            FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_finished", bundle);

            Pridatec.setSyncing(false);
        }
    }

    /**
     * onHandleIntent runs on the io scheduler, and its boolean result is only logged.
     */
    public void execute(Context context, Intent intent) {
        Single.fromCallable(() -> onHandleIntent(context, intent))
                .subscribeOn(AppExecutors.io())
                .observeOn(AppExecutors.io())
                .subscribe(o -> LogUtils.d(TAG, "finished sync call with result: " + o));

    }

    /**
     * The actual fetch happens later, in process, after the asynchronous count returns.
     */
    public boolean onHandleIntent(Context context, Intent intent) {

        // A null intent is replaced with an empty one, so the lookups below get their defaults:
        // unread true, no bot token and an empty tag.
        if (intent == null)
            intent = new Intent();

        boolean parseInit = true;

        try {
            // A RuntimeException from checkInit marks Parse as uninitialised, and the sync below
            // is then skipped.
            Parse.checkInit();
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "for some reason we hit this and parse isn't initialized, skipping sync");
            parseInit = false;
        }

        LogUtils.d(TAG, "processing start sync intent: " + intent.toString());
        final String senderId = Pridatec.getSenderId();
        final boolean markUnread = intent.getBooleanExtra("unread", true);
        final String botToken = intent.getStringExtra("bot_token");

        String tag = "";

        try {
            if (intent.hasExtra("tag"))
                tag = intent.getStringExtra("tag");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Copied to a final local so the count callback can capture it.
        final String lastTag = tag;
        DateTime lastSyncDate = Pridatec.getLastSyncDate();
        // clearFlag is true when the conversation was cleared after the last sync; the window then
        // starts at the clear date instead.
        boolean clearFlag = lastSyncDate != null && Pridatec.getClearConvoDate() != null && Pridatec.getClearConvoDate().isAfter(lastSyncDate);

        if (lastSyncDate == null) {
            // With no previous sync, the window starts one minute before now.
            lastSyncDate = new DateTime();
        }

        // Example: a last sync at 12:00:00 with no later clear gives syncFrom 11:59:00, while a
        // clear at 12:05:00 after that sync gives syncFrom 12:05:00.
        final DateTime syncFrom = (clearFlag) ? Pridatec.getClearConvoDate() : lastSyncDate.minusSeconds(LATENCY_CONSIDERATION_SECS);

        //in case parse isn't initialized then don't process
        if (!senderId.isEmpty() && parseInit) {
            try {

                LogUtils.d(TAG, "sync intent received for " + senderId + " with CLEAR FLAG: " + clearFlag + ", syncFrom: " + syncFrom.toString());

                // Newest first, limited to this sender and to rows created at or after syncFrom;
                // process later limits and fetches this same query object.
                ParseQuery query = ParseQuery.getQuery("Conversation");
                query.addDescendingOrder("createdAt");
                query.whereEqualTo("clientId", senderId);

                query.whereGreaterThanOrEqualTo("createdAt", syncFrom.toDate());

                // The callback schedules process on a new io worker instead of running it inline.
                query.countInBackground(new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        AppExecutors.io().createWorker().schedule(() -> process(context, query, lastTag, syncFrom, senderId, count, e, botToken, markUnread));
                    }
                });

            } catch (Exception ex) {
                // A failure while building or starting the query ends the sync at once with an
                // untagged finished broadcast.
                LogUtils.e(context, TAG, "error occurred while syncing for " + Pridatec.getSenderId() + ", message: " + ex.getMessage());

                Intent resultIntent = new Intent("message.sync.finished");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(resultIntent);

                Pridatec.setSyncing(false);
            }
        } else {
            // An empty sender id or an uninitialised Parse also ends the sync with a finished
            // broadcast and clears syncing.
            Intent resultIntent = new Intent("message.sync.finished");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(resultIntent);

            LogUtils.d(TAG, "invalid sync request - no sender id found or is syncing or parse isn't initialized");

            Pridatec.setSyncing(false);
        }

        // true does not mean the sync succeeded; it only reports that Parse was initialised.
        return parseInit;
    }
}
