/*
 * Wraps each DownloadTask in a FutureTask that starts a fresh thread and waits for it, and queues
 * that FutureTask on a fixed pool of MAX_CONCURRENT threads. A pool thread therefore stays busy
 * for the whole download, which keeps the concurrency limit. The returned future is the handle
 * that remove and purge act on.
 */
package polaris.downloader.download;

import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The download pool: at most MAX_CONCURRENT downloads run at once, the others wait in order.
 * Each download runs on a thread of its own (the HLS task prepares a Looper on it, which a
 * reused pool thread would already have).
 */
public class TaskScheduler {

    public static final int MAX_CONCURRENT = 3;

    private static TaskScheduler instance;

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so the pool never grows past 3
     * and extra submissions wait in FIFO order instead of being rejected.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_CONCURRENT, MAX_CONCURRENT,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private TaskScheduler() {
        // Idle threads, core ones included, end after 30 seconds, so no threads are held while
        // nothing downloads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * synchronized, so two first callers cannot create two pools.
     */
    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public int getMaxConcurrent() {
        return MAX_CONCURRENT;
    }

    public FutureTask<?> submit(final DownloadTask task) {
        FutureTask<Object> future = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                // The pool thread only starts this thread and joins it, so the download itself
                // never runs on a reused pool thread.
                Thread thread = new Thread(task, "download");
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set; only the wait ends, and the download thread
                    // keeps running.
                    Thread.currentThread().interrupt();
                }
            }
        }, null);
        executor.execute(future);
        return future;
    }

    /**
     * Drops a future that has not started yet from the queue.
     */
    public boolean remove(FutureTask<?> future) {
        return executor.remove(future);
    }

    /**
     * Drops cancelled futures from the queue.
     */
    public void purge() {
        executor.purge();
    }
}
