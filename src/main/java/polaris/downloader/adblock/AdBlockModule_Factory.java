package polaris.downloader.adblock;

import android.app.Application;

import dagger.internal.Factory;
import io.reactivex.Scheduler;
import javax.inject.Provider;
import logging.Logger;

/**
 * Builds a new HostsAdBlocker on every get(), reading each provider at call time rather than at
 * construction.
 */
public final class AdBlockModule_Factory implements Factory {
    private final Provider<Application> applicationProvider;
    private final Provider<Scheduler> storeProvider;
    private final Provider<Logger> trackerProvider;

    public AdBlockModule_Factory(Provider<Application> applicationProvider, Provider<Scheduler> storeProvider, Provider<Logger> trackerProvider) {
        this.applicationProvider = applicationProvider;
        this.storeProvider = storeProvider;
        this.trackerProvider = trackerProvider;
    }

    @Override
    public Object get() {
        // Providers are queried in order: application, scheduler, logger.
        Application application = applicationProvider.get();
        Scheduler scheduler = storeProvider.get();
        Logger logger = trackerProvider.get();
        return new HostsAdBlocker(application, scheduler, logger);
    }
}
