/*
 * Implements Logger by discarding every message and throwable passed to it.
 */
package logging

/**
 * No Op Logging
 */
class NoOpLogger : Logger {

  override fun log(tag: String, message: String) {

  }

  override fun logError(tag: String, message: String, throwable: Throwable) {

  }

}
