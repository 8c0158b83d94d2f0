/*
 * An app-wide singleton created lazily. It is injected once through the app component, if that
 * component exists at the first call. Its static methods act through DownloadManager, the browser
 * activity or a toast. retryWithReferer loads the referer into a running browser and also brings
 * MainActivity forward, passing the url as an extra only when no browser is running.
 */
package polaris.downloader.download;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import javax.inject.Inject;

import app.injection.AppComponent;
import polaris.downloader.BrowserApp;
import polaris.downloader.MainActivity;
import polaris.downloader.browser.activity.FacebookActivity;
import preferences.AppPreferences;

import videodownloader.fbvideodownloader.facebookvideodownloader.videodownloaderforfacebook.R;

/**
 * The actions that the downloads list and the download notifications take on a download that
 * cannot simply resume: restarting it, sending the user back to the page it came from, and
 * telling that the save folder is gone. It also counts the finished downloads of this run.
 */
public class DownloadHelper {

    /**
     * Set once, under the class lock, inside from.
     */
    private static DownloadHelper instance;

    /**
     * Stays null if the component was missing on the first from call.
     */
    @Inject public AppPreferences userPreferences;

    public final Counter counter = new Counter();

    public static class Counter {
        private int count;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * The one helper of the app; the activity may be null.
     */
    public static synchronized DownloadHelper from(Activity activity) {
        // synchronized on the class makes the null check and the creation one step, so two threads
        // can't build two helpers.
        if (instance == null) {
            instance = new DownloadHelper();
            AppComponent component = BrowserApp.getAppComponent();
            // Injection only happens at creation, so a helper made before the component existed
            // never gets userPreferences.
            if (component != null) {
                component.injectDownloadHelper(instance);
            }
        }
        return instance;
    }

    /**
     * Neither the file's folder nor the download folder of the settings can be written.
     */
    public static void onDirectoryUnavailable() {
        // Shown on the application context, so it works with no activity in front.
        Toast.makeText(BrowserApp.getInstance(), R.string.download_storage_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * The link has expired (reason 1003): the page it was found on is opened in the browser, where
     * the video can be found again.
     */
    public static void retryWithReferer(DownloadItemInfo info, String referer) {
        FacebookActivity activity = FacebookActivity.getInstance();
        // A browser that is finishing is not given the url.
        if (activity != null && !activity.isFinishing()) {
            FacebookActivity.loadUrl(activity, referer);
        }
        Intent intent = new Intent(BrowserApp.getInstance(), MainActivity.class);
        // NEW_TASK is required to start an activity from the application context. REORDER_TO_FRONT
        // brings an existing MainActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (activity == null) {
            // The url rides along only when there is no browser to load it into.
            intent.putExtra("url", referer);
        }
        try {
            BrowserApp.getInstance().startActivity(intent);
        } catch (Exception e) {
            // A failed start is only printed.
            e.printStackTrace();
        }
    }

    /**
     * The download cannot continue where it stopped: it starts again from the beginning.
     */
    public static void redownload(DownloadItemInfo info, Activity activity) {
        // A null activity is allowed; only a finishing activity cancels the restart.
        if (activity != null && activity.isFinishing()) {
            return;
        }
        DownloadManager.getInstance().restartDownload(info.mId);
    }

    /**
     * A first retry while offline: the user is told, and the download starts again from the
     * beginning, waiting for the network.
     */
    public static void redownloadOffline(DownloadItemInfo info) {
        Toast.makeText(BrowserApp.getInstance(), R.string.download_detail_stop_no_connectivity, Toast.LENGTH_SHORT).show();
        // Unlike redownload, it checks no activity before restarting.
        DownloadManager.getInstance().restartDownload(info.mId);
    }
}
