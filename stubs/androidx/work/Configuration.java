/** Stand-in for AndroidX WorkManager's Configuration (the real AAR needs the Android build): the least log level WorkManager logs at. */
package androidx.work;

import android.util.Log;

public final class Configuration {

    private final int minimumLoggingLevel;

    private Configuration(int minimumLoggingLevel) {
        this.minimumLoggingLevel = minimumLoggingLevel;
    }

    int getMinimumLoggingLevel() {
        return minimumLoggingLevel;
    }

    public static final class Builder {
        private int minimumLoggingLevel = Log.INFO;

        public Builder setMinimumLoggingLevel(int loggingLevel) {
            this.minimumLoggingLevel = loggingLevel;
            return this;
        }

        public Configuration build() {
            return new Configuration(minimumLoggingLevel);
        }
    }
}
