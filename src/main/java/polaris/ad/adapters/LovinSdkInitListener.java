/*
 * Callback for AppLovin SDK initialization that takes no action once initialization completes.
 */
package polaris.ad.adapters;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

class LovinSdkInitListener implements AppLovinSdk.SdkInitializationListener {
    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
    }
}
