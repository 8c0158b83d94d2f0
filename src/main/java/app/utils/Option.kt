/*
 * Optional value: None holds nothing, and Some wraps one value.
 */
package app.utils

sealed class Option<out T> {
    object None : Option<Nothing>()
    data class Some<T>(val some: T) : Option<T>()
}
