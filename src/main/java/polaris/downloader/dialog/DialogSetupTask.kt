/*
 * Builds the resolution dialog on the UI thread and stores its views in the given
 * ResolutionDialog, so that the later show tasks can reach them. It inflates the layout and puts
 * both the HD and SD rows into a loading state. It then shows the dialog, wires the close button,
 * sets the title, hides two rows and looks up the four row containers that the show tasks switch
 * between.
 */
package polaris.downloader.dialog

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import analytics.Analytics
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

internal class DialogSetupTask(private val holder: ResolutionDialog) : Runnable {

    override fun run() {
        // Inflated with no parent; the AlertDialog adopts the view through setView below.
        holder.dialogView = holder.activity.layoutInflater?.inflate(R.layout.dialog_sniffer, null)
        holder.hdImage = holder.dialogView?.findViewById(R.id.hd_img)
        holder.hdLoading = holder.dialogView?.findViewById(R.id.hd_loading)
        holder.sdImage = holder.dialogView?.findViewById(R.id.sd_img)
        holder.sdLoading = holder.dialogView?.findViewById(R.id.sd_loading)
        // Both rows start with the image hidden and the spinner shown, until HdShowTask or
        // SdShowTask replaces the spinner or swaps in a "no link" row.
        holder.hdImage?.visibility = View.GONE
        holder.hdLoading?.visibility = View.VISIBLE
        holder.sdImage?.visibility = View.GONE
        holder.sdLoading?.visibility = View.VISIBLE
        holder.dialog = AlertDialog.Builder(holder.activity).setView(holder.dialogView).create()
        try {
            holder.dialog?.show()
        } catch (ignore: Exception) {
        }

        // These lookups go through the dialog, not dialogView, and run after show(), once the
        // dialog's content exists.
        val close = holder.dialog?.findViewById<View>(R.id.close)
        close?.setOnClickListener(CloseClickListener(holder))
        val title = holder.dialog?.findViewById<TextView>(R.id.title)
        title?.setText(R.string.selete_video_resolution)
        holder.dialog?.findViewById<View>(R.id.watch_rl)?.visibility = View.GONE
        holder.dialog?.findViewById<View>(R.id.rl_sub)?.visibility = View.GONE
        // Stored so the show tasks can hide a container and reveal its matching "no" row when a
        // link is empty.
        holder.hdContainer = holder.dialog?.findViewById(R.id.hd_rl)
        holder.noHdContainer = holder.dialog?.findViewById(R.id.no_hd_rl)
        holder.sdContainer = holder.dialog?.findViewById(R.id.sd_rl)
        holder.noSdContainer = holder.dialog?.findViewById(R.id.no_sd_rl)
    }

    /**
     * Only dismisses the dialog and logs the close event; no download is started.
     */
    private class CloseClickListener(private val holder: ResolutionDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            holder.dialog?.dismiss()
            Analytics.getInstance().logEvent("downloadwithlink_resolution_x_click", null)
        }
    }
}
