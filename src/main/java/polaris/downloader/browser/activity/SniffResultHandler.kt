/*
 * Once a permission is granted, shows a dialog that offers to watch the sniffed video, to download
 * it at standard quality, or to download an HD version if one can be found. The shared flag
 * DownloadConfig.isSnifferShown allows only one such dialog at a time. It is set after the dialog
 * shows and cleared when the dialog is dismissed. The standard size comes from FileSizeRequest,
 * fetched on the activity's I/O scheduler. The HD lookup fetches the video's page on a background
 * thread and extracts a source with FacebookVideoParser. Its result callback then either turns on
 * the HD row and fetches that row's size, or swaps the row for a no-HD notice after 1.5 seconds.
 */
package polaris.downloader.browser.activity

import analytics.Analytics
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.text.format.Formatter
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.facebook.FacebookVideoParser
import model.ContentHeader
import network.FileSizeRequest
import polaris.downloader.download.DownloadConfig
import polaris.downloader.videoplayer.VideoPlayerActivity
import app.utils.PermissionHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import utils.BackgroundExecutor
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class SniffResultHandler internal constructor(private val activity: FacebookActivity,
                         private val pageId: String?,
                         private val videoUrl: String?) : PermissionHelper.GrantedListener {
  override fun onGranted() {
    // A grant that arrives while a dialog is still open ends here, so dialogs never stack; the
    // dismiss listener clears the flag again.
    if (DownloadConfig.isSnifferShown) {
      return
    }

    val view = View.inflate(activity, R.layout.dialog_sniffer, null)
    val imageView = view.findViewById<ImageView>(R.id.hd_img)
    val progressBar = view.findViewById<ProgressBar>(R.id.hd_loading)
    // The HD row starts as a spinner, and its icon only appears once an HD address has been found.
    imageView.visibility = View.GONE
    progressBar.visibility = View.VISIBLE
    val builder = AlertDialog.Builder(activity)
    builder.setView(view)
    val dialog = builder.create()
    // If show throws, the method returns before the flag is set, so a later grant can still open a
    // dialog.
    try {
      dialog.show()
    } catch (e: Exception) {
      return
    }

    DownloadConfig.isSnifferShown = true
    Analytics.getInstance()
        .logEvent("video_dialog_show", null)
    dialog.setOnDismissListener { DownloadConfig.isSnifferShown = false }
    val close = dialog.findViewById<View?>(R.id.close)
    close?.setOnClickListener {
      if (!activity.isFinishing) {
        dialog.dismiss()
      }
      Analytics.getInstance()
          .logEvent("video_dialog_x_click", null)
    }
    Analytics.getInstance()
        .logEvent("video_dialog_resolution_sd_show", null)
    // This page address is the source of the standard download, and it is also passed along with
    // the HD download.
    val url = videoPageBase + pageId
    val sdRl = dialog.findViewById<View?>(R.id.sd_rl)
    sdRl?.setOnClickListener {
      FacebookActivity.downloadVideo(activity, url)
      if (!activity.isFinishing) {
        dialog.dismiss()
      }
      Analytics.getInstance()
          .logEvent("video_dialog_download_sd_click", null)
      FacebookActivity.helper.showMultiInterstitial(activity)
    }
    val watchRl = dialog.findViewById<View?>(R.id.watch_rl)
    watchRl?.setOnClickListener {
      // With a null videoUrl the watch click only dismisses the dialog and logs the event.
      videoUrl?.let { address ->
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(address)
        // The MIME type is null when the extension is unknown, and the intent is then sent without
        // a type.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        try {
          val intent = Intent(Intent.ACTION_VIEW)
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
          intent.setDataAndType(Uri.parse(address), mimeType)
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          intent.putExtra("isOnline", true)
          intent.putExtra("address", address)
          // setClass makes the intent explicit, so it always opens VideoPlayerActivity rather than
          // asking the system to pick a player.
          intent.setClass(activity, VideoPlayerActivity::class.java)
          activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
          // No activity can play it; nothing to do.
        } catch (e: SecurityException) {
          e.printStackTrace()
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
      if (!activity.isFinishing) {
        dialog.dismiss()
      }
      Analytics.getInstance()
          .logEvent("video_dialog_watch_click", null)
    }

    val sdSizeTextView = dialog.findViewById<TextView?>(R.id.sd_size)
    val hdSizeTextView = dialog.findViewById<TextView?>(R.id.hd_size)
    // A length of zero or less means the size is unknown, and the standard size text then stays
    // hidden.
    FileSizeRequest.create(videoUrl)
        .subscribeOn(activity.ioScheduler)
        .observeOn(activity.mainScheduler)
        .subscribe { contentHeader: ContentHeader? ->
          contentHeader?.let {
            if (it.length > 0) {
              sdSizeTextView?.text = Formatter.formatFileSize(activity,
                  it.length)
              sdSizeTextView?.visibility = View.VISIBLE
            }
          }
        }
    val parser = FacebookVideoParser()
    val hdRl = dialog.findViewById<View?>(R.id.hd_rl)
    // TextUtils.isEmpty is true for both null and "", so no page lookup runs and the no-HD notice
    // appears after 1500 ms.
    if (TextUtils.isEmpty(pageId)) {
      // 直接显示提示
      activity.uiHandler.postDelayed({
        val noHdRl = dialog.findViewById<View?>(R.id.no_hd_rl)
        hdRl?.visibility = View.GONE
        noHdRl?.visibility = View.VISIBLE
      }, 1500)
    } else {
      // Runs on a BackgroundExecutor thread, so the page fetch stays off the main thread.
      BackgroundExecutor
          .execute {
            val videoGuidePageUrl = videoPageBase + pageId

            // onResult runs on the background thread. An empty address posts the no-HD swap
            // through uiHandler, and any other address does its view work through runOnUiThread.
            val resultCallback = object : FacebookVideoParser.ResultCallback {
              override fun onResult(hdVideoUrl: String?) {
                if (TextUtils.isEmpty(hdVideoUrl)) {
                  // 直接显示提示
                  activity.uiHandler.postDelayed({
                    val noHdRl = dialog.findViewById<View?>(R.id.no_hd_rl)
                    hdRl?.visibility = View.GONE
                    noHdRl?.visibility = View.VISIBLE
                  }, 1500)
                } else {
                  activity.runOnUiThread {
                    Analytics.getInstance()
                        .logEvent("video_dialog_resolution_hd_show", null)
                    imageView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    hdRl?.setOnClickListener {
                      FacebookActivity.downloadVideoFromUrl(activity, hdVideoUrl,
                          url)
                      if (!activity.isFinishing) {
                        dialog.dismiss()
                      }
                      Analytics.getInstance()
                          .logEvent(
                              "video_dialog_download_hd_click", null)
                      FacebookActivity.helper.showMultiInterstitial(activity)
                    }
                  }
                  // The HD size request starts on the background thread, and a positive length is
                  // written to the HD size view through SizeTextRunnable.
                  FileSizeRequest.create(hdVideoUrl)
                      .subscribeOn(activity.ioScheduler)
                      .observeOn(activity.mainScheduler)
                      .subscribe { contentHeader: ContentHeader? ->
                        contentHeader?.let {
                          if (it.length > 0) {
                            activity.runOnUiThread(SizeTextRunnable(
                                hdSizeTextView, activity, it))
                          }
                        }
                      }
                }
              }
            }
            try {
              // The cast assumes an http or https address, since any other scheme throws here and
              // reaches the outer catch.
              val videoGuideConnection = URL(videoGuidePageUrl).openConnection() as HttpURLConnection
              var reader: BufferedReader? = null
              videoGuideConnection.setRequestProperty("User-Agent",
                  "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36")
              // Connect and read timeouts of 15000 ms, that is 15 seconds.
              videoGuideConnection.connectTimeout = 15000
              videoGuideConnection.readTimeout = 15000
              val videoGuidePageBodyBuilder = StringBuilder()
              // A read error is swallowed; whatever was read so far is still parsed.
              try {
                reader = BufferedReader(InputStreamReader(videoGuideConnection.inputStream))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                  videoGuidePageBodyBuilder.append(line)
                }
              } catch (e: Exception) {
                reader?.close()
                videoGuideConnection.disconnect()
              } finally {
                reader?.close()
                videoGuideConnection.disconnect()
              }
              val videoGuidePageBody = videoGuidePageBodyBuilder.toString()
              val hdVideoUrl = parser.extractHdSource(videoGuidePageBody)
              // A null from the parser means no HD source was found, and control falls through to
              // the empty-result call below.
              if (hdVideoUrl != null) {
                resultCallback.onResult(hdVideoUrl)
                return@execute
              }
            } catch (ignored: Exception) {
            }
            // This is reached when extraction gives null or when any exception escapes opening or
            // reading the page. The empty string routes the callback to the no-HD notice.
            resultCallback.onResult("")
          }
    }
  }

  companion object {
    /**
     * The address a video's page id is appended to, for the HD lookup and the download's referer.
     * A setting, so that a local server can stand in for the site.
     */
    @JvmStatic
    var videoPageBase = "https://www.facebook.com/"
  }
}
