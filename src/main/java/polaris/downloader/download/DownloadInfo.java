/*
 * Holds the state of one download and decides when it may start. isReadyToDownload checks the
 * cancel flag and the internal status code, consulting the network monitor, external storage or
 * the retry backoff as the status requires. startIfReady runs that check under the object lock,
 * then picks an HLS or HTTP task from the URL extension or media type and submits it to the
 * scheduler. Status changes reach the listener, which is cast to DownloadTaskManager, and cancel
 * stops the future and sets cancelState so later readiness checks fail.
 */
package polaris.downloader.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

public class DownloadInfo {
	private final NetworkMonitor networkMonitor;
	private final Context context;
	private final DownloadPreferences preferences;
	private final listeners.StatusListener statusListener;
	private final listeners.ProgressListener progressListener;
	private final listeners.CompletionListener completionListener;
	private FutureTask<?> future;
	private DownloadTask task;
	private boolean paused;
	private int pauseReason;

	public enum NetworkState {
		OK, NO_CONNECTION, UNUSABLE_DUE_TO_SIZE, RECOMMENDED_UNUSABLE_DUE_TO_SIZE, CANNOT_USE_ROAMING, TYPE_DISALLOWED_BY_REQUESTOR, BLOCKED
	}
	public long id;
	public String title;
	public String mediaType;
	public String userAgent;
	public String fileName;
	public String cookieData;
	public String referer;
	public String website;
	public int status;
	public int reason;
	public String url;
	public String filePath;
	public long totalBytes;
	public long currentBytes;
	public long boostBytes;
	public String etag;
	public long downloadTime;
	/**
	 * Bitmask of permitted networks as read by isReadyToDownload: 1 for mobile, 2 for Wi-Fi, 4 for
	 * Bluetooth.
	 */
	public int allowedNetworkTypes;
	public int roamingAllowed;
	public int cancelState;
	public int control;
	public int retryCount;
	/**
	 * Milliseconds, like lastRetryTime, since both are compared against System.currentTimeMillis
	 * in the status 195 branch.
	 */
	public int retryDelay;
	public long lastRetryTime;
	public int jitter;
	public List<Pair<String, String>> requestHeaders = new ArrayList<>();
	public long createTime;
	public long updateTime;

	public DownloadInfo(Context context, NetworkMonitor networkMonitor, DownloadPreferences preferences, listeners.StatusListener statusListener, listeners.ProgressListener progressListener,
						listeners.CompletionListener completionListener) {
		this.context = context;
		this.networkMonitor = networkMonitor;
		this.preferences = preferences;
		// nextInt(1001) gives 0 to 1000 inclusive; the value feeds the retry backoff in the status
		// 195 branch of isReadyToDownload.
		this.jitter = DownloadFormatter.random.nextInt(1001);
		this.statusListener = statusListener;
		this.progressListener = progressListener;
		this.completionListener = completionListener;
		paused = false;
	}

	public void setStatus(int status) {
		// The statusListener is notified only on a real change. reportStatus notifies even when the value
		// is unchanged.
		if (this.status == status) {
			return;
		}
		this.status = status;
		((DownloadTaskManager) statusListener).updateStatus(id, status);
	}

	public void clearPause() {
		paused = false;
	}

	public void pause(int reason) {
		paused = true;
		pauseReason = reason;
	}

	public int getPauseReason() {
		return pauseReason;
	}

	public boolean isReadyToDownload() {
		boolean isReady = false;

		// cancelState 1 is set by cancel and blocks every later start, whatever the status.
		if (this.cancelState == 1) {
			return isReady;
		}

		switch (this.status) {
		case 0:
		case 189:
		case 190:
		case 191:
		case 192:
		case 193:
			isReady = true;
			break;

		// Status 199 becomes ready only once external storage reports MEDIA_MOUNTED.
		case 199:
			isReady = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			break;

		// Waiting-for-network statuses are ready only when the state stays OK; otherwise the
		// status is rewritten to 197 for size reasons and 196 for any other block.
		case 196:
		case 197:
			// check if the download can proceed
			NetworkState networkState = NetworkState.OK;
			NetworkInfo info = networkMonitor.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				networkState = NetworkState.NO_CONNECTION;
			} else {
				if (NetworkInfo.DetailedState.BLOCKED.equals(info.getDetailedState())) {
					networkState = NetworkState.BLOCKED;
				} else {
					// Network types other than mobile, Wi-Fi and Bluetooth map to 0, which never
					// matches the mask. For example, a mask of 2 on mobile gives 2 & 1 = 0, and
					// that case yields UNUSABLE_DUE_TO_SIZE rather than
					// TYPE_DISALLOWED_BY_REQUESTOR.
					int networkUsable = allowedNetworkTypes;
					int currentNetwork = 0;
					switch (info.getType()) {
						case ConnectivityManager.TYPE_MOBILE:
							currentNetwork = 1;
							break;
						case ConnectivityManager.TYPE_WIFI:
							currentNetwork = 2;
							break;
						case ConnectivityManager.TYPE_BLUETOOTH:
							currentNetwork = 4;
							break;
					}
					if ((networkUsable & currentNetwork) == 0) {
						networkState = (currentNetwork != 1) ? NetworkState.TYPE_DISALLOWED_BY_REQUESTOR :
								NetworkState.UNUSABLE_DUE_TO_SIZE;
					} else if (totalBytes > 0 && currentNetwork != 2) {
						// With maxBytes at 0, any download of known positive size on a non-Wi-Fi
						// network gets UNUSABLE_DUE_TO_SIZE.
						Long maxBytes = 0L;
						if (maxBytes != null && totalBytes > maxBytes) {
							networkState = NetworkState.UNUSABLE_DUE_TO_SIZE;
						} else {
							if (roamingAllowed == 0) {
								maxBytes = 0L;
								if (maxBytes != null && totalBytes > maxBytes) {
									networkState = NetworkState.RECOMMENDED_UNUSABLE_DUE_TO_SIZE;
								}
							}
						}
					}
				}
			}
			isReady = networkState == NetworkState.OK;
			if (!isReady) {
				if (networkState == NetworkState.UNUSABLE_DUE_TO_SIZE ||
						networkState == NetworkState.RECOMMENDED_UNUSABLE_DUE_TO_SIZE) {
					setStatus(197);
				} else {
					setStatus(196);
				}
			}
			break;

		// Backoff: the first retry is ready at once, a positive retryDelay gives a fixed wait, and
		// otherwise the wait is (jitter + 1000) * 30 * 2^(retryCount - 1) ms. For example, jitter
		// 500 and retryCount 2 give 1500 * 30 * 2 = 90000 ms after lastRetryTime.
		case 195:
			// check if the download can proceed
			// check if enough time passed before a new retry
			long now = System.currentTimeMillis();
			long finishRetryTime;
			if (retryCount == 0)
				finishRetryTime = now;
			else {
				if (retryDelay > 0)
					finishRetryTime = lastRetryTime + retryDelay;
				else
					finishRetryTime = (lastRetryTime
							+ (jitter + 1000) * 30
							* (1 << (retryCount - 1)));
			}

			isReady = finishRetryTime <= now;
			break;
		}

