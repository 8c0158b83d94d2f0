// Stand-in for kotlinx.coroutines' internal job-state helpers (internal API, not on the class
// path): COMPLETING_WAITING_CHILDREN marks a job still waiting for its children; unboxState
// unwraps a final state.
package kotlinx.coroutines

@JvmField
val COMPLETING_WAITING_CHILDREN = Any()

/**
 * Returns the receiver unchanged in this stub; kotlinx.coroutines unwraps its incomplete-state
 * box.
 */
fun Any?.unboxState(): Any? = this
