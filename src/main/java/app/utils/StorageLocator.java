/*
 * Builds the list of the app's storage volumes anew on each call. Each volume's app-specific
 * folder is cut back to the volume root and paired with its mounted and removable state.
 * DownloadPathUtil.getStorageRoot matches paths against these roots, and
 * StorageVolume.getDescription gives each volume's label.
 */
package app.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * Finds the storage volumes the app can save to: one per entry of getExternalFilesDirs, at the
 * volume's root (the part before "/Android/data/").
 */
public final class StorageLocator {

    private StorageLocator() {
    }

    public static List<StorageVolume> getStorageVolumes(Context context) {
        List<StorageVolume> volumes = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        // A null array gives an empty list, so callers never get null.
        if (dirs == null) {
            return volumes;
        }
        for (File dir : dirs) {
            // An entry is null while its volume is not available.
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int appPart = path.indexOf("/Android/data/");
            // appPart > 0 means the marker lies past the start;
            // /storage/emulated/0/Android/data/x/files gives /storage/emulated/0, and a path
            // without the marker is kept whole.
            String root = appPart > 0 ? path.substring(0, appPart) : path;
            boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
            // Both flags are read for this folder, so each volume reports its own state rather
            // than that of the primary one.
            boolean removable = Environment.isExternalStorageRemovable(dir);
            volumes.add(new StorageVolume(root, mounted, removable));
        }
        return volumes;
    }

    public static final class StorageVolume {
        private final String path;
        private final boolean mounted;
        private final boolean removable;

        StorageVolume(String path, boolean mounted, boolean removable) {
            this.path = path;
            this.mounted = mounted;
            this.removable = removable;
        }

        public String getPath() {
            return path;
        }

        public boolean isMounted() {
            return mounted;
        }

        public boolean isRemovable() {
            return removable;
        }

        /**
         * The label shown for the volume: internal storage or SD card.
         */
        public String getDescription(Context context) {
            return context.getString(removable ? R.string.s_download_outerSDCard : R.string.s_download_innerSDCard);
        }
    }
}
