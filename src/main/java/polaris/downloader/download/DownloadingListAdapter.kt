/*
 * Shows the list of downloads in a RecyclerView and turns taps on each row into pause, resume,
 * retry, rename, delete or open actions. The adapter keeps its own mutable list of
 * DownloadItemInfo plus an id-keyed index that findItem reads, and only indexItems fills that
 * index, so list and index can differ until it runs. While setListening(true) is in effect,
 * downloadListener receives DownloadManager callbacks and updates items in place. It then either
 * rebinds single rows, with progress updates carrying a Pair payload that the three-argument
 * onBindViewHolder handles, or clears and reloads everything through reloadItems. Display names
 * chosen by renaming are kept in a private SharedPreferences file keyed by the download id.
 */
package polaris.downloader.download

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import android.text.Html
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Pair
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.File
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Random

import analytics.Analytics
import notification.DownloadUpdateListener
import polaris.downloader.BrowserApp
import polaris.downloader.dialog.DialogHelper
import polaris.downloader.dialog.DialogUtils
import polaris.downloader.view.VideoLauncher
import blocker.UrlBlocker
import utils.BackgroundExecutor
import app.utils.ExecutorHub
import app.utils.FileUtils
import app.utils.NetworkUtils
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

/**
 * The constructor list is copied into the adapter's own list in init. context must be an Activity
 * wherever this code casts it with as Activity: the dialogs, the duration callback and
 * retryDownload.
 */
