// Stand-in for kotlinx.coroutines' internal job-state helpers (internal API, not on the class
// path): b marks a job still waiting for its children; g unwraps a final state.
package kotlinx.coroutines

object s0_2 {
    @JvmField
    val b = Any()

    @JvmStatic
    fun g(state: Any?): Any? = state
}
