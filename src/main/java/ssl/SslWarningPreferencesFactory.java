/*
 * Stateless singleton factory. Each get() returns a new, empty session store, so choices are
 * shared only among holders of the same returned instance.
 */
package ssl;

import javax.inject.Provider;

import polaris.downloader.ssl.SslWarningPreferences;

public final class SslWarningPreferencesFactory implements Provider<SslWarningPreferences> {
    private static final SslWarningPreferencesFactory INSTANCE = new SslWarningPreferencesFactory();

    public static SslWarningPreferencesFactory create() {
        return INSTANCE;
    }

    @Override
    public SslWarningPreferences get() {
        return new SessionSslWarningPreferences();
    }
}
