/*
 * Builds the app's object graph by hand. The constructor turns numbered AppModule bindings into
 * Providers and mostly wraps them in DoubleCheck, which defers creation until the first get(). The
 * inject methods then read those providers to fill targets made elsewhere, either by writing their
 * fields directly or through static injector helpers. Shared state is the set of memoized
 * providers held in fields. Some objects, such as tab managers and dialog builders, are instead
 * made fresh on each injection. The Builder checks that a module exists before the constructor
 * runs.
 */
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
import polaris.downloader.adblock.HostsAdBlocker;
import polaris.downloader.adblock.HostsAdBlockerFactory;
import polaris.downloader.adblock.NoOpAdBlocker;
import polaris.downloader.adblock.NoOpAdBlockerFactory;
import polaris.downloader.browser.TabsManager;
import polaris.downloader.browser.activity.FacebookActivity;
import polaris.downloader.browser.activity.FilesActivity;
import polaris.downloader.browser.activity.FilesActivityFields;
import polaris.downloader.dialog.FBDialogBuilder;
import polaris.downloader.dialog.ImageDownloadDialog;
import polaris.downloader.dialog.ImageDownloadDialogFields;
import polaris.downloader.download.DownloadManagerInjector;
import polaris.downloader.download.DownloadHelper;
import polaris.downloader.download.DownloadInjectors;
import polaris.downloader.download.DownloadManager;
import polaris.downloader.download.DownloadTaskManager;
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
public final class AppComponentImpl implements AppComponent {

    /**
     * The returned builder must be given an AppModule before build() is called.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Construction order matters because providers are passed by current field value, so reading a
     * field before it is assigned would hand a null provider to a factory. userPreferences and
     * fileStore must exist before proxyUtils. application must exist before downloadsModel, the
     * allow-list repository, videoDetector and hostsAdBlocker. ioScheduler and logger must exist
     * before whitelistModel and downloadService.
     */
    private AppComponentImpl(final AppModule module) {
        this.module = module;
        // The index passed to ModuleProvider selects which module binding it provides.
        Provider preferencesApplication = new ModuleProvider(module, 2);
        // preferencesFile goes through a DelegatingProvider while preferencesApplication is passed
        // as is. Both feed only the AppPreferencesFactory.
        Provider preferencesFile = new ModuleProvider(module, 1);
        DelegatingProvider preferencesFileDelegate = new DelegatingProvider(preferencesFile);
        // Stored and memoized, so every consumer below sees one AppPreferences instance.
        this.userPreferences = (Provider<AppPreferences>) DoubleCheck.provider((Provider) new AppPreferencesFactory((Provider) preferencesApplication, preferencesFileDelegate));
                // The four scheduler bindings are memoized separately, so each field yields one
                // Scheduler, and each target is given a specific one of them.
                this.ioScheduler = (Provider<Scheduler>)DoubleCheck.provider((Provider)new ModuleProvider(module, 7));
        this.mainScheduler = (Provider<Scheduler>)DoubleCheck.provider((Provider)new ModuleProvider(module, 8));
        this.networkScheduler = (Provider<Scheduler>)DoubleCheck.provider((Provider)new ModuleProvider(module, 9));
        this.diskScheduler = (Provider<Scheduler>) DoubleCheck.provider((Provider) new ModuleProvider(module, 5));

        // This one memoized logger is shared by BrowserApp, FacebookActivity, its tabs manager,
        // download items, the web client and the factories below.
        this.logger = (Provider<Logger>)DoubleCheck.provider((Provider)new ModuleProvider(module, 3));
        Provider fileStoreApplication = new ModuleProvider(module, 4);
        // fileStore reads its application from its own binding, at index 4, not from the
        // application field assigned further down.
        this.fileStore = (Provider<FileStore>)DoubleCheck.provider((Provider)new FileStoreFactory((Provider)fileStoreApplication));
        // Memoized, so activities, tabs and the web client share one ProxyUtils. injectProxyUtils
        // fills a separately created one with the same inputs.
        this.proxyUtils = (Provider<ProxyUtils>)DoubleCheck.provider((Provider)new ProxyUtilsFactory((Provider)this.userPreferences, (Provider)this.fileStore));
        // Not wrapped in DoubleCheck, so each get() asks the module again instead of reusing a
        // cached value.
        this.application = new ModuleProvider(module, 0);
        // The same DownloadsModel reaches download items and each tab's dialog builder.
        this.downloadsModel = (Provider<DownloadsModel>)DoubleCheck.provider((Provider)new DownloadsModelFactory((Provider)this.application));
        // The two create() factories take no providers, so where they sit in the constructor does
        // not matter.
        this.downloadHandler = DoubleCheck.provider(DownloadHandlerFactory.create());
        this.sslWarningPreferences = DoubleCheck.provider(SslWarningPreferencesFactory.create());
        // Held only in a local, so it reaches the rest of the graph solely through whitelistModel.
        Provider allowListRepository = (Provider) DoubleCheck.provider(new AllowListModelFactory((Provider) this.application));
        // The store gets its model through the memoized repository, plus the memoized io scheduler
        // and logger, so every web client receives one store.
        this.whitelistModel = (Provider<AdBlockAllowListStore>) DoubleCheck.provider((Provider) new AdBlockAllowListStoreFactory((Provider) allowListRepository, (Provider) this.ioScheduler, (Provider) this.logger));
        // The binding at index 6 is passed inline and is neither stored nor memoized here.
        this.downloadService = (Provider<DownloadService>)DoubleCheck.provider((Provider)new DownloadServiceFactory((Provider)this.downloadsModel, (Provider)new ModuleProvider(module, 6), (Provider)this.ioScheduler, (Provider)this.networkScheduler, (Provider)this.mainScheduler, (Provider)this.logger));
        // Built from application and logger, and handed only to the chrome client.
        this.videoDetector = (Provider<VideoDetector>)DoubleCheck.provider((Provider)new VideoDetectorFactory((Provider)this.application, (Provider)this.logger));
        this.webRtcPermissions = (Provider< WebRtcPermissionsModel>)DoubleCheck.provider((Provider) WebRtcPermissionsModelFactory.create());
        // Uses the raw fields, so application, diskScheduler and logger must already be assigned.
        this.hostsAdBlocker = (Provider<HostsAdBlocker>) DoubleCheck.provider((Provider) new HostsAdBlockerFactory(this.application, this.diskScheduler, this.logger));
        // DoubleCheck caches whatever the factory from NoOpAdBlockerFactory.getInstance() returns,
        // so later calls reuse that object.
        this.noOpAdBlocker = (Provider<NoOpAdBlocker>) DoubleCheck.provider((Provider) NoOpAdBlockerFactory.getInstance());
    }

