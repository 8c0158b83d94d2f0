/*
 * Interstitial adapter that picks one of two A/B keys from the variant it is given. It also sets a
 * 20-second timeout.
 */
package app.ad.interstitial;

import android.content.Context;

import polaris.ad.adapters.AbInterstitialAdapter;

public class InterstitialAbAdapter extends AbInterstitialAdapter {

    public final int variant;

    public InterstitialAbAdapter(Context context, String slot,String placement, int variant) {
        super(context, slot,placement);
        this.variant = variant;
        // 20_000L read as milliseconds is 20 seconds.
        timeout = 20_000L;
    }

    @Override
    public String getAbKey() {
        // Only 0 selects the h key; 1 and any other value fall through to the m key.
        switch (variant) {
            case 0:
                return "ab_interstitial_h";
            case 1:
            default:
                return "ab_interstitial_m";
        }
    }
}
