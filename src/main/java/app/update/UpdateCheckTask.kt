/*
 * Checks whether a newer app version is published and reacts to the answer. doInBackground
 * compares the remote config value "versioncode" with the installed version code on a worker
 * thread, and onPostExecute acts on that result on the main thread. With updateType 1, a spinner
 * shows from onPreExecute until the result arrives, and the result either opens an update link or
 * shows a latest-version toast. With any other updateType, nothing happens unless a newer version
 * exists, and updateMode then picks a notification, a dialog or a forced dialog. Every link is the
 * "force_update_source" config value when it is non-empty, otherwise the Play Store page for this
 * package.
 */
package app.update

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import analytics.Analytics
import app.utils.RemoteConfig
import polaris.downloader.BrowserApp
import polaris.downloader.utils.AppUtils
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * context must be an Activity when updateMode is 2 or 3, because onPostExecute casts it to build
 * the dialogs; title and message are used only by those dialogs.
 */
class UpdateCheckTask(
    private val context: Context,
    oldVersion: String,
    private val updateType: Int,
    private val updateMode: Int,
    private val title: String,
    private val message: String
) : AsyncTask<String, Void, Boolean>() {
    /**
     * Shown only for updateType 1 but dismissed in onPostExecute for every type; dismissing a
     * dialog that was never shown does nothing.
     */
    private val progressDialog = ProgressDialog(context)

    init {
        progressDialog.setTitle(R.string.check_title)
        progressDialog.setMessage(context.getString(R.string.check_version))
        // Cancelling the spinner only hides it; the task keeps running and onPostExecute still
        // acts on the result.
        progressDialog.setCancelable(true)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    }

    /**
     * Runs off the main thread and ignores params. The result is true only when the remote value
     * parses as an integer above the installed code. Remote "105" against installed 104 gives
     * true. Equal codes, a blank value or non-numeric text give false, and the parse error is
     * swallowed.
     */
    override fun doInBackground(vararg params: String): Boolean {
        val newVersionCode = RemoteConfig.getString("versioncode")
        var hasNewVersion = false
        try {
            Log.e(
                "CheckUpdateAsynctask",
                "get the version code:  " + newVersionCode + "   " + AppUtils.getVersionCode(
                    BrowserApp.getInstance()
                )
            )
            hasNewVersion = (Integer.valueOf(newVersionCode) > AppUtils.getVersionCode(BrowserApp.getInstance()))
        } catch (ignored: Exception) {
        }
        return hasNewVersion
    }

    protected override fun onPostExecute(isNew: Boolean?) {
        super.onPostExecute(isNew)
        progressDialog.dismiss()
        // This is the only branch that showed the spinner, and it tells the user about either
        // outcome.
        if (updateType == 1) {
            if (isNew!!) {
                // A non-empty config value replaces the default Play Store target.
                val updateSource = RemoteConfig.getString("force_update_source")
                if (TextUtils.isEmpty(updateSource)) {
                    try {
                        // Tries the Play Store app first. If it is missing, the same page opens as
                        // a web link in any handler, and if that fails too, nothing is shown.
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + BrowserApp.getInstance()!!.packageName)
                            ).setPackage("com.android.vending")
                        )
                    } catch (e: ActivityNotFoundException) {
                        try {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + BrowserApp.getInstance()!!.packageName)
                                )
                            )
                        } catch (anfe: Exception) {
                        }
                    }
                } else {
                    try {
                        val uri = Uri.parse(updateSource)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // Only Play Store web links are pinned to the store app; any other link
                        // opens in whatever app handles it.
                        if (updateSource!!.contains("https://play.google.com/store/apps/details")) {
                            intent.setPackage("com.android.vending")
                        }
                        context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // This retries without the package restriction when the pinned store app
                        // is missing. A link no installed app opens is dropped.
                        try {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(updateSource)
                                )
                            )
                        } catch (anfe: ActivityNotFoundException) {
                        }
                    }
                }
            } else {
                // Reached only for updateType 1 when the remote code is not newer.
                AppUtils.showToast(
                    BrowserApp.getInstance()!!,
                    BrowserApp
                        .getInstance()!!.getResources().getString(R.string.last_version)
                )
            }
        } else if (isNew!!) {
            // Stored on UpdateDialog before the choice, so it holds updateMode even for mode 1 and
            // for modes that show nothing.
            UpdateDialog.updateType = updateMode
            // Mode 1 posts a notification, 2 shows an update dialog and 3 a forced one. Other
            // values show nothing. This branch runs only when a newer version was found.
            when (updateMode) {
                1 -> {
                    val notificationManager: NotificationManager =
                        BrowserApp.getInstance()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val builder: NotificationCompat.Builder = NotificationCompat.Builder(BrowserApp.getInstance()!!)
                    builder.setSmallIcon(R.mipmap.nova_icon_launch_statusbar)
                    // Android 8.0 and later need a channel; creating it again with the same id on
                    // a later check does not add a second channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val channel = NotificationChannel("update_notify","nova_update", NotificationManager.IMPORTANCE_LOW)
                        notificationManager.createNotificationChannel(channel)
                        builder.setChannelId("update_notify")
                    }
                    val notification: Notification = builder.build()
                    // Assignment replaces every flag the builder set with auto-cancel alone.
                    notification.flags = Notification.FLAG_AUTO_CANCEL
                    // Custom layout. Only its view with id update gets a click action, since the
                    // builder sets no content intent.
                    notification.contentView = RemoteViews(
                        BrowserApp.getInstance()!!
                            .getPackageName(),
                        R.layout.update_notification
                    )
                    val updateSource = RemoteConfig.getString("force_update_source")
                    if (TextUtils.isEmpty(updateSource)) {
                        val uri = Uri.parse(
                            "market://details?id=" + BrowserApp
                                .getInstance()!!.getPackageName()
                        )
                        val marketIntent = Intent(Intent.ACTION_VIEW, uri)
                        marketIntent.setPackage("com.android.vending")
                        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                        // checks and refreshes its intent each time; FLAG_IMMUTABLE stops the
                        // receiving side from altering it.
                        val contentIntent: PendingIntent =
                            PendingIntent.getActivity(
                                BrowserApp.getInstance()!!,
                                2,
                                marketIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                        notification.contentView.setOnClickPendingIntent(R.id.update, contentIntent)
                    } else {
                        val uri = Uri.parse(updateSource)
                        val linkIntent = Intent(Intent.ACTION_VIEW, uri)
                        if (updateSource!!.contains("https://play.google.com/store/apps/details")) {
                            linkIntent.setPackage("com.android.vending")
                        }
                        val contentIntent: PendingIntent =
                            PendingIntent.getActivity(
                                BrowserApp.getInstance()!!,
                                2,
                                linkIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                        notification.contentView.setOnClickPendingIntent(R.id.update, contentIntent)
                    }
                    // The fixed id 300 makes a later update notification replace the earlier one
                    // instead of stacking.
                    notificationManager.notify(300, notification)
                    Analytics.getInstance().logEvent("update_type1_show", null)
                }
                2 -> {
                    // Mode 2 shows the ordinary update dialog; each mode logs its own analytics
                    // event once shown.
                    UpdateDialog(context as Activity).showUpdateDialog(message, title)
                    Analytics.getInstance().logEvent("update_type2_show", null)
                }
                3 -> {
                    // Mode 3 shows the forced dialog with the same title and message.
                    UpdateDialog(context as Activity).showForcedUpdateDialog(message, title)
                    Analytics.getInstance().logEvent("update_type3_show", null)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Runs on the main thread before doInBackground, so the spinner appears only when updateType
     * is 1.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        if (updateType == 1) progressDialog.show()
    }
}
