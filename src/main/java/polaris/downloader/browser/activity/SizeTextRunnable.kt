/*
 * Shows a content length in a text view as a readable file size, such as kilobytes or megabytes,
 * then makes the view visible; a null view is skipped.
 */
package polaris.downloader.browser.activity

import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import model.ContentHeader

internal class SizeTextRunnable(private val textView: TextView?,
                                private val activity: FacebookActivity,
                                private val contentHeader: ContentHeader) : Runnable {
  override fun run() {
    textView?.text = Formatter.formatFileSize(activity, contentHeader.length)
    textView?.visibility = View.VISIBLE
  }
}
