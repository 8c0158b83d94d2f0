package app.ad.interstitial;

import polaris.ad.adapters.IAdAdapter;

/**
 * Close and error are no-ops; a load calls onLoaded, which throws unless a subclass overrides it.
 */
public class AdListenerStub implements AdAdapterListener {
    @Override
    public void onAdLoaded(IAdAdapter adAdapter) {
        onLoaded();
    }

    @Override
    public void onAdClosed(IAdAdapter adAdapter) {
    }

    @Override
    public void onAdError(String source) {
    }

    public void onLoaded() {
        // Throwing null raises a NullPointerException.
        throw null;
    }
}
