/*
 * Turns system connectivity-change broadcasts into a stream of booleans. Each broadcast is mapped
 * to whether the active network is connected at that moment, by querying the ConnectivityManager
 * rather than reading the intent.
 */
package net.ixrino

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import polaris.downloader.rx.BroadcastReceiverObservable
import io.reactivex.Observable
import io.reactivex.functions.Function

class ConnectivityObserver constructor(
  private val connectivityManager: ConnectivityManager,
  private val application: Application
) {

  fun observeConnectivity(): Observable<Boolean> {
    return BroadcastReceiverObservable(ConnectivityManager.CONNECTIVITY_ACTION, application)
        .map(object : Function<Intent, Boolean> {

          override fun apply(value: Intent): Boolean {
            // When there is no active network, the result is false.
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
          }
        })
  }
}
