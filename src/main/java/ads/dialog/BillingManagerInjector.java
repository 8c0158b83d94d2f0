package ads.dialog;

import app.preferences.AppPreferences;

public final class BillingManagerInjector {
    public static void setAdFreeSettings(
            BillingManager injectedTarget,
            AppPreferences adFreeSettings) {
        injectedTarget.adFreeSettings = adFreeSettings;
    }
}
