package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.pridatec.android.sdk.Pridatec;

/**
 * Logging for the SDK. An error with an event name is also sent to analytics, with the message
 * (and, when asked for, the user id) in the event's bundle.
 */
public class LogUtils {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(Context context, String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(Context context, String tag, String message, String event) {
        e(context, tag, message, event, false);
    }

    public static void e(Context context, String tag, String message, String event, boolean withUser) {
        e(context, tag, message);
        if (context != null && event != null && !event.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            if (withUser) {
                bundle.putString("userId", Pridatec.getUserId());
            }
            FirebaseAnalyticsHelper.getInstance(context).sendEvent(event, bundle);
        }
    }
}
