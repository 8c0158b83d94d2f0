/*
 * Presents a BufferedReader's lines as a lazy sequence. hasNext reads one line ahead and keeps it
 * until next returns it. Every iterator reads from the same reader, so each one continues from
 * wherever the reader currently is.
 */
package io.lines

import java.io.BufferedReader

internal class ReaderLineSequence constructor(
  private val reader: BufferedReader
) : Sequence<String> {

  override fun iterator(): Iterator<String> {
    return object : Iterator<String> {
      private var nextLine: String? = null
      private var done: Boolean = false

      override fun hasNext(): Boolean {
        if (nextLine == null && !done) {
          nextLine = reader.readLine()
          if (nextLine == null) {
            // After readLine returns null, this flag stops any later hasNext call from reading
            // again.
            done = true
          }
        }
        return nextLine != null
      }

      override fun next(): String {
        if (!hasNext()) throw NoSuchElementException()
        val answer = nextLine
        // Clearing the buffered line makes the next hasNext call read a fresh line.
        nextLine = null
        return answer!!
      }
    }
  }
}
