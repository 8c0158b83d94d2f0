/*
 * Gives Java callers static access, through @JvmStatic, to the FirebaseRemoteConfig singleton,
 * which is looked up again on every call.
 */
package app.utils

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The app's remote settings, read from Firebase Remote Config. A key that has no value reads as "".
 */
object RemoteConfig {
    /**
     * Makes the last fetched values the ones that getString returns.
     */
    @JvmStatic
    fun activate() {
        FirebaseRemoteConfig.getInstance().activate()
    }

    @JvmStatic
    fun getString(key: String): String = FirebaseRemoteConfig.getInstance().getString(key)
}
