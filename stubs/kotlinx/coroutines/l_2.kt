// Stand-in for kotlinx.coroutines' internal completed-with-exception state (internal API, not on
// the class path); a is the cause.
package kotlinx.coroutines

open class l_2(@JvmField val a: Throwable)
