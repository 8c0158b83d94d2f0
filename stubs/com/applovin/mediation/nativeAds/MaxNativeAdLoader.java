// Stand-in for the AppLovin MAX SDK (not served). There is no ad network here: every load answers
// "no fill" through onNativeAdLoadFailed, posted to the main thread as the SDK's callbacks are.
package com.applovin.mediation.nativeAds;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final MaxNativeAdListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target != null) {
                target.onNativeAdLoadFailed(adUnitId, new MaxError(MaxError.NO_FILL, "No fill"));
            }
        });
    }

    /** Nothing to render without a loaded ad; the view keeps its inflated layout. */
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        // Returns true for any non-null ad and view although nothing is drawn, where the SDK's
        // render fills the bound views with the ad's assets.
        return ad != null && view != null;
    }
}
