/*
 * Builds the long-press dialog for an image link: a titled list of share, copy-link and download
 * actions shown in a RecyclerView inside an AlertDialog. The injected clipboard manager and
 * download handler serve the copy and download actions. A type of 1 or 2 selects which pair of
 * analytics events is logged. The options are filtered, bound to a SimpleListAdapter, and the item
 * click listener is attached only once the dialog exists.
 */
package polaris.downloader.dialog

import ui.list.SimpleListAdapter
import analytics.Analytics
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.view.LayoutInflater
import android.webkit.URLUtil
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import database.DownloadsModel
import handler.DownloadHandler
import polaris.downloader.browser.activity.FacebookActivity
import polaris.downloader.view.RecycleLinearLayoutManager
import io.reactivex.Scheduler
import app.utils.LinkSharer
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class FBDialogBuilder(private val downloadsModel: DownloadsModel, private val downloadHandler: DownloadHandler, private val clipboardManager: ClipboardManager, databaseScheduler: Scheduler, mainScheduler: Scheduler) {
    enum class NewTab {
        FOREGROUND, BACKGROUND
    }

        fun showLongPressImageDialog(activity: Activity, type: Int?, url: String?, userAgent: String) {
            var title = if (URLUtil.isValidUrl(url)) url!!.replace("http://", "") else {
                (activity as? FacebookActivity)?.tabsManager?.currentTab()?.url
            }
            // type 1 logs the detail event names and 2 the list names. Null or any other value
            // logs nothing, here and in the download action.
            if (type != null && 1 == type) {
                Analytics.getInstance().logEvent("image_popup_detail_show", null)
            } else if (type != null && 2 == type) {
                Analytics.getInstance().logEvent("image_popup_list_show", null)
            }
            // The actions run only when tapped and capture url as it is, so a null url is passed
            // on unchanged to the share, clipboard and download calls.
            val options = arrayOf(DialogOption(title = R.string.action_share, onClick = {LinkSharer(activity).share(url, null )}), DialogOption(title =  R.string.dialog_copy_link, onClick = {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("URL", url))
                Toast.makeText(activity, "Link copied", Toast.LENGTH_LONG).show()
            }), DialogOption(title =  R.string.dialog_download_image, onClick = {
                downloadHandler.startDownload(activity,url,userAgent,"",false)
                FacebookActivity.showMultiInterstitial(activity)
                if (type != null && 1 == type) {
                    Analytics.getInstance().logEvent("image_popup_detail_click", null)
                } else if (type != null && 2 == type) {
                    Analytics.getInstance().logEvent("image_popup_list_click", null)
                }}))
            val builder = androidx.appcompat.app.AlertDialog.Builder(activity)
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.list_dialog, null)
            val titleView = view.findViewById<TextView>(R.id.dialog_title)
            val list = view.findViewById<RecyclerView>(R.id.dialog_list)
            val optionsList = mutableListOf<DialogOption>()
            // Only options whose enabled flag is true reach the adapter, in their original order.
            for (x in 0 until options.size) {
                if (options[x].enabled) {
                    optionsList.add(options[x])
                }
            }
            val adapter = SimpleListAdapter(optionsList, BrowserDialogAdapterCallback(activity))
            // A null or empty title leaves the title view's layout text in place.
            if (title != null && title.length > 0) titleView.text = title
            list.layoutManager = RecycleLinearLayoutManager(list.context, LinearLayoutManager.VERTICAL, false)
            list.adapter = adapter
            list.setHasFixedSize(true)
            builder.setView(view)
            // The finishing check comes after inflation but before show, so nothing is displayed
            // for a closing activity.
            if (activity.isFinishing) {
                return
            }
            val dialog = builder.show()
            DialogUtils.setDialogWidth(activity, dialog)
            // The click callback is built from the shown dialog, so it can only be set after
            // show().
            adapter.itemClickListener = BrowserDialogClickCallback(dialog)
        }

}
