package polaris.downloader.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import polaris.downloader.BrowserApp
import polaris.downloader.service.ClipboardService

class KeepAliveBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The intent targets the service through the application instance, while the receiver's
        // own context starts it. From Android 8 a start while the app is in the background is
        // refused with an exception, which is swallowed so the receiver returns normally.
        try {
            val serviceIntent = Intent(BrowserApp.getInstance(), ClipboardService::class.java)
            context.startService(serviceIntent)
        } catch (e: IllegalStateException) {
        }
    }
}
