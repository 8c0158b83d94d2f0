package app.injection;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import ads.allowlist.AdBlockAllowListStore;
import allowlist.AdBlockAllowListStoreFactory;

import analytics.Analytics;
import analytics.AnalyticsInjector;

import ads.dialog.BillingManager;
import ads.dialog.BillingManagerInjector;

import database.DownloadsModel;
import config.DownloadsModelFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import fragment.BrowserFragment;

import handler.DownloadHandler;
import handler.DownloadHandlerFactory;

import javax.inject.Provider;

import logging.Logger;

import net.ixrino.ConnectivityObserver;

import preferences.AppPreferences;
import preferences.AppPreferencesFactory;
import preferences.FileStore;
import preferences.FileStoreFactory;

import providers.DelegatingProvider;

import repository.AllowListModelFactory;

import io.reactivex.Scheduler;

import polaris.downloader.ssl.SslWarningPreferences;
import ssl.SslWarningPreferencesFactory;

import ui.BaseDialogFragment;

import app.update.UpdateDialog;

import app.utils.ProxyUtils;
import utils.ProxyUtilsFactory;
import utils.ProxyUtilsInjector;

import video.VideoDetector;
import video.VideoDetectorFactory;

import java.util.Objects;

import polaris.downloader.BrowserApp;
import polaris.downloader.adblock.AdBlockModule_Factory;
import polaris.downloader.adblock.HostsAdBlocker;
import polaris.downloader.adblock.NoOpAdBlocker;
import polaris.downloader.adblock.SharedProvider_Factory;
import polaris.downloader.browser.TabFactory;
import polaris.downloader.browser.activity.FacebookActivity;
import polaris.downloader.browser.activity.FilesActivity;
import polaris.downloader.browser.activity.FilesActivityFields;
import polaris.downloader.dialog.FBDialogBuilder;
import polaris.downloader.dialog.ImageDownloadDialog;
import polaris.downloader.dialog.ImageDownloadDialogFields;
import polaris.downloader.download.DownloadFragmentInjector;
import polaris.downloader.download.DownloadHelper;
import polaris.downloader.download.DownloadInjectors;
import polaris.downloader.download.DownloadManager;
import polaris.downloader.download.DownloadManager2;
import polaris.downloader.download.DownloadService;
import polaris.downloader.download.DownloadServiceFactory;
import polaris.downloader.download.DownloadStartListener;
import polaris.downloader.download.DownloadingListFragment;
import polaris.downloader.download.DownloadingListFragmentInjector;
import polaris.downloader.settings.activity.LocationSelectionActivity;
import polaris.downloader.settings.activity.LocationSettingsInjector;
import polaris.downloader.settings.activity.StorageSettingActivity;
import polaris.downloader.settings.activity.StorageSettingsInjector;
import polaris.downloader.view.BrowserTab;
import polaris.downloader.view.FBChromeClient;
import polaris.downloader.view.FBWebClient;
import polaris.downloader.view.NewTabRequest;
import polaris.downloader.view.webrtc.WebRtcPermissionsModel;
import polaris.downloader.view.webrtc.WebRtcPermissionsModelFactory;

/**
 * Hand-wired component. Every binding wrapped in DoubleCheck is built on its first get() and
 * reused by all later calls for the life of this component, so injected objects share those
 * instances. Objects created with new inside an inject method are fresh on every call.
 */
public final class AppComponent2 implements AppComponent {

