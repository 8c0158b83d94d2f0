/*
 * An immutable value that FileSizeRequest returns for one HEAD lookup.
 */
package model;

/**
 * What a HEAD request tells of a file: its length in bytes, -1 when the server gives none.
 */
public class ContentHeader {
    public final long length;

    public ContentHeader(long length) {
        this.length = length;
    }
}
