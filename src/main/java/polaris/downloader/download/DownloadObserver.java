package polaris.downloader.download;

/**
 * Declares no members, so implementing it adds no obligations.
 */
public interface DownloadObserver {
}
