/** Stand-in for AndroidX WorkManager's WorkerParameters (the real AAR needs the Android build): carries a worker's input Data. */
package androidx.work;

public final class WorkerParameters {

    private final Data inputData;

    WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }

    Data getInputData() {
        return inputData;
    }
}
