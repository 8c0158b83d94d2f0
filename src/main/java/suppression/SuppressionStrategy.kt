/*
 * Implements addSuppressed by attaching the exception to the cause with Throwable.addSuppressed.
 */
package suppression

import platform.PlatformImplementations

open class SuppressionStrategy: PlatformImplementations() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
