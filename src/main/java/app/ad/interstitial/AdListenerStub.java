package app.ad.interstitial;

import polaris.ad.adapters.IAdAdapter;

/**
 * Close and error are no-ops; a load always throws unless a subclass overrides onAdLoaded.
 */
public class AdListenerStub implements AdAdapterListener {
    @Override
    public void onAdLoaded(IAdAdapter adAdapter) {
        failUnsupported();
    }

    @Override
    public void onAdClosed(IAdAdapter adAdapter) {
    }

    @Override
    public void onAdError(String source) {
    }

    public void failUnsupported() {
        // Throwing null raises a NullPointerException.
        throw null;
    }
}
