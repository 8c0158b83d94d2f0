/*
 * Runs an action on each line of a reader, wrapping unbuffered readers first, and closes the
 * reader afterwards, even if the action throws.
 */
package io.lines

import fn.core.UnaryFunction
import java.io.BufferedReader
import java.io.Reader

fun Reader.forEachLine(
  action: UnaryFunction<String, Unit>
) {
  val reader = if (this is BufferedReader) this else BufferedReader(this, DEFAULT_BUFFER_SIZE)
  reader.use {
    // constrainOnce makes any second iteration throw instead of silently reading an empty reader.
    ReaderLineSequence(reader).constrainOnce().forEach { action(it) }
  }
}
