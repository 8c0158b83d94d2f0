/*
 * Callback for an ad adapter's load, close and error events.
 */
package app.ad.interstitial;

import polaris.ad.adapters.IAdAdapter;

public interface AdAdapterListener {
    public void onAdLoaded(IAdAdapter adAdapter);

    public void onAdClosed(IAdAdapter adAdapter);

    public void onAdError(String source);
}
