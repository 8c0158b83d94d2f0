/*
 * Posts a "download complete" notification for a finished download, with a custom view showing the
 * file name and a picture of the file. Tapping it opens the file in the video player or, for
 * pictures, the gallery. showDownloadNotification builds the channel, builder and PendingIntent
 * synchronously and logs analytics. It then asks Glide to decode the file as a bitmap. The
 * notification is posted from the Glide listener, whether loading succeeds or fails.
 */
package app.utils

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import analytics.Analytics
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import polaris.downloader.BrowserApp
import polaris.downloader.download.DownloadItemInfo
import polaris.downloader.ui.GalleryActivity
import polaris.downloader.videoplayer.VideoPlayerActivity
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * Silences the lint check for ignored return values, since the Glide calls below drop the builders
 * and the future they return.
 */
@SuppressLint("CheckResult")
object DownloadNotifier {

    fun showDownloadNotification(context: Context, info: DownloadItemInfo) {
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
        // Null when BrowserApp.instance is null; every builder?. call is then skipped, and
        // build()!! in the listener throws instead of posting.
        val builder: NotificationCompat.Builder? = BrowserApp.instance?.let { NotificationCompat.Builder(it) }
        // High importance on Android 8.0 and later; creating the channel again with the same id
        // reuses the existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "download_complete",
                "download_complete",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
            builder?.setChannelId("download_complete")
        }
        builder?.setSmallIcon(R.mipmap.nova_icon_launch_statusbar)
        var intent = Intent(context, VideoPlayerActivity::class.java)
        intent.putExtra("from_download_notify", true)
        if (!notificationManager.areNotificationsEnabled()) {
            Analytics.getInstance().logEvent("system_notification_off", null)
        }
        // Only the extra and the analytics event differ here; the intent target stays the same.
        if (!BrowserApp.ready) {
            intent.putExtra("from_download_noti_bg", true)
            Analytics.getInstance().logEvent("download_complete_notibg_show", null)
        } else {
            Analytics.getInstance().logEvent("download_complete_noti_show", null)
        }
        // Pictures open in GalleryActivity instead; the new intent drops the two extras set above,
        // so only extra_file reaches it.
        if (("pic" == FileUtils.getMediaType(info.getFileName()))) {
            intent = Intent(context, GalleryActivity::class.java)
        }
        intent.putExtra("extra_file", info)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent, whose
        // extras are replaced by the latest file.
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                BrowserApp.instance,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        builder?.setContentIntent(pendingIntent)

        // The notification is posted once the file's thumbnail has been loaded
        val requestBuilder = Glide.with(context).asBitmap()
        requestBuilder.load(info.mFilePath)
        requestBuilder.listener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                // A file that gives no bitmap still gets its notification, without the picture.
                return onResourceReady(null, model, target, DataSource.LOCAL, isFirstResource)
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                val filePath = info.mFilePath
                // The title is the file name: "/sdcard/a.mp4" gives "a.mp4".
                val slashIndex: Int? = filePath?.lastIndexOf("/")
                val notification: Notification = builder?.build()!!
                val contentView: RemoteViews =
                    RemoteViews(
                        BrowserApp.instance!!.packageName,
                        R.layout.snack_layout
                    )
                // slashIndex is null only when mFilePath is null. With no "/" it is -1, and the
                // whole path is shown.
                if (slashIndex != null) {
                    contentView.setTextViewText(
                        R.id.title,
                        info.mFilePath!!.substring(slashIndex + 1)
                    )
                }
                // The failure path passes a null bitmap, which leaves the icon empty.
                contentView.setImageViewBitmap(R.id.icon, resource)
                contentView.setOnClickPendingIntent(R.id.play_now, pendingIntent)
                contentView.setOnClickPendingIntent(R.id.icon, pendingIntent)
                contentView.setOnClickPendingIntent(R.id.title, pendingIntent)
                notification.contentView = contentView
                notification.flags = Notification.FLAG_AUTO_CANCEL
                // The fixed id 2252 makes a newer completed download replace the earlier
                // notification.
                notificationManager.notify(2252, notification)
                // Returning false lets Glide carry on with its normal delivery to the target.
                return false
            }

        })
        // SIZE_ORIGINAL decodes the bitmap at the image's full pixel size.
        requestBuilder.submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)

    }
}
