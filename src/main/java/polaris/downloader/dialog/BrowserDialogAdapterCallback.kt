/*
 * Maps each dialog option to the text its row shows by resolving the option's title resource
 * through the activity.
 */
package polaris.downloader.dialog

import android.app.Activity
import fn.core.UnaryFunction

/**
 * Gives the list row text of an option: its title string.
 */
internal class BrowserDialogAdapterCallback(private val activity: Activity) : UnaryFunction<DialogOption, String> {
    override fun invoke(p: DialogOption): String = activity.getString(p.title)
}
