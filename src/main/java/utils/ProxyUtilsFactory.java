/*
 * Provider that makes a new ProxyUtils on every get(). It asks both providers each time, passing
 * the current AppPreferences and FileStore to the constructor, so whether those are shared depends
 * on the providers.
 */
package utils;

import javax.inject.Provider;

import app.utils.ProxyUtils;
import preferences.AppPreferences;
import preferences.FileStore;

public final class ProxyUtilsFactory implements Provider<ProxyUtils> {
    private final Provider<AppPreferences> preferencesProvider;
    private final Provider<FileStore> fileStoreProvider;

    public ProxyUtilsFactory(Provider<AppPreferences> preferencesProvider, Provider<FileStore> fileStoreProvider) {
        this.preferencesProvider = preferencesProvider;
        this.fileStoreProvider = fileStoreProvider;
    }

    @Override
    public ProxyUtils get() {
        return new ProxyUtils(preferencesProvider.get(), fileStoreProvider.get());
    }
}
