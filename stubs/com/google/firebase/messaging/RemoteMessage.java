/** Stand-in for Firebase's RemoteMessage (the real SDK is not served as a jar): the data message read
 *  from the delivered intent's extras. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<>();

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            if (key.equals("from") || key.startsWith("google.") || key.startsWith("gcm.")) {
                continue;
            }
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    /** The message's string extras, without "from" and the "google." / "gcm." keys. */
    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    /** The "from" extra (the sender), or null. */
    public String getFrom() {
        return from;
    }
}
