/*
 * Provider that builds a fresh AppPreferences on every get() from whatever SharedPreferences the
 * delegating provider yields at that moment. Two calls give two wrappers, which share their values
 * whenever the underlying store is the same.
 */
package preferences;

import android.content.SharedPreferences;

import javax.inject.Provider;

import providers.DelegatingProvider;

/**
 * Makes the AppPreferences over the preferences file the module gives.
 */
public final class AppPreferencesFactory implements Provider<AppPreferences> {
    private final Provider<?> applicationProvider;
    private final DelegatingProvider<SharedPreferences> preferencesProvider;

    public AppPreferencesFactory(Provider<?> applicationProvider, DelegatingProvider<SharedPreferences> preferencesProvider) {
        this.applicationProvider = applicationProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public AppPreferences get() {
        return new AppPreferences(preferencesProvider.get());
    }
}
