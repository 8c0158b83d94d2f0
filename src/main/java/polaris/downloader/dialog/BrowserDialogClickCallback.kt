/*
 * Click callback for the options of the list dialog.
 */
package polaris.downloader.dialog

import androidx.appcompat.app.AlertDialog
import fn.core.UnaryFunction

/**
 * Runs the tapped option, then closes the list dialog.
 */
internal class BrowserDialogClickCallback(private val dialog: AlertDialog) : UnaryFunction<DialogOption, Unit> {
    override fun invoke(p: DialogOption) {
        // The option's action runs first, while the dialog is still showing.
        p.performClick()
        dialog.dismiss()
    }
}
