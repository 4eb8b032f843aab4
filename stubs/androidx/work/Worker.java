/** Stand-in for AndroidX WorkManager's Worker (the real AAR needs the Android build): WorkManager runs doWork on its background thread. */
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {

    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();
}
