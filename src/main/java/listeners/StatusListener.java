/*
 * One callback for status changes, keyed by the download's id.
 */
package listeners;

/**
 * Receives a download's public status and reason (see DownloadStatusUtil).
 */
public interface StatusListener {
    void onStatusChanged(long id, int status, int reason);
}
