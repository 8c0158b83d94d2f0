/*
 * Posts and refreshes one custom status-bar notification per download as the download manager
 * reports changes. Each callback looks up the item and builds a fresh RemoteViews notification
 * through buildNotification. The small setters then fill the left text, right text, progress bars
 * and status icon for the item's state, and the result is posted under the item id plus 4096.
 * onProgressUpdate smooths speed over recent samples and reuses a timestamp stored per download in
 * lastUpdateTimes. onTasksChanged cancels notifications and drops those timestamps. Click targets
 * are PendingIntents keyed by the item id, and a later binding on the same view replaces an
 * earlier one.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import polaris.downloader.BrowserApp;
import polaris.downloader.browser.activity.FilesActivity;
import polaris.downloader.download.DownloadFormatter;
import polaris.downloader.download.DownloadItemInfo;
import polaris.downloader.download.DownloadManager;


import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class DownloadNotifier implements DownloadUpdateListener {

    private Context context;
    /**
     * Maps a download id, written as a decimal string, to the notification time first used for it
     * while running. onProgressUpdate reuses that time so the shown time stays fixed across
     * updates, and onTasksChanged removes the entry.
     */
    private final Map<String, Long> lastUpdateTimes;


    /**
     * Recent averageSpeed readings in one list shared by every download. It holds at most five
     * values and is emptied on each status change.
     */
    private LinkedList<Long> speedSamples;

    /**
     * Fetched once when the class loads, so BrowserApp's instance must already exist when
     * DownloadNotifier is first touched. The static cancelNotification also uses it.
     */
    static NotificationManager notificationManager = (NotificationManager) BrowserApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);


    public DownloadNotifier() {
        context = BrowserApp.getInstance();
        lastUpdateTimes = new ConcurrentSkipListMap<>();

        speedSamples = new LinkedList<>();
    }


    /**
     * Points the icon container and the text at a broadcast with the not-done action. This
     * replaces the FilesActivity targets that buildNotification set on those two views, so it must
     * run after the build. Any exception is swallowed, so the notify call that follows still
     * happens.
     */
    private void bindClickIntents(Notification notification, DownloadItemInfo itemInfo) {
        try {
            Intent intentClick = new Intent();
            // Casting to int keeps the low 32 bits of the id. A request code per download keeps
            // each download's PendingIntent separate, because FLAG_UPDATE_CURRENT would otherwise
            // overwrite a shared one.
            int requestCode = (int) itemInfo.mId;
            intentClick.setAction("polaris.view.videodownloader.intent.action.download_nofity_not_done_onclick");
            intentClick.setPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    requestCode, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notification.contentView.setOnClickPendingIntent(R.id.notification_icon_container, pendingIntent);
            notification.contentView.setOnClickPendingIntent(R.id.download_notify_text, pendingIntent);
        } catch (Exception ignored) {
        }
    }

    public static void cancelNotification(long id) {
        int key = (int) id;
        // Uses the same 4096 offset as every notify call here, so the cancel hits the id the
        // notification was posted under. For example, download 7 is notification 4103.
        key += 4096;
        notificationManager.cancel(key);
    }

    /**
     * Creates a new notification on each call with the custom layout, a file-name title, an icon
     * and default click targets. Callers then fill in the views that depend on the status.
     */
    private Notification buildNotification(DownloadItemInfo itemInfo) {
        String channelName = BrowserApp.getInstance().getString(R.string.app_name);
        int icon;
        // When the flag is set, the layout icon follows the status: 2 gets the system downloading
        // icon and every other status gets the done icon.
        if (isSpecialRom) {
            int status = itemInfo.mStatus;
            if (status == 2) {
                icon = android.R.drawable.stat_sys_download;
            } else {
                icon = android.R.drawable.stat_sys_download_done;
            }
        } else {
            icon = R.mipmap.ic_launcher;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);
                builder.setSmallIcon(R.mipmap.nova_icon_launch_statusbar);

        // Android 8 and later needs a channel. Creating it with the same id on every build keeps a
        // single channel under CHANNEL_ONE_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        Notification notification = builder.build();

        final RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.browser_download_notification);
        // Replaces the builder's content view with the custom layout. Every later setter in this
        // class writes into these views.
        notification.contentView = views;

        String statusString = "";

        String path = itemInfo.mFilePath;
        // A null path gives an empty title, which falls back to statusString (also empty). For
        // example, "/sdcard/Download/a.mp4" becomes "a.mp4".
        if (path == null) {
            path = "";
        } else {
            int lastSeparator = path.lastIndexOf('/'); // keep only the file name
            if (lastSeparator >= 0) {
                path = path.substring(lastSeparator+1);
            }
        }
        views.setTextViewText(R.id.notification_title, TextUtils.isEmpty(path)? statusString: path);
        views.setImageViewResource(R.id.notification_icon, icon);





        // Tapping the title, the text, or the paused or error bar opens FilesActivity on tab index
        // 1. REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        Intent clickOpenIntent = new Intent(BrowserApp.getInstance(), FilesActivity.class);
        clickOpenIntent.setFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        clickOpenIntent.putExtra("TAB_INDEX", 1);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, (int) itemInfo.mId, clickOpenIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        notification.contentView.setOnClickPendingIntent(R.id.notification_icon_container, openPendingIntent);
        notification.contentView.setOnClickPendingIntent(R.id.download_notify_text, openPendingIntent);
        notification.contentView.setOnClickPendingIntent(R.id.download_progress_paused, openPendingIntent);
        notification.contentView.setOnClickPendingIntent(R.id.download_progress_error, openPendingIntent);
        notification.contentView.setOnClickPendingIntent(R.id.notification_title, openPendingIntent);


        // The separate action icon sends a broadcast carrying the int-cast id under
        // download_notification_status_key_id.
        Intent intentClick = new Intent();
        int requestCode = (int) itemInfo.mId;
        intentClick.setAction("polaris.view.videodownloader.intent.action.download_nofity_onclick");
        intentClick.setPackage(context.getPackageName());
        intentClick.putExtra("download_notification_status_key_id", requestCode);


        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                requestCode, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.contentView.setOnClickPendingIntent(R.id.download_notify_icon, pendingIntent);



        // Set to the current time here. Running downloads later replace it with the value stored
        // in lastUpdateTimes.
        notification.when = System.currentTimeMillis();
        return notification;
    }

    /**
     * Sets the left label's text, visibility and color. The color argument is a resource id that
     * is resolved here.
     */
    private void setLeftText(Notification n, int visibility, String text, int color) {
        n.contentView.setTextViewText(R.id.notification_text_left, text);
        n.contentView.setViewVisibility(R.id.notification_text_left, visibility);
        n.contentView.setTextColor(R.id.notification_text_left, context.getResources().getColor(color));
    }

    /**
     * Same as setLeftText, but for the right label (notification_text).
     */
    private void setRightText(Notification n, int visibility, String text, int color) {
        n.contentView.setTextViewText(R.id.notification_text, text);
        n.contentView.setViewVisibility(R.id.notification_text, visibility);
        n.contentView.setTextColor(R.id.notification_text, context.getResources().getColor(color));
    }

    // 2 shows the running bar, 8 the paused bar, 4 the error bar
    private void setProgress(Notification n, int status, int progress, boolean indeterminate) {
        // All three bars get the same progress out of 100, so changing status only changes which
        // bar shows. A status other than 2, 8 or 4, such as the 1 passed for finished downloads,
        // hides all three.
        n.contentView.setProgressBar(R.id.download_progress, 100, progress, indeterminate);
        n.contentView.setViewVisibility(R.id.download_progress, status == 2 ? View.VISIBLE : View.GONE);
        n.contentView.setProgressBar(R.id.download_progress_paused, 100, progress, indeterminate);
        n.contentView.setViewVisibility(R.id.download_progress_paused, status == 8 ? View.VISIBLE : View.GONE);
        n.contentView.setProgressBar(R.id.download_progress_error, 100, progress, indeterminate);
        n.contentView.setViewVisibility(R.id.download_progress_error, status != 4 ? View.GONE : View.VISIBLE);
    }

    /**
     * Picks the status image from the index: 2, 3, 6, 8 and 9 show pause, 7 shows danger, and 10
     * shows done and also reveals the action icon. Any other index, such as 1 or 4, keeps the
     * start icon.
     */
    private void setStatusIcon(Notification n, int visibility, int selectionIndex) {
        n.contentView.setViewVisibility(R.id.icon_status, visibility);
        int src = R.drawable.ic_download_start;
        switch (selectionIndex) {
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
                src = R.drawable.ic_download_pause;
                break;
            case 7:
                src = R.drawable.ic_download_danger;
                break;
            case 10:
                src = R.drawable.ic_download_done;
                n.contentView.setViewVisibility(R.id.download_notify_icon, View.VISIBLE);
                break;
            default:
                break;
        }
        n.contentView.setImageViewResource(R.id.icon_status, src);
    }

    @Override
    public void onStatusChanged(long downloadId, int status, int reason) {
        // An id the manager doesn't know produces no notification.
        DownloadItemInfo itemInfo = DownloadManager.getInstance().findDownloadItem(downloadId);
        if (itemInfo == null) {
            return;
        }
        Notification n = buildNotification(itemInfo);
        // Any status change empties the shared speed window, so the next progress update averages
        // only fresh samples.
        speedSamples.clear();

        switch (status) {
            case 16: { // failed
                setStatusIcon(n, View.VISIBLE, 7);
                // Shows the progress text by default. Reasons 1006 and 1008 then hide it in favour
                // of their own message.
                setRightText(n, View.VISIBLE, DownloadFormatter.formatProgress(itemInfo.mTotalBytes, itemInfo.mCurrentBytes), R.color.notification_color);
                setProgress(n, 4, (int) itemInfo.getProgress(), false);
                switch (reason) {
                    case 1006: // no space left
                        setLeftText(n, View.VISIBLE, context.getResources().getString(R.string.download_detail_space_invalid), R.color.download_fab_color);
                        setRightText(n, View.GONE, "", R.color.notification_color);
                        break;
                    case 1008:
                        setLeftText(n, View.VISIBLE, context.getResources().getString(R.string.download_detail_stop_cant_continue), R.color.notification_color);
                        setRightText(n, View.GONE, "", R.color.notification_color);
                        break;
                    default:
                        setLeftText(n, View.VISIBLE, context.getResources().getString(R.string.download_status_failed), R.color.download_fab_color);
                        break;
                }
                // Runs after the switch so that its broadcast replaces the FilesActivity target on
                // the icon container and the text.
                bindClickIntents(n, itemInfo);
                break;
            }

            case 8: { // finished
                setStatusIcon(n, View.VISIBLE, 10);
                setProgress(n, 1, 100, true);

                n.contentView.setTextColor(R.id.notification_text_left, context.getResources().getColor(R.color.notification_color));
                setLeftText(n, View.VISIBLE, context.getString(R.string.download_notify_finish), R.color.notification_color);
                // The size shown is mTotalBytes when it is 0 or more. Otherwise it is the length
                // of the file if it is readable, and otherwise mCurrentBytes. For example,
                // mTotalBytes of -1 with a readable 5,242,880-byte file shows that file length.
                long contentLength = itemInfo.mCurrentBytes;
                try {

                    if (itemInfo.mTotalBytes < 0
                            && !TextUtils.isEmpty(itemInfo.mFilePath)) {
                        File file = new File(itemInfo.mFilePath);
                        if (file.exists() && file.canRead()) {
                            contentLength = file.length();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                setRightText(n, View.VISIBLE, DownloadFormatter.formatSize(itemInfo.mTotalBytes >= 0? itemInfo.mTotalBytes: contentLength), R.color.notification_color);

                if (itemInfo.mFilePath != null) {
                    File targetFile = new File(itemInfo.mFilePath);
                    if (targetFile.exists()) {
                        // For an .apk file, tapping the notification body opens the package
                        // installer through a FileProvider URI with this authority.
                        if (itemInfo.mFilePath.toLowerCase().endsWith(".apk")) {
                            Intent completeIntent = new Intent(Intent.ACTION_VIEW);
                            completeIntent.setDataAndType(FileProvider.getUriForFile(context, "videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.fileprovider",
                                            targetFile), "application/vnd.android.package-archive");
                                    completeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            n.contentIntent = PendingIntent.getActivity(context,
                                    (int)downloadId, completeIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                        }

                        // A completed item binds the action-icon broadcast to the icon container
                        // and the text, and the notification clears itself when tapped. Both
                        // happen only if the file still exists.
                        Intent intentClick = new Intent();
                        int requestCode = (int) itemInfo.mId;
                        intentClick.setAction("polaris.view.videodownloader.intent.action.download_nofity_onclick");
                        intentClick.setPackage(context.getPackageName());
                        intentClick.putExtra("download_notification_status_key_id", requestCode);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                                requestCode, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                n.contentView.setOnClickPendingIntent(R.id.notification_icon_container, pendingIntent);
                                n.contentView.setOnClickPendingIntent(R.id.download_notify_text, pendingIntent);
                        n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
                    }
                }
                break;
            }

            case 2: { // running
                setProgress(n, 2, (int) itemInfo.getProgress(), false);
                // When mReason is 3, index 4 falls to the default start icon, with the
                // pause-conducting text and a visible progress text. Otherwise the pause icon
                // shows with the speeding text and the progress text hidden.
                if (itemInfo.mReason == 3)  {
                    setStatusIcon(n, View.VISIBLE, 4);
                    setLeftText(n, View.VISIBLE, context.getString(R.string.download_detail_pause_conducting), R.color.notification_color);
                    setRightText(n, View.VISIBLE, DownloadFormatter.formatProgress(itemInfo.mTotalBytes, itemInfo.mCurrentBytes), R.color.notification_color);
                } else {
                    setStatusIcon(n, View.VISIBLE, 2);
                    setLeftText(n, View.VISIBLE, context.getString(R.string.download_detail_speeding), R.color.notification_color);
                    setRightText(n, View.GONE, DownloadFormatter.formatProgress(itemInfo.mTotalBytes, itemInfo.mCurrentBytes), R.color.notification_color);
                }

                // Records this notification's time so that following progress updates reuse it.
                lastUpdateTimes.put(Long.toString(downloadId), n.when);
                bindClickIntents(n, itemInfo);
                break;
            }
            case 4: { // paused
                // Starts with the error bar (status 4) and the progress text. Known reasons swap
                // in a specific message, hide the right text and show the danger icon. The default
                // message switches to the paused bar instead.
                setStatusIcon(n, View.VISIBLE, 1);
                setRightText(n, View.VISIBLE, DownloadFormatter.formatProgress(itemInfo.mTotalBytes, itemInfo.mCurrentBytes), R.color.notification_color);
                setProgress(n, 4, (int) itemInfo.getProgress(), false);
                switch (reason) {
                    case 12: // no connectivity
                        setLeftText(n, View.VISIBLE, context.getResources().getString(R.string.download_detail_stop_no_connectivity), R.color.download_fab_color);
                        setRightText(n, View.GONE, "", R.color.notification_color);
                        setStatusIcon(n, View.VISIBLE, 7);
                        break;
                    case 13: // no wifi
                        setLeftText(n, View.VISIBLE, context.getResources().getString(R.string.download_detail_stop_no_wifi_connectivity), R.color.notification_color);
                        setRightText(n, View.GONE, "", R.color.notification_color);
                        setStatusIcon(n, View.VISIBLE, 7);
                        break;
                    case 1006: // no space left
                        setLeftText(n, View.VISIBLE, context.getResources().getString(R.string.download_detail_space_invalid), R.color.download_fab_color);
                        setRightText(n, View.GONE, "", R.color.notification_color);
                        setStatusIcon(n, View.VISIBLE, 7);
                        break;
                    default:
                        setLeftText(n, View.VISIBLE, context.getResources().getString(R.string.download_detail_pause), R.color.notification_color);
                        setProgress(n, 8, (int) itemInfo.getProgress(), false);
                        break;
                }
                bindClickIntents(n, itemInfo);
                break;
            }
            case 1: { // waiting
                setStatusIcon(n, View.VISIBLE, 2);
                setLeftText(n, View.VISIBLE, context.getString(R.string.download_detail_waiting), R.color.notification_color);
                // The right text is first set to progress against 0 bytes. The next line then
                // replaces only the text with the current bytes, keeping the visibility and color
                // set here.
                setRightText(n, View.VISIBLE, DownloadFormatter.formatProgress(itemInfo.mTotalBytes, 0L), R.color.notification_color);
                n.contentView.setTextViewText(R.id.notification_text, DownloadFormatter.formatProgress(itemInfo.mTotalBytes, itemInfo.mCurrentBytes));
                // No bytes have arrived yet, so the paused bar shows as indeterminate.
                setProgress(n, 8, 0, true);
                bindClickIntents(n, itemInfo);
                break;
            }
            default:
                // Any other status code returns before notify, so the existing notification stays
                // as it was.
                return;
        }

        // Posted under id plus 4096, matching cancelNotification and onTasksChanged.
        notificationManager.notify((int) itemInfo.mId + 4096, n);
        // A finished download also gets the download-complete notice when the setting allows it.
        if (status == 8 && BrowserApp.getInstance().getSettings().isDownloadCompleteNotification()) {
            app.utils.DownloadNotifier.INSTANCE.showDownloadNotification(context, itemInfo);
        }
    }



    /**
     * Called repeatedly while bytes arrive. The boostedBytes and currentSpeed arguments are not
     * read.
     */
    @Override
    public void onProgressUpdate(long downloadId, long currentBytes, long boostedBytes, long totalBytes, long currentSpeed, long averageSpeed) {
        // Uses the same key format as the put in onStatusChanged, so lookups match.
        String downloadIdString = Long.toString(downloadId);
        DownloadItemInfo itemInfo = DownloadManager.getInstance().findDownloadItem(downloadId);
        if (itemInfo == null) {
            return;
        }
        Notification n = buildNotification(itemInfo);

        // Stores the reported counts on the item record, which is read later by getProgress and by
        // the indeterminate check.
        itemInfo.mCurrentBytes = currentBytes;
        itemInfo.mTotalBytes = totalBytes;

        // When the total is unknown (0 or less), the left label becomes INVISIBLE, which keeps its
        // space in the layout.
        int visibility = totalBytes > 0 ? View.VISIBLE : View.INVISIBLE;
        long bytesRemaining = totalBytes - currentBytes;

        long smoothedSpeed;

        // average over the last few speed samples
        synchronized (this) {
            // Trims before adding, so the window never exceeds five. At five entries the oldest is
            // dropped and the new reading brings the count back to five.
            if(speedSamples.size()> 4){
                speedSamples.removeFirst();
            }
            speedSamples.add(averageSpeed);
            long totalSpeed = 0;

            for(Long value:speedSamples){
                totalSpeed += value;
            }

            // The list has at least one entry after the add, so the division can't be by zero. For
            // example, samples of 100, 200 and 300 give 200. A mean of 0 or less falls back to the
            // current averageSpeed.
            smoothedSpeed = totalSpeed / speedSamples.size();
            if(smoothedSpeed <= 0){
                smoothedSpeed =  averageSpeed;
            }
        }
        String speedString;
        // When the smoothed speed is still 0 or less, the label shows it as a raw byte rate, such
        // as "0B/s".
        if (smoothedSpeed <= 0) {
            if(smoothedSpeed < 1000){
                speedString = smoothedSpeed + "B/s";
            } else if(smoothedSpeed < 1024000){
                speedString = String.format("%.0fKB/s", smoothedSpeed/1024.0d);
            } else if(smoothedSpeed < 1024*1024*1000){
                speedString = String.format("%.1fMB/s", smoothedSpeed/(1024*1024.0d));
            } else{
                speedString =  String.format("%.2fGB/s", smoothedSpeed/(1024*1024*1024.0d)) ;
            }
        } else {
            String timeLeft;
            if (bytesRemaining > 0) {
                // Gives seconds left, assuming speeds are in bytes per second, and integer
                // division truncates. For example, 3,000,000 bytes left at 50,000 gives 60, which
                // takes the minute branch and shows "1" plus the minute suffix.
                long timeRemaining = bytesRemaining / smoothedSpeed;
                if (timeRemaining < 60) {
                    timeLeft = String.valueOf(timeRemaining) + context.getString(R.string.download_detail_left_time_second);
                } else if (timeRemaining < 60*60) {
                    timeLeft = String.valueOf(timeRemaining/60) + context.getString(R.string.download_detail_left_time_minute);
                } else {
                    timeLeft = String.valueOf(timeRemaining/3600) + context.getString(R.string.download_detail_left_time_hour);
                }
            } else {
                // When nothing remains, or the current count is past the total, the label shows
                // that remaining value (0 or negative) with the seconds suffix.
                timeLeft = String.valueOf(bytesRemaining) + context.getString(R.string.download_detail_left_time_second);
            }
            // Inserts timeLeft into the localized template string.
            speedString = String.format(context.getString(R.string.download_detail_left_time), timeLeft);
        }
        setLeftText(n, visibility, speedString, R.color.notification_color);
        // The right label shows the raw averageSpeed. Below 1000 it shows bytes. Below 1,024,000
        // it shows whole KB, so 1500 gives "1KB/s". Below 1,048,576,000 it shows MB to one
        // decimal, so 2,048,000 gives "2.0MB/s". Anything higher shows GB to two decimals.
        if(averageSpeed < 1000){
            speedString = averageSpeed+"B/s";
        } else if(averageSpeed < 1024000){
            speedString =  String.format("%.0fKB/s", averageSpeed/1024.0d) ;
        } else if(averageSpeed < 1024*1024*1000){
            speedString =  String.format("%.1fMB/s", averageSpeed/(1024*1024.0d));
        } else{
            speedString = String.format("%.2fGB/s", averageSpeed/(1024*1024*1024.0d)) ;
        }
        setRightText(n, View.VISIBLE, speedString, R.color.notification_color);
        setProgress(n, 2, (int) itemInfo.getProgress(), itemInfo.mTotalBytes <= 0);
        // FLAG_NO_CLEAR stops a clear-all action from removing the notification while the download
        // is running.
        n.flags = n.flags | Notification.FLAG_NO_CLEAR;
        // The first update for an id stores its time. Later updates reuse that time so the shown
        // time doesn't change on each refresh.
        if (lastUpdateTimes.containsKey(downloadIdString)) {
            n.when = lastUpdateTimes.get(downloadIdString);
        } else {
            lastUpdateTimes.put(Long.toString(downloadId), n.when);
        }
        notificationManager.notify((int) itemInfo.mId + 4096, n);
    }

    @Override
    public void onTasksChanged(boolean fromCacheManager, long[] downloadIds) {
        // For each id, removes its notification under the same 4096 offset and forgets its stored
        // time.
        for (long id : downloadIds) {
            notificationManager.cancel((int) id + 4096);
            String removedDownloadIdString = Long.toString(id);
            if (lastUpdateTimes.containsKey(removedDownloadIdString)) {
                lastUpdateTimes.remove(removedDownloadIdString);
            }
        }
    }

    @Override
    public void onItemReady(boolean fromCacheManager, long downloadId, DownloadItemInfo itemInfo) {
        if (itemInfo == null) {
            return;
        }
        // Redraws the notification from the item's stored status and reason.
        onStatusChanged(downloadId, itemInfo.mStatus, itemInfo.mReason);
    }

    @Override
    public void onItemsUpdated(ArrayList<DownloadItemInfo> list) {
    }


    private static final String CHANNEL_ONE_ID = "download_notify";


    private static final boolean isSpecialRom;

    static {
        // Set once when the class loads. It is true when Build.HOST contains either of two ROM
        // names (case-insensitive) and false when HOST is null.
        isSpecialRom = Build.HOST != null && (Build.HOST.toLowerCase().contains("cyanogenmod") || Build.HOST.toLowerCase().contains("exodus"));
    }

}
