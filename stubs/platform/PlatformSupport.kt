// Stand-in for the Kotlin standard library's internal platform hooks (kotlin.internal is not
// public): the two overridable members suppression.SuppressionStrategy and
// randomprovider.DefaultRandomProvider override.
package platform

import kotlin.random.Random

open class PlatformSupport {
    open fun suppress(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }

    open fun createRandom(): Random = Random.Default
}
