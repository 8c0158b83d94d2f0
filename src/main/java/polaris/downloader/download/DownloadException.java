/*
 * A checked exception, so callers must catch or declare a folder that can't be used.
 */
package polaris.downloader.download;

/**
 * A download folder that can't be used.
 */
public class DownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public DownloadException(String message) {
        super(message);
    }
}
