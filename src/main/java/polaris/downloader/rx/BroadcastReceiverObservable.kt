/*
 * Wraps one broadcast action as an RxJava Observable of intents. Each subscription registers its
 * own receiver on the application and emits every matching intent to that observer. The receiver
 * is unregistered when the subscription is disposed.
 */
package polaris.downloader.rx

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposables

class BroadcastReceiverObservable(private val action: String, private val application: Application) : Observable<Intent>() {
    override fun subscribeActual(observer: Observer<in Intent>) {
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter already limits delivery to this action, so this check is a second
                // guard before emitting.
                if (intent.action == action) {
                    observer.onNext(intent)
                }
            }
        }
        val intentFilter = IntentFilter().apply {
            addAction(action)
        }
        application.registerReceiver(broadcastReceiver, intentFilter)
        // Disposing unregisters the receiver from the application.
        observer.onSubscribe(Disposables.fromAction { application.unregisterReceiver(broadcastReceiver) })
    }
}
