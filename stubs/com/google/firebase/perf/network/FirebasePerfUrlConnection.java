/** Stand-in for Firebase Performance's FirebasePerfUrlConnection (the real SDK is not served as a jar):
 *  measures nothing, hands back the connection it was given. */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
