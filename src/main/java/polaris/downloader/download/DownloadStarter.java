/*
 * Prepares and starts one download. The constructor fixes a save name, generated from the URL and
 * referer when none is given. It also fixes a storage directory, falling back to the external
 * cache directory if the first one fails its check. checkAndStart repeats the directory and
 * free-space checks on a background thread and then calls startSaveOrDownload. That either shows a
 * name dialog whose confirmation re-enters it through SaveNameCallback, or picks an unused file
 * name, sets the destination and hands the request to DownloadManager.
 */
package polaris.downloader.download;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;

import utils.BackgroundExecutor;
import app.utils.DownloadPathUtil;
import app.utils.DownloadFileNamer;

import polaris.downloader.BrowserApp;
import polaris.downloader.dialog.DialogHelper;
import polaris.downloader.utils.DecodeUtils;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

public class DownloadStarter {
    /**
     * Static, so it is shared by all starters; it is set just before the dialog runnable is posted
     * and read when that runnable runs.
     */
    static String sizeText;
    private Context context;
    long fileSize;
    String fileName;
    String savePath;
    String storageDir;
    boolean showDialog = false;
    private String url;
    String referer;
    private Request request;

    public DownloadStarter(Context context, Request request, String url, String fileName, String referer, long fileSize, String mimeType, boolean showDialog, String savePath) {
        this.context = context;
        this.request = request;
        this.url = url;
        this.fileName = fileName;
        this.referer = referer;
        this.fileSize = fileSize;
        if (savePath == null) {
            this.savePath = DownloadFileNamer.generateFileName(this.url, DecodeUtils.decodeName(referer, DecodeUtils.parseUrl(url), false), this.fileName, true);
        } else {
            this.savePath = savePath;
        }
        this.storageDir = DownloadPathUtil.resolveDir("");
        // If the resolved directory fails the check, the cache path setting is changed to the
        // external cache directory and the directory is resolved again.
        if (!ensureStorageDir()) {
            BrowserApp.getInstance().getSettings().setCachePath(context.getExternalCacheDir().getAbsolutePath());
            this.storageDir = DownloadPathUtil.resolveDir("");
        }
        this.showDialog = showDialog;
    }

    static void startSaveOrDownload(final DownloadStarter starter) {
        if (starter.showDialog) {
            // A size of zero or less is shown as the unknown string; otherwise it is formatted for
            // display.
            if (starter.fileSize <= 0) {
                sizeText = BrowserApp.getInstance().getResources().getString(R.string.unknown);
            } else {
                sizeText = Formatter.formatFileSize(starter.context, starter.fileSize);
            }
            // Shown on the main thread, like the toast below.
            BackgroundExecutor.post(new Runnable() {
                public void run() {
                    DialogHelper.showEditFileNameDialog(starter.context, null, null, null, starter.savePath, sizeText, starter.context.getString(R.string.action_save), starter.context.getString(R.string.action_cancel), new SaveNameCallback(starter));
                }
            });
            return;
        }
        starter.request.setAllowedNetworkTypes(6);
        String uniqueName = starter.savePath;
        String directory = starter.storageDir;
        // find a name that is not taken by a finished, numbered or partial file
        if (!TextUtils.isEmpty(uniqueName)) {
            // The first candidate is the saved name itself. From i = 2 on, indexedName(name, i -
            // 1) is tried, so the second try uses index 1, the third index 2, and so on. The
            // search stops at the first candidate that has no file, no numbered file and no
            // .downloadpart file. An empty name skips the search.
            int i = 1;
            String candidate = uniqueName;
            while (true) {
                if (i > 1) {
                    candidate = DownloadPathUtil.indexedName(uniqueName, i - 1);
                }
                File targetFile = new File(DownloadPathUtil.resolvePath(candidate, directory));
                boolean nextNumberFile = new File(DownloadPathUtil.resolveNumberedPath(candidate, 1, directory)).exists();
                boolean tempFile = new File(DownloadPathUtil.resolvePath(candidate + ".downloadpart", directory)).exists();
                if (targetFile.exists() || nextNumberFile || tempFile) {
                    i++;
                } else {
                    uniqueName = candidate;
                    break;
                }
            }
        }
        // An IllegalStateException from setDestination shows a toast on the main thread (this
        // runs on checkAndStart's background thread), and the download is not started.
        try {
            starter.request.setDestination(starter.storageDir, uniqueName);
        } catch (IllegalStateException e) {
            BackgroundExecutor.post(new Runnable() {
                public void run() {
                    Toast.makeText(starter.context, "USB storage unavailable", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // Reached only when setDestination succeeded.
        DownloadManager.getInstance().startDownload(starter.request);

    }

    /**
     * Re-resolves storageDir and stores the result before checking it, so each call also updates
     * the field; a DownloadException is printed and counts as a failed check.
     */
    private boolean ensureStorageDir() {
        String dir = DownloadPathUtil.resolveDir(storageDir);
        this.storageDir = dir;
        try {
            if (DownloadPathChecker.checkPath(dir, null, true)) {
                return true;
            }
        } catch (DownloadException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sizes of zero or less always pass. Otherwise the size must be strictly below the available
     * space: 100 bytes with exactly 100 available fails and shows the no-space dialog.
     */
    public static boolean hasEnoughSpace(final Context context, String dirPath, long fileSize) {
        if (fileSize <= 0) {
            return true;
        }
        if (fileSize < DownloadUtils.getAvailableSize(dirPath)) {
            return true;
        }
        // Called from checkAndStart's background thread: the dialog is shown on the main thread.
        BackgroundExecutor.post(new Runnable() {
            public void run() {
                DialogHelper.showConfirmDialogRes(context, 0, R.string.s_download_hint_sd_card_no_space, R.string.action_return, 0, null);
            }
        });
        return false;
    }

    /**
     * A null or empty url does nothing. Otherwise the directory check runs first, and the space
     * check runs only when it passes.
     */
    public void checkAndStart() {
        if (!TextUtils.isEmpty(this.url)) {
            BackgroundExecutor.execute(new Runnable() {
                public void run() {
                    if (DownloadStarter.this.ensureStorageDir() && DownloadStarter.hasEnoughSpace(DownloadStarter.this.context, DownloadStarter.this.storageDir, DownloadStarter.this.fileSize)) {
                        DownloadStarter.startSaveOrDownload(DownloadStarter.this);
                    }
                }
            });
        }
    }
}
