// Stand-in for kotlinx.coroutines' internal scope coroutine (internal API, not on the class path),
// with the two members io.util.LogUtils.runSuspending calls: initParentJob() starts it under its
// parent job, makeCompletingOnce(proposedUpdate) completes it with the state and returns the final
// state.
package kotlinx.coroutines.internal

import kotlin.coroutines.Continuation

abstract class ScopeCoroutine<in T> : Continuation<T> {
    /**
     * Does nothing in this stub; kotlinx.coroutines' version links the coroutine to its parent
     * job.
     */
    open fun initParentJob() {
    }

    abstract fun makeCompletingOnce(proposedUpdate: Any?): Any?
}
