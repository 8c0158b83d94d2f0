package randomprovider

import kotlin.random.Random
import randomimpl.PlatformRandom
import suppression.SuppressionStrategy

open class DefaultRandomProvider : SuppressionStrategy() {
    /**
     * Every call returns a new PlatformRandom rather than a shared instance.
     */
    override fun createRandom(): Random {
        return PlatformRandom()
    }
}
