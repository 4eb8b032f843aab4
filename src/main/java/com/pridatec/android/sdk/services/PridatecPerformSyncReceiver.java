/*
 * Both entry points, the broadcast onReceive and the direct performSync call, lead to startSync.
 * Starting a sync sets Pridatec's syncing flag and broadcasts "message.sync". It then copies the
 * bot_token, unread, tag and delay extras into a new intent for PridatecSync. Either outcome logs
 * an analytics event with a bundle of user id, sender id and context.
 */
package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;

/**
 * Starts a PridatecSync only when a sender id exists and no sync is already running. Otherwise it
 * still broadcasts "message.sync.finished", so listeners waiting on a sync get an answer.
 */
public class PridatecPerformSyncReceiver extends BroadcastReceiver {

    private static final String TAG = "PridatecPerformSyncReceiver";

    public static final int REQUEST_CODE = 12345;

    private void startSync(Context context, Intent parentIntent) {
        // A null sender id and an empty one are treated the same.
        boolean isSenderIdEmpty = (Pridatec.getSenderId() == null || Pridatec.getSenderId().isEmpty());

        Bundle bundle = new Bundle();

        // The bundle is filled before the branch, so the "sync_started" and "sync_ignored" events
        // both carry these values.
        bundle.putString("userId",Pridatec.getUserId());
        bundle.putString("senderId",Pridatec.getSenderId());
        bundle.putString("context",context.toString());

        if (!isSenderIdEmpty && !Pridatec.isSyncing()) {

            // The flag is set before the sync begins, so any call that arrives while it is true
            // takes the ignore branch.
            Pridatec.setSyncing(true);

            Intent intent = new Intent("message.sync");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            if (parentIntent != null)
                LogUtils.d(TAG, "processing sync intent: " + parentIntent);
            else
                LogUtils.w(TAG, "processing sync with blank intent, context: " + context);

            // The new explicit intent carries only the extras copied below, not the whole parent
            // intent.
            Intent newIntent = new Intent(context, PridatecPerformSyncReceiver.class);

            if (parentIntent != null && parentIntent.hasExtra("bot_token")) {
                newIntent.putExtra("bot_token", parentIntent.getStringExtra("bot_token"));
                bundle.putString("bot_token",parentIntent.getStringExtra("bot_token"));
            }

            if (parentIntent != null && parentIntent.hasExtra("unread")) {
                // Since hasExtra is true here, the default of true only applies when the extra is
                // stored as a type other than boolean.
                newIntent.putExtra("unread", parentIntent.getBooleanExtra("unread", true));
                bundle.putBoolean("unread",parentIntent.getBooleanExtra("unread", true));
            }

            if (parentIntent != null && parentIntent.hasExtra("tag")) {
                newIntent.putExtra("tag", parentIntent.getStringExtra("tag"));
                bundle.putString("tag",parentIntent.getStringExtra("tag"));
            }

            if (parentIntent != null) {
                // newIntent has no delay yet, so this stores the parent's delay, or 10 when the
                // parent has none. For example, a parent delay of 30 gives 30, and a missing delay
                // gives 10.
                newIntent.putExtra("delay", newIntent.getIntExtra("delay",
                        parentIntent.getIntExtra("delay", 10)));
                // This reads back the value just stored on newIntent, so the bundle records the
                // same delay.
                bundle.putInt("delay", newIntent.getIntExtra("delay",
                        parentIntent.getIntExtra("delay", 10)));
            }

            // PridatecSync receives the filtered intent. With a null parent intent it gets no
            // extras at all, not even a delay.
            new PridatecSync().execute(context, newIntent);

            FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_started",bundle);
        } else {
            LogUtils.w(TAG, "ignoring invalid sync intent - syncing: " + Pridatec.isSyncing() + ", empty id: " + isSenderIdEmpty + ", senderId: " + Pridatec.getSenderId() + ", context: " + context);

            Intent finishIntent = new Intent("message.sync.finished");
            // Sent through the application context's broadcast manager, the same as the
            // "message.sync" broadcast above.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(finishIntent);

            FirebaseAnalyticsHelper.getInstance(context).sendEvent("sync_ignored",bundle);
        }
    }

    /**
     * Starts a sync when the sync broadcast is received.
     */
    @Override
    public void onReceive(Context context, Intent parentIntent) {
        LogUtils.d(TAG, "onReceive - sync intent: " + parentIntent.toString());

        startSync(context, parentIntent);
    }

    /**
     * Lets code start a sync without sending a broadcast. parentIntent may be null, and startSync
     * then copies no extras.
     */
    public void performSync(Context context, Intent parentIntent) {
        startSync(context, parentIntent);
    }

}
