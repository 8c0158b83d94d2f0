/*
 * Declares a three-argument function type that can be called with plain invocation syntax.
 */
package fn.core

interface TriFunction<P1, P2, P3, out R> {
  operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
