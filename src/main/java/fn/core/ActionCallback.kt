/*
 * The operator lets Kotlin call an instance as action(), while Java implements the interface
 * plainly.
 */
package fn.core

/**
 * An action with no argument and no result.
 */
interface ActionCallback {

    operator fun invoke()
}
