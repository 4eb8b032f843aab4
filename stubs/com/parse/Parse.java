/** Stand-in for the Parse client's entry point (the real SDK is not served as a jar): remembers that
 *  initialize was called; rows live in an in-process store (see ParseObject), no server is contacted. */
package com.parse;

import android.content.Context;
import android.util.Log;

public final class Parse {

    private static volatile Configuration configuration;

    private Parse() {
    }

    public static void initialize(Configuration config) {
        if (config == null) {
            throw new IllegalArgumentException("configuration is null");
        }
        configuration = config;
        Log.d("Parse", "initialized, application id " + config.applicationId + ", server " + config.server);
    }

    /** Throws IllegalStateException (a RuntimeException) until initialize has been called. */
    public static void checkInit() {
        if (configuration == null) {
            throw new IllegalStateException("You must call Parse.initialize(Configuration) before using the Parse library.");
        }
    }

    public static final class Configuration {
        final String applicationId;
        final String server;

        private Configuration(Builder builder) {
            this.applicationId = builder.applicationId;
            this.server = builder.server;
        }

        public static final class Builder {
            private String applicationId;
            private String server;

            public Builder(Context context) {
            }

            public Builder applicationId(String applicationId) {
                this.applicationId = applicationId;
                return this;
            }

            public Builder server(String server) {
                this.server = server;
                return this;
            }

            public Configuration build() {
                return new Configuration(this);
            }
        }
    }
}
