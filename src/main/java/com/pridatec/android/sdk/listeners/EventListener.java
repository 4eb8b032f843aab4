package com.pridatec.android.sdk.listeners;

import android.content.Context;
import android.content.Intent;

/**
 * What a screen hears from the SDK: initialisation, sync start and end, and incoming messages.
 */
public interface EventListener {

    void onInitialized(boolean status);

    void onSyncStart(Context context, Intent intent);

    void onSyncEnd(Intent intent, int numberOfMessages);

    void onMessageAsyncRequest(Context context, Intent intent);
}
