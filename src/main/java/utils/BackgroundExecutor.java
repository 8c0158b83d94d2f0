/*
 * Static-only helper. execute hands work to one cached thread pool, which starts threads on demand
 * and reuses idle ones; post forwards the runnable to ExecutorHub.post with a first argument of 0.
 */
package utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.utils.ExecutorHub;

/**
 * execute runs work on a shared background thread pool; post runs it on the main thread (for
 * work that touches views once background work is done).
 */
public final class BackgroundExecutor {

    /**
     * Created once with the class and never shut down here, so its threads can live as long as the
     * process.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private BackgroundExecutor() {
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    public static void post(Runnable runnable) {
        ExecutorHub.post(0, runnable);
    }
}
