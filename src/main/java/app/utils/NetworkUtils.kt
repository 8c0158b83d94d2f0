package app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.util.Objects

object NetworkUtils {
    /**
     * A null context gives null instead of failing, and callers treat null as not connected.
     */
    private fun getActiveNetworkInfo(context: Context?): NetworkInfo? {
        val info: NetworkInfo?
        if (context == null) {
            info = null
        } else {
            val service: Any? = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            Objects.requireNonNull<Any?>(
                service,
                "null cannot be cast to non-null type android.net.ConnectivityManager"
            )
            val connectivityManager = service as ConnectivityManager
            info = connectivityManager.getActiveNetworkInfo()
        }
        return info
    }

    @JvmStatic
    fun isNetworkConnected(context: Context?): Boolean {
        val info = getActiveNetworkInfo(context)
        val connected: Boolean
        // True only when an active network exists and reports itself connected.
        connected = !if (info != null && info.isConnected()) false else true
        return connected
    }

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val info: NetworkInfo? = getActiveNetworkInfo(context)
        val type: Int
        type = if (info != null && info.isConnected()) info.getType() else 0
        // 1 is the value of ConnectivityManager.TYPE_WIFI. With no connected network the type
        // falls back to 0, so the result is false.
        return type == 1
    }
}
