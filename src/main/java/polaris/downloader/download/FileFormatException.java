/*
 * Checked exception that carries only a message string.
 */
package polaris.downloader.download;

public class FileFormatException extends Exception{
    public FileFormatException(String message) {
        super(message);
    }
}