    /**
     * The returned builder must be given an AppModule before build() is called.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Construction order matters because providers are passed by current field value, so reading a
     * field before it is assigned would hand a null provider to a factory. userPreferences and
     * fileStore must exist before proxyUtils. application must exist before configStore, the
     * allow-list repository, videoDetector and adBlockFilter. ioScheduler and logger must exist
     * before whitelistModel and downloadService.
     */
    private AppComponent2(final AppModule module) {
        this.module = module;
        // The index passed to ModuleProvider selects which module binding it provides.
        Provider provider1 = new ModuleProvider(module, 2);
        Provider provider2 = new ModuleProvider(module, 1);
        DelegatingProvider delegatingProvider1 = new DelegatingProvider(provider2);
        // Stored and memoized, so every consumer below sees one AppPreferences instance.
        this.userPreferences = (Provider<AppPreferences>) DoubleCheck.provider((Provider) new AppPreferencesFactory((Provider) provider1, delegatingProvider1));
                this.ioScheduler = (Provider<Scheduler>)DoubleCheck.provider((Provider)new ModuleProvider(module, 7));
        this.mainScheduler = (Provider<Scheduler>)DoubleCheck.provider((Provider)new ModuleProvider(module, 8));
        this.networkScheduler = (Provider<Scheduler>)DoubleCheck.provider((Provider)new ModuleProvider(module, 9));
        this.eventLogger = (Provider<Scheduler>) DoubleCheck.provider((Provider) new ModuleProvider(module, 5));

        this.logger = (Provider<Logger>)DoubleCheck.provider((Provider)new ModuleProvider(module, 3));
        Provider provider3 = new ModuleProvider(module, 4);
        this.fileStore = (Provider<FileStore>)DoubleCheck.provider((Provider)new FileStoreFactory((Provider)provider3));
        this.proxyUtils = (Provider<ProxyUtils>)DoubleCheck.provider((Provider)new ProxyUtilsFactory((Provider)this.userPreferences, (Provider)this.fileStore));
        // Not wrapped in DoubleCheck, so each get() asks the module again instead of reusing a
        // cached value.
        this.application = new ModuleProvider(module, 0);
        this.configStore = (Provider<DownloadsModel>)DoubleCheck.provider((Provider)new DownloadsModelFactory((Provider)this.application));
        this.resourceProvider = DoubleCheck.provider(DownloadHandlerFactory.create());
        this.sslWarningPreferences = DoubleCheck.provider(SslWarningPreferencesFactory.create());
        // Held only in a local, so it reaches the rest of the graph solely through whitelistModel.
        Provider aPackageRepositoryProvider = (Provider) DoubleCheck.provider(new AllowListModelFactory((Provider) this.application));
        this.whitelistModel = (Provider<AdBlockAllowListStore>) DoubleCheck.provider((Provider) new AdBlockAllowListStoreFactory((Provider) aPackageRepositoryProvider, (Provider) this.ioScheduler, (Provider) this.logger));
        // The binding at index 6 is passed inline and is neither stored nor memoized here.
        this.downloadService = (Provider<DownloadService>)DoubleCheck.provider((Provider)new DownloadServiceFactory((Provider)this.configStore, (Provider)new ModuleProvider(module, 6), (Provider)this.ioScheduler, (Provider)this.networkScheduler, (Provider)this.mainScheduler, (Provider)this.logger));
        this.videoDetector = (Provider<VideoDetector>)DoubleCheck.provider((Provider)new VideoDetectorFactory((Provider)this.application, (Provider)this.logger));
        this.webRtcPermissions = (Provider< WebRtcPermissionsModel>)DoubleCheck.provider((Provider) WebRtcPermissionsModelFactory.create());
        // Uses the raw fields, so application, eventLogger and logger must already be assigned.
        this.adBlockFilter = (Provider<HostsAdBlocker>) DoubleCheck.provider((Provider) new AdBlockModule_Factory(this.application, this.eventLogger, this.logger));
        this.adBlockManager = (Provider<NoOpAdBlocker>) DoubleCheck.provider((Provider) SharedProvider_Factory.create());
    }

    @Override
    public void injectAnalytics(Analytics analytics) {
        AnalyticsInjector.inject(analytics, (AppPreferences) this.userPreferences.get());
    }


    @Override
    public void injectBrowserFragment(BrowserFragment browserFragment) {
        // Preferences are the shared instance, but the clipboard manager is requested from the
        // module on each injection.
        browserFragment.userPreferences = this.userPreferences.get();
        browserFragment.clipboardManager = this.module.getClipboardManager();
    }

    @Override
    public void injectMenuPresenter(BillingManager menuPresenter) {
        BillingManagerInjector.setAdFreeSettings(menuPresenter, (AppPreferences) this.userPreferences.get());
    }

    @Override
    public void injectDialogFragment(BaseDialogFragment dialogFragment) {
        AppPreferences appPreferences = (AppPreferences) this.userPreferences.get();
    }

