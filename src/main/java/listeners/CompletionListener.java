/*
 * A pair of callbacks, one for a failed download and one for the automatic restart of stored
 * downloads.
 */
package listeners;

/**
 * onError reports a download's continuing state (2 or 3 resumable, -1 not); onFinished tells that
 * stored downloads were restarted on their own.
 */
public interface CompletionListener {
    void onError(long id, int continuingState);

    void onFinished();
}
