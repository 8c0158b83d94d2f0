/*
 * Asks the system media scanner to index one file so that media apps can find it, and ignores the
 * scan result through a listener that does nothing.
 */
package app.utils

import android.media.MediaScannerConnection
import android.net.Uri
import polaris.downloader.BrowserApp

object MediaScanUtils {

    @JvmStatic
    fun scanMediaFile(path: String?) {
        MediaScannerConnection.scanFile(
            BrowserApp.getInstance(),
            arrayOf(path),
            null,
            NoOpScanListener
        )
    }

    private object NoOpScanListener : MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {
        }
    }
}
