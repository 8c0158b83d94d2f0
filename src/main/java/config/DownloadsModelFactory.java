/*
 * Builds a new DownloadsModel on every get, from whatever application the given provider returns
 * at that moment; nothing is cached, so a caller that wants one instance must keep it.
 */
package config;

import android.app.Application;

import javax.inject.Provider;

import database.DownloadsModel;

/**
 * Makes the downloads model (the component's config store).
 */
public final class DownloadsModelFactory implements Provider<DownloadsModel> {
    private final Provider<Application> applicationProvider;

    public DownloadsModelFactory(Provider<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Override
    public DownloadsModel get() {
        return new DownloadsModel(applicationProvider.get());
    }
}
