package randomprovider

import kotlin.random.Random
import kotlin.random.asKotlinRandom
import suppression.SuppressionStrategy

open class DefaultRandomProvider : SuppressionStrategy() {
    /**
     * Every call returns a new random over java.util.Random rather than a shared instance.
     */
    override fun defaultPlatformRandom(): Random {
        return java.util.Random().asKotlinRandom()
    }
}
