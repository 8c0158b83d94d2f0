/*
 * Presents an HD and an SD download choice for one video. Constructing it posts DialogSetupTask to
 * the UI thread, which fills the view fields. showHdResolution and showSdResolution then post
 * tasks that either enable a row, with a download click handler and a background size lookup, or,
 * for an empty link, swap in a "no link" row. All steps are posted to the activity's UI thread, so
 * a show task posted after construction runs after setup. The context must be a FilesActivity,
 * which also supplies the network and main schedulers.
 */
package polaris.downloader.dialog

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.text.format.Formatter
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.TextView
import analytics.Analytics
import app.utils.DownloadFileNamer
import io.reactivex.functions.Consumer
import model.ContentHeader
import network.FileSizeRequest
import polaris.downloader.browser.activity.FacebookActivity
import polaris.downloader.browser.activity.FilesActivity
import polaris.downloader.download.DownloadStarter
import polaris.downloader.download.Request
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * Dialog that lets the user pick the HD or SD link of a video to download.
 */
internal class ResolutionDialog(context: Context) {

    /**
     * The as cast throws ClassCastException when the context is not a FilesActivity.
     */
    internal val activity = context as FilesActivity
    /**
     * These view fields stay null until DialogSetupTask runs; every use goes through a safe call,
     * so an early call silently does nothing.
     */
    internal var dialogView: View? = null
    internal var dialog: AlertDialog? = null
    internal var hdImage: View? = null
    internal var hdLoading: ProgressBar? = null
    internal var sdImage: View? = null
    internal var sdLoading: ProgressBar? = null
    internal var hdContainer: View? = null
    internal var noHdContainer: View? = null
    internal var sdContainer: View? = null
    internal var noSdContainer: View? = null

    /**
     * runOnUiThread runs the task at once when already on the UI thread; otherwise it queues the
     * task.
     */
    init {
        activity.runOnUiThread(DialogSetupTask(this))
    }

    /**
     * A null or empty url marks HD as unavailable rather than failing.
     */
    fun showHdResolution(url: String?, referer: String?) {
        activity?.runOnUiThread(HdShowTask(url, this, referer))
    }

    fun showSdResolution(url: String?, referer: String?) {
        activity?.runOnUiThread(SdShowTask(url, this, referer))
    }

    private class HdShowTask(
        private val url: String?,
        private val holder: ResolutionDialog,
        private val referer: String?
    ) : Runnable {
        override fun run() {
            // No HD link: switch to the "no HD" row after a short delay
            if (TextUtils.isEmpty(url)) {
                // If setup has not filled hdContainer yet, the safe call posts nothing and the row
                // keeps its spinner.
                holder.hdContainer?.postDelayed(NoHdRowTask(holder), 1500)
                return
            }
            Analytics.getInstance().logEvent("downloadwithlink_resolution_hd_show", null)
            // Swaps the spinner for the image, then attaches the click handler and starts the size
            // lookup.
            holder.hdImage?.visibility = View.VISIBLE
            holder.hdLoading?.visibility = View.GONE
            val hdContainer = holder.dialog?.findViewById<View>(R.id.hd_rl)
            hdContainer?.setOnClickListener(HdDownloadClickListener(url, referer, holder))
            // The request runs on the network scheduler and its result is delivered on the main
            // scheduler, so HdSizeConsumer can update views directly.
            FileSizeRequest.create(url).subscribeOn(holder.activity.networkScheduler).observeOn(holder.activity.mainScheduler)
                .subscribe(HdSizeConsumer(holder))
        }

        private class NoHdRowTask(private val holder: ResolutionDialog) : Runnable {
            override fun run() {
                holder.hdContainer?.visibility = View.GONE
                holder.noHdContainer?.visibility = View.VISIBLE
            }
        }

        private class HdDownloadClickListener(
            private val url: String?,
            private val referer: String?,
            private val holder: ResolutionDialog
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // For example, a url ending in clip.mp4 gives the extension mp4 and usually
                // video/mp4; an extension the platform does not know leaves mimeType null.
                val ext = MimeTypeMap.getFileExtensionFromUrl(url)
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                val name = DownloadFileNamer.generateFileName(url, null, mimeType, true)
                // The Request carries the page referer with the parsed url; the file name is
                // derived from the url and the looked-up mime type.
                DownloadStarter(
                    holder.activity,
                    Request(Uri.parse(url), referer),
                    url,
                    mimeType,
                    null,
                    0,
                    null,
                    false,
                    name
                ).checkAndStart()
                holder.dialog?.dismiss()
                Analytics.getInstance().logEvent("downloadwithlink_resolution_hd_click", null)
                // After a download starts, an interstitial is requested through the shared helper.
                holder.activity?.let {
                    FacebookActivity.helper.showMultiInterstitial(it)
                }
            }
        }

