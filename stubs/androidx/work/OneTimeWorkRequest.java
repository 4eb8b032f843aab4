/** Stand-in for AndroidX WorkManager's OneTimeWorkRequest (the real AAR needs the Android build): a worker class and its input. */
package androidx.work;

/**
 * This keeps only the worker class and input; WorkManager's request also carries a UUID id, tags
 * and constraints.
 */
public final class OneTimeWorkRequest {

    private final Class<? extends ListenableWorker> workerClass;
    private final Data inputData;

    private OneTimeWorkRequest(Class<? extends ListenableWorker> workerClass, Data inputData) {
        this.workerClass = workerClass;
        this.inputData = inputData;
    }

    Class<? extends ListenableWorker> getWorkerClass() {
        return workerClass;
    }

    Data getInputData() {
        return inputData;
    }

    public static final class Builder {
        private final Class<? extends ListenableWorker> workerClass;
        private Data inputData = new Data.Builder().build();

        public Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setInputData(Data inputData) {
            this.inputData = inputData;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(workerClass, inputData);
        }
    }
}
