package utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * execute runs work on a shared background thread pool; post runs it on the main thread (for
 * work that touches views once background work is done).
 */
public final class BackgroundExecutor {

    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    private BackgroundExecutor() {
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    public static synchronized void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