        private class HdSizeConsumer(private val holder: ResolutionDialog) : Consumer<ContentHeader> {
            override fun accept(contentHeader: ContentHeader) {
                // A length of zero or less counts as unknown, so the hd_size label stays in its
                // layout state; a positive length is formatted by the platform into a unit string
                // such as MB.
                if (contentHeader.length > 0) {
                    holder.dialog?.findViewById<TextView>(R.id.hd_size).also {
                        it?.text = Formatter.formatFileSize(holder.activity, contentHeader.length)
                    }
                    holder.dialog?.findViewById<TextView>(R.id.hd_size)?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Same flow as HdShowTask, applied to the sd_* views and the SD analytics events.
     */
    private class SdShowTask(
        private val url: String?,
        private val holder: ResolutionDialog,
        private val referer: String?
    ) : Runnable {
        override fun run() {
            // No SD link: switch to the "no SD" row after a short delay
            if (TextUtils.isEmpty(url)) {
                // The same 1500 ms deferred switch as for HD, here to the "no SD" row.
                holder.sdContainer?.postDelayed(NoSdRowTask(holder), 1500)
                return
            }
            Analytics.getInstance().logEvent("downloadwithlink_resolution_sd_show", null)
            holder.sdImage?.visibility = View.VISIBLE
            holder.sdLoading?.visibility = View.GONE
            val sdContainer = holder.dialog?.findViewById<View>(R.id.sd_rl)
            sdContainer?.setOnClickListener(SdDownloadClickListener(url, referer, holder))
            // The size lookup, like the HD one, is delivered on the main scheduler to
            // SdSizeConsumer.
            FileSizeRequest.create(url).subscribeOn(holder.activity.networkScheduler).observeOn(holder.activity.mainScheduler)
                .subscribe(SdSizeConsumer(holder))
        }

        private class NoSdRowTask(private val holder: ResolutionDialog) : Runnable {
            override fun run() {
                holder.sdContainer?.visibility = View.GONE
                holder.noSdContainer?.visibility = View.VISIBLE
            }
        }

        private class SdDownloadClickListener(
            private val url: String?,
            private val referer: String?,
            private val holder: ResolutionDialog
        ) : View.OnClickListener {
            /**
             * The mime type and file name are derived as in the HD handler, so the same url yields
             * the same name.
             */
            override fun onClick(v: View) {
                val ext = MimeTypeMap.getFileExtensionFromUrl(url)
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                DownloadStarter(
                    holder.activity, Request(Uri.parse(url), referer), url,
                    mimeType, null, 0, null, false, DownloadFileNamer.generateFileName(url, null, mimeType, true)
                ).checkAndStart()
                // Dismissed after the download request is handed off, so a second tap cannot start
                // it again through this dialog.
                holder.dialog?.dismiss()
                Analytics.getInstance().logEvent("downloadwithlink_resolution_sd_click", null)
                holder.activity?.let {
                    FacebookActivity.helper.showMultiInterstitial(it)
                }
            }
        }

        private class SdSizeConsumer(private val holder: ResolutionDialog) : Consumer<ContentHeader> {
            override fun accept(contentHeader: ContentHeader) {
                // A length of zero or less leaves the sd_size label untouched.
                if (contentHeader.length > 0) {
                    holder.dialog?.findViewById<TextView>(R.id.sd_size).also {
                        it?.text = Formatter.formatFileSize(holder.activity, contentHeader.length)
                    }
                    holder.dialog?.findViewById<TextView>(R.id.sd_size)?.visibility = View.VISIBLE
                }
            }
        }
    }
}