    @Override
    public void injectAnalytics(Analytics analytics) {
        AnalyticsInjector.inject(analytics, this.userPreferences.get());
    }


    @Override
    public void injectBrowserFragment(BrowserFragment browserFragment) {
        // Preferences are the shared instance, but the clipboard manager is requested from the
        // module on each injection.
        browserFragment.userPreferences = this.userPreferences.get();
        browserFragment.clipboardManager = this.module.getClipboardManager();
    }

    @Override
    public void injectBillingManager(BillingManager billingManager) {
        // BillingManager receives only the shared preferences, through its injector.
        BillingManagerInjector.setAdFreeSettings(billingManager, this.userPreferences.get());
    }

    @Override
    public void injectDialogFragment(BaseDialogFragment dialogFragment) {
        AppPreferences appPreferences = this.userPreferences.get();
    }

    @Override
    public void injectBrowserApp(BrowserApp browserApp) {
        // BrowserApp gets the shared logger and preferences through setters, not fields.
        browserApp.setLogger(this.logger.get());
        browserApp.setSettings(this.userPreferences.get());
    }

    @Override
    public void injectFacebookActivity(FacebookActivity facebookActivity) {
        // The activity's ioScheduler field is filled from networkScheduler, not from the
        // ioScheduler binding.
        facebookActivity.ioScheduler = networkScheduler.get();
        facebookActivity.mainScheduler = mainScheduler.get();
        // A new TabsManager and NewTabRequest are built for every injected activity. Only the
        // schedulers, preferences and logger passed in are shared.
        facebookActivity.tabsManager = new TabsManager(ModuleProvider.provide(this.module), this.ioScheduler.get(), this.diskScheduler.get(), this.mainScheduler.get(), new NewTabRequest(this.userPreferences.get()), this.logger.get());
        Objects.requireNonNull(this.module);
        // A fresh Handler bound to the main looper, so work posted to it runs on the UI thread.
        facebookActivity.mainHandler = new Handler(Looper.getMainLooper());
        // The same memoized ProxyUtils and logger reach the web client and the browser tabs.
        facebookActivity.proxyUtils = this.proxyUtils.get();
        facebookActivity.logger = this.logger.get();
    }

