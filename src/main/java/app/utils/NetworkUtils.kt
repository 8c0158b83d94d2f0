/*
 * Reports whether the device has a connected network, and whether that network is Wi-Fi, from
 * ConnectivityManager's active network info. A null context counts as no network.
 */
package app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

object NetworkUtils {
    /**
     * Returns null for a null context or when the system reports no active network.
     */
    private fun getActiveNetworkInfo(context: Context?): NetworkInfo? {
        val info: NetworkInfo?
        if (context == null) {
            info = null
        } else {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            info = connectivityManager.getActiveNetworkInfo()
        }
        return info
    }

    @JvmStatic
    fun isNetworkConnected(context: Context?): Boolean {
        val info = getActiveNetworkInfo(context)
        // A network that is present but still connecting or disconnected gives false.
        return info != null && info.isConnected()
    }

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val info: NetworkInfo? = getActiveNetworkInfo(context)
        val type = if (info != null && info.isConnected()) info.getType() else 0
        // With no connected network the type falls back to 0, so the result is false.
        return type == ConnectivityManager.TYPE_WIFI
    }
}
