/*
 * Logs an analytics event for back-key events on a dialog, skipping auto-repeated key events.
 */
package polaris.downloader.browser.activity

import android.content.DialogInterface
import android.view.KeyEvent
import analytics.Analytics

internal object BackKeyLogListener : DialogInterface.OnKeyListener {

    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event!!.repeatCount == 0) {
            Analytics.getInstance().logEvent("urlguide_diaglog_back", null)
        }
        // Returning false leaves the key unconsumed, so the dialog's normal back handling still
        // runs.
        return false
    }
}
