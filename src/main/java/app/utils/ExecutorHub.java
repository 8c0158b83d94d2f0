/*
 * Lazily creates and keeps one Handler per slot. Callers either queue work on a slot or, through
 * execute, run it inline when they are already on that slot's thread. Each thread starts once and
 * is kept for the process's life; nothing here quits it.
 */
package app.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Numbered handler slots shared by the download engine. Slot 0 is the main looper (listener
 * fan-out and UI work); every other slot is a background HandlerThread created on first use, so
 * the work posted to one slot runs one item at a time and in order (1 is the database thread, 3
 * the task thread).
 */
public final class ExecutorHub {

    /**
     * Four slots, so valid slots run from 0 to 3; a larger slot throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Handler[] handlers = new Handler[4];

    private ExecutorHub() {
    }

    /**
     * synchronized so two first callers for one slot can't each start a thread; the null check and
     * the store both happen under the class lock.
     */
    public static synchronized Handler getHandler(int slot) {
        Handler handler = handlers[slot];
        if (handler == null) {
            if (slot == 0) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                HandlerThread thread = new HandlerThread(slot == 1 ? "DB thread" : slot == 3 ? "task thread" : "hub thread " + slot);
                thread.start();
                handler = new Handler(thread.getLooper());
            }
            handlers[slot] = handler;
        }
        return handler;
    }

    /**
     * Queues the runnable on the slot's thread, even when the caller already runs there.
     */
    public static void post(int slot, Runnable runnable) {
        getHandler(slot).post(runnable);
    }

    /**
     * Runs the runnable at once when the caller is already on the slot's thread, else queues it.
     */
    public static void execute(int slot, Runnable runnable) {
        Handler handler = getHandler(slot);
        // Comparing the looper's thread lets nested work for the same slot run in place instead of
        // waiting behind the item that is running now.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
