/*
 * Runnable that gets the Analytics instance and then starts ClipboardService on the given app,
 * ignoring any exception that starting it throws.
 */
package polaris.downloader

import android.content.Intent
import analytics.Analytics
import polaris.downloader.service.ClipboardService

internal class ClipboardStarter (private val app: BrowserApp) : Runnable {

    override fun run() {
        Analytics.getInstance()

        try {
            val intent = Intent(app, ClipboardService::class.java)
            app.startService(intent)
        } catch (e: Exception) {
            // Failures to start the service are ignored.
        }
    }

}
