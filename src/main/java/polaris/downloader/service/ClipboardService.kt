/*
 * Watches the system clipboard while the service runs. When copied text holds a link that
 * DownloadUtils accepts, it posts a notification that opens FilesActivity. onCreate registers the
 * listener and onDestroy removes it, so the listener only fires between those two calls. Each
 * clipboard change trims the text to its first http: or https: link. It then shows notification 1
 * or cancels it, so at most one such notification stands at a time.
 */
package polaris.downloader.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import analytics.Analytics

import polaris.downloader.BrowserApp
import polaris.downloader.browser.activity.FilesActivity
import polaris.downloader.download.DownloadUtils

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class ClipboardService : Service() {
    /**
     * The service is started, not bound; returning null means no client can bind to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Set in onCreate before the listener is registered, so the listener's non-null assertion
     * holds whenever it runs.
     */
    private var clipboardManager: ClipboardManager? = null
    override fun onCreate() {
        super.onCreate()
        clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager?.addPrimaryClipChangedListener(primaryClipListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("ClipboardManager", " destory")
        clipboardManager?.removePrimaryClipChangedListener(primaryClipListener)
    }

    /**
     * Created with the instance, before onCreate runs, so the same listener object is added in
     * onCreate and removed in onDestroy.
     */
    private val primaryClipListener = ClipboardManager.OnPrimaryClipChangedListener {
        Log.e("ClipboardManager", "onPrimaryClipChanged")
        // Skip detection when it is switched off in the settings or the app reports itself ready
        try {
            val app = BrowserApp.getInstance()
            val settings = app?.settings
            if ((app != null && settings != null && !settings.isQuickDownloadMode()) || BrowserApp.isReady()) {
                return@OnPrimaryClipChangedListener
            }
        } catch (e: Exception) {
        }
        // If the settings check throws, the exception is dropped and detection goes ahead as if it
        // were enabled.
        val manager = clipboardManager!!
        val primaryClip = manager.primaryClip
        if (primaryClip != null) {
            // Only the first clip item is read; any further items are ignored.
            val item = primaryClip.getItemAt(0)
            if (item != null) {
                val content = item.text
                if (content != null) {
                    var pasteContent = content.toString()
                    val context: Context = this

                    if (pasteContent.contains("http:")) {
                        pasteContent = pasteContent.substring(pasteContent.indexOf("http:"))
                    } else if (pasteContent.contains("https:")) {
                        pasteContent = pasteContent.substring(pasteContent.indexOf("https:"))
                    }
                    if (DownloadUtils.isValid(pasteContent)) {
                        Analytics.getInstance().logEvent("auto_download_detect", null)
                        val notificationManager = NotificationManagerCompat.from(context)
                        // Channels exist only from Android 8. Creating the "default" channel again
                        // on each detection keeps it in place, with its name and description taken
                        // from the current resources.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val name = context.getString(R.string.notification_channel_name)
                            val description = context.getString(R.string.notification_channel_description)
                            val importance = NotificationManager.IMPORTANCE_HIGH
                            val channel = NotificationChannel("default", name, importance).apply {
                                this.description = description
                            }
                            val notificationService = context.getSystemService(NotificationManager::class.java)!!
                            notificationService.createNotificationChannel(channel)
                        }
                        val intent = Intent(context, FilesActivity::class.java)
                        intent.putExtra("TAB_INDEX", 0)
                        intent.putExtra("KEY_EXTRA_TYPE", 0)
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // replaces its extras. FLAG_IMMUTABLE stops the receiving side from
                        // altering the intent.
                        val pendingIntent = PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        val notificationBuilder = NotificationCompat.Builder(context, "default")
                        notificationBuilder.run {
                            setSmallIcon(R.drawable.ic_notification)
                            setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_round))
                            setContentTitle(context.getString(R.string.notification_title))
                            setContentText(context.getString(R.string.notification_subtitle))
                            setContentIntent(pendingIntent)
                            setAutoCancel(true)
                            setOngoing(false)
                        }
                        val notification = notificationBuilder.build()
                        notification.flags = Notification.FLAG_AUTO_CANCEL
                        // The fixed id 1 makes each new detection replace the previous
                        // notification rather than add a second one.
                        notificationManager.notify(1, notification)
                        Analytics.getInstance().logEvent("auto_download_notification_show", null)
                    } else {
                        // close the notification
                        NotificationManagerCompat.from(context).cancel(1)
                    }
                }
            }
        }
    }

}