    @Override
    public void injectBrowserApp(BrowserApp browserApp) {
        browserApp.setListener((Logger) this.logger.get());
        browserApp.setSettings((AppPreferences) this.userPreferences.get());
    }

    @Override
    public void injectFacebookActivity(FacebookActivity facebookActivity) {
        // The activity's ioScheduler field is filled from networkScheduler, not from the
        // ioScheduler binding.
        facebookActivity.ioScheduler = networkScheduler.get();
        Scheduler scheduler = this.ioScheduler.get();
        facebookActivity.mainScheduler = mainScheduler.get();
        // A new TabFactory and NewTabRequest are built for every injected activity. Only the
        // schedulers, preferences and logger passed in are shared.
        facebookActivity.tabsManager = new TabFactory(ModuleProvider.provide(this.module), (Scheduler) this.ioScheduler.get(), (Scheduler) this.eventLogger.get(), (Scheduler) this.mainScheduler.get(), new NewTabRequest((AppPreferences) this.userPreferences.get()), (Logger) this.logger.get());
        new NewTabRequest((AppPreferences) this.userPreferences.get());
        Objects.requireNonNull(this.module);
        // A fresh Handler bound to the main looper, so work posted to it runs on the UI thread.
        facebookActivity.mainHandler = new Handler(Looper.getMainLooper());
        facebookActivity.proxyUtils = (ProxyUtils) this.proxyUtils.get();
        facebookActivity.logger = (Logger) this.logger.get();
    }

    @Override
    public void injectFilesActivity(FilesActivity filesActivity) {
        FilesActivityFields.setState(filesActivity, (AppPreferences) this.userPreferences.get());
        // The two loader fields receive the network and main schedulers respectively.
        filesActivity.firstAdLoader =  this.networkScheduler.get();
        filesActivity.secondAdLoader = this.mainScheduler.get();
    }

    @Override
    public void injectImageDownloadDialog(ImageDownloadDialog imageDownloadDialog) {
        ImageDownloadDialogFields.setRequestOptions(imageDownloadDialog, this.networkScheduler.get());
        ImageDownloadDialogFields.setErrorOptions(imageDownloadDialog, this.mainScheduler.get());
    }

    @Override
    public void injectDownloadHelper(DownloadHelper downloadHelper) {
        downloadHelper.userPreferences = (AppPreferences) this.userPreferences.get();
    }

    @Override
    public void injectDownloadFragment(DownloadManager downloadFragment) {
        DownloadFragmentInjector.inject(downloadFragment, (AppPreferences) this.userPreferences.get());
    }

    @Override
    public void injectDownloadHandler(DownloadManager2 downloadHandler) {
        DownloadInjectors.injectHandler(downloadHandler, (AppPreferences) this.userPreferences.get());
    }

    @Override
    public void injectDownloadingListFragment(DownloadingListFragment downloadingListFragment) {
        DownloadingListFragmentInjector.inject(downloadingListFragment, (AppPreferences) this.userPreferences.get());
    }

    @Override
    public void injectDownloadItem(DownloadStartListener downloadItem) {
        AppPreferences userPrefs = (AppPreferences) this.userPreferences.get();
        DownloadService downloadService = (DownloadService) this.downloadService.get();
        DownloadInjectors.injectConfigStore(downloadItem, (DownloadsModel) this.configStore.get());
        DownloadInjectors.injectLogger(downloadItem, (Logger) this.logger.get());
    }

    @Override
    public void injectLocationSelectionActivity(LocationSelectionActivity locationSelectionActivity) {
        LocationSettingsInjector.injectSettings(locationSelectionActivity, (AppPreferences) this.userPreferences.get());
    }

    @Override
    public void injectStorageSettingActivity(StorageSettingActivity storageSettingActivity) {
        StorageSettingsInjector.injectSettings(storageSettingActivity, (AppPreferences) this.userPreferences.get());
    }

    @Override
    public void injectChromeClient(FBChromeClient chromeClient) {
        chromeClient.videoDetector = (VideoDetector) this.videoDetector.get();
        chromeClient.userPreferences = (AppPreferences) this.userPreferences.get();
        chromeClient.webRtcPermissionsModel = (WebRtcPermissionsModel) this.webRtcPermissions.get();
        // The scheduler field is filled from the eventLogger binding.
        chromeClient.scheduler = (Scheduler) this.eventLogger.get();
    }

