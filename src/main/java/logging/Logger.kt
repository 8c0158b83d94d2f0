package logging

/**
 * Interface for logging
 */
interface Logger {
  /**
   * Logs message with given tag
   *
   * @param tag message tag
   *
   * @param message message to be logged
   */
  fun log(tag: String, message: String)

  /**
   * Logs the message together with the throwable that caused it.
   */
  fun logError(tag: String, message: String, throwable: Throwable)
}
