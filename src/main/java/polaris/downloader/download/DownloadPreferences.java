/*
 * Reads the engine's concurrency limit from its own private SharedPreferences file. It also
 * forwards the end of each download run to the shared TaskScheduler.
 */
package polaris.downloader.download;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The engine's own settings: how many downloads may run at once.
 */
public class DownloadPreferences {

    private final SharedPreferences prefs;

    public DownloadPreferences(Context context) {
        prefs = context.getSharedPreferences("download_engine", Context.MODE_PRIVATE);
    }

    public int getDownloadLimit() {
        // Falls back to TaskScheduler.MAX_CONCURRENT until a value has been stored under
        // download_limit.
        return prefs.getInt("download_limit", TaskScheduler.MAX_CONCURRENT);
    }

    /**
     * Called when a download run has written its final status: drops the cancelled runs still
     * waiting in the pool's queue.
     */
    public void onDownloadFinished() {
        TaskScheduler.getInstance().purge();
    }
}