    @Override
    public void injectWebClient(FBWebClient webClient) {
        // Every value set on the web client is a shared, memoized instance.
        webClient.proxyUtils = (ProxyUtils) this.proxyUtils.get();
        webClient.userPreferences = (AppPreferences) this.userPreferences.get();
        webClient.sslWarningPreferences = (SslWarningPreferences) this.sslWarningPreferences.get();
        webClient.whitelistModel = (AdBlockAllowListStore) this.whitelistModel.get();
        webClient.logger = (Logger) this.logger.get();
        webClient.networkScheduler = (Scheduler) this.networkScheduler.get();
        webClient.mainScheduler = (Scheduler) this.mainScheduler.get();
    }

    @Override
    public void injectBrowserView(BrowserTab browserTab) {
        browserTab.userPreferences = this.userPreferences.get();
        // A new dialog builder, and below it a new ConnectivityObserver, is made for each tab. The
        // config store, schedulers and preferences passed in are shared.
        browserTab.dialogBuilder = new FBDialogBuilder(this.configStore.get(), this.resourceProvider.get(), this.module.getClipboardManager(), this.ioScheduler.get(), this.mainScheduler.get());
        browserTab.proxyUtils = this.proxyUtils.get();
        browserTab.ioScheduler = this.ioScheduler.get();
        browserTab.mainScheduler = this.mainScheduler.get();
        browserTab.connectivityObserver = new ConnectivityObserver(this.module.getConnectivityManager(), ModuleProvider.provide(this.module));
    }

    @Override
    public void injectUpdateDialog(UpdateDialog updateDialog) {
        updateDialog.userPrefs =  this.userPreferences.get();

    }

    @Override
    public void injectDownloadWorker(ProxyUtils downloadWorker) {
        // A ProxyUtils created outside this graph gets the same memoized preferences and file
        // store that the proxyUtils binding is built from.
        ProxyUtilsInjector.injectUserPreferences(downloadWorker, (AppPreferences) this.userPreferences.get());
        ProxyUtilsInjector.injectFileStore(downloadWorker, (FileStore) this.fileStore.get());
    }



    /**
     * Returns the same HostsAdBlocker on every call for this component.
     */
    @Override
    public HostsAdBlocker getAdBlockFilter() {
        return adBlockFilter.get();
    }

    /**
     * Returns the same NoOpAdBlocker on every call for this component.
     */
    @Override
    public NoOpAdBlocker getAdBlockManager() {
        return adBlockManager.get();
    }



    /**
     * build() throws IllegalStateException through Preconditions.checkBuilderRequirement when no
     * module is set. appModule(null) is accepted here and only fails at build().
     */
    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }
        public AppComponent build() {
            Preconditions.checkBuilderRequirement(appModule, AppModule.class);
            return new AppComponent2(appModule);
        }
        public Builder appModule(AppModule module) {
            this.appModule = module;
            return this;
        }

    }

    /**
     * Kept for values read directly during injection, such as the clipboard and connectivity
     * managers, and for ModuleProvider.provide.
     */
    private final AppModule module;

    private Provider<Application> application;

    private Provider<DownloadsModel> configStore;

    private Provider<DownloadHandler> resourceProvider;
    private Provider<SslWarningPreferences> sslWarningPreferences;

    private Provider<AdBlockAllowListStore> whitelistModel;

    private Provider<DownloadService> downloadService;

    private Provider<FileStore> fileStore;

    private Provider<ProxyUtils> proxyUtils;
    private Provider<Scheduler> eventLogger;
    private Provider<AppPreferences> userPreferences;
    private Provider<Logger> logger;
    private Provider<Scheduler> ioScheduler;
    private Provider<Scheduler> mainScheduler;
    private Provider<Scheduler> networkScheduler;
    private Provider<VideoDetector> videoDetector;
    private Provider<WebRtcPermissionsModel> webRtcPermissions;

    private Provider<HostsAdBlocker> adBlockFilter;
    private Provider<NoOpAdBlocker> adBlockManager;
}
