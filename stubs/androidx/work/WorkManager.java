/**
 * Stand-in for AndroidX's WorkManager (the real AAR needs the Android build): enqueue creates the
 * worker by reflection through its public (Context, WorkerParameters) constructor, with the
 * application context, and runs doWork on one shared background thread, in enqueue order.
 * Nothing is persisted, retried or scheduled for later.
 */
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {

    private static final String TAG = "WorkManager";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager-worker");
        thread.setDaemon(true);
        return thread;
    });
    private static WorkManager instance;

    private final Context appContext;
    private final Configuration configuration;

    private WorkManager(Context appContext, Configuration configuration) {
        this.appContext = appContext;
        this.configuration = configuration;
    }

    /**
     * Works without initialize: the first call sets up the default configuration. One instance per
     * application (a new application, as in each Robolectric test, gets a new one with the same
     * configuration).
     */
    public static synchronized WorkManager getInstance(Context context) {
        Context app = applicationContextOf(context);
        if (instance == null) {
            instance = new WorkManager(app, new Configuration.Builder().build());
        } else if (instance.appContext != app) {
            instance = new WorkManager(app, instance.configuration);
        }
        return instance;
    }

    /** Sets up (or replaces) the instance with this configuration. */
    public static synchronized void initialize(Context context, Configuration configuration) {
        instance = new WorkManager(applicationContextOf(context), configuration);
    }

    private static Context applicationContextOf(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    public void enqueue(OneTimeWorkRequest request) {
        EXECUTOR.execute(() -> run(request));
    }

    private void run(OneTimeWorkRequest request) {
        Class<? extends ListenableWorker> workerClass = request.getWorkerClass();
        try {
            Constructor<? extends ListenableWorker> constructor =
                    workerClass.getConstructor(Context.class, WorkerParameters.class);
            ListenableWorker worker =
                    constructor.newInstance(appContext, new WorkerParameters(request.getInputData()));
            if (!(worker instanceof Worker)) {
                log(Log.ERROR, "not a Worker, cannot run: " + workerClass.getName());
                return;
            }
            ListenableWorker.Result result = ((Worker) worker).doWork();
            log(Log.DEBUG, workerClass.getName() + " finished: " + result);
        } catch (Throwable t) {
            if (configuration.getMinimumLoggingLevel() <= Log.ERROR) {
                Log.e(TAG, "worker " + workerClass.getName() + " failed", t);
            }
        }
    }

    private void log(int level, String message) {
        if (level >= configuration.getMinimumLoggingLevel()) {
            Log.println(level, TAG, message);
        }
    }
}
