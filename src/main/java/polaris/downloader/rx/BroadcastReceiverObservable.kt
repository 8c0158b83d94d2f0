package polaris.downloader.rx

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import l9.DownloadOpenHelper

import s6.j_2
import s6.l_2

/**
 * Emits each broadcast with the given action to the subscriber, for as long as the receiver stays
 * registered.
 */
class BroadcastReceiverObservable(private val action: String, private val application: Application) : j_2<Intent>() {
    override fun i(observer: l_2<in Intent>) {
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Passes on only intents whose action equals the subscribed one.
                if (intent.action == action) {
                    observer.d(intent)
                }
            }
        }
        val intentFilter = IntentFilter().apply {
            addAction(action)
        }
        // Registered on the application context, so the receiver is not tied to an activity's
        // lifetime.
        application.registerReceiver(broadcastReceiver, intentFilter)
        // Hands the observer an object holding both the application and the receiver.
        observer.b(DownloadOpenHelper(application, broadcastReceiver))
    }
}
