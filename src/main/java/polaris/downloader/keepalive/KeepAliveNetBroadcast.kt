/*
 * Starts ClipboardService on every broadcast it receives, whatever the intent carries; unlike
 * KeepAliveBroadcast, it catches and drops any exception from the start.
 */
package polaris.downloader.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import polaris.downloader.BrowserApp
import polaris.downloader.service.ClipboardService

class KeepAliveNetBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val serviceIntent = Intent(BrowserApp.getInstance(), ClipboardService::class.java)
            context.startService(serviceIntent)
        } catch (e: Exception) {
        }
    }
}
