/*
 * Builds a DownloadService through javax.inject Provider, keeping one Provider per constructor
 * argument. All six are resolved only when get is called, so none is touched while the factory
 * itself is built.
 */
package polaris.downloader.download;

import android.app.Application;

import javax.inject.Provider;

import database.DownloadsModel;
import io.reactivex.Scheduler;
import logging.Logger;

public final class DownloadServiceFactory implements Provider<DownloadService> {
    private final Provider<DownloadsModel> modelProvider;
    private final Provider<Application> applicationProvider;
    private final Provider<Scheduler> ioSchedulerProvider;
    private final Provider<Scheduler> networkSchedulerProvider;
    private final Provider<Scheduler> mainSchedulerProvider;
    private final Provider<Logger> loggerProvider;

    /**
     * Stores the providers without calling them. The order matches the DownloadService
     * constructor, and the three Scheduler providers are told apart only by position.
     */
    public DownloadServiceFactory(Provider<DownloadsModel> modelProvider, Provider<Application> applicationProvider,
                                  Provider<Scheduler> ioSchedulerProvider, Provider<Scheduler> networkSchedulerProvider,
                                  Provider<Scheduler> mainSchedulerProvider, Provider<Logger> loggerProvider) {
        this.modelProvider = modelProvider;
        this.applicationProvider = applicationProvider;
        this.ioSchedulerProvider = ioSchedulerProvider;
        this.networkSchedulerProvider = networkSchedulerProvider;
        this.mainSchedulerProvider = mainSchedulerProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public DownloadService get() {
        // Each call asks every provider again and returns a new DownloadService. Whether instances
        // are shared depends on the providers alone.
        return new DownloadService(modelProvider.get(), applicationProvider.get(), ioSchedulerProvider.get(),
                networkSchedulerProvider.get(), mainSchedulerProvider.get(), loggerProvider.get());
    }
}
