/*
 * Click handler that dismisses the dialog held in a shared reference, then logs the close to
 * analytics; the reference must be set before any click.
 */
package polaris.downloader.browser.activity

import android.app.AlertDialog
import android.view.View
import analytics.Analytics
import kotlin.jvm.internal.Ref

internal class DialogCloseListener(private val dialog: Ref.ObjectRef<AlertDialog?>) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.element!!.dismiss()
        Analytics.getInstance().logEvent("urlguide_diaglog_x_click", null)
    }
}
