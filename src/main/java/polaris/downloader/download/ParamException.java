/*
 * Checked exception with a message only; it adds no fields.
 */
package polaris.downloader.download;

public class ParamException extends Exception {
  public ParamException(String message) {
    super(message);
  }
}
