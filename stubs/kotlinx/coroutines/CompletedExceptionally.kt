// Stand-in for kotlinx.coroutines' internal completed-with-exception state (internal API, not on
// the class path).
package kotlinx.coroutines

open class CompletedExceptionally(@JvmField val cause: Throwable)
