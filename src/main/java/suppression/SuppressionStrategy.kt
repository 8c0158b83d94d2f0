package suppression

import platform.PlatformSupport

open class SuppressionStrategy: PlatformSupport() {
    /**
     * The exception is attached to cause so cause keeps propagating. addSuppressed rejects null
     * and self-suppression.
     */
    override fun suppress(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