internal class DownloadingListAdapter(
    @JvmField var context: Context,
    private val fragment: DownloadingListFragment,
    items: List<DownloadItemInfo>
) :
    RecyclerView.Adapter<DownloadingListViewHolder>() {
    /**
     * Rebinds a whole row. It first resets the widgets to the in-progress look and then lets the
     * status switch override them, so a holder never keeps the look of an earlier status.
     */
    override fun onBindViewHolder(viewHolder: DownloadingListViewHolder, position: Int) {
        val item = items[position]

        viewHolder.statusIcon.setImageResource(R.drawable.ic_pause_black_24dp)
        viewHolder.downloadingState.visibility = View.VISIBLE
        viewHolder.downloadedState.visibility = View.GONE
        viewHolder.totalSize.text = formatSize(item.mTotalBytes)
        viewHolder.date.text = formatDate(item.mDate)
        viewHolder.icon.visibility = View.GONE
        // A non-empty name stored under the id as a string, written by renaming, takes priority
        // over the file name; the "" default makes a missing key fall back to the file name.
        if (prefs.getString(item.mId.toString(), "")!!.isNotEmpty()) {
            viewHolder.name.text = prefs.getString(item.mId.toString(), "")
        } else {
            viewHolder.name.text = item.getFileName()
        }
        // periodView is shown only when the file name has an extension.
        if ("" == FileUtils.getExtension(item.getFileName())) {
            viewHolder.periodView.visibility = View.GONE
        } else {
            viewHolder.periodView.visibility = View.VISIBLE
        }
        viewHolder.size.text = formatSizeProgress(item.mTotalBytes, item.mCurrentBytes)
        // The primary bar shows the non-boosted part and the secondary bar the full progress; for
        // example, progress 60 with boosted 20 draws 40 and 60.
        val progress = item.getProgress().toInt()
        val boostedProgress = item.getBoostedProgress().toInt()
        viewHolder.progressBar.progress = progress - boostedProgress
        viewHolder.progressBar.secondaryProgress = progress
        // Status codes: 1 pending, 2 running, 4 paused, 8 completed, 16 failed
        when (item.mStatus) {
            -1 -> {
                // -1 is not among the manager's codes. This adapter sets it itself when the user
                // asks to resume, so the row shows the running colour and speed label until a real
                // status arrives.
                viewHolder.status.setText(R.string.download_speed)
                viewHolder.status
                    .setTextColor(BrowserApp.instance!!.resources.getColor(R.color.downloading_default_color))
                viewHolder.statusIcon.setImageResource(R.drawable.ic_pause_black_24dp)
            }
            // Status 2 leaves the status text as it is; while running, the payload bind path
            // writes the live speed there.
            2 -> {
                viewHolder.status
                    .setTextColor(BrowserApp.instance!!.resources.getColor(R.color.downloading_default_color))
                viewHolder.statusIcon.setImageResource(R.drawable.ic_pause_black_24dp)
            }
            1 -> {
                viewHolder.status.setText(R.string.download_status_pending)
                viewHolder.status
                    .setTextColor(BrowserApp.instance!!.resources.getColor(R.color.downloading_default_color))
                viewHolder.statusIcon.setImageResource(R.drawable.ic_pause_black_24dp)
            }
            4 -> {
                val reason = item.mReason
                // Reasons 12, 11 and 13 get the refresh icon and the no-connectivity message, and
                // any other paused reason gets the plain paused look with a download icon;
                // onStatusClick branches on the same three values.
                if (reason == 12 || reason == 11 || reason == 13) {
                    viewHolder.status
                        .setTextColor(BrowserApp.instance!!.resources.getColor(R.color.download_fab_color))
                    viewHolder.status.setText(R.string.download_detail_stop_no_connectivity)
                    viewHolder.statusIcon.setImageResource(R.drawable.ic_refresh_blue_24dp)
                } else {
                    viewHolder.status
                        .setTextColor(BrowserApp.instance!!.resources.getColor(R.color.download_pause_color))
                    viewHolder.status.setText(R.string.download_detail_pause)
                    viewHolder.statusIcon.setImageResource(R.drawable.ic_file_download_blue_24dp)
                }
            }
            8 -> {
                // Completed rows swap to the downloaded layout and show a thumbnail plus the media
                // duration.
                viewHolder.downloadingState.visibility = View.GONE
                viewHolder.downloadedState.visibility = View.VISIBLE
                viewHolder.totalSize.text = formatSize(item.mTotalBytes)
                viewHolder.date.text = formatDate(item.mDate)
                viewHolder.icon.visibility = View.VISIBLE
                // Glide loads the thumbnail straight from the file path.
                Glide.with(viewHolder.icon).load(item.mFilePath).into(viewHolder.icon)
                // Reading metadata opens the file, so it runs on a background thread; the text is
                // posted back with runOnUiThread, which is why context must be an Activity here.
                BackgroundExecutor.execute {
                    // Read the video duration in milliseconds
                    val filePath: String? = item.mFilePath
                    // Any failure, such as a missing file, no duration key or a value that will
                    // not parse, leaves duration at 0, which formats as 00:00.
                    var duration: Long = 0L
                    if (!TextUtils.isEmpty(filePath)) {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(filePath)
                            val value: Long = java.lang.Long.valueOf(
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            )
                            duration = value
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            retriever.release()
                        }
                    }
                    // Splits milliseconds into hours, minutes and seconds; for example, 3,725,000
                    // ms is 3725 s, giving 1, 2 and 5.
                    val h = duration / 1000 / 3600
                    val m = ((duration / 1000) % 3600).toInt() / 60
                    val s = (duration / 1000).toInt() % 60
                    var hs = h.toString()
                    if (h < 10) {
                        hs = "0" + hs
                    }
                    var ms = m.toString()
                    if (m < 10) {
                        ms = "0" + ms
                    }
                    var ss = s.toString()
                    if (s < 10) {
                        ss = "0" + ss
                    }
                    val time: String
                    // Hours are dropped when they are zero: 3,725,000 ms shows 01:02:05, while
                    // 65,000 ms shows 01:05.
                    time = if (TextUtils.equals(hs, "00")) {
                        ms + ":" + ss
                    } else {
                        hs + ":" + ms + ":" + ss
                    }
                    (context as Activity).runOnUiThread { viewHolder.time_duration.text = time }
                }
            }
            16 -> {
                viewHolder.status
                    .setTextColor(BrowserApp.instance!!.resources.getColor(R.color.download_fab_color))
                viewHolder.status.setText(R.string.download_status_failed)
                viewHolder.statusIcon.setImageResource(R.drawable.ic_refresh_blue_24dp)
                // The event is logged each time a failed row is bound, not once per failure.
                Analytics.getInstance().logEvent("download_fail", null)
            }
        }
        // In edit mode the per-row controls are hidden and their listeners cleared, so taps reach
        // only the row click, which toggles selection.
        if (editMode) {
            viewHolder.more.visibility = View.GONE
            viewHolder.more.setOnClickListener(null)
            viewHolder.statusIcon.visibility = View.GONE
            viewHolder.statusIcon.setOnClickListener(null)
        } else {
            viewHolder.statusIcon.visibility = View.VISIBLE
            viewHolder.statusIcon.setOnClickListener {
                onStatusClick(item.mId, position, viewHolder)
            }
            viewHolder.more.visibility = View.VISIBLE
            viewHolder.more.setOnClickListener {
                showPopupMenu(
                    this, viewHolder.more, item
                )
            }
        }
        // Outside edit mode, only completed items (status 8) open on a row tap.
        viewHolder.itemView.setOnClickListener {
            if (editMode) {
                toggleSelection(this, item.mId)
            } else if (item.mStatus == 8) {
                VideoLauncher.launch(context, false, item)
                Analytics.getInstance().logEvent("downloads_video_click", null)
            }
        }
    }

    /**
     * Handles a tap on the status icon according to the item's current status. It looks the item
     * up in the id index, so it does nothing for items that indexItems has not stored.
     * Resumability is read once up front for the pause branches, while the paused branch asks
     * DownloadManager again after changing the row.
     */
    fun onStatusClick(id: Long, position: Int, viewHolder: DownloadingListViewHolder) {
        val info: DownloadItemInfo = itemsById[id] ?: return
        val resumable = DownloadManager.getInstance().isResumable(id)
        when (info.mStatus) {
            4 -> {
                val reason = info.mReason
                // When paused for a reason other than 12, 11 or 13, the save directory must be
                // usable before any resume is tried.
                if (reason != 12 && reason != 11 && reason != 13) {
                    if (!hasSaveDirectory(info)) {
                        return
                    }
                    // Without network the row is switched to the running look and resumeDownload
                    // is called directly, skipping the resumable check and the dialog below.
                    if (!NetworkUtils.isNetworkConnected(context)) {
                        viewHolder.status
                            .setTextColor(BrowserApp.instance!!.resources.getColor(R.color.downloading_default_color))
                        viewHolder.status.setText(R.string.download_speed)
                        viewHolder.statusIcon.setImageResource(R.drawable.ic_pause_black_24dp)
                        notifyItemChanged(position)
                        DownloadManager.getInstance().resumeDownload(info.mId)
                        return
                    }
                    viewHolder.status.text = ""
                    // -1 marks the row as resume-requested until the manager reports a real
                    // status.
                    info.mStatus = -1
                    notifyItemChanged(position)
                    if (DownloadManager.getInstance().isResumable(info.mId)) {
                        DownloadManager.getInstance().resumeDownload(info.mId)
                        return
                    }
                    // A non-resumable task is offered a fresh download instead; the listener
                    // classes receive the adapter and item to act on the choice. The dialog is
                    // skipped when the activity is finishing.
                    if (!(context as Activity).isFinishing) {
                        DialogUtils.showAlertDialog(
                            context as Activity,
                            R.string.download_dialog_url_cant_continue, null,
                            R.string.action_redownload, R.string.action_cancel,
                            RedownloadClickListener(this, info),
                            CancelRedownloadClickListener(this, info),
                            EmptyCancelListener(this)
                        )
                    }
                    return
                }
                // For reason 12, 11 or 13 offline, the row is marked -1 and the reason set to 12
                // before resuming; online, resumeDownload is called directly.
                if (!NetworkUtils.isNetworkConnected(context)) {
                    info.mStatus = -1
                    notifyItemChanged(position)
                    info.mReason = 12
                    DownloadManager.getInstance().resumeDownload(info.mId)
                    return
                }
                DownloadManager.getInstance().resumeDownload(info.mId)
            }
            16 -> {
                // For a failed task with network, the row goes to -1 and the task is resumed after
                // a 300 ms sleep on the calling thread.
                if (NetworkUtils.isNetworkConnected(context)) {
                    viewHolder.status.text = ""
                    info.mStatus = -1
                    notifyItemChanged(position)
                    try {
                        Thread.sleep(300)
                    } catch (e: InterruptedException) {
                        e.printStackTrace();
                    }
                    DownloadManager.getInstance().resumeDownload(info.mId)
                    return
                }
                // Everything below in this branch runs only when the first connectivity check
                // found no network.
                if (!hasSaveDirectory(info)) {
                    viewHolder.status.text = ""
                    info.mStatus = 16
                    notifyItemChanged(position)
                    return
                }
                // For reason 1008 while still offline, the row is set to -1 and then, after 300
                // ms, back to 16, so the item stays failed.
                if (info.mReason == 1008) {
                    if (!NetworkUtils.isNetworkConnected(context)) {
                        viewHolder.status.text = ""
                        info.mStatus = -1
                        notifyItemChanged(position)
                        try {
                            Thread.sleep(300)
                        } catch (e: InterruptedException) {
                            e.printStackTrace();
                        }
                        viewHolder.status.text = ""
                        info.mStatus = 16
                        notifyItemChanged(position)
                    } else {
                        retryDownload(info)
                    }
                } else if (info.mReason == 1003) {
                    // Reason 1003 retries with the stored referer when there is one. Without a
                    // referer, control falls to the 1001 check, which cannot match, so nothing
                    // happens.
                    val referer: String? = info.mReferer
                    if (!TextUtils.isEmpty(referer)) {
                        DownloadHelper.retryWithReferer(info, referer)
                        return
                    }
                }
                if (info.mReason == 1001) {
                    retryDownload(info)
                }
            }
            1 -> {
                // For a pending task, a resumable one is paused at once; otherwise the user is
                // warned and the task is paused only on confirming.
                if (resumable) {
                    DownloadManager.getInstance().pauseDownload(info.mId)
                } else {
                    val activity = context as Activity
                    if (!activity.isFinishing) {
                        DialogUtils.showAlertDialog(
                            activity,
                            R.string.s_download_text_resuming_tips,
                            null, R.string.action_pause,
                            R.string.action_cancel,
                            { _, _ -> DownloadManager.getInstance().pauseDownload(info.mId) },
                            { _, _ -> },
                            EmptyCancelListener(this)
                        )
                    }
                }
            }
            -1, 2 -> {
                // Update UI
                viewHolder.status
                    .setTextColor(BrowserApp.instance!!.resources
                        .getColor(R.color.download_pause_color))
                viewHolder.status.setText(R.string.download_detail_pause)
                viewHolder.statusIcon
                    .setImageResource(R.drawable.ic_file_download_blue_24dp)
                // The item is marked paused (4) locally before DownloadManager is called, so the
                // rebind shows the paused look at once.
                info.mStatus = 4
                notifyItemChanged(position)
                if (resumable) {
                    DownloadManager.getInstance().pauseDownload(info.mId)
                } else {
                    // A non-resumable running task is paused only if the user confirms in the
                    // dialog; the cancel button and dismissal do nothing.
                    if (!(context as Activity).isFinishing) {
                        DialogUtils
                            .showAlertDialog(context as Activity,
                                R.string.s_download_text_resuming_tips, null,
                                R.string.action_pause, R.string.action_cancel, { _, _ ->
                                    // Update UI
                                    viewHolder.status
                                        .setTextColor(BrowserApp.instance!!
                                            .resources
                                            .getColor(R.color.download_pause_color))
                                    viewHolder.status.setText(R.string.download_detail_pause)
                                    viewHolder.statusIcon
                                        .setImageResource(R.drawable.ic_file_download_blue_24dp)
                                    notifyItemChanged(position)
                                    DownloadManager.getInstance().pauseDownload(info.mId)
                                }, { dialog, which -> }, DialogInterface.OnCancelListener { dialog ->
                                })
                    }
                }
            }
        }
    }

    /**
     * Returns whether the item can be saved somewhere: first the file's own parent directory, then
     * the download directory from the app settings, each as accepted by
     * DownloadPathChecker.checkPath. An empty path returns false at once without calling
     * onDirectoryUnavailable. Every other false result, including one caused by an exception in
     * the checks, calls it first.
     */
    private fun hasSaveDirectory(info: DownloadItemInfo): Boolean {
        if (TextUtils.isEmpty(info.mFilePath)) {
            return false
        }
        val file: File = File(info.mFilePath)
        val dir: String? = file.parent
        try {
            if (DownloadPathChecker.checkPath(dir, null, true)) {
                return true
            }
            val settingDir: String? = BrowserApp.instance?.settings?.getDownloadDirectory()
            if (settingDir != null && DownloadPathChecker.checkPath(
                    settingDir,
                    null,
                    true
                )
            ) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        DownloadHelper.onDirectoryUnavailable()
        return false
    }

    /**
     * Empties selection, list and index and rebinds, so the list shows nothing. It then queues
     * LoadDownloadsTask, built from the manager's task manager, on ExecutorHub to load the entries
     * again.
     */
    fun reloadItems() {
        selectedIds.clear()
        items.clear()
        itemsById.clear()
        notifyDataSetChanged()
        ExecutorHub.execute(3, LoadDownloadsTask(DownloadManager.getInstance().taskManager))
    }

    /**
     * Newest first, since addItem inserts at index 0; it is exposed as a plain field for other
     * classes.
     */
    @JvmField
    var items: MutableList<DownloadItemInfo> = ArrayList()
    /**
     * Filled only by indexItems and cleared by reloadItems. addItem and removeItem leave it alone,
     * so findItem and hasItem can disagree.
     */
    private val itemsById: HashMap<Long, DownloadItemInfo> = HashMap()
    /**
     * dateFormat and timeFormat are used by formatDate, chosen by whether the date is before
     * today.
     */
    private val dateFormat: DateFormat =
        DateFormat.getDateInstance(DateFormat.SHORT)
    private val timeFormat: DateFormat =
        DateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * Controls whether rows show their status icon and menu button or act as selectable entries.
     */
    private var editMode = false
    /**
     * Ids chosen in edit mode. toggleSelection toggles them, and they are cleared when edit mode
     * ends or on reload; the size is reported to the fragment.
     */
    private val selectedIds: MutableList<Long> = ArrayList()
    /**
     * Assigned in init; holds custom display names keyed by the download id as a string.
     */
    @JvmField
    internal var prefs: SharedPreferences
    /**
     * Tracks whether downloadListener is currently added to DownloadManager, so setListening never
     * adds or removes it twice.
     */
    private var registered = false
    /**
     * Receives DownloadManager callbacks while registered and maps each to a change of items plus
     * a notify call.
     */
    private val downloadListener: DownloadUpdateListener =
        object : DownloadUpdateListener {
            // Posts a fragment reset through BackgroundExecutor, removes each listed id that the
            // index knows, and then reloads the whole list.
            override fun onTasksChanged(removed: Boolean, ids: LongArray) {
                BackgroundExecutor.post {
                    fragment
                        .resetState()
                }
                for (id in ids) {
                    val item: DownloadItemInfo = findItem(this@DownloadingListAdapter, id) ?: continue
                    removeItem(item)
                }

                reloadItems()
            }

            // Skips unknown and completed items; otherwise it stores the new byte counts and
            // forces the status to running (2).
            override fun onProgressUpdate(
                taskId: Long,
                currentBytes: Long,
                boostedBytes: Long,
                totalBytes: Long,
                speed: Long,
                boostedSpeed: Long
            ) {
                val item: DownloadItemInfo? = findItem(this@DownloadingListAdapter, taskId)
                if (item == null || item.mStatus == 8) {
                    return
                }
                item.mCurrentBytes = currentBytes
                item.mBoostedBytes = boostedBytes
                item.mStatus = 2
                item.mTotalBytes = totalBytes
                val itemPos: Int = this@DownloadingListAdapter.items.indexOf(item)
                // Reason 3 suppresses the row refresh, though the fields above are still updated.
                // The Pair payload routes the bind to the three-argument onBindViewHolder, which
                // redraws only progress, size and speed.
                if (item.mReason != 3) {
                    // Update progress
                    notifyItemChanged(itemPos, Pair.create(speed, boostedSpeed))
                }
            }

            // Applies a new status only when the id is both in the index and in the list, then
            // rebinds that row in full with no payload.
            override fun onStatusChanged(taskId: Long, status: Int, reason: Int) {
                val item: DownloadItemInfo? = findItem(this@DownloadingListAdapter, taskId)
                if (item != null) {
                    // Update status
                    if (hasItem(this@DownloadingListAdapter, taskId)) {
                        item.mStatus = status
                        item.mReason = reason
                        val position: Int = this@DownloadingListAdapter.items.indexOf(item)
                        notifyItemChanged(position)
                    }
                }
            }

            // Adds only ids not already in the list, each at the top, so a batch ends up in
            // reverse order of result. A non-empty batch hides the empty view, and a list that is
            // still empty afterwards shows empty state 1003.
            override fun onItemsUpdated(result: ArrayList<DownloadItemInfo>?) {
                if (result != null && result.size != 0) {
                    for (info: DownloadItemInfo in result) {
                        if (!hasItem(this@DownloadingListAdapter, info.mId)) {
                            addItem(info)
                        }
                    }
                    BackgroundExecutor.post(RefreshAdapterTask(this@DownloadingListAdapter))
                    fragment.mEmptyLayout.hide()
                }
                if (this@DownloadingListAdapter.items.isEmpty()) {
                    fragment.mEmptyLayout.setState(1003)
                    fragment.resetState()
                }
            }

            // Adds the item if the list does not have its id, then reloads the whole list.
            override fun onItemReady(
                isNew: Boolean, taskId: Long,
                info: DownloadItemInfo
            ) {
                if (!hasItem(this@DownloadingListAdapter, taskId)) {
                    addItem(info)
                }
                reloadItems()
            }
        }

    /**
     * Runs after the property initializers above it, so items and itemsById already exist. Here
     * the bare items is the constructor parameter and this.items is the adapter's list; the
     * parameter's elements are copied, so later adds and removes leave the caller's list alone.
     * The index is not built here.
     */
    init {
        prefs = context.getSharedPreferences("fb_temp", Context.MODE_PRIVATE)
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Inserts at index 0 and rebinds everything; the id index is not updated.
     */
    fun addItem(info: DownloadItemInfo) {
        items.add(0, info) // The newest item is at the top
        notifyDataSetChanged()
        fragment.mEmptyLayout.hide()
    }

    /**
     * Removes the item by equals. When the list becomes empty, it shows empty state 1003 and
     * resets the fragment, the same as onItemsUpdated.
     */
    fun removeItem(item: DownloadItemInfo) {
        items.remove(item)
        notifyDataSetChanged()
        if (items.isEmpty()) {
            fragment.mEmptyLayout.setState(1003)
            fragment.resetState()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadingListViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.downloading_list_item, parent, false)

        return DownloadingListViewHolder(v)
    }

    /**
     * Picks the unit by thresholds of 1000 but divides by 1024. 500 gives 500B/s, 2048 gives 2KB/s
     * and 5,242,880 gives 5.0MB/s; from 1,048,576,000 (1000 × 1024 × 1024) up, it shows GB/s.
     * String.format uses the default locale, so the decimal mark can be a comma.
     */
    fun formatSpeed(bytesPerSecond: Long): String {
        return if (bytesPerSecond < 1000) "" + bytesPerSecond + "B/s" else if (bytesPerSecond < 1024 * 1000) String.format(
            "%.0fKB/s",
            bytesPerSecond / 1024.0
        ) else if (bytesPerSecond < 1048576000L) String.format(
            "%.1fMB/s",
            bytesPerSecond / (1024.0 * 1024.0)
        ) else String.format("%.2fGB/s", bytesPerSecond / (1024.0 * 1024.0 * 1024.0))
    }

    /**
     * Compares against midnight today: anything earlier shows as a short date, and anything from
     * today onward as a short time.
     */
    private fun formatDate(date: Date): String {
        val currentDate = Calendar.getInstance()
        currentDate[Calendar.HOUR_OF_DAY] = 0
        currentDate[Calendar.MINUTE] = 0
        currentDate[Calendar.SECOND] = 0
        currentDate[Calendar.MILLISECOND] = 0
        return if (date.before(currentDate.time)) {
            dateFormat.format(date)
        } else {
            timeFormat.format(date)
        }
    }

    /**
     * A negative size shows the unknown string; zero and above go through
     * Formatter.formatFileSize.
     */
    private fun formatSize(size: Long): String {
        return if (size < 0) {
            context.resources.getString(R.string.unknown)
        } else Formatter.formatFileSize(context, size)
    }

    /**
     * Joins current and total as current/total, each through formatSize, so a negative total reads
     * as unknown.
     */
    private fun formatSizeProgress(
        totalSize: Long,
        currentSize: Long
    ): String {
        return String.format(
            Locale.getDefault(),
            "%s/%s",
            formatSize(currentSize),
            formatSize(totalSize)
        )
    }

    /**
     * Online, it always redownloads. Offline, the first attempt for a URL blocks it in UrlBlocker
     * and runs redownloadOffline, which is skipped if the activity is finishing; once the URL is
     * blocked, later offline attempts go through the normal redownload.
     */
    fun retryDownload(info: DownloadItemInfo) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            if (!UrlBlocker.getInstance().isBlocked(info.mUrl)) {
                if (!(context as Activity).isFinishing) {
                    UrlBlocker.getInstance()
                        .block(info.mUrl)
                    DownloadHelper.redownloadOffline(info)
                }
            } else {
                DownloadHelper.redownload(info, context as Activity)
            }
        } else {
            DownloadHelper.redownload(info, context as Activity)
        }
    }

    /**
     * Calls with the current value are ignored. Registering also reloads the list, so rows reflect
     * the manager's state from then on.
     */
    fun setListening(value: Boolean) {
        if (registered == value) {
            return
        }
        registered = value
        if (registered) {
            DownloadManager.getInstance().addListener(downloadListener)
            reloadItems()
        } else {
            DownloadManager.getInstance().removeListener(downloadListener)
        }
    }

    /**
     * Turning edit mode off drops the selection, and turning it on reports the current count to
     * the fragment. The full rebind is needed because onBindViewHolder shows or hides the status
     * icon and menu button by editMode.
     */
    fun setEditMode(value: Boolean) {
        editMode = value
        if (!editMode) selectedIds.clear() else fragment.updateCount(selectedIds.size)
        notifyDataSetChanged()
    }

    /**
     * Asks for confirmation with a single option to also delete the file. When the callback
     * reports which 0, every id passed goes to DownloadManager.removeTasks together with arr[0],
     * the state of that one option.
     */
    fun confirmDelete(context: Context, vararg ids: Long) {
        DialogHelper.showMultiChoiceDialog(context,
            context.resources.getString(R.string.delete_item_title),
            null,
            arrayOf(
                context
                    .resources
                    .getString(R.string.s_download_clean_deletefile)
            ), this.context
                .resources
                .getString(R.string.action_yes),
            this.context
                .resources
                .getString(R.string.action_no),
            object : DialogHelper.DialogCallback() {
                override fun onMultiChoice(which: Int, arr: BooleanArray) {
                    if (which == 0) {
                        DownloadManager.getInstance().removeTasks(ids, arr[0])
                    }
                }
            })
    }

    /**
     * RecyclerView passes an empty payload list for a full rebind. Otherwise only progress, size
     * and, while running, the speed text are redrawn, keeping icons and listeners from the last
     * full bind.
     */
    override fun onBindViewHolder(
        holder: DownloadingListViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val item: DownloadItemInfo = items[position]
            val progress: Float = item.getProgress()
            val boostedProgress: Float = item.getBoostedProgress()
            holder.progressBar.progress = (progress - boostedProgress).toInt()
            holder.progressBar.secondaryProgress = progress.toInt()
            holder.size.text = formatSizeProgress(item.mTotalBytes, item.mCurrentBytes)
            if (item.mStatus == 2) {
                // Payloads can pile up before a bind runs; the last one is the newest speed pair
                // from onProgressUpdate.
                val info: Pair<Long, Long> = payloads[payloads.size - 1] as Pair<Long, Long>
                holder.status
                    .setTextColor(BrowserApp.instance!!.resources.getColor(R.color.downloading_default_color))
                val realSpeed: Long = info.first!!
                val boostedSpeed: Long = info.second!!
                // When DownloadManager reports no available storage, the second value of the pair
                // is shown alone as the speed.
                val speed: CharSequence = if (!DownloadManager.getInstance().hasAvailableStorage()) {
                    formatSpeed(boostedSpeed)
                } else {
                    // The first figure is the amount by which the second value exceeds the first,
                    // floored at 0, and the second figure is the first value.
                    val nonBoostedSpeed: Long = boostedSpeed - realSpeed
                    var simulatedSpeed: Long = nonBoostedSpeed
                    var boostedSimulatedSpeed: Long = realSpeed
                    if (nonBoostedSpeed < 0) {
                        simulatedSpeed = 0
                    }

                    // Simulate a speed boosting by showing an artificial speed.
                    // Only show artificial speed when there is no boosting.
                    if (simulatedSpeed == 0L && realSpeed > 1) {
                        // When that difference is 0, a random 1 to min(realSpeed / 3, 9) is split
                        // off realSpeed. realSpeed 300 gives bound 100, capped to 9, so the
                        // figures are 1–9 and 291–299; realSpeed 2 gives bound 1 and always 1 and
                        // 1.
                        val gen: Random = Random()
                        var bound: Int = (realSpeed / 3).toInt()
                        if (bound <= 0) {
                            bound = 1
                        }
                        simulatedSpeed = (1 + gen.nextInt(if (bound > 9) 9 else bound)).toLong()
                        boostedSimulatedSpeed = realSpeed - simulatedSpeed
                    }
                    // Html.fromHtml renders any markup in boost_speed_fmt after the two formatted
                    // speeds are filled in.
                    Html.fromHtml(
                        context.getString(
                            R.string.boost_speed_fmt,
                            formatSpeed(simulatedSpeed),
                            formatSpeed(boostedSimulatedSpeed)
                        )
                    )
                }
                holder.status.text = speed
            }
        }
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only at the position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    companion object {

        /**
         * Reads only the id index, never the list.
         */
        internal fun findItem(adapter: DownloadingListAdapter, id: Long): DownloadItemInfo? {
            return adapter.itemsById[id]
        }

        /**
         * Scans the list linearly by id and does not use the index, so it sees items added by
         * addItem before indexItems runs.
         */
        internal fun hasItem(adapter: DownloadingListAdapter, id: Long): Boolean {
            for (info: DownloadItemInfo in adapter.items) {
                if (info.mId == id) {
                    return true
                }
            }
            return false
        }

        /**
         * Builds the per-row operations menu; DownloadMenuItemListener receives the adapter and
         * item to carry out the chosen entry.
         */
        internal fun showPopupMenu(
            adapter: DownloadingListAdapter, anchor: View,
            info: DownloadItemInfo
        ) {
            // No menu in edit mode
            if (adapter.editMode) {
                return
            }
            val context: Context = adapter.context
            val menuListener: DownloadMenuItemListener = DownloadMenuItemListener(adapter, info)
            val popupMenu: PopupMenu = PopupMenu(context, anchor, Gravity.RIGHT)

            // In left-to-right layouts, reflection reads PopupMenu's private mPopup field to force
            // icons on; if the field is absent, the menu is shown without icons.
            if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                try {
                    val popupField: java.lang.reflect.Field = PopupMenu::class.java.getDeclaredField("mPopup")
                    popupField.setAccessible(true)
                    val mPopup: Any? = popupField.get(popupMenu)
                    (mPopup as MenuPopupHelper).setForceShowIcon(true) // Show entry icons
                } catch (e: NoSuchFieldException) {
                    e.printStackTrace()
                }
            }
            popupMenu.menuInflater.inflate(R.menu.download_operation, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener(menuListener)
            popupMenu.setOnDismissListener(null)
            // Any exception from show is caught and dropped.
            try {
                popupMenu.show()
            } catch (ignore: Exception) { }
        }

        /**
         * Offers the current display name, either the stored name or the file name, and the file's
         * size, which is 0 when the path is not an existing regular file. RenameFileCallback
         * receives the adapter, item and path to apply the result.
         */
        @JvmStatic
        fun showRenameDialog(adapter: DownloadingListAdapter, item: DownloadItemInfo) {
            val filePath: String? = item.mFilePath
            val file: File = File(filePath)
            var size: Long = 0
            if (file.exists() && file.isFile) {
                size = file.length()
            }
            val prefs: SharedPreferences = adapter.prefs
            // Appending "" leaves the key unchanged; it is the same id string that
            // onBindViewHolder reads.
            val name: String? = prefs.getString(item.mId.toString() + "", item.getFileName())

            DialogHelper.showEditFileNameDialog(
                adapter.context,
                adapter.context.resources.getString(R.string.action_rename),
                null, null, name, Formatter.formatFileSize(adapter.context, size),
                adapter.context.getString(R.string.action_save),
                adapter.context.getString(R.string.action_cancel),
                RenameFileCallback(adapter, item, filePath)
            )
        }

        /**
         * Does nothing outside edit mode. It adds the id if absent or removes it if present, then
         * sends the new count to the fragment; no rows are rebound here.
         */
        internal fun toggleSelection(adapter: DownloadingListAdapter, id: Long) {
            if (!adapter.editMode) {
                return
            }
            val selected: MutableList<Long> = adapter.selectedIds
            if (selected.contains(id)) {
                selected.remove(id)
            } else {
                selected.add(id)
            }
            val itemCount: Int = adapter.selectedIds.size
            adapter.fragment.updateCount(itemCount)
        }

        /**
         * Adds or overwrites index entries for the current list but never removes ids no longer in
         * it; with duplicate ids, the later list entry wins.
         */
        @JvmStatic
        fun indexItems(adapter: DownloadingListAdapter) {
            for (info: DownloadItemInfo in adapter.items) {
                adapter.itemsById[info.mId] = info
            }
        }
    }
}