    @Override
    public void injectFilesActivity(FilesActivity filesActivity) {
        // Preferences go through FilesActivityFields, while the two schedulers are written to the
        // activity's fields directly.
        FilesActivityFields.setUserPreferences(filesActivity, this.userPreferences.get());
        filesActivity.networkScheduler =  this.networkScheduler.get();
        filesActivity.mainScheduler = this.mainScheduler.get();
    }

    @Override
    public void injectImageDownloadDialog(ImageDownloadDialog imageDownloadDialog) {
        // The dialog gets the network and main schedulers through ImageDownloadDialogFields
        // setters, not field writes.
        ImageDownloadDialogFields.setNetworkScheduler(imageDownloadDialog, this.networkScheduler.get());
        ImageDownloadDialogFields.setMainScheduler(imageDownloadDialog, this.mainScheduler.get());
    }

    @Override
    public void injectDownloadHelper(DownloadHelper downloadHelper) {
        downloadHelper.userPreferences = this.userPreferences.get();
    }

    @Override
    public void injectDownloadFragment(DownloadManager downloadFragment) {
        // The download fragment, the task manager and the list fragment each receive only the
        // shared preferences, through their static injectors.
        DownloadManagerInjector.inject(downloadFragment, this.userPreferences.get());
    }

    @Override
    public void injectDownloadHandler(DownloadTaskManager downloadHandler) {
        DownloadInjectors.injectTaskManager(downloadHandler, this.userPreferences.get());
    }

    @Override
    public void injectDownloadingListFragment(DownloadingListFragment downloadingListFragment) {
        DownloadingListFragmentInjector.inject(downloadingListFragment, this.userPreferences.get());
    }

    @Override
    public void injectDownloadItem(DownloadStartListener downloadItem) {
        AppPreferences userPrefs = this.userPreferences.get();
        DownloadService downloadService = this.downloadService.get();
        // The download item is given only the shared downloads model and logger, each through
        // DownloadInjectors.
        DownloadInjectors.injectDownloadsModel(downloadItem, this.downloadsModel.get());
        DownloadInjectors.injectLogger(downloadItem, this.logger.get());
    }

    @Override
    public void injectLocationSelectionActivity(LocationSelectionActivity locationSelectionActivity) {
        // The two settings activities receive only the shared preferences, through their static
        // injectors.
        LocationSettingsInjector.injectSettings(locationSelectionActivity, this.userPreferences.get());
    }

    @Override
    public void injectStorageSettingActivity(StorageSettingActivity storageSettingActivity) {
        StorageSettingsInjector.injectSettings(storageSettingActivity, this.userPreferences.get());
    }

    @Override
    public void injectChromeClient(FBChromeClient chromeClient) {
        // VideoDetector and WebRtcPermissionsModel are memoized, so every chrome client shares one
        // of each.
        chromeClient.videoDetector = this.videoDetector.get();
        chromeClient.userPreferences = this.userPreferences.get();
        chromeClient.webRtcPermissionsModel = this.webRtcPermissions.get();
        // The scheduler field is filled from the diskScheduler binding.
        chromeClient.scheduler = this.diskScheduler.get();
    }

    @Override
    public void injectWebClient(FBWebClient webClient) {
        // Every value set on the web client is a shared, memoized instance.
        webClient.proxyUtils = this.proxyUtils.get();
        webClient.userPreferences = this.userPreferences.get();
        webClient.sslWarningPreferences = this.sslWarningPreferences.get();
        // whitelistModel is the only consumer of the allow-list repository provider, so its first
        // get() here also creates the repository.
        webClient.whitelistModel = this.whitelistModel.get();
        webClient.logger = this.logger.get();
        // The web client works with the network and main schedulers; it gets no io or disk
        // scheduler.
        webClient.networkScheduler = this.networkScheduler.get();
        webClient.mainScheduler = this.mainScheduler.get();
    }

