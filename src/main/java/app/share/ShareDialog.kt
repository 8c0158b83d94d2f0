/*
 * Shows an app card dialog with a description, icon and name, plus either an OK button or rating
 * and install figures, and passes button taps to a listener. show binds the views, keeps the
 * listener and dialog in fields and registers this object for both buttons, so onClick only works
 * after show has run.
 */
package app.share

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import linkdownload.LinkDownloadFragment
import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R

class ShareDialog(private val activity: Activity) : View.OnClickListener {
    private var listener: ShareListener? = null
    private var logoView: ImageView? = null
    private var descView: TextView? = null
    private var appNameView: TextView? = null
    private var rateView: TextView? = null
    private var rateCountView: TextView? = null
    private var downloadCountView: TextView? = null
    private var actionButton: Button? = null
    private var cancelButton: Button? = null
    private var playStoreLayout: LinearLayout? = null
    /**
     * Replaced on every show call, so onClick dismisses only the most recent dialog.
     */
    private var dialog: AlertDialog? = null

    fun show(
        showAppInfo: Boolean,
        iconRes: Int,
        titleDes: String,
        appName: String,
        appNameRes: Int,
        rates: String,
        rateCount: String,
        installCount: String,
        accentVariant: Int,
        listener: ShareListener
    ) {
        this.listener = listener
        val layout = LayoutInflater.from(activity).inflate(R.layout.sharelink_layout, null, false)
        descView = layout.findViewById(R.id.desc)
        logoView = layout.findViewById(R.id.logo)
        appNameView = layout.findViewById(R.id.app_name)
        rateView = layout.findViewById(R.id.rate)
        rateCountView = layout.findViewById(R.id.rate_counts)
        downloadCountView = layout.findViewById(R.id.download_counts)
        playStoreLayout = layout.findViewById(R.id.play_store)
        actionButton = layout.findViewById(R.id.action_click)
        cancelButton = layout.findViewById(R.id.cancel_click)
        actionButton?.setOnClickListener(this)
        cancelButton?.setOnClickListener(this)

        descView?.text = titleDes
        logoView?.setImageResource(iconRes)
        // accentVariant 1 selects the blue accent; any other value, such as 0 or 2, selects the
        // default accent.
        actionButton?.setTextColor(
            activity.resources.getColor(
                if (accentVariant == 1) R.color.accent_color_blue else R.color.accent_color
            )
        )
        // In app-info mode the store block is hidden and the rating fields stay unset; otherwise
        // the rating, rating count and install count are filled and the name comes from
        // appNameRes, not appName.
        if (showAppInfo) {
            playStoreLayout?.visibility = View.GONE
            actionButton?.setText(R.string.ok)
            appNameView?.text = appName
        } else {
            rateView?.text = rates
            rateCountView?.text = rateCount
            downloadCountView?.text = installCount
            appNameView?.setText(appNameRes)
        }
        dialog = AlertDialog.Builder(activity).create()
        dialog!!.setView(layout)
        // A touch outside closes the dialog without calling onCancel, which runs only from the
        // cancel button.
        dialog!!.setCanceledOnTouchOutside(true)
        // Nothing is shown while the activity is finishing, and onShown is then not called; the
        // listener must also be a LinkDownloadFragment.ShareCallback, as it is cast to that type.
        if (!activity.isFinishing) {
            dialog!!.show()
            (listener as LinkDownloadFragment.ShareCallback).onShown()
        }
    }

    override fun onClick(v: View) {
        // The listener is notified before the dialog is dismissed.
        if (v.id == R.id.cancel_click) {
            listener?.onCancel()
            dialog!!.dismiss()
        } else if (v.id == R.id.action_click) {
            listener?.onAction()
            dialog!!.dismiss()
        }
    }

    interface ShareListener {
        fun onCancel()
        fun onAction()
    }
}
