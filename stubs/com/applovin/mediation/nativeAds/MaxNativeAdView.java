// Stand-in for the AppLovin MAX SDK (not served): the native ad view, inflated from its binder's layout.
package com.applovin.mediation.nativeAds;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;

public class MaxNativeAdView extends FrameLayout {
    public MaxNativeAdView(MaxAd ad, MaxNativeAdViewBinder binder, Activity activity) {
        super(activity);
        // Only the layout is inflated in this stub; the ad and the binder's view ids are ignored,
        // unlike the SDK's view.
        LayoutInflater.from(activity).inflate(binder.layoutResourceId, this, true);
    }
}