		return isReady;
	}

	public boolean isPaused() {
		return paused;
	}

	public void reportStatus(int status) {
		((DownloadTaskManager) statusListener).updateStatus(id, status);
	}

	/**
	 * Returns false only when the download is not ready, and returns true without submitting
	 * anything if an earlier future is still pending or running. A true first delay flag sets
	 * status 90 and sleeps 2 s while holding the lock, so cancel's synchronized step waits behind
	 * it.
	 */
	public boolean startIfReady(TaskScheduler exec, boolean... delay) {
		synchronized (this) {
			if (!isReadyToDownload())return false;

			if (this.future != null && !future.isDone())
				return true;

			if (delay != null && delay.length > 0) {
				if (delay[0]) {
					setStatus(90);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Status 190 is set before submission when the preference limit does not exceed the
			// scheduler's concurrency.
			if (preferences.getDownloadLimit() <= exec.getMaxConcurrent()) {
				setStatus(190);
			}
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(this.url);
			String type;
			// HLS is chosen for an m3u8 or m3u extension, or for a media type whose part after the
			// slash is mpegurl, x-mpegurl or vnd.apple.mpegurl in any case. For example,
			// "application/vnd.apple.mpegurl" selects HlsDownloadTask.
			if ("m3u8".equalsIgnoreCase(fileExtension) || "m3u".equalsIgnoreCase(fileExtension)
					|| (!TextUtils.isEmpty(type = this.mediaType)
					&& type.contains("/")
					&& ("mpegurl".equalsIgnoreCase(type.split("/")[1])
					|| "x-mpegurl".equalsIgnoreCase(type.split("/")[1])
					|| "vnd.apple.mpegurl".equalsIgnoreCase(type.split("/")[1])))) {
				this.task = new HlsDownloadTask(context, networkMonitor, this, preferences, progressListener, completionListener);
				this.future = exec.submit(this.task);
			} else {
				this.task = new HttpDownloadTask(context, networkMonitor, this, preferences, progressListener, completionListener);
				this.future = exec.submit(this.task);
			}
			return true;
		}
	}

	public void cancel() {
		// Status 194 is set if the task has not begun running (or was never created) and 193 if it
		// has.
		if (!isRunning()) {
			setStatus(194);
		} else {
			setStatus(193);
		}
		// cancel(false) does not interrupt a task that is already running; the future is also
		// removed from the shared scheduler instance.
		if (future != null) {
			future.cancel(false);
			TaskScheduler.getInstance().remove(future);
		}
		// cancelState is written under the same lock that startIfReady holds while checking
		// readiness, so a concurrent start either completes first or sees the flag.
		synchronized (this) {
			cancelState = 1;
		}
	}

	public boolean isRunning() {
		return task != null && task.isRunning();
	}

	public DownloadItemInfo toDownloadItemInfo() {
		DownloadItemInfo downloadItemInfo = new DownloadItemInfo();
		downloadItemInfo.mId = id;
		downloadItemInfo.mUrl = url;
		downloadItemInfo.mWebsite = website;
		downloadItemInfo.mReferer = referer;
		downloadItemInfo.mMediaType = mediaType;
		// The public status and reason are both derived from the single internal status code.
		downloadItemInfo.mStatus = DownloadStatusUtil.toStatus(status);
		downloadItemInfo.mReason = DownloadStatusUtil.toReason(status);
		downloadItemInfo.mFilePath = filePath;
		downloadItemInfo.mCurrentBytes = currentBytes;
		downloadItemInfo.mTotalBytes = totalBytes;
		downloadItemInfo.mBoostedBytes = boostBytes;
		return downloadItemInfo;
	}
}
