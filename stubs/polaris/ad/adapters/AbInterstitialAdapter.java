// Stand-in for the ad library's AdMob interstitial adapter (the AdMob SDK is not available): a load
// always ends in "no fill", so no interstitial is ever shown.
package polaris.ad.adapters;

import android.content.Context;
import android.view.View;

import ads.AdConfig;
import app.ad.interstitial.AdAdapterListener;

public class AbInterstitialAdapter extends AdItem {

    public AbInterstitialAdapter(Context context, String slot, String placement) {
        super(slot, placement);
    }

    /** The type key reported for this adapter. */
    public String getAbKey() {
        return "ab_interstitial";
    }

    @Override
    public String getTag() {
        return getAbKey();
    }

    @Override
    public AdSource getAdSource() {
        return AdSource.admob;
    }

    @Override
    public void loadAd(Context context, int batchSize, AdAdapterListener listener) {
        this.listener = listener;
        beginLoad();
        if (listener != null) {
            listener.onAdError("no fill");
        }
        finishLoad();
    }

    @Override
    public View inflateView(Context context, AdConfig config) {
        return null;
    }
}
