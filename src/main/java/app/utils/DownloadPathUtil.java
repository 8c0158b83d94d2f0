/*
 * Builds the paths that downloads are written to. resolveDir picks the folder, from the caller or
 * from the settings, and resolvePath joins a name to it. resolveNumberedPath does the same with a
 * name from indexedName, so a second copy can sit beside the first. getStorageRoot maps a path
 * back to the volume root it lies under.
 */
package app.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import polaris.downloader.BrowserApp;
import preferences.AppPreferences;

/**
 * Where downloads are saved and how their file names are made unique.
 */
public final class DownloadPathUtil {

    private DownloadPathUtil() {
    }

    /**
     * dir itself when given; otherwise the chosen download folder, or the cache path set as its
     * stand-in while that folder can't be written.
     */
    public static String resolveDir(String dir) {
        if (!TextUtils.isEmpty(dir)) {
            return dir;
        }
        AppPreferences settings = BrowserApp.getInstance().getSettings();
        String downloadDir = settings.getDownloadDirectory();
        String cachePath = settings.getCachePath();
        // The cache path is taken only when it is set and the download folder can't be written;
        // with no cache path the download folder is returned even when it is not writable.
        if (!TextUtils.isEmpty(cachePath) && !isWritableDir(new File(downloadDir))) {
            return cachePath;
        }
        return downloadDir;
    }

    private static boolean isWritableDir(File dir) {
        File existing = dir;
        // Climbs to the nearest ancestor that exists, so a folder not yet made counts as writable
        // when its first existing parent is; a path with no existing ancestor gives false.
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing != null && existing.isDirectory() && existing.canWrite();
    }

    public static String resolvePath(String name, String dir) {
        return new File(dir, name).getPath();
    }

    /**
     * "clip.mp4" with index 2 gives "clip(2).mp4"; a name without an extension gets the index at
     * its end.
     */
    public static String indexedName(String name, int index) {
        int dot = name.lastIndexOf('.');
        // dot <= 0 also covers a leading dot, so ".nomedia" with index 2 becomes ".nomedia(2)"
        // rather than "(2).nomedia".
        if (dot <= 0) {
            return name + "(" + index + ")";
        }
        return name.substring(0, dot) + "(" + index + ")" + name.substring(dot);
    }

    public static String resolveNumberedPath(String name, int index, String dir) {
        return resolvePath(indexedName(name, index), dir);
    }

    /**
     * True when the folder exists and can be read.
     */
    public static boolean isPathAccessible(Context context, String path) {
        File dir = new File(path);
        return dir.isDirectory() && dir.canRead();
    }

    /**
     * The root of the storage volume holding path: the primary external storage, or one of the
     * volumes of StorageLocator; "/" when none holds it.
     */
    public static String getStorageRoot(String path) {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The primary volume is tested before the others, so a path on it returns the primary root
        // even when StorageLocator also lists that volume.
        if (path.startsWith(primary)) {
            return primary;
        }
        for (StorageLocator.StorageVolume volume : StorageLocator.getStorageVolumes(BrowserApp.getInstance())) {
            if (path.startsWith(volume.getPath())) {
                return volume.getPath();
            }
        }
        return "/";
    }
}
