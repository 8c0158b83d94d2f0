package model;

/**
 * A cached page item that ImageDownloadDialog.bind accepts; its callers pass none.
 */
public class CacheRecord {
}
