// Stand-in for the ad SDK's settings (the SDK is not available): its log switch, which stays off,
// so io.util.LogUtils writes nothing.
package adsdk

class AdSdkSettings private constructor() {
    /** isEnabled(): logging is on; getVersion(): the SDK version that prefixes log tags. */
    class LogConfig(private val enabled: Boolean, private val version: String?) {
        fun isEnabled(): Boolean = enabled

        fun getVersion(): String? = version
    }

    private val logConfig: LogConfig? = null

    fun getLogConfig(): LogConfig? = logConfig

    companion object {
        private val instance = AdSdkSettings()

        @JvmStatic
        fun getInstance(): AdSdkSettings = instance
    }
}
