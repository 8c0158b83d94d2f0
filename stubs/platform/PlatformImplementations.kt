// Stand-in for the Kotlin standard library's internal platform hooks, kotlin.internal's
// PlatformImplementations (not public, and the kotlin package is the standard library's own): the
// two overridable members suppression.SuppressionStrategy and randomprovider.DefaultRandomProvider
// override.
package platform

import kotlin.random.Random

open class PlatformImplementations {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }

    open fun defaultPlatformRandom(): Random = Random.Default
}
