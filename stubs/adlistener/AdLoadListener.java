// Stand-in for the ad library's loader callback (the maker's ad SDK is not available): onAdLoaded()
// runs once an ad of the requested slot is loaded; errors and closes are ignored.
package adlistener;

import app.ad.interstitial.AdAdapterListener;
import polaris.ad.adapters.IAdAdapter;

public abstract class AdLoadListener implements AdAdapterListener {
    public void onAdLoaded() {
    }

    @Override
    public void onAdLoaded(IAdAdapter adAdapter) {
        onAdLoaded();
    }

    @Override
    public void onAdClosed(IAdAdapter adAdapter) {
    }

    @Override
    public void onAdError(String source) {
    }
}
