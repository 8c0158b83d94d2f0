/*
 * Decides whether a folder can hold downloads by writing a throwaway file in it rather than
 * trusting permission flags. checkPath is the only entry point and keeps no state between calls.
 */
package polaris.downloader.download;

import java.io.File;
import java.io.IOException;

/**
 * Checks that downloads can be saved in a folder.
 */
public final class DownloadPathChecker {

    private DownloadPathChecker() {
    }

    /**
     * True when a file can be written in dir: dir is made first when create is set, and a probe
     * file (probeName, or a default name when null) is written and removed. Throws when dir is
     * empty or names a file.
     */
    public static boolean checkPath(String dir, String probeName, boolean create) throws DownloadException {
        if (dir == null || dir.isEmpty()) {
            throw new DownloadException("no download folder");
        }
        File folder = new File(dir);
        if (folder.exists() && !folder.isDirectory()) {
            throw new DownloadException(dir + " is not a folder");
        }
        // A missing folder gives false unless create is set and mkdirs succeeds. With create
        // false, nothing is made on disk.
        if (!folder.exists() && !(create && folder.mkdirs())) {
            return false;
        }
        File probe = new File(folder, probeName != null ? probeName : ".download_probe");
        try {
            // An existing file with the probe's name is left untouched; only its writability is
            // reported.
            if (probe.exists()) {
                return probe.canWrite();
            }
            boolean created = probe.createNewFile();
            // The probe is removed whether or not this call created it. The result rests only on
            // what createNewFile returned.
            probe.delete();
            return created;
        } catch (IOException e) {
            return false;
        }
    }
}