    @Override
    public void injectBrowserTab(BrowserTab browserTab) {
        browserTab.userPreferences = this.userPreferences.get();
        // A new dialog builder, and below it a new ConnectivityObserver, is made for each tab. The
        // config store, schedulers and preferences passed in are shared.
        browserTab.dialogBuilder = new FBDialogBuilder(this.downloadsModel.get(), this.downloadHandler.get(), this.module.getClipboardManager(), this.ioScheduler.get(), this.mainScheduler.get());
        browserTab.proxyUtils = this.proxyUtils.get();
        // Here the tab's ioScheduler is the ioScheduler binding, unlike FacebookActivity's field
        // of the same name.
        browserTab.ioScheduler = this.ioScheduler.get();
        browserTab.mainScheduler = this.mainScheduler.get();
        browserTab.connectivityObserver = new ConnectivityObserver(this.module.getConnectivityManager(), ModuleProvider.provide(this.module));
    }

    @Override
    public void injectUpdateDialog(UpdateDialog updateDialog) {
        // The update dialog receives only the shared preferences.
        updateDialog.userPrefs =  this.userPreferences.get();

    }

    @Override
    public void injectProxyUtils(ProxyUtils proxyUtils) {
        // A ProxyUtils created outside this graph gets the same memoized preferences and file
        // store that the proxyUtils binding is built from.
        ProxyUtilsInjector.injectUserPreferences(proxyUtils, this.userPreferences.get());
        ProxyUtilsInjector.injectFileStore(proxyUtils, this.fileStore.get());
    }



    /**
     * Returns the same HostsAdBlocker on every call for this component.
     */
    @Override
    public HostsAdBlocker getHostsAdBlocker() {
        return hostsAdBlocker.get();
    }

    /**
     * Returns the same NoOpAdBlocker on every call for this component.
     */
    @Override
    public NoOpAdBlocker getNoOpAdBlocker() {
        return noOpAdBlocker.get();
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
            // The check runs before construction, so the constructor never sees a null module.
            Preconditions.checkBuilderRequirement(appModule, AppModule.class);
            return new AppComponentImpl(appModule);
        }
        public Builder appModule(AppModule module) {
            // If called more than once, the last module given is the one build() uses.
            this.appModule = module;
            return this;
        }

    }

    /**
     * Kept for values read directly during injection, such as the clipboard and connectivity
     * managers, and for ModuleProvider.provide.
     */
    private final AppModule module;

    /**
     * Consumers are fileStore's sibling factories: downloadsModel, the allow-list repository,
     * videoDetector and hostsAdBlocker.
     */
    private Provider<Application> application;

    private Provider<DownloadsModel> downloadsModel;

    private Provider<DownloadHandler> downloadHandler;
    private Provider<SslWarningPreferences> sslWarningPreferences;

    /**
     * Holds the AdBlockAllowListStore that FBWebClient receives in its field of the same name.
     */
    private Provider<AdBlockAllowListStore> whitelistModel;

    private Provider<DownloadService> downloadService;

    private Provider<FileStore> fileStore;

    private Provider<ProxyUtils> proxyUtils;
    /**
     * The disk scheduler feeds the tabs manager, the chrome client's scheduler field and the hosts
     * ad blocker.
     */
    private Provider<Scheduler> diskScheduler;
    private Provider<AppPreferences> userPreferences;
    private Provider<Logger> logger;
    /**
     * Three bindings share one thread role each. ioScheduler feeds the allow-list store, the
     * download service, the tabs manager, dialog builders and tabs. networkScheduler feeds the
     * download service, the files activity, the image dialog, the web client and
     * FacebookActivity's ioScheduler field. mainScheduler feeds the targets that update the UI.
     */
    private Provider<Scheduler> ioScheduler;
    private Provider<Scheduler> mainScheduler;
    private Provider<Scheduler> networkScheduler;
    private Provider<VideoDetector> videoDetector;
    private Provider<WebRtcPermissionsModel> webRtcPermissions;

    private Provider<HostsAdBlocker> hostsAdBlocker;
    private Provider<NoOpAdBlocker> noOpAdBlocker;
}
