/*
 * Handles a notification-dismissed broadcast by building an analytics bundle and sending a
 * "notification_dismissed" event through the analytics helper. Any exception is shown as a short
 * toast and logged instead of escaping onReceive.
 */
package com.pridatec.android.sdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;

/**
 * Logs a dismissed notification as an analytics event with the user id, plus the message id
 * when one is present.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationDismissReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            LogUtils.d(TAG, "received dismiss intent: " + intent);

            Bundle bundle = new Bundle();
            bundle.putString("userId", Pridatec.getUserId());

            // Starts empty so that a missing "id" extra leaves the key out of the bundle rather
            // than adding an empty value.
            String messageId = "";

            if(intent != null && intent.hasExtra("id"))
                messageId = intent.getStringExtra("id");

            if (!messageId.isEmpty())
                bundle.putString("id", messageId);

            FirebaseAnalyticsHelper.getInstance(context)
                    .sendEvent("notification_dismissed", bundle);

        }catch (Exception e){
            // The error is both shown to the user and logged under the "error_sharing" label.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();

            LogUtils.e(context, TAG, e.getMessage(), "error_sharing");
        }
    }
}
