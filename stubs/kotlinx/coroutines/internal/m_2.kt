// Stand-in for kotlinx.coroutines' internal scope coroutine (internal API, not on the class path),
// with the two members io.util.LogUtils.runSuspending calls: R() starts it under its parent job,
// E(state) completes it with the state and returns the final state.
package kotlinx.coroutines.internal

import kotlin.coroutines.Continuation

abstract class m_2<in T> : Continuation<T> {
    open fun R() {
    }

    abstract fun E(state: Any?): Any?
}
