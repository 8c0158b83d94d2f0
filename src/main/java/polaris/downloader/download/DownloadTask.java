/*
 * A Runnable download run that also reports, through isRunning, whether its run body is executing
 * right now.
 */
package polaris.downloader.download;

/**
 * One download run (plain HTTP or HLS), submitted to the TaskScheduler.
 */
public interface DownloadTask extends Runnable {
    @Override
    void run();

    boolean isRunning();
}
