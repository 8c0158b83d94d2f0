/*
 * Sets a BillingManager's adFreeSettings field from the same package, replacing any value already
 * there.
 */
package ads.dialog;

import preferences.AppPreferences;

public final class BillingManagerInjector {
    public static void setAdFreeSettings(
            BillingManager injectedTarget,
            AppPreferences adFreeSettings) {
        injectedTarget.adFreeSettings = adFreeSettings;
    }
}
