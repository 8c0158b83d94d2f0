/*
 * A one-argument function as an interface; out lets a narrower result type stand where a wider one
 * is expected.
 */
package fn.core

interface UnaryFunction<P, out R> {
  /**
   * As an operator, instances can be called like f(a).
   */
  operator fun invoke(p: P): R
}
