/*
 * Dagger-style factory for HostsAdBlocker. get() is its only entry point, and it passes the three
 * provided values straight into the blocker's constructor.
 */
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
public final class HostsAdBlockerFactory implements Factory {
    /**
     * Held as providers rather than values, so any scoping or laziness behind each one still
     * applies on every get.
     */
    private final Provider<Application> applicationProvider;
    private final Provider<Scheduler> schedulerProvider;
    private final Provider<Logger> loggerProvider;

    /**
     * Stores the providers without calling them, so building the factory fetches nothing.
     */
    public HostsAdBlockerFactory(Provider<Application> applicationProvider, Provider<Scheduler> schedulerProvider, Provider<Logger> loggerProvider) {
        this.applicationProvider = applicationProvider;
        this.schedulerProvider = schedulerProvider;
        this.loggerProvider = loggerProvider;
    }

    @Override
    public Object get() {
        // Providers are queried in order: application, scheduler, logger.
        Application application = applicationProvider.get();
        Scheduler scheduler = schedulerProvider.get();
        Logger logger = loggerProvider.get();
        // The raw Factory interface makes get return Object, so callers receive the blocker
        // untyped.
        return new HostsAdBlocker(application, scheduler, logger);
    }
}
