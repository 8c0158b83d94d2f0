/*
 * A single callback, so each report delivers every byte count and speed of one download together.
 */
package listeners;

/**
 * Receives byte counts and speeds of a running download.
 */
public interface ProgressListener {
    void onProgressUpdate(long id, long currentBytes, long boostedBytes, long totalBytes, long currentSpeed, long averageSpeed);
}
