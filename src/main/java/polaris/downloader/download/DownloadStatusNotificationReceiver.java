/*
 * Handles taps on download notifications. For the click action it looks up the item by its int id
 * extra and acts on its status code: pausing resumable items, resuming, retrying or restarting
 * others once the storage directory checks out, and launching the video for status 8. The two
 * other actions open the files screen on tab 1. redownload and retryDownload add offline handling
 * that goes through UrlBlocker and the current FacebookActivity instance.
 */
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
	 * Returns true if the file's parent directory passes the path check, or failing that the
	 * configured download directory does. An empty path returns false without a notice, while a
	 * failed check or an exception calls onDirectoryUnavailable before returning false.
	 */
	private boolean isFileAccessible(DownloadItemInfo item) {
		if (TextUtils.isEmpty(item.mFilePath)) {
			return false;
		}
		String filePath = new File(item.mFilePath).getParent();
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

	/**
	 * When offline and the URL is not yet blocked, the URL is blocked and the download restarted
	 * only if the top activity exists and is not finishing; otherwise this call does nothing.
	 * Offline with the URL already blocked, or online, restarts directly.
	 */
	public void redownload(final DownloadItemInfo item) {
		if (!NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
			if (!UrlBlocker.getInstance().isBlocked(item.mUrl)) {
				final Activity topActivity = FacebookActivity.getInstance();
				if (topActivity != null && !topActivity.isFinishing()) {
					UrlBlocker.getInstance().block(item.mUrl);
					DownloadHelper.redownload(item, null);
				}
			} else {
				DownloadHelper.redownload(item, null);
			}
		} else {
			DownloadHelper.redownload(item, null);
		}
	}

	public void resumeOrRedownload(DownloadItemInfo item) {
		// A resumable download is resumed; any other starts again from the beginning.
		if (DownloadManager.getInstance().isResumable(item.mId)) {
			DownloadManager.getInstance().resumeDownload(item.mId);
		} else {
			DownloadHelper.redownload(item, null);
		}
	}

	public void retryDownload(final DownloadItemInfo item) {
		// The offline handling follows redownload: it acts on the first attempt only with a
		// live top activity, and after that falls through to resumeOrRedownload.
		if (!NetworkUtils.isNetworkConnected(BrowserApp.getInstance())) {
			if (!UrlBlocker.getInstance().isBlocked(item.mUrl)) {
				final Activity topActivity = FacebookActivity.getInstance();
				if (topActivity != null && !topActivity.isFinishing()) {
					UrlBlocker.getInstance().block(item.mUrl);
					// A resumable item is resumed and any other is restarted.
					if (!DownloadManager.getInstance().isResumable(item.mId)) {
						if (DownloadManager.getInstance().isResumable(item.mId)) {
							DownloadManager.getInstance().resumeDownload(item.mId);
						} else {
							DownloadHelper.redownload(item, null);
						}
					} else {
						DownloadManager.getInstance().resumeDownload(item.mId);
					}
				}
			} else {
				resumeOrRedownload(item);
			}
		} else {
			resumeOrRedownload(item);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Initialised before any branch, since every action may format download data.
		DownloadFormatter.init(context);
		if ("polaris.view.videodownloader.intent.action.download_nofity_onclick".equals(intent.getAction())) {
			if (intent.hasExtra("download_notification_status_key_id")) {
				// -1 is the default for a missing value, so such taps are ignored.
				int id = intent.getIntExtra("download_notification_status_key_id", -1);
				if (id != -1) {
					DownloadItemInfo item = DownloadManager.getInstance().findDownloadItem(id);
					if (item != null) {
						boolean resumable = DownloadManager.getInstance().isResumable(id);
						final int status = item.mStatus;
						switch (status) {
							case 1:
								// Status 1 pauses only resumable items; status 2 also skips reason
								// 3.
								if (resumable) {
									DownloadManager.getInstance().pauseDownload(item.mId);
								}
								break;
							case 2:
								if (item.mReason != 3 && resumable) {
									DownloadManager.getInstance().pauseDownload(item.mId);
								}
								break;
							case 4:
								// Reasons 11, 12 and 13 pause directly, with no storage check.
								if (item.mReason == 12 || item.mReason == 11 || item.mReason == 13) {
									DownloadManager.getInstance().pauseDownload(item.mId);
								} else if (isFileAccessible(item)) {
									if (!NetworkUtils.isWifiConnected(context)) {
										DownloadManager.getInstance().resumeDownload(item.mId);
									} else {
										retryDownload(item);
									}
								}
								break;
							case 8:
								// The notification is dismissed before the video launches.
								DownloadNotifier.cancelNotification(id);
								DownloadFormatter.init(context);
								VideoLauncher.launch(context, true, item);
								break;
							case 16:
								if (isFileAccessible(item)) {
									if (item.mReason == 1008) {
										// Off Wi-Fi, reason 1008 restarts the download, while
										// every other reason resumes it.
										if (!NetworkUtils.isWifiConnected(context)) {
											DownloadHelper.redownload(item, null);
										} else {
											redownload(item);
										}
									} else {
										if (!NetworkUtils.isWifiConnected(context)) {
											DownloadManager.getInstance().resumeDownload(item.mId);
										} else if (item.mReason == 1003 && !TextUtils.isEmpty(item.mReferer)) {
											DownloadHelper.retryWithReferer(item, item.mReferer);
										} else if (item.mReason == 1001) {
											redownload(item);
										} else {
											retryDownload(item);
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
			// NEW_TASK is required to start an activity from a receiver's non-activity context,
			// and REORDER_TO_FRONT brings an existing FilesActivity forward instead of stacking a
			// new one.
			downloadIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
			downloadIntent.putExtra("TAB_INDEX", 1);
			try {
				context.startActivity(downloadIntent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if ("polaris.view.videodownloader.intent.action.download_nofity_not_done_onclick".equals(intent.getAction())) {
			// Same launch as the open action, with tab 1; a failed startActivity is only printed.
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
