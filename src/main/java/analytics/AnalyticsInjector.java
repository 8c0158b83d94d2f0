/*
 * Static injection entry for Analytics; inject takes the preferences and returns without setting
 * anything.
 */
package analytics;

import preferences.AppPreferences;

/**
 * The component's injector for Analytics. Analytics keeps no injected field, so nothing is set.
 */
public final class AnalyticsInjector {
    private AnalyticsInjector() {
    }

    public static void inject(Analytics analytics, AppPreferences preferences) {
    }
}
