package polaris.downloader.ssl

/**
 * Interface for security warning preferences.
 */
interface SslWarningPreferences {

    /**
     * Possible behaviors for security-warning decisions.
     */
    enum class Behavior {
        PROCEED,

        CANCEL
    }

    /**
     * Result is nullable, so callers must handle a url with no Behavior.
     */
    fun getBehavior(url: String): Behavior?
    fun setBehavior(url: String, pref: Behavior)

}
