/*
 * Declares the graph's entry points. Each inject method fills fields of an object that already
 * exists, and the two getters hand out ad blockers. AppComponentImpl implements it and is built
 * through its Builder with an AppModule. Callers create the target first and then pass it in. The
 * target's fields stay unset until its inject method runs, so code that reads them must run after
 * that call.
 */
package app.injection;

import ads.dialog.BillingManager;
import analytics.Analytics;
import app.update.UpdateDialog;
import app.utils.ProxyUtils;
import fragment.BrowserFragment;
import polaris.downloader.BrowserApp;
import polaris.downloader.adblock.HostsAdBlocker;
import polaris.downloader.adblock.NoOpAdBlocker;
import polaris.downloader.browser.activity.FacebookActivity;
import polaris.downloader.browser.activity.FilesActivity;
import polaris.downloader.dialog.ImageDownloadDialog;
import polaris.downloader.download.DownloadHelper;
import polaris.downloader.download.DownloadManager;
import polaris.downloader.download.DownloadTaskManager;
import polaris.downloader.download.DownloadStartListener;
import polaris.downloader.download.DownloadingListFragment;
import polaris.downloader.settings.activity.LocationSelectionActivity;
import polaris.downloader.settings.activity.StorageSettingActivity;
import polaris.downloader.view.BrowserTab;
import polaris.downloader.view.FBChromeClient;
import polaris.downloader.view.FBWebClient;
import ui.BaseDialogFragment;

/**
 * The app's object graph: fills the injected fields of each target and hands out the ad blockers.
 */
public interface AppComponent {
    /**
     * Every inject method only assigns fields or calls injector helpers, and never creates or
     * starts the target.
     */
    void injectAnalytics(Analytics analytics);

    void injectBrowserFragment(BrowserFragment browserFragment);

    void injectBillingManager(BillingManager billingManager);

    void injectDialogFragment(BaseDialogFragment dialogFragment);

    void injectBrowserApp(BrowserApp browserApp);

    void injectFacebookActivity(FacebookActivity facebookActivity);

    void injectFilesActivity(FilesActivity filesActivity);

    void injectImageDownloadDialog(ImageDownloadDialog imageDownloadDialog);

    void injectDownloadHelper(DownloadHelper downloadHelper);

    void injectDownloadFragment(DownloadManager downloadFragment);

    void injectDownloadHandler(DownloadTaskManager downloadHandler);

    void injectDownloadingListFragment(DownloadingListFragment downloadingListFragment);

    void injectDownloadItem(DownloadStartListener downloadItem);

    void injectLocationSelectionActivity(LocationSelectionActivity locationSelectionActivity);

    void injectStorageSettingActivity(StorageSettingActivity storageSettingActivity);

    /**
     * The chrome client and the web client are filled by separate calls, so an object that needs
     * both must go through both methods.
     */
    void injectChromeClient(FBChromeClient chromeClient);

    void injectWebClient(FBWebClient webClient);

    /**
     * The implementation builds new per-tab helpers on every call, so injecting the same tab twice
     * replaces them.
     */
    void injectBrowserTab(BrowserTab browserTab);

    void injectUpdateDialog(UpdateDialog updateDialog);

    void injectProxyUtils(ProxyUtils proxyUtils);

    /**
     * These two getters are the only members that return objects instead of filling a target's
     * fields.
     */
    HostsAdBlocker getHostsAdBlocker();

    NoOpAdBlocker getNoOpAdBlocker();
}
