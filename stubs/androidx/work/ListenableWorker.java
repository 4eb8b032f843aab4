/** Stand-in for AndroidX WorkManager's ListenableWorker (the real AAR needs the Android build): a worker's context, input and Result. */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final Context appContext;
    private final WorkerParameters workerParams;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    /** The outcome of a worker's run. */
    public static final class Result {
        private final String name;

        private Result(String name) {
            this.name = name;
        }

        public static Result success() {
            return new Result("Success");
        }

        public static Result failure() {
            return new Result("Failure");
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
