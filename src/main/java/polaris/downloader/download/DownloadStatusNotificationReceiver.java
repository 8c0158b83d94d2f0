package polaris.downloader.download;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;

import blocker.UrlBlocker;
import app.utils.NetworkUtils;
import notification.DownloadNotifier;
import polaris.downloader.BrowserApp;
import polaris.downloader.browser.activity.FacebookActivity;
import polaris.downloader.browser.activity.FilesActivity;
import polaris.downloader.view.VideoLauncher;

public class DownloadStatusNotificationReceiver extends BroadcastReceiver {

	/**
	 * This is true when the file's folder is accessible, or failing that the configured download
	 * path. An empty path returns false without showing the error. Other failures, including
	 * exceptions, show the storage error.
	 */
	private boolean isFileAccessible(DownloadItemInfo items) {
		if (TextUtils.isEmpty(items.mFilePath)) {
			return false;
		}
		String filePath = new File(items.mFilePath).getParent();
		try {
			if (!DownloadPathChecker.checkPath(filePath, null, true)) {
				String downloadPath = BrowserApp.getInstance().getSettings().getDownloadDirectory();
				if (downloadPath != null && DownloadPathChecker.checkPath(downloadPath, null, true)) {
					return true;
				}
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DownloadHelper.onDirectoryUnavailable();
		return false;
	}

	public void resumeDownload(final DownloadItemInfo items) {
		// When offline, the first attempt for a URL acts only if a live top activity exists. It
		// blocks the URL first, so later offline attempts restart directly. With no live activity,
		// nothing happens.
		if (!NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
			if (!UrlBlocker.getInstance().isBlocked(items.mUrl)) {
				final Activity topActivity = FacebookActivity.getInstance();
				if (topActivity != null && !topActivity.isFinishing()) {
					UrlBlocker.getInstance().block(items.mUrl);
					DownloadHelper.redownload(items, null);
				}
			} else {
				DownloadHelper.redownload(items, null);
			}
		} else {
			DownloadHelper.redownload(items, null);
		}
	}

	public void retryOrOpen(DownloadItemInfo downloadItemInfo) {
		// A resumable download is cancelled here. Only a non-resumable one is retried.
		if (DownloadManager.getInstance().isResumable(downloadItemInfo.mId)) {
			DownloadManager.getInstance().resumeDownload(downloadItemInfo.mId);
		} else {
			DownloadHelper.redownload(downloadItemInfo, null);
		}
	}

	public void retryDownload(final DownloadItemInfo items) {
		// The offline handling follows resumeDownload: it acts on the first attempt only with a
		// live top activity, and after that falls through to retryOrOpen.
		if (!NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
			if (!UrlBlocker.getInstance().isBlocked(items.mUrl)) {
				final Activity topActivity = FacebookActivity.getInstance();
				if (topActivity != null && !topActivity.isFinishing()) {
					UrlBlocker.getInstance().block(items.mUrl);
					if (!DownloadManager.getInstance().isResumable(items.mId)) {
						if (DownloadManager.getInstance().isResumable(items.mId)) {
							DownloadManager.getInstance().resumeDownload(items.mId);
						} else {
							DownloadHelper.redownload(items, null);
						}
					} else {
						DownloadManager.getInstance().resumeDownload(items.mId);
					}
				}
			} else {
				retryOrOpen(items);
			}
		} else {
			retryOrOpen(items);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The formatter is initialised before any handler runs, because this receiver can run
		// without the app's UI having started.
		DownloadFormatter.init(context);
		if ("polaris.view.videodownloader.intent.action.download_nofity_onclick".equals(intent.getAction())) {
			if (intent.hasExtra("download_notification_status_key_id")) {
				// The value -1 marks a missing id, and nothing is done for it.
				int id = intent.getIntExtra("download_notification_status_key_id", -1);
				if (id != -1) {
					DownloadItemInfo items = DownloadManager.getInstance().findDownloadItem(id);
					if (items != null) {
						boolean hasCachedImpl = DownloadManager.getInstance().isResumable(id);
						final int status = items.mStatus;
						switch (status) {
							case 1:
								if (hasCachedImpl) {
									DownloadManager.getInstance().pauseDownload(items.mId);
								}
								break;
							case 2:
								if (items.mReason != 3 && hasCachedImpl) {
									DownloadManager.getInstance().pauseDownload(items.mId);
								}
								break;
							case 4:
								// Reasons 11, 12 and 13 retry directly, with no storage check.
								if (items.mReason == 12 || items.mReason == 11 || items.mReason == 13) {
									DownloadManager.getInstance().pauseDownload(items.mId);
								} else if (isFileAccessible(items)) {
									if (!NetworkUtils.isWifiConnected(context)) {
										DownloadManager.getInstance().resumeDownload(items.mId);
									} else {
										retryDownload(items);
									}
								}
								break;
							case 8:
								// The notification is removed before the dialog opens.
								DownloadNotifier.cancelNotification(id);
								DownloadFormatter.init(context);
								VideoLauncher.launch(context, true, items);
								break;
							case 16:
								if (isFileAccessible(items)) {
									if (items.mReason == 1008) {
										// Off Wi-Fi, reason 1008 restarts the download, while
										// every other reason cancels it.
										if (!NetworkUtils.isWifiConnected(context)) {
											DownloadHelper.redownload(items, null);
										} else {
											resumeDownload(items);
										}
									} else {
										if (!NetworkUtils.isWifiConnected(context)) {
											DownloadManager.getInstance().resumeDownload(items.mId);
										} else if (items.mReason == 1003 && !TextUtils.isEmpty(items.mReferer)) {
											DownloadHelper.retryWithReferer(items, items.mReferer);
										} else if (items.mReason == 1001) {
											resumeDownload(items);
										} else {
											retryDownload(items);
										}
									}
								}
								break;
						}
					}
				}
			}
		} else if ("polaris.view.videodownloader.intent.action.open_download_activity".equals(intent.getAction())) {
			final Intent downloadIntent = new Intent(context, FilesActivity.class);
			downloadIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
			downloadIntent.putExtra("TAB_INDEX", 1);
			try {
				// Launch failures are only logged, so the broadcast still completes.
				context.startActivity(downloadIntent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if ("polaris.view.videodownloader.intent.action.download_nofity_not_done_onclick".equals(intent.getAction())) {
			final Intent downloadIntent = new Intent(context, FilesActivity.class);
			downloadIntent.putExtra("TAB_INDEX", 1);
			downloadIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(downloadIntent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
