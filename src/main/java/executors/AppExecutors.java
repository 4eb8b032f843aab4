/*
 * Holds one lazily created, process-wide set of executors: a single-thread executor whose tasks
 * run one at a time in submission order, a fixed pool of three threads for network work, and
 * static access to the Rx io scheduler.
 */
package executors;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The SDK's background threads: one for local work, a small pool for network work, and the Rx io
 * scheduler.
 */
public class AppExecutors {

    private static AppExecutors instance;

    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService networkIO = Executors.newFixedThreadPool(3);

    /**
     * Synchronized so that concurrent first calls cannot build two instances, each starting its
     * own threads.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public static Scheduler io() {
        return Schedulers.io();
    }

    public Executor backgroundExecutor() {
        return backgroundExecutor;
    }

    public Executor background() {
        return backgroundExecutor();
    }

    public Executor networkIO() {
        return networkIO;
    }
}
